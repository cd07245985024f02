/*
 * Builds a class-file Code attribute for one method, either from CAP bytecode or from a ready
 * instruction list such as the synthesized static initializer. The CAP path reads stack and local
 * limits from the method header and converts the bytecode into Instruction objects with
 * BCConverter. It then fixes their offsets and collects the exception handlers that lie inside the
 * method, remapping their offsets into the converted code. Sizes are computed once when the object
 * is constructed by summing each Java instruction's size. The instruction list must therefore not
 * change afterwards, or the written lengths would disagree with the code.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.components.caputils.instructions.Instruction;
import com.sun.javacard.components.caputils.instructions.JavaInstruction;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ExnHandlerInfo;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.MethodInfo;
import com.sun.javacard.offcardverifier.Safeptr;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class CodeAttribute extends AttributeInfo {

  private ClassConstantPool constantPool;
  private final static String attributeName = "Code";
  private short attributeNameIndex = -1;
  private static final short attributeCount = 0;

  Safeptr byteCodesFromCAP;
  MethodDescriptor md;
 

  short maxStack;
  short maxLocals;
  int codeLength;
  Vector<ExceptionInfo> exceptionTable;
  Vector<Instruction> byteCodeVector;

  /**
   * Registers "Code" as a Utf8 pool entry and starts an empty exception table. byteCodeVector
   * stays null here, and getAttributeSize, write and print all need it set, as the two other
   * constructors do.
   */
  public CodeAttribute(ClassConstantPool constPool) {
    this.constantPool = constPool;
    this.exceptionTable = new Vector<ExceptionInfo>();
    this.attributeNameIndex = (short) constantPool.addConstantUtf8Info(attributeName);
    setNameIndex(attributeNameIndex);
  }

  public CodeAttribute(ClassConstantPool constPool, MethodDescriptor meth) {
    this(constPool);
    this.md = meth;
    MethodInfo mInfo = Cap.methodComp.methodInfo(meth.methodOffset());
    // Flag bit 0x08 selects the extended header layout. Class-file max_locals counts argument
    // slots too, so 2 arguments and 3 locals give 5.
    boolean isExtended = (mInfo.flags() & 0x08) == 0x08;
    if (isExtended) {
      this.maxStack = (short) mInfo.maxStackExtended();
      this.maxLocals = (short) (mInfo.maxLocalsExtended() + mInfo.numArgsExtended());
      this.byteCodesFromCAP = mInfo.bytecodeExtended();
    } else {
      this.maxStack = (short) mInfo.maxStackCompact();
      this.maxLocals = (short) (mInfo.maxLocalsCompact() + mInfo.numArgsCompact());
      this.byteCodesFromCAP = mInfo.bytecodeCompact();
    }
    // The order matters. Offsets are fixed before handlers are translated against the converted
    // list, and the size is computed last because it counts exception entries.
    this.byteCodeVector = BCConverter.convert(meth, isExtended, constPool);
    BCConverter.fixOffsets(byteCodeVector);
    createExceptionList(meth, isExtended);
    length = getAttributeSize();
  }

  /**
   * The caller supplies the limits; no exception table is built on this path.
   */
  public CodeAttribute(Vector<Instruction> byteCodeVector, int maxStack, int maxLocals, ClassConstantPool constPool) {
    this(constPool);
    this.byteCodeVector = byteCodeVector;
    this.maxStack = (short) maxStack;
    this.maxLocals = (short) maxLocals;
    length = getAttributeSize();
  }

  private void createExceptionList(MethodDescriptor meth, boolean isExtended) {

    int start = meth.methodOffset();
    // The bytecode follows a 2-byte method header, or a 4-byte extended one.
    int headerSize = isExtended ? 4 : 2;
    meth.bytecodeCount();
    int end = start + headerSize + meth.bytecodeCount();
    // The handler count covers every method in the component. The range test keeps only handlers
    // that start inside this method and end before the end of its bytecode.
    int exceptionCount = Cap.methodComp.handlerCount();

    for (int i = 0; i < exceptionCount; i++) {

      ExnHandlerInfo handlerInfo = Cap.methodComp.exceptionHandler(i);
      short startOffset = (short) handlerInfo.startOffset();
      short endOffset = (short) handlerInfo.endOffset();
      // Example: a method at offset 100 with a compact header and 20 bytecode bytes gives end =
      // 122. A handler spanning 104 to 110 with code at 112 is then kept.
      if ((startOffset>= start) && (startOffset < end) && (endOffset < end)) {

        short handlerOffset = (short) handlerInfo.handlerOffset();

        int catchTypeCPIndex = handlerInfo.catchType();
        short catchType = 0;
        // A catch type of 0 stays 0, which in a class file catches any exception. Any other value
        // is resolved through the CAP constant pool to a class name, then to its class-file pool
        // index.
        if (catchTypeCPIndex != 0x0000) {
          int catchClass = Cap.constantPoolComp.entry(catchTypeCPIndex).classRef();
          String catchClassName = CAPUtil.getRefName(catchClass);
          catchType = constantPool.getClassRefIndex(catchClassName);
        }

        // Offsets are made relative to the bytecode start, past the method header.
        startOffset -= start;
        startOffset -= headerSize;
        // For the example above, the offsets become 2, 8 and 10 before translation into
        // converted-code positions.
        startOffset = BCConverter.translateOffset(byteCodeVector, startOffset);

        endOffset -= start;
        endOffset -= headerSize;
        endOffset = BCConverter.translateOffset(byteCodeVector, endOffset);

        handlerOffset -= start;
        handlerOffset -= headerSize;
        handlerOffset = BCConverter.translateOffset(byteCodeVector, handlerOffset);

        ExceptionInfo ex = new ExceptionInfo(startOffset, endOffset, handlerOffset, catchType);
        exceptionTable.add(ex);
      }
    }
  }

  private int getAttributeSize() {
    int instrSize = 0;
    // Starts from the 12 fixed bytes that write emits after the length field: max stack, max
    // locals, code length, exception table length and attribute count. Example: 5 code bytes and
    // one handler give 12 + 5 + 8 = 25, with codeLength 5.
    int attrSize = 6 + 2 + 4;
    // Reset on each call so the sum starts from zero.
    codeLength = 0;

    for(int bnum = 0; bnum < byteCodeVector.size(); bnum++){
      Instruction b = byteCodeVector.elementAt(bnum);
      Vector<JavaInstruction> javaBcodes = b.getJavaInstructions();
      for (int i = 0; i < javaBcodes.size(); i++) {
        JavaInstruction bcode = javaBcodes.elementAt(i);
        instrSize = bcode.getSize();
        attrSize += instrSize;
        codeLength += instrSize;
      }
    }
    for (int i = 0; i < exceptionTable.size(); i++) {
      attrSize += ExceptionInfo.size;
    }
    return attrSize;
  }

  @Override
  void write(ByteArrayOutputStream dataStream) {
    byte[] bytes = Util.getShortBytes(nameIndex);
    dataStream.write(bytes, 0, bytes.length);

    dataStream.write(Util.getIntBytes(this.length), 0, 4);

    dataStream.write(Util.getShortBytes(maxStack), 0, 2);

    dataStream.write(Util.getShortBytes(maxLocals), 0, 2);

    dataStream.write(Util.getIntBytes(codeLength), 0, 4);

    for(int bnum = 0; bnum < byteCodeVector.size(); bnum++){
      Instruction b = byteCodeVector.elementAt(bnum);
      Vector<JavaInstruction> javaBcodes = b.getJavaInstructions();
      for (int i = 0; i < javaBcodes.size(); i++) {
        JavaInstruction bcode = javaBcodes.elementAt(i);
        bcode.write(dataStream);
      }
    }

    bytes = Util.getShortBytes((short) exceptionTable.size());
    dataStream.write(bytes, 0, bytes.length);
    for (int i = 0; i < exceptionTable.size(); i++) {
      ExceptionInfo ex = exceptionTable.elementAt(i);
      ex.write(dataStream);
    }

    // No attributes under code attribute.
    bytes = Util.getShortBytes((short) 0);
    dataStream.write(bytes, 0, bytes.length);

  }

  @Override
  public void print(String tag) {
    byte[] bytes;

    System.out.println(tag + "Code Attribute");

    bytes = Util.getShortBytes(nameIndex);
    Util.printArray(tag + "\tAttribute Name Index: ", bytes, bytes.length);

    bytes = Util.getIntBytes(length);
    Util.printArray(tag + "\tAttribute Length: ", bytes, bytes.length);

    bytes = Util.getShortBytes(maxStack);
    Util.printArray(tag + "\tMax Stack: ", bytes, bytes.length);

    bytes = Util.getShortBytes(maxLocals);
    Util.printArray(tag + "\tMax Locals: ", bytes, bytes.length);

    bytes = Util.getIntBytes(codeLength);
    Util.printArray(tag + "\tCode Length: ", bytes, bytes.length);
    
    for(int bnum = 0; bnum < byteCodeVector.size(); bnum++){
      Instruction b = byteCodeVector.elementAt(bnum);
      Vector<JavaInstruction> javaBcodes = b.getJavaInstructions();
      for (int i = 0; i < javaBcodes.size(); i++) {
        JavaInstruction bcode = javaBcodes.elementAt(i);
        bcode.print(tag +"\t");
      }
    }

    bytes = Util.getShortBytes((short) exceptionTable.size());
    Util.printArray(tag + "\tException Table Length: ", bytes, bytes.length);

    for (int i = 0; i < exceptionTable.size(); i++) {
      ExceptionInfo ex = exceptionTable.elementAt(i);
      ex.print(tag);
    }

    bytes = Util.getShortBytes((short) 0);
    Util.printArray(tag + "\tAttribute Count: ", bytes, bytes.length);
  }

  /**
   * One exception-table row of four shorts. size is the 8 bytes that write emits, and
   * getAttributeSize adds it for each row.
   */
  class ExceptionInfo {

    short startPC;
    short endPC;
    short handlerPC;
    short catchType;
    final static int size = 8;

    ExceptionInfo(short startPC, short endPC, short handlerPC, short catchType) {

      this.startPC = startPC;
      this.endPC = endPC;
      this.handlerPC = handlerPC;
      this.catchType = catchType;

    }

    void write(ByteArrayOutputStream dataStream) {
      dataStream.write(Util.getShortBytes(startPC), 0, 2);
      dataStream.write(Util.getShortBytes(endPC), 0, 2);
      dataStream.write(Util.getShortBytes(handlerPC), 0, 2);
      dataStream.write(Util.getShortBytes(catchType), 0, 2);
    }

    void print(String tag) {
      byte[] bytes;

      bytes = Util.getShortBytes(startPC);
      Util.printArray(tag + "\tStart PC: ", bytes, bytes.length);

      bytes = Util.getShortBytes(endPC);
      Util.printArray(tag + "\tEnd PC: ", bytes, bytes.length);

      bytes = Util.getShortBytes(handlerPC);
      Util.printArray(tag + "\tEnd PC: ", bytes, bytes.length);

      bytes = Util.getShortBytes(catchType);
      Util.printArray(tag + "\tEnd PC: ", bytes, bytes.length);

    }
  }

}
