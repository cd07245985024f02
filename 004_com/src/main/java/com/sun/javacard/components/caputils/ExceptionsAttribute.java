/*
 * Builds a class-file Exceptions attribute for one method. It holds the class-pool indices of the
 * catch types of those CAP exception handlers that fall in the method's offset range. Each
 * matching handler adds one 2-byte index and grows length by 2. write emits the name index, the
 * length, the count and the indices. Equality compares the length and the ordered index list.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ExnHandlerInfo;
import com.sun.javacard.offcardverifier.MethodDescriptor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class ExceptionsAttribute extends AttributeInfo {

  private ClassConstantPool constantPool;
  private final static String attributeName = "Exceptions";
  private short attributeNameIndex = -1;

  private MethodDescriptor md;
  Vector<Short> exceptionIndexTable;

  public ExceptionsAttribute(ClassConstantPool constPool, MethodDescriptor meth) {
    this.constantPool = constPool;
    this.md = meth;
    this.exceptionIndexTable = new Vector<Short>();
    this.attributeNameIndex = (short) constantPool.addConstantUtf8Info(attributeName);
    setNameIndex(attributeNameIndex);
    createtExceptionsList();
  }

  /**
   * The range runs from methodOffset up to methodOffset plus bytecodeCount. A handler is kept when
   * its start lies in that range and its end is below the range end. Two handlers with the same
   * catch class each add an entry.
   */
  private void createtExceptionsList() {
    int start = md.methodOffset();
    md.bytecodeCount();
    int end = start + md.bytecodeCount();
    int exceptionCount = Cap.methodComp.handlerCount();

    for (int i = 0; i < exceptionCount; i++) {
      ExnHandlerInfo handlerInfo = Cap.methodComp.exceptionHandler(i);
      int startOffset = handlerInfo.startOffset();
      int endOffset = handlerInfo.endOffset();
      if ((startOffset >= start) && (startOffset < end) && (endOffset < end)){
          Short classIndex = null;
          int catchTypeCPIndex = handlerInfo.catchType();
          // Each matching handler's catch type is resolved from the CAP constant pool to a class
          // name, then to its index in the class-file pool.
          int catchClass = Cap.constantPoolComp.entry(catchTypeCPIndex).classRef();
          String catchClassName = CAPUtil.getRefName(catchClass);
          short classRefIndex = constantPool.getClassRefIndex(catchClassName);
          exceptionIndexTable.add(new Short(classRefIndex));
          length += 2;
      }
    }
  }

  public int getExceptionsCount(){
    return exceptionIndexTable.size();
  }
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ExceptionsAttribute) {
      if (length != ((ExceptionsAttribute) obj).length) {
        return false;
      }
      return exceptionIndexTable.equals(((ExceptionsAttribute) obj).exceptionIndexTable);
    } else {
      return false;
    }
  }

  @Override
  void write(ByteArrayOutputStream dataStream) {
    byte[] bytes = Util.getShortBytes(attributeNameIndex);
    dataStream.write(bytes, 0, bytes.length);
    dataStream.write(Util.getIntBytes(length), 0, 4);
    
    short exCount = (short) exceptionIndexTable.size();
    dataStream.write( Util.getShortBytes(exCount),0,2);
    for(int i=0;i<exCount;++i) {
      dataStream.write( Util.getShortBytes(exceptionIndexTable.elementAt(i).shortValue()),0,2);
    }
  }

  @Override
  public void print(String tag) {

    byte bytes[];
    bytes = Util.getShortBytes(nameIndex);
    Util.printArray(tag + "\tAttribute name index: ", bytes, bytes.length);
    bytes = Util.getIntBytes(length);
    Util.printArray(tag + "\tAttribute Length (" + length + "): ", bytes, 4);
    short exCount = (short) exceptionIndexTable.size();
    bytes = Util.getShortBytes(exCount);
    Util.printArray(tag + "\tNumber of exceptions: ", bytes, bytes.length);
    System.out.println(tag +"\tException Ref List");
    for (int i = 0; i < exCount; i++) {
      bytes = Util.getShortBytes(exceptionIndexTable.elementAt(i).shortValue());
      Util.printArray(tag + "\t", bytes, 2);
    }
  }

}
