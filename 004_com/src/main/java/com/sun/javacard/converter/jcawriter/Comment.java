package com.sun.javacard.converter.jcawriter;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantSuperMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantVirtualMethodRef;

/**
 * This class provides utility methods to create comment to be inserted to
 * Java Card Assembly File
 */
public class Comment {
    
    
    //========================================================================
    //	COMMENT FOR MISC
    //========================================================================
    
    /**
     * Gets comment for given text
     * @param name A text
     * @return Comment string for given <code>name</code>
     */
    public static String getComment(String name) {
        // Every comment starts with two tabs and "// " so it lines up after the assembly text it
        // annotates.
        return new String("		// "+name);
    }
    
    /**
     * Gets comment for given class.
     * @param jcc Class for which comment is generated
     * @return Comment string for given class
     */
    public static String getComment(JcClass jcc) {
        return new String("		// " + jcc.getClassName());
    }
    
    /**
     * Gets comment for given class reference.
     * @param ccr Class reference for which comment is generated
     * @return Comment string for given class reference
     */
    public static String getComment(JcConstantClassRef ccr) {
        return new String("		// " + ccr.getClassName());
    }
    
    //========================================================================
    //	COMMENT FOR METHODS
    //========================================================================
    
    /**
     * Gets comment for given method.
     * @param def Method for which comment is generated
     * @return Comment string for given method
     */
    public static String getComment(MethodDefinition def) {
        return new String("		// " + def.getMethodName()+def.getMethodDescriptor());
    }
    
    /**
     * Gets comment for given method reference.
     * @param mref Method reference for which comment is generated
     * @return Comment string for given method reference
     */
    public static String getComment(JcConstantMethodRef mref) {
        // The super check must come first in case a super method reference is also a virtual
        // method reference.
        if (mref instanceof JcConstantSuperMethodRef)
            //invokespecial has super.class_name specified
            return new String("		// super(" + mref.getClassName() + ")." + mref.getMethodName() + mref.getDescriptor());
        // Virtual references are shown without a class name, as only name and descriptor are
        // printed.
        if (mref instanceof JcConstantVirtualMethodRef)
            return new String("		// " + mref.getMethodName() + mref.getDescriptor());
        //other method references are shown with their class name
        return new String("		// " + mref.getClassName() + "." + mref.getMethodName() + mref.getDescriptor());
    }
    
    
    //========================================================================
    //	COMMENT FOR FIELDS
    //========================================================================
    
    /**
     * Gets comment for given field reference.
     * @param fref Field reference for which comment is generated
     * @return Comment string for given field reference
     */
    public static String getComment(JcConstantFieldRef fref) {
        // Output example: a field reference with descriptor S prints as the type string, then
        // Class.field.
        return new String("		// " + DataType.getTypeString(fref.getDescriptor()) + " " + fref.getClassName() + "." + fref.getFieldName());
    }
    
    
    //========================================================================
    //	COMMENT FOR NEW
    //========================================================================
    
    /**
     * Gets comment for given instantiated type
     * @param type Instantiated type
     * @param cref Class reference for an object type
     * @return Comment string for given instantiated type
     */
    public static String getComment(int type, JcConstantClassRef cref) {
        // Unknown type codes leave ctype null, which is printed as the text "null".
        String ctype = null;
        switch(type) {
            case 0:
                ctype = new String("T_CLASSORINTERFACE");
                break;
            case 10:
                ctype = new String("T_BOOLEAN");
                break;
            case 11:
                ctype = new String("T_BYTE");
                break;
            case 12:
                ctype = new String("T_SHORT");
                break;
            case 13:
                ctype = new String("T_INT");
                break;
            case 14:
                ctype = new String("T_REFERENCE");
        }
        
        // A null class reference is allowed for types that name no class.
        if (cref == null)
            return new String("		// " + ctype);
        else
            return new String("		// " + ctype + " " + cref.getClassName());
    }
}
