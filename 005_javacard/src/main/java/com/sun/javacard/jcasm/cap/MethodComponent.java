package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassInfo;
import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * This class is responsible for the creation and manipulation of the
 * method component in a cap file.
 *
 */

public final class MethodComponent extends Component {

  private Vector methods;
  private Vector handlers;
  private int handlerCount;

  /**
   * Return the size of the data in this component.
   */
  public final int getDataSize(){
    // One byte for the handler count, then all handler tables, then all methods. This is the order
    // toBytes writes.
    int size = 1;

    // Compute the size of the exception handler table first.

    for (Enumeration e = handlers.elements(); e.hasMoreElements();){
      final ExceptionTable handler = (ExceptionTable) e.nextElement();
      size += handler.getByteLength();
    }

    // Add the size of all the methods.

    for (Enumeration e = methods.elements(); e.hasMoreElements();){
      final com.sun.javacard.jcasm.MethodInfo method = 
	(com.sun.javacard.jcasm.MethodInfo) e.nextElement();
      size += method.getSize();
    }

    return size;
  }

  /**
   * Add the methods defined within theClass, and their exception
   * handlers, to this component.
   */

  public final void addClass(ClassInfo theClass){

    // Interfaces are skipped.

    if (Modifier.isInterface(theClass.getModifiers())){
      // Interfaces add no methods and no handlers.
      return;
    }
    
    // Add all the methods defined within theClass

    for (Enumeration e = theClass.getMethods(); e.hasMoreElements();){
      final com.sun.javacard.jcasm.MethodInfo method = 
	(com.sun.javacard.jcasm.MethodInfo) e.nextElement();
      methods.addElement(method);
      ExceptionTable theHandlers;
      // A null result means the method has no exception handlers.
      if ((theHandlers = method.getAttributes()) != null){
	handlers.addElement(theHandlers);
	// The count sums the handlers inside each table, not the number of tables.
	handlerCount += theHandlers.getCount();
	// The count goes out as one byte. The table that overflowed has already been added, and the
	// remaining methods of this class are not added.
	if (handlerCount > 255){
	  Formatter.error(Formatter.
			  getMessage("package.5"));
	  return;
	}
      }
    }

  }

  /**
   * Constructs the component with the mandatory CapPackage.
   *
   * @param thePackage The CapPackage instance to which this component
   * will belong.
   */
  public MethodComponent(CapPackage thePackage) {
    super(thePackage);
    methods = new Vector();
    handlers = new Vector();
  }

  /**
   * Assign the offsets of all handler tables and methods
   * within this component.
   */

  final void assignOffsets(){
    // Offsets start at 1 to skip the handler count byte. They are relative to the component data,
    // without the component header. For example, handler tables of 8 and 16 bytes put the first
    // method at 25.
    int offset = 1;

    // Set offsets for all handler tables first.

    for (Enumeration e = handlers.elements(); e.hasMoreElements();){
      final ExceptionTable handler = (ExceptionTable) e.nextElement();
      // Handler tables are placed before methods. This order must match getDataSize, toBytes and
      // recordOffsets.
      handler.relocate(offset);
      offset += handler.getByteLength();
    }

    // Set offsets for all methods.

    for (Enumeration e = methods.elements(); e.hasMoreElements();){
      final com.sun.javacard.jcasm.MethodInfo method = 
	(com.sun.javacard.jcasm.MethodInfo) e.nextElement();
      // Each method starts where the previous one ended, in the order of the methods vector.
      method.relocate(offset);
      offset += method.getSize();
    }
  }

 /**
   * Return the byte array representing this component when serialized.
   *
   * @return The byte array representing this component.
   */
  protected final byte[] toBytes(){
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {

      // The component Header.

      byte[] headerArray =  super.toBytes();
      dos.write(headerArray, 0, headerArray.length);

      // write out the exception handler count.

      dos.writeByte(handlerCount);

      // Write out the handler tables.

      for (Enumeration e = handlers.elements(); e.hasMoreElements();){
	// write out the exception table information.

	final ExceptionTable handler = (ExceptionTable) e.nextElement();
	byte[] theBytes = handler.toBytes();
	dos.write(theBytes, 0, theBytes.length);
      }

      
      // write out the information of all the methods.
      for (Enumeration e = methods.elements(); e.hasMoreElements();){
	final com.sun.javacard.jcasm.MethodInfo method = 
	  (com.sun.javacard.jcasm.MethodInfo) e.nextElement();
	byte[] theBytes = method.getBytes();
	dos.write(theBytes, 0, theBytes.length);
      }
      dos.flush();
    } catch (IOException e){
      // should not happen
      return null;
    }
    // Make sure the info is correct...
    CardUtils.requireCondition2(getTotalSize() == bos.size(), 
			      "size() != bos.size()");
    return bos.toByteArray() ;
  }

  /**
   * Return a readable form of this component.
   */
  public final String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append(super.toString());

    sb.append("Handler count: " + handlerCount + Formatter.lineSeparator);

    // Write out the handler tables.

    for (Enumeration e = handlers.elements(); e.hasMoreElements();){

      final ExceptionTable handler = (ExceptionTable) e.nextElement();
      sb.append(handler.toString() +  Formatter.lineSeparator);
    }

    
    // write out the information of all the methods.
    for (Enumeration e = methods.elements(); e.hasMoreElements();){
      final com.sun.javacard.jcasm.MethodInfo method = 
	(com.sun.javacard.jcasm.MethodInfo) e.nextElement();
      sb.append(method.toString());
    }

    return sb.toString() ;
  }

  /**
   * Record the offset of all methods in this component
   * into the parameter map (the method name indexes this map).
   */

  protected final void recordOffsets(Map m){

    int offset ;

    // This replays the data layout without the component header, so the recorded offsets use the
    // same base as assignOffsets.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {
      // Skip the component Header.

      // write out the exception handler count.

      dos.writeByte(handlerCount);
      // Write out the handler tables.

      for (Enumeration e = handlers.elements(); e.hasMoreElements();){
	// write out the exception table information.

	final ExceptionTable handler = (ExceptionTable) e.nextElement();
        final byte[] b = handler.toBytes();
	dos.write(b, 0 , b.length);
      }

      
      // write out the information of all the methods.

      for (Enumeration e = methods.elements(); e.hasMoreElements();){
	final com.sun.javacard.jcasm.MethodInfo method = 
	  (com.sun.javacard.jcasm.MethodInfo) e.nextElement();
	final byte[] b = method.getBytes();
	// The size is taken before the write, so it is the method's start offset.
	offset = dos.size();
	// The method name is the key, so a later method with the same name replaces the earlier value.
	m.put(method.getName(), new Integer(offset));
	dos.write(b, 0 , b.length);
      }
    } catch (IOException e){
      // should not happen
    }
  }
}
