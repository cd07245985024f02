package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.ClassInfo;
import com.sun.javacard.jcasm.ClassVector;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.Orderable;
import com.sun.javacard.jcasm.mask.MaskRegistry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;

/**
  * The class representing the information inside the export component
  * for one class.
  */

final class ExportInfo implements Orderable{

  /* The class represented
   */

  private ClassInfo classInfo;

  /* The offset of this class
   */

  private int offset;

  /* The information about the static methods to be exported
   */

  private ClassVector methodExports;

  /* The information about the static fields to be exported
   */

  private ClassVector fieldExports;

  /* the index of the class represented
   */

  final int getIndex() {
    return classInfo.getIdentifier().getIndex();
  }

  /* The number of bytes this class info will need
   */
  
  final int getSize() {
    // Two bytes of class offset plus one byte each for the field and method counts, then two bytes
    // per entry. For example, 3 fields and 2 methods give 4 + 6 + 4 = 14 bytes.
    return 4 + fieldExports.size() * 2 + 
      methodExports.size() * 2;
  }

  /* Makes an export info for the class represented by the
   * ClassInfo.
   */

  ExportInfo(ClassInfo info, 
	     boolean createExports) {
    classInfo = info;

    // When ExportComponent.checked is zero the offset comes from the class info; otherwise it
    // comes from the mask registry. ExportEntry follows the same rule for each member.
    if (ExportComponent.checked == 0){

      // The offset is taken from the class info.

      offset = info.getOffset();
    } else {
      // Otherwise the offset is taken from the mask registry.

      MaskRegistry registry = MaskRegistry.getInstance();
      offset = registry.getOffset(info);
    }

    fieldExports = new ClassVector();
    methodExports = new ClassVector();

    // Create entries for the exported static public/protected members.

    if (createExports){
      for (Enumeration fields = classInfo.getFields();
	   fields.hasMoreElements();){
	MemberInfo field = (MemberInfo) fields.nextElement();
	int modifiers = field.getModifiers();
	// Final static fields of primitive type are left out. Static fields that are final but not
	// primitive are still exported.
	boolean isFinalStatic = (Modifier.isFinal(modifiers) &&
				Modifier.isStatic(modifiers) && 
				field.getDescriptor().isPrimitive());
	if ((!isFinalStatic) && Modifier.isStatic(modifiers)){
	  if (Modifier.isPublic(modifiers) ||
	      Modifier.isProtected(modifiers)){
	    fieldExports.addElement(new ExportEntry(field));
	  }
	}
      }

      // Create the entries for static methods and constructors.

      for (Enumeration methods = info.getMethods();
	   methods.hasMoreElements();){
	com.sun.javacard.jcasm.MethodInfo method = (com.sun.javacard.jcasm.MethodInfo)
	  methods.nextElement();
	int modifiers = method.getModifiers();
	// Constructors are not static, so they are matched by the "/<init>(" in their name. Only
	// public or protected members get an entry.
	if (Modifier.isStatic(modifiers) || 
	    (method.getName().indexOf("/<init>(") != -1)){
	  if ( Modifier.isPublic(modifiers) ||
	       Modifier.isProtected(modifiers) ){
	    methodExports.addElement(new ExportEntry(method));
	  }
	}
      }
    }
  }

  public final int compareTo(Object o) {

    ExportInfo e = (ExportInfo) o;
    // Classes are ordered by their identifier index.
    if (getIndex() < e.getIndex()){
      return -1;
    } else if (getIndex() > e.getIndex()){
      return 1;
    } else {
      return 0;
    }
  }

  /* Return a byte array of the correct length representing
   * the  member.
   */

  final byte[] toBytes(){
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    // Each count goes out as a single byte, so writeByte keeps only its low 8 bits.
    try {
      // The offset

      dos.writeShort(offset);

      // the number of static fields to export.

      dos.writeByte(fieldExports.size());

      // the number of static methods to export.

      dos.writeByte(methodExports.size());
      
      // write the static field declarations.

      int testIndex = 0;
      // Entries are sorted by token index, and the indices must then run 0, 1, 2 and so on without
      // gaps.
      fieldExports.sort();
      for (Enumeration e = fieldExports.elements(); e.hasMoreElements();){
	ExportEntry entry = (ExportEntry) e.nextElement();
	if (testIndex++ != entry.index){
	  Formatter.errorFormatted("export.2",
				   new Object[] { classInfo.getName() });
	  // Resyncing after a gap reports each gap once, instead of flagging every entry after it.
	  testIndex = entry.index + 1 ;
	}
	byte[] theBytes = entry.toBytes();
	// Only two bytes per entry are written, which matches the 2 per entry counted in getSize.
	dos.write(theBytes, 0, 2);
      }

      // write the static method declarations.

      testIndex = 0;
      methodExports.sort();
      for (Enumeration e = methodExports.elements(); e.hasMoreElements();){
	ExportEntry entry = (ExportEntry) e.nextElement();
	if (testIndex++ != entry.index){
	  Formatter.errorFormatted("export.3",
				   new Object[] { classInfo.getName() });
	  testIndex = entry.index + 1;
	}
	byte[] theBytes = entry.toBytes();
	dos.write(theBytes, 0, 2);
      }

      dos.flush();
    } catch (IOException e){
      // should not happen.

      return null;
    }

    // getSize must stay in step with the writes above, or this check fails.
    CardUtils.requireCondition2(getSize() == bos.size(), 
			      "size() != bos.size()");
 
    return bos.toByteArray();
  }

  /* Return a String representation.
   */

  public final String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append("Offset: " + offset);
    sb.append(", static_field_count: " + fieldExports.size());
    sb.append(", static_method_count: " + methodExports.size());

    // write the static field declarations.

    fieldExports.sort();
    for (Enumeration e = fieldExports.elements(); e.hasMoreElements();){
      ExportEntry entry = (ExportEntry) e.nextElement();
      sb.append(Formatter.lineSeparator + entry.toString());
    }

    // write the static method declarations.

    methodExports.sort();
    for (Enumeration e = methodExports.elements(); e.hasMoreElements();){
      ExportEntry entry = (ExportEntry) e.nextElement();
      sb.append(Formatter.lineSeparator + entry.toString());
    }

    sb.append(Formatter.lineSeparator);
    return sb.toString();
  }
}
