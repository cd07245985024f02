/*
 * A checked exception that carries an export-file class and method, both set in the constructor
 * and read back unchanged through two getters.
 */
package com.sun.javacard.converter;

import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfMethod;

public class ImplicitlyDeclaredMethodException extends Exception{
    private EfClass actualClass = null;
    private EfMethod actualMethod = null;

    /**
     * Either argument may be null; it is stored as given, with no checks.
     */
    public ImplicitlyDeclaredMethodException(EfClass actualClass, EfMethod actualMethod){
        this.actualClass = actualClass;
        this.actualMethod = actualMethod;
    }

    public EfClass getActualClass(){
        return actualClass;
    }

    public EfMethod getActualMethod(){
        return actualMethod;
    }

}
