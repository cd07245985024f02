package com.sun.javacard.jcfile.constants;

/**
 * Base of the virtual, super and static method references: the owner class, the method name and
 * its descriptor.
 */
public abstract class JcConstantMethodRef extends JcConstant
{
   private String class_name;
   private String method_name;
   private String descriptor;

   public JcConstantMethodRef(String class_name, String method_name, String descriptor)
   {
      this.class_name = class_name;
      this.method_name = method_name;
      this.descriptor = descriptor;
   }

   public String getClassName()
   {
      return class_name;
   }

   public String getMethodName()
   {
      return method_name;
   }

   public String getDescriptor()
   {
      return descriptor;
   }

   /**
    * Only the owner class can change after construction; the method name and descriptor stay as
    * built.
    */
   public void setClassName(String class_name)
   {
      this.class_name = class_name;
   }
}
