/*
 * Checks one method record inside a class record and measures its byte length. parse reads a
 * 15-byte header, then nine-byte local variable records and six-byte handler records, advancing
 * localCount, and stores the total in length so ClassEntry2 can step to the next method. It relies
 * on the owner's classMembers and pool.classInfo already being set by ClassEntry2.parse, and it
 * fills methodInfo, codeAttr and maxLocals for its later checks. Flag bit 0x400 selects one of two
 * paths: when it is set, the token, return byte, locals, parameters and handlers must all be zero
 * or empty; when it is clear, a matching member and code attribute must agree with the header.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.DescriptorUtil;
import java.util.Vector;

final class MethodEntry extends SafePointer {
	final ClassEntry2 owner;
	MethodEntry(ClassEntry2 owner, SafePointer info) {
		super(info);
		this.owner = owner;
	}
	
	/**
	 * Cursor into this method record; the fixed header ends at offset 14, so the variable entries
	 * start at 15.
	 */
	private int localCount = 15;
	/**
	 * Number of bytes consumed by parse, header included; ClassEntry2 advances its own cursor by
	 * this amount.
	 */
	int length;
	/**
	 * Read from header offset 9; bounds the local variable slots and the handler offsets.
	 */
	int maxLocals;
	/**
	 * Set only when the token index is non-zero; the 0x400 checks make sure every later use is on
	 * that path.
	 */
	private CodeAttribute codeAttr;
	private MethodInfo methodInfo;
	private String methodName;
	public final void parse() {
		int paramSlots = 0;
		
		methodName=owner.pool.getUtf8(readUnsignedShort(0));
		if(!DescriptorUtil.isValidMethodName(methodName)) {
			throw new VerifierException("DebugComponent.26",methodName,owner.className);
		}
		
	    String descriptor = owner.pool.getUtf8(readUnsignedShort(2));
        if(!DescriptorUtil.isValidMethodDescriptor(descriptor)) {
        		throw new VerifierException("DebugComponent.27", methodName, owner.className);
        }
	     
        // Only the low five bits, 0x100 and 0x400 pass this mask, and 0x100 is then refused
        // outright.
        int methodFlags = readUnsignedShort(4);
        if ((methodFlags & ~0x51f) != 0) {
           throw new VerifierException("DebugComponent.28", methodName, owner.className);
        }
        if ((methodFlags & 0x100) != 0) {
           throw new VerifierException("DebugComponent.29", methodName, owner.className);
        }
        
        // A non-zero token forbids bit 0x400 and must match the short at offset 2 of one of the
        // member's methods, whose count is the member's short at offset 7.
        int tokenIndex = readUnsignedShort(6);
        if (tokenIndex != 0) {
           if ((methodFlags & 0x400) != 0) {
              throw new VerifierException("DebugComponent.32", methodName, owner.className);
           }
           MemberEntry classMembers = owner.classMembers;
           MethodInfo cs = null;
           int mc = classMembers.readUnsignedShort(7);
           for (int i = 0; i < mc; i++) {
              MethodInfo m = classMembers.getMethod(i);
              if (m.readUnsignedShort(2) == tokenIndex) {
                  cs = m;
                  break;
              }                                         
           } 
           methodInfo = cs;
           
           if (methodInfo == null) {
              throw new VerifierException("DebugComponent.34", methodName, owner.className);
           }
           
           // The code attribute is fetched by the same token, and the low five flag bits must
           // equal those in the member's byte 1; for example flags 0x09 against byte 0x01 fail on
           // bit 8.
           codeAttr = VerifierTables.codeAttributes.get(tokenIndex);
           if ((methodFlags & 1)  != (methodInfo.readUnsignedByte(1) & 1) ||
               (methodFlags & 2)   != (methodInfo.readUnsignedByte(1) & 2) ||
               (methodFlags & 4)  != (methodInfo.readUnsignedByte(1) & 4) ||
               (methodFlags & 8)  != (methodInfo.readUnsignedByte(1) & 8) ||
               (methodFlags & 0x10)  != (methodInfo.readUnsignedByte(1) & 0x10)) {
              throw new VerifierException("DebugComponent.33", methodName, owner.className);
           }
           
           // With an API class loaded and member bit 1 or 4 set, the API method with the same name
           // and descriptor supplies an index. The member method whose byte 0 equals that index,
           // whose bit 8 matches this method's flag 8, and whose bit 0x80 matches whether the name
           // is <init>, must carry this same token.
           if (owner.pool.classInfo != null) {
              if ((methodInfo.readUnsignedByte(1) & 1) != 0 ||
                  (methodInfo.readUnsignedByte(1) & 4) != 0) {
                 if ((methodFlags & 0x100) == 0) {
                    com.sun.javacard.offcardverifier.classfile.MethodInfo requiredAPIMethod =null;
                    com.sun.javacard.offcardverifier.classfile.ClassInfo apiClass = owner.pool.classInfo;
                    
                    for(int i=0;i< apiClass.methods.length;i++) {
                       if(apiClass.methods[i].getName().equals(methodName) 
                          && apiClass.methods[i].getDescriptor().equals(descriptor)) {
                          requiredAPIMethod = apiClass.methods[i];
                          break;
                       }
                    }
                    if(requiredAPIMethod == null) {
                       throw new VerifierException("DebugComponent.58",methodName,descriptor,owner.className);
                    }
                    
                    short apiTokenIndex = requiredAPIMethod.index;
                    MemberEntry classMember=owner.classMembers;
                    cs=  null;
                    boolean initMember = methodName.equals("<init>");
                    boolean staticMember = (methodFlags & 8) != 0;
                    
                    for (int i = 0; i < classMember.readUnsignedShort(7);i++) {
                       MethodInfo m = classMember.getMethod(i);
                       boolean staticFinalMember = (m.readUnsignedByte(1) & 8) != 0;
                       boolean initM = (m.readUnsignedByte(1) & 0x80) != 0;
                       if ((int)(m.readUnsignedByte(0)) == apiTokenIndex && staticFinalMember == staticMember  && initM == initMember) {
                          cs=m;
                          break;
                       }                                            
                    }
                    if(cs == null || cs.readUnsignedShort(2)!=tokenIndex) {
                       throw new VerifierException("DebugComponent.57",methodName,owner.className);
                    }
                    
                 }
              }
           }
           // Member bit 0x40 is refused for any method with a token.
           if ((methodInfo.readUnsignedByte(1) & 0x40) != 0) {
              throw new VerifierException("DebugComponent.33", methodName, owner.className);
           }
        }
        else {
           // A zero token requires bit 0x400 and allows at most one of flag bits 1, 2 and 4.
           if ((methodFlags & 0x400) == 0) {
              throw new VerifierException("DebugComponent.30", methodName, owner.className);
           }
           int visibilityCount = 0;
           if ((methodFlags & 2) != 0) {
              visibilityCount++;
           }
           if ((methodFlags & 4) != 0) {
              visibilityCount++;
           }
           if ((methodFlags & 1) != 0) {
              visibilityCount++;
           }
           if (visibilityCount > 1) {
              throw new VerifierException("DebugComponent.31", methodName, owner.className);
           }
        }
        
        // The return byte is 0 exactly when 0x400 is set. Otherwise it must be 4 when the code
        // attribute's upper nibble has bit 8, with parameter slots taken from its byte 3, and 2 in
        // any other case, with slots taken from getParamSlots.
        int returnSpace = readUnsignedByte(8);
        if (returnSpace == 0) {
           if ((methodFlags & 0x400) == 0) {
           throw new VerifierException("DebugComponent.35", methodName, owner.className);
           }
        }
        else {
           if ((methodFlags & 0x400) != 0) {
              throw new VerifierException("DebugComponent.36", methodName, owner.className);
           }
           if ((codeAttr.readUnsignedByte(0) >> 4 & 8) != 0) {
              if (returnSpace != 4) {
                 throw new VerifierException("DebugComponent.35", methodName, owner.className);
              }
              paramSlots = codeAttr.readUnsignedByte(3);
           }
           else {
              if (returnSpace != 2) {
                 throw new VerifierException("DebugComponent.35", methodName, owner.className);
              }
              paramSlots = codeAttr.getParamSlots();
           }
        }
        
        // Zero exactly when 0x400 is set; otherwise it must equal the member method's short at
        // offset 6.
        maxLocals = readUnsignedShort(9);
        if (maxLocals == 0) {
           if ((methodFlags & 0x400) == 0) {
              throw new VerifierException("DebugComponent.37", methodName, owner.className);
           }
        }
        else {
           if ((methodFlags & 0x400) != 0) {
              throw new VerifierException("DebugComponent.37", methodName, owner.className);
           }
           if (maxLocals != (methodInfo.readUnsignedShort(6)))  {
              throw new VerifierException("DebugComponent.38", methodName, owner.className);
           }
        }
        
        // Each local variable record is nine bytes: start byte at 0, name index at 1, descriptor
        // index at 3, slot at 5 and length at 7.
        int paramCount = readUnsignedShort(11);
        if ((methodFlags & 0x400) != 0 && paramCount > 0) {
           throw new VerifierException("DebugComponent.39", methodName, owner.className);
        }
        Vector<LocalVariableEntry> params = new Vector<LocalVariableEntry>();
        int declaredSlots = 0;
        for (int i = 0; i < paramCount; i++, localCount += 9) {
           LocalVariableEntry p = new LocalVariableEntry(this, slice(localCount));
           int startPc = p.readUnsignedByte(0);
           String name = p.owner.owner.pool.getUtf8(p.readUnsignedShort(1));
           if (!name.equals("this") && !DescriptorUtil.isValidFieldName(name)) {
              throw new VerifierException("DebugComponent.41", name, p.owner.methodName, p.owner.owner.className);
           }
           // The bound for the start byte comes from the code attribute in one of two layouts,
           // chosen by the same nibble bit 8: the sum of bytes 1, 2 and 3, or frame base plus
           // parameter slots plus the high nibble of byte 1.
           int codeLength;
           if ((p.owner.codeAttr.readUnsignedByte(0) >> 4 & 8) != 0) {
              codeLength = p.owner.codeAttr.readUnsignedByte(1) + p.owner.codeAttr.readUnsignedByte(3) + p.owner.codeAttr.readUnsignedByte(2);
           } 
           else {
              codeLength = p.owner.codeAttr.getFrameBase() + p.owner.codeAttr.getParamSlots() + (p.owner.codeAttr.readUnsignedByte(1) >> 4);
           }
           if (startPc > codeLength || startPc < 0) {
              throw new VerifierException("DebugComponent.42", name, p.owner.methodName, p.owner.owner.className);
           }
           String fieldDescriptor = p.owner.owner.pool.getUtf8(p.readUnsignedShort(3));
           if(!DescriptorUtil.isValidFieldDescriptor(fieldDescriptor)) {
        		throw new VerifierException("DebugComponent.43", name, p.owner.methodName, p.owner.owner.className);
           }

           // Slot, and slot plus length, must stay within maxLocals; with maxLocals 5, slot 3 and
           // length 2 reach 5 and pass, while length 3 reaches 6 and fails.
           int slot = p.readUnsignedShort(5);
           if (slot >= p.owner.maxLocals) {
              throw new VerifierException("DebugComponent.44", name, p.owner.methodName, p.owner.owner.className);
           }
           int length = p.readUnsignedShort(7);
           if (slot + length > p.owner.maxLocals) {
              throw new VerifierException("DebugComponent.44", name, p.owner.methodName, p.owner.owner.className);
           }
           params.add(p);
           declaredSlots += p.owner.owner.pool.getUtf8(p.readUnsignedShort(3)).equals("I") ? 2 : 1; 
        }
        if ((methodFlags & 0x400) == 0)
           if (declaredSlots < paramSlots) {
              throw new VerifierException("DebugComponent.63", methodName, owner.className);
           }

        // entries sharing the same first byte must not have overlapping ranges
        for (int i = 0; i < params.size(); i++) {
           // Each pair is compared in both orders. Ranges run inclusively from the short at offset
           // 5 to endPc, so ranges that only touch still conflict: slot 2 with length 1 ends at 3
           // and meets an entry that starts at 3.
           LocalVariableEntry p1 = params.elementAt(i);
            for (int j = 0; j < params.size(); j++) {
               if (i != j) {
                   LocalVariableEntry p2 = params.elementAt(j);
                   if (p1.readUnsignedByte(0) == p2.readUnsignedByte(0)) {
                       if ((p1.readUnsignedShort(5) <= p2.readUnsignedShort(5) && p1.endPc() >= p2.readUnsignedShort(5)) 
                        || (p2.readUnsignedShort(5) <= p1.readUnsignedShort(5) && p2.endPc() >= p1.readUnsignedShort(5))) 
                       {
                          throw new VerifierException("DebugComponent.61",methodName, owner.className);
                       }
                   }
               }
           }
       }
       // Handler records are six bytes: a start at 0 and an end at 2, both below maxLocals and
       // with the end not before the start, then a short at 4.
       int handlerCount = readUnsignedShort(13);
       
       if ((methodFlags & 0x400) != 0 && handlerCount > 0) {
          throw new VerifierException("DebugComponent.40", methodName, owner.className);
       }
       for (int i = 0; i < handlerCount; i++, localCount += 6) {
           ExceptionEntry e = new ExceptionEntry(this, slice(localCount));
           int startPc;
           if ((startPc = e.readUnsignedShort(0)) >= e.owner.maxLocals) {
              throw new VerifierException("DebugComponent.45", e.owner.methodName, e.owner.owner.className);
           }
           int endPc;
           if ((endPc = e.readUnsignedShort(2)) >= e.owner.maxLocals || endPc < startPc) {
              throw new VerifierException("DebugComponent.46", e.owner.methodName, e.owner.owner.className);
           }
           e.readUnsignedShort(4);
       }
       // Equals 15 plus 9 per local variable record plus 6 per handler; two records and one
       // handler give 39.
       length = localCount;

   }
}
