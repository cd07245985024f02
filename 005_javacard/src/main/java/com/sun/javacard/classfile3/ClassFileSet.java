/*
 * Loads a group of class files from disk and links them. load parses each file into a ClassFile at
 * the same array position, leaving null where reading fails. link and findClass skip those null
 * slots, and both need load to have run first.
 */
package com.sun.javacard.classfile3;

import com.sun.javacard.classfile2.ClassBytes;
import com.sun.javacard.converter.ConverterException2;
import com.sun.javacard.converter.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ClassFileSet extends ClassBytes {
    private ClassFile[] classFiles;

    public final ClassFile[] getClassFiles() {
        return classFiles;
    }

    public ClassFileSet(final String name) {
        this.name = name;
    }

    public final void load(final File[] files) {
        classFiles = new ClassFile[files.length];
        for (int i = 0; i < files.length; ++i) {
            final ClassFile classFile = new ClassFile();
            try {
                Log.printDebug("progress.1", files[i].getCanonicalPath());
                // try-with-resources closes the stream even when parse throws.
                try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(files[i])))) {
                    classFile.parse(dataInputStream);
                }
                // Stored only after a full parse, so a file that fails partway leaves a null slot.
                classFiles[i] = classFile;
            }
            catch (IOException ex) {
                Log.printError("converter.1", files[i].getName());
            }
        }
    }

    public final void link() throws ConverterException2 {
        for (int i = 0; i < classFiles.length; ++i) {
            if (classFiles[i] != null) {
                classFiles[i].link();
            }
        }
    }

    public final ClassFile findClass(final String name) {
        for (int i = 0; i < classFiles.length; ++i) {
            // getName returns the name set by link, so lookups find classes only after link, using
            // slash-form names.
            if (classFiles[i] != null && classFiles[i].getName().equals(name)) {
                return classFiles[i];
            }
        }
        return null;
    }
}
