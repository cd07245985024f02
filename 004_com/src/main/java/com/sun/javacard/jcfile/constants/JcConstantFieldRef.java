/*
 * Abstract constant that names a field by class name, field name and descriptor; JcConstantPool
 * matches all three strings, compared with equals, when it looks up or reuses a field reference.
 */
package com.sun.javacard.jcfile.constants;

public abstract class JcConstantFieldRef extends JcConstant
{
   private String class_name;
   private String field_name;
   private String descriptor;

   public JcConstantFieldRef(String class_name, String field_name, String descriptor)
   {
      this.class_name = class_name;
      this.field_name = field_name;
      this.descriptor = descriptor;
   }

   public String getClassName()
   {
      return class_name;
   }

   public String getFieldName()
   {
      return field_name;
   }

   public String getDescriptor()
   {
      return descriptor;
   }



   /**
    * Renaming a constant that is already pooled changes which later JcConstantPool lookups match
    * it.
    */
   public void setClassName(String class_name)
   {
      this.class_name = class_name;
   }
}
