/*
 * Abstract base for turning a Java method's local variables into Java Card locals. createIt picks
 * one of four subclasses from two facts: whether int is supported, and whether the code attribute
 * carries a local variable table. Each subclass shares method_converter and the undefined_locals
 * slots.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.attributes.JLocalVarTableAttr;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.jcfile.JcLocalVariable;

  public abstract class LocalVariableConverter {
    
    /**
     * Type codes compared with == when classifying load/store opcodes, so they must stay distinct.
     */
    protected static final int INTEGRAL_TYPE_INT = 1;
    protected static final int REFERENCE_TYPE = 2;
    protected static final int INTEGRAL_TYPE_SHORT = 3;
    
    protected boolean TURN_OFF_LOCAL_VARIABLES = true;
    
    public static LocalVariableConverter createIt(final MethodConverter converter) throws ConversionException {
      // A null table means no debug locals, selecting the _i or _basic variant.
      JLocalVarTableAttr local_copy = converter.getJavaMethod().getCodeAttr().getLocalVarTableAttr();
      
      if (converter.isIntSupported() && local_copy==null) {
	return new LocalVariableConverter_i(converter);
      }
      
      if (!converter.isIntSupported() && local_copy==null) {
	return new LocalVariableConverter_basic(converter);
      }
      
      if (!converter.isIntSupported() && local_copy!=null) {
	return new LocalVariableConverter_g(converter);
	}
      
      if (converter.isIntSupported() && local_copy!=null) {
	return new LocalVariableConverter_i_g(converter);
      }
      
      throw new ConversionException();
    }
    
    protected final MethodConverter method_converter;
    
    /**
     * Indexed directly by Java local index, so an index of 256 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    protected JcLocalVariable [] undefined_locals = new JcLocalVariable[256];// storing the undefined local variables
    
    public LocalVariableConverter(final MethodConverter method_converter) {
      this.method_converter = method_converter;
    }
    
    public abstract JcLocalVariable[] convert() throws Exception;
    
    public abstract int getUndefinedLocalVariablesSize();
    
    /**
     * Returns the size of all the defined local variables of this method.
     *
     * @return an int value
     */
    public abstract int getDefinedLocalVariablesSize();
    
    public abstract void updateJcLocalVariable(final int index, final String type);
    
    public abstract JcLocalVariable getJcLocalVariable(final int index);
    
    public abstract JcLocalVariable getJcLocalVariable(final int index, final JInstruction jinstr);
    
    /**
     * Reassigns Jc indexes of the undefined locals above the given index. Each takes its
     * predecessor's index plus one, or plus two when that predecessor is type 3 or promoted: for
     * example, after a type-3 local at 0, the next gets 2.
     */
    public abstract void recomputeUndefIndexes(final int index_with_new_size);
    
  }
