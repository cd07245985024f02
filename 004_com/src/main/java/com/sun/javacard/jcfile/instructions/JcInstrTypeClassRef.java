/*
 * Class-reference instruction with an extra type operand; its size of 4 bytes overrides the
 * parent's 3.
 */
package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantClassRef;

public class JcInstrTypeClassRef extends JcInstrClassRef
{
   private int aType;

   public JcInstrTypeClassRef(int opcode, int aType, JcConstantClassRef class_ref)
   {
      super(opcode, class_ref);
      
      this.aType = aType;
   }

   public int getSizeInBytes()
   {
      return 4;
   }

   public int getAtype()
   {
      return aType;
   }
}
