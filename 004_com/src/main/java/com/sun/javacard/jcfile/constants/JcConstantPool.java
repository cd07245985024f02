/*
 * Builds the list of constants for a class file and reuses entries: each add method first searches
 * for an entry with equal strings and returns it, and only appends a new constant when none
 * matches. Lookups are linear scans in list order that return the first match. Once all constants
 * are added, order() moves instance field references to the front and then calls setIndex(), which
 * writes each constant's list position into it as its index. A constant added after that has no
 * index set by this class until setIndex() runs again.
 */
package com.sun.javacard.jcfile.constants;

import java.util.Enumeration;
import java.util.Vector;

public class JcConstantPool
{
   /**
    * The list order is the final index order; elements are cast to JcConstant when read, and every
    * add method appends only JcConstant subclasses.
    */
   private Vector<Object> constants = new Vector<Object>(50);

   /**
    * A null name throws NullPointerException at the equals call, and any other name is reused when
    * an equal class reference is already pooled.
    */
   public JcConstantClassRef addConstantClassRef(String class_name)
   {
      // special treatment for the "finally" pseudo class
      if (class_name.equals("finally"))
      {
         JcConstantClassRef constant = new JcConstantClassRef("finally");
	 // The pseudo class never enters the list, so setIndex() never reaches it; each call builds a
	 // new object that is fixed at index 0.
	 constant.setIndex(0);
	 // we do not add this to the constants pool
	 return constant;
      }

      JcConstantClassRef constant = getConstantClassRef(class_name);
      if (constant != null)
      {
         return constant;
      }

      constant = new JcConstantClassRef(class_name);
      constants.addElement(constant);

      return constant;
   }

   /**
    * Reuse considers only virtual method references, so a super method reference with the same
    * three strings does not stop a new virtual entry from being added.
    */
   public JcConstantVirtualMethodRef addConstantVirtualMethodRef(String class_name, String method_name, String descriptor)
   {
      JcConstantVirtualMethodRef constant = getConstantVirtualMethodRef(class_name, method_name, descriptor);
      if (constant != null)
      {
         return constant;
      }

      constant = new JcConstantVirtualMethodRef(class_name, method_name, descriptor);
      constants.addElement(constant);

      return constant;
   }

   /**
    * The lookup returns null when the first method reference that matches the strings is not a
    * static one, and in that case a new static entry is appended.
    */
   public JcConstantStaticMethodRef addConstantStaticMethodRef(String class_name, String method_name, String descriptor)
   {
      JcConstantStaticMethodRef constant = getConstantStaticMethodRef(class_name, method_name, descriptor);
      if (constant != null)
      {
         return constant;
      }

      constant = new JcConstantStaticMethodRef(class_name, method_name, descriptor);
      constants.addElement(constant);

      return constant;
   }

   /**
    * Reuse matches only super method references whose class, method and descriptor strings are all
    * equal.
    */
   public JcConstantSuperMethodRef addConstantSuperMethodRef(String class_name, String method_name, String descriptor)
   {
      JcConstantSuperMethodRef constant = getConstantSuperMethodRef(class_name, method_name, descriptor);
      if (constant != null)
      {
         return constant;
      }

      constant = new JcConstantSuperMethodRef(class_name, method_name, descriptor);
      constants.addElement(constant);

      return constant;
   }

   /**
    * Works like addConstantStaticMethodRef, but through getConstantFieldRef: the first field
    * reference that matches the strings must be a static one for it to be reused.
    */
   public JcConstantStaticFieldRef addConstantStaticFieldRef(String class_name, String field_name, String descriptor)
   {
      JcConstantStaticFieldRef constant = getConstantStaticFieldRef(class_name, field_name, descriptor);
      if (constant != null)
      {
         return constant;
      }

      constant = new JcConstantStaticFieldRef(class_name, field_name, descriptor);
      constants.addElement(constant);

      return constant;
   }

   /**
    * The lookup returns an instance field reference only when the first field reference that
    * matches the strings is of that kind; otherwise a new one is appended.
    */
   public JcConstantInstanceFieldRef addConstantInstanceFieldRef(String class_name, String field_name, String descriptor)
   {
      JcConstantInstanceFieldRef constant = getConstantInstanceFieldRef(class_name, field_name, descriptor);
      if (constant != null)
      {
         return constant;
      }

      constant = new JcConstantInstanceFieldRef(class_name, field_name, descriptor);
      constants.addElement(constant);

      return constant;
   }

   /**
    * Returns a new array on each call, filled in the current list order; reordering the array does
    * not reorder the pool.
    */
   public JcConstant[] getConstants()
   {
      JcConstant[] constants_array = new JcConstant[constants.size()];
      constants.copyInto(constants_array);
      return constants_array;
   }

   /**
    * Returns the first class reference whose name equals the argument, or null; "finally" is never
    * found because it is never stored.
    */
   public JcConstantClassRef getConstantClassRef(String class_name)
   {
      Enumeration enum_ = constants.elements();
      while (enum_.hasMoreElements())
      {
         JcConstant constant = (JcConstant) enum_.nextElement();
	 if (constant instanceof JcConstantClassRef)
	 {
            JcConstantClassRef class_ref = (JcConstantClassRef) constant;
	    if (class_ref.getClassName().equals(class_name))
	    {
	       return class_ref;
	    }
	 }
      }
      return null;
   }

   /**
    * Skips every entry that is not a virtual method reference, so equal strings held by other
    * kinds of reference do not match.
    */
   public JcConstantVirtualMethodRef getConstantVirtualMethodRef(String class_name, String method_name, String descriptor)
   {
      Enumeration enum_ = constants.elements();
      while (enum_.hasMoreElements())
      {
         JcConstant constant = (JcConstant) enum_.nextElement();
	 if (constant instanceof JcConstantVirtualMethodRef)
	 {
            JcConstantVirtualMethodRef method_ref = (JcConstantVirtualMethodRef) constant;
	    if (method_ref.getClassName().equals(class_name) && method_ref.getMethodName().equals(method_name) && method_ref.getDescriptor().equals(descriptor))
	    {
               return method_ref;
	    }
	 }
      }
      return null;
   }

   /**
    * Same scan as getConstantVirtualMethodRef, restricted to super method references.
    */
   public JcConstantSuperMethodRef getConstantSuperMethodRef(String class_name, String method_name, String descriptor)
   {
      Enumeration enum_ = constants.elements();
      while (enum_.hasMoreElements())
      {
         JcConstant constant = (JcConstant) enum_.nextElement();
	 if (constant instanceof JcConstantSuperMethodRef)
	 {
            JcConstantSuperMethodRef method_ref = (JcConstantSuperMethodRef) constant;
	    if (method_ref.getClassName().equals(class_name) && method_ref.getMethodName().equals(method_name) && method_ref.getDescriptor().equals(descriptor))
	    {
               return method_ref;
	    }
	 }
      }
      return null;
   }

   /**
    * Returns null both when nothing matches and when the first match is another kind of method
    * reference; later entries are not examined.
    */
   public JcConstantStaticMethodRef getConstantStaticMethodRef(String class_name, String method_name, String descriptor)
   {
      JcConstantMethodRef method_ref = getConstantMethodRef(class_name, method_name, descriptor);
      if (method_ref == null)
      {
         return null;
      }

      if (method_ref instanceof JcConstantStaticMethodRef)
      {
         return (JcConstantStaticMethodRef) method_ref;
      }

      return null;
   }

   /**
    * Matches any JcConstantMethodRef subtype, so the earliest matching entry in list order wins
    * whatever its kind.
    */
   public JcConstantMethodRef getConstantMethodRef(String class_name, String method_name, String descriptor)
   {
      Enumeration enum_ = constants.elements();
      while (enum_.hasMoreElements())
      {
         JcConstant constant = (JcConstant) enum_.nextElement();
	 if (constant instanceof JcConstantMethodRef)
	 {
            JcConstantMethodRef method_ref = (JcConstantMethodRef) constant;
	    if (method_ref.getClassName().equals(class_name) && method_ref.getMethodName().equals(method_name) && method_ref.getDescriptor().equals(descriptor))
	    {
               return method_ref;
	    }
	 }
      }
      return null;
   }

   /**
    * Same rule as getConstantStaticFieldRef: the kind of the first matching field reference
    * decides the result.
    */
   public JcConstantInstanceFieldRef getConstantInstanceFieldRef(String class_name, String field_name, String descriptor)
   {
      JcConstantFieldRef field_ref = getConstantFieldRef(class_name, field_name, descriptor);
      if (field_ref == null)
      {
         return null;
      }

      if (field_ref instanceof JcConstantInstanceFieldRef)
      {
         return (JcConstantInstanceFieldRef) field_ref;
      }

      return null;
   }

   public JcConstantStaticFieldRef getConstantStaticFieldRef(String class_name, String field_name, String descriptor)
   {
      JcConstantFieldRef field_ref = getConstantFieldRef(class_name, field_name, descriptor);
      if (field_ref == null)
      {
         return null;
      }

      if (field_ref instanceof JcConstantStaticFieldRef)
      {
         return (JcConstantStaticFieldRef) field_ref;
      }

      return null;
   }

   /**
    * Scans every field reference kind; each lookup costs time linear in the pool size, so n adds
    * cost about n squared comparisons.
    */
   public JcConstantFieldRef getConstantFieldRef(String class_name, String field_name, String descriptor)
   {
      Enumeration enum_ = constants.elements();
      while (enum_.hasMoreElements())
      {
         JcConstant constant = (JcConstant) enum_.nextElement();
	 if (constant instanceof JcConstantFieldRef)
	 {
            JcConstantFieldRef field_ref = (JcConstantFieldRef) constant;
	    if (field_ref.getClassName().equals(class_name) && field_ref.getFieldName().equals(field_name) && field_ref.getDescriptor().equals(descriptor))
	    {
               return field_ref;
	    }
	 }
      }
      return null;
   }

   /**
    * Instance field references keep their relative order at the front, but other entries can be
    * reordered: [A, I1, B, I2] becomes [I1, A, B, I2] and then [I1, I2, B, A].
    */
   public void order()
   {
      int write_position = 0;
      for (int i = 0 ; i < constants.size() ; i++)
      {
         Object o = constants.elementAt(i);
         if (o instanceof JcConstantInstanceFieldRef)
         {
            if (i != write_position)
            {
               Object o2 = constants.elementAt(write_position);
               constants.setElementAt(o, write_position);
               constants.setElementAt(o2, i);
            }
            write_position++;
         }
      }

      // Indexes are assigned only after the swaps, so each constant's index matches its final
      // position.
      setIndex();
   }

   /**
    * After order(), element 0 is a class reference only when the pool holds no instance field
    * references, so only then does the swap below run.
    */
   public void setIndex()
   {
      // An empty pool returns here, before elementAt(0) would throw.
      if (constants.size() == 0) return;

      // Swaps the leading class reference with the first entry of another kind: [C1, C2, F]
      // becomes [F, C2, C1]. When every entry is a class reference, nothing moves.
      if (constants.elementAt(0) instanceof JcConstantClassRef)
      {
         for (int i = 1 ; i < constants.size() ; i++)
         {
             if (!(constants.elementAt(i) instanceof JcConstantClassRef))
             {
                 Object o0 = constants.elementAt(0);
                 Object oi = constants.elementAt(i);
                 constants.setElementAt(o0, i);
                 constants.setElementAt(oi, 0);
                 break;
             }
         }
      }

      // This local array hides the field and is a snapshot taken after the swap.
      JcConstant constants[] = getConstants();
      for (int i = 0 ; i < constants.length ; i++)
      {
         JcConstant constant = constants[i];
	 constant.setIndex(i);
      }
   }
}
