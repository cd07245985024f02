/*
 * Holds the initial value of a static field: the int constructor makes a primitive value, and the
 * array constructor makes an array value that is a copy of the caller's array, or null. A
 * descriptor attached later through setType is kept alongside it.
 */
package com.sun.javacard.jcasm;

import java.util.Arrays;

public class StaticFieldInitializer {
    protected boolean isPrimitive;
    protected int primitiveData;
    protected int arrayData[];
    protected FieldDescriptor rightFieldDesc;
    
    public StaticFieldInitializer(int primitiveInitializer) {
        isPrimitive = true;
        primitiveData = primitiveInitializer;
    }
    
    public StaticFieldInitializer(int[] arrayInitializer) {
        // Copying keeps later changes to the caller's array out of this initializer; isPrimitive
        // stays false.
        arrayData = arrayInitializer != null
                  ? Arrays.copyOf(arrayInitializer, arrayInitializer.length)
                  : null;
    }
    
    public boolean isPrimitive() { return isPrimitive;          }
    
    public int getPrimitiveData() 
    {
        assert(isPrimitive): "!isPrimitive";
        return primitiveData;
    }
    
    public int[] getArrayData() 
    {
        assert(!isPrimitive): "isPrimitive";        
        // Returns a copy, and an empty array when none was given, so only isArrayDataNull tells
        // null apart from empty.
        return arrayData != null
             ? Arrays.copyOf(arrayData, arrayData.length) 
             : new int[0];
    }
    
    public boolean isArrayDataNull() {
        return arrayData == null;
    }
    
    public void setType(FieldDescriptor fd) {
        rightFieldDesc = fd;
    }
    
    public FieldDescriptor getType() {
        return rightFieldDesc;
    }
}
