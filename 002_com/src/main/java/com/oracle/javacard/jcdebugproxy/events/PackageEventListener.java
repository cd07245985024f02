package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;

import java.util.List;

/**
 * Told by the class pool when the classes of a package come or go.
 */
public interface PackageEventListener {

    void classesAreLoaded(List<ClassDebugInfo> classes) throws Exception;

    void classesAreUnloaded(List<ClassDebugInfo> classes);
}
