/*
 * Reads one class record through SafePointer offsets and checks its pool names, flags, counts and
 * tokens against the VerifierTables descriptors and the matching class member entry, throwing
 * VerifierException at the first mismatch. parse walks a fixed 15-byte header, then interface name
 * indices, ten-byte field records and variable-length method records, using localCount as a cursor
 * shared by all of them, and stores the total length in end. When lookupField and ClassRegistry
 * supply an API ClassInfo, it is kept in pool.classInfo so field and method checks can compare
 * names and descriptors against it. MethodEntry reads the same pool and classMembers, so parse
 * sets both before it builds any method entry.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.DescriptorUtil;
import java.util.Vector;

final class ClassEntry2 extends SafePointer {

   /**
    * Shared with every FieldEntry and MethodEntry built here; parse writes the loaded API class,
    * or null, into its classInfo field, and MethodEntry reads that value.
    */
   final ConstantPool pool;

   ClassEntry2(ConstantPool pool, SafePointer info) {
      super(info);
      this.pool = pool;
   }

   /**
    * After parse this points at the member entry whose token matches this class; the field and
    * method checks look members up through it.
    */
   MemberEntry classMembers;
   String className;
   /**
    * Read cursor into this record; it starts at 15 because the fixed header fills offsets 0
    * through 14 (shorts at 0, 2, 4, 6, 8, 11 and 13, and a byte at 10).
    */
   private int localCount = 15;

   final void parse() {
      // Cleared first so that if a check throws before the lookup below, the pool keeps no class
      // from an earlier parse.
      pool.classInfo = null;
      Vector<com.sun.javacard.offcardverifier.classfile.FieldInfo> unmatchedAPIFields = null;
      
      className = pool.getUtf8(readUnsignedShort(0));
      if (!DescriptorUtil.isValidInternalName(className)) {
         throw new VerifierException("DebugComponent.5", className);
      }
      
      // Only bits 0x001, 0x010, 0x020, 0x200, 0x400 and 0x800 may be set; for example 0x021 passes
      // and 0x002 fails.
      int classFlags = readUnsignedShort(2);
      if ((classFlags & ~0xe31) != 0) {
         throw new VerifierException("DebugComponent.6", className);
      }

      int classTokenIndex = readUnsignedShort(4);
      FieldDescriptor classTokenDescriptor;
      try {
         classTokenDescriptor = VerifierTables.fieldDescriptors.get(classTokenIndex);
      } catch (VerifierException e) {
         throw new VerifierException("DebugComponent.47", className);
      }
      // Upper nibble of the descriptor's first byte; each test below requires a class flag bit to
      // be set exactly when its nibble bit is set: 0x800 with 4, 0x020 with 2, and 0x200 with 8.
      int flags = classTokenDescriptor.readUnsignedByte(0) >> 4;
      if ((0 == (classFlags & 0x800)) ^ (0 == (flags & 4))) {
         throw new VerifierException("DebugComponent.7", className);
      }
      if ((0 == (classFlags & 0x20)) ^ (0 == (flags & 2))) {
         throw new VerifierException("DebugComponent.8", className);
      }
      if ((0 == (classFlags & 0x200)) ^ (0 == (flags & 8))) {
         throw new VerifierException("DebugComponent.9", className);
      }
      
      boolean matched = false;
      // Walks the member table, whose count is its byte at offset 0, advancing classMembers at
      // each step; the break leaves classMembers on the entry whose short at offset 2 equals this
      // class's token, and every later field and method check relies on that position.
      classMembers = VerifierTables.classDescriptors.readInfo();
      for (int i = 0; i < VerifierTables.classDescriptors.readUnsignedByte(0); i++ , classMembers.next()) {
         if (classMembers.readUnsignedShort(2) != classTokenIndex) {
            continue;
         }
         // Bit 0x400 must match member bit 0x80, and bits 0x001 and 0x010 must equal the member's
         // own bits.
         if ((0 == (classFlags & 0x400)) ^ (0 == (classMembers.readUnsignedByte(1) & 0x80))) {
            throw new VerifierException("DebugComponent.49", className);
         }
         if ((classFlags & 1) != (classMembers.readUnsignedByte(1) & 1)) {
            throw new VerifierException("DebugComponent.10", className);
         }
         if ((classFlags & 0x10) != (classMembers.readUnsignedByte(1) & 0x10)) {
            throw new VerifierException("DebugComponent.11", className);
         }
         matched = true;
         break;
      }
      
      if (!matched) {
         throw new VerifierException("DebugComponent.12", className);
      }
      // lookupField only decides whether an API class applies; when it does, the class is reloaded
      // by token and its name must equal the name read from the pool.
      pool.classInfo = lookupField(classTokenIndex, flags);
      if (pool.classInfo != null) {
         pool.classInfo = ClassRegistry.loadClass(classTokenIndex);
         String actualName = pool.classInfo.getThisClassName();
         if(!pool.classInfo.getThisClassName().equals(className)) {
            throw new VerifierException("DebugComponent.48", className, actualName);
         }
      }
      String superClassName = pool.getUtf8(readUnsignedShort(6));
      if (!DescriptorUtil.isValidInternalName(superClassName)) {
         throw new VerifierException("DebugComponent.13", superClassName, className);
      }
      if(superClassName.equals(className)) {
         throw new VerifierException("DebugComponent.50", className);
      }
      // Runs only when nibble bit 8 is clear. The super token comes from descriptor bytes 1 and 2;
      // for a registered token the flags stay 0 because lookupField then returns the registered
      // ClassInfo without reading them.
      if (0 == (flags & 8)) {
         FieldDescriptor superDescriptor = classTokenDescriptor;
         int superClassTokenIndex = classTokenDescriptor.readUnsignedShort(1);
         int superTokenFlags = 0;
         if(!ClassRegistry.isRegistered(superClassTokenIndex)) {
            superDescriptor = VerifierTables.fieldDescriptors.get(superClassTokenIndex);
            superTokenFlags = superDescriptor.readUnsignedByte(0) >> 4;
         }
         com.sun.javacard.offcardverifier.classfile.ClassInfo superClassFile = lookupField(superClassTokenIndex, superTokenFlags);
         if (superClassFile != null && !superClassName.equals(superClassFile.getThisClassName())) {
            throw new VerifierException("DebugComponent.62", className);
         }
      }

      String packageName=pool.getUtf8(readUnsignedShort(8));
      if (!DescriptorUtil.isValidQualifiedName(packageName)) {
         throw new VerifierException("DebugComponent.14", packageName, className);
      }

      // Must equal the class token descriptor's getLength(). Each interface is a two-byte pool
      // index starting at offset 15, so three interfaces move localCount from 15 to 21.
      int interfaceCount = readUnsignedByte(10);
      if (interfaceCount != classTokenDescriptor.getLength()) {
         throw new VerifierException("DebugComponent.15", className);
      }
      
      for (int i = 0; i < interfaceCount; i++, localCount += 2) {
         String interfaceName = pool.getUtf8(readUnsignedShort(localCount));
         if (!DescriptorUtil.isValidInternalName(interfaceName)) {
            throw new VerifierException("DebugComponent.16", interfaceName);
         }
      }
      
      // The record may hold more fields than the member entry's count at offset 5, but never
      // fewer.
      int fieldCount = readUnsignedShort(11);
      if (fieldCount < classMembers.readUnsignedShort(5)) {
         throw new VerifierException("DebugComponent.17", className);
      }
      
      // Every field of the loaded API class starts as unmatched; each field record removes the API
      // field with its name, and any field still left after the loop fails the class.
      if (pool.classInfo != null) {
         unmatchedAPIFields = new Vector<com.sun.javacard.offcardverifier.classfile.FieldInfo>(pool.classInfo.fields.length);
         for (int i = 0; i < pool.classInfo.fields.length; i++) {
            unmatchedAPIFields.addElement(pool.classInfo.fields[i]);
         }
      }
      for (int i = 0; i < fieldCount; i++) {
         // Field record layout: name index at 0, descriptor index at 2, flags at 4 and a four-byte
         // value at 6, ten bytes in all.
         FieldEntry f = new FieldEntry(this, slice(localCount));
         String fieldName = f.owner.pool.getUtf8(f.readUnsignedShort(0));
         if(!DescriptorUtil.isValidFieldName(fieldName)) {
            throw new VerifierException("DebugComponent.19", fieldName, f.owner.className);
         }
         String fieldDescriptor = f.owner.pool.getUtf8(f.readUnsignedShort(2));
         if(!DescriptorUtil.isValidFieldDescriptor(fieldDescriptor)) {
            throw new VerifierException("DebugComponent.20", fieldDescriptor, fieldName, f.owner.className);
         }
         
         // Only the low five flag bits are allowed, and at most one of bits 1, 2 and 4 may be set.
         int fieldFlags = f.readUnsignedShort(4);
         if ((fieldFlags & ~0x1f) != 0) {
            throw new VerifierException("DebugComponent.21", fieldName, f.owner.className);
         }
         
         int visibilityCount = 0;
         if ((fieldFlags & 2) != 0) {
            visibilityCount++;
         }
         if ((fieldFlags & 4) != 0) {
            visibilityCount++;
         }
         if ((fieldFlags & 1) != 0) {
            visibilityCount++;
         }
         if (visibilityCount > 1) {
            throw new VerifierException("DebugComponent.22", fieldName, f.owner.className);
         }

         // The four-byte value is used in three ways: its low byte as a member token, its low 16
         // bits as a member index, or the whole int as a constant tested against the descriptor's
         // range.
         int fieldTokenIndex = f.readInt(6);         
         // With flag 8 clear, the field is found by token and its flags must equal the member's
         // byte 1; if that byte has bit 1 or 4 and an API class is loaded, the API field with the
         // same token must have the same name and descriptor.
         if ((fieldFlags & 8) == 0) {
            FieldInfo mf = f.owner.classMembers.findFieldByToken(fieldTokenIndex&0xff, false);
            if (mf == null) {
               throw new VerifierException("DebugComponent.24", fieldName, f.owner.className);
            }
            if (mf.readUnsignedByte(1) != fieldFlags) {
               throw new VerifierException("DebugComponent.23", fieldName, f.owner.className);
            }
            if (f.owner.pool.classInfo != null && ((mf.readUnsignedByte(1) & 1) != 0 || (mf.readUnsignedByte(1) & 4) != 0)){
               com.sun.javacard.offcardverifier.classfile.FieldInfo apiField = f.owner.pool.classInfo.findFieldByToken(fieldTokenIndex&0xff, false);
               if (apiField == null) {
                  throw new VerifierException("DebugComponent.54", fieldTokenIndex & 0xff, f.owner.className);
               }
               String apiName = apiField.getName();
               String apiDescriptor = apiField.getDescriptor();
               if (!fieldName.equals(apiName)) {
                  throw new VerifierException("DebugComponent.52", fieldName, f.owner.className);
               }
               if (!fieldDescriptor.equals(apiDescriptor)) {
                  throw new VerifierException("DebugComponent.53", fieldName, f.owner.className);
               }
            }
         } else if ((!((fieldFlags & 0x18) == 0x18)) ||
             (((fieldFlags & 0x18) == 0x18) && 
              (fieldDescriptor.equals("[B") || fieldDescriptor.equals("[S") || fieldDescriptor.equals("[I") || fieldDescriptor.equals("[Z") ))) {                   
                  FieldInfo constant = f.owner.classMembers.findFieldByIndex(fieldTokenIndex&0xFFFF);
                  if (constant == null) {
                     throw new VerifierException("DebugComponent.25", fieldName, f.owner.className);
                  }
                  if (constant.readUnsignedByte(1) != fieldFlags) {
                     throw new VerifierException("DebugComponent.23", fieldName, f.owner.className);
                  }
                  // For bit 1 or 4 under a loaded API class, the API field with the same name must
                  // have the same descriptor, and the member found by that API field's offset must
                  // be the very entry found by index.
                  if (f.owner.pool.classInfo != null && ((fieldFlags& 1) != 0|| (fieldFlags& 4) != 0) ) {
                     com.sun.javacard.offcardverifier.classfile.FieldInfo apiField = f.owner.pool.classInfo.findField(fieldName);
                     if (apiField == null) {
                        throw new VerifierException("DebugComponent.55", fieldName, f.owner.className);
                     }
                     String apiDescriptor = apiField.getDescriptor();
                     if (!fieldDescriptor.equals(apiDescriptor)) {
                        throw new VerifierException("DebugComponent.53", fieldName, f.owner.className);
                     }
                     
                     FieldInfo implementationConst = f.owner.classMembers.findFieldByToken(apiField.offset, true);
                     if (implementationConst == null || !implementationConst.equals(constant)) {
                        throw new VerifierException("DebugComponent.25", fieldName, f.owner.className);
                     }
                  }
                  
         } else {
            // the stored value must fit the primitive type of the field
            String descriptor=fieldDescriptor;
            int val = fieldTokenIndex;
            int lower;
            int upper;
            if (descriptor.equals("Z")) {
               lower = 0;
               upper = 1;
            } else if (descriptor.equals("B")) {
               lower = Byte.MIN_VALUE;
               upper = Byte.MAX_VALUE;
            } else if (descriptor.equals("S")) {
               lower = Short.MIN_VALUE;
               upper = Short.MAX_VALUE;
            } else if (descriptor.equals("I")) {
               lower = Integer.MIN_VALUE;
               upper = Integer.MAX_VALUE;
            } else {
               throw new VerifierException("DebugComponent.20", descriptor, fieldName, f.owner.className);
            }
            if (val < lower || val > upper) {
               throw new VerifierException("DebugComponent.56", val, fieldName, f.owner.className);
            }                   
                  
         }            
            
         // Steps past this ten-byte field record; the next field or the first method record
         // follows directly.
         localCount += 10;
            
         if (unmatchedAPIFields != null) {
            // The name is read again from the pool so the API field with that name can be dropped
            // from the unmatched set.
            com.sun.javacard.offcardverifier.classfile.FieldInfo match =pool.classInfo.findField(f.owner.pool.getUtf8(f.readUnsignedShort(0)));
            if (match != null) {
               unmatchedAPIFields.removeElement(match);
            }
         }
      }
      
      if(null != unmatchedAPIFields) {
         if(unmatchedAPIFields.size() > 0) {
            throw new VerifierException("DebugComponent.17", ((com.sun.javacard.offcardverifier.classfile.FieldInfo)unmatchedAPIFields.elementAt(0)).getName());
         }
      }
      
      // Compared with the member entry's method count at offset 7 only when nibble bit 8 is clear.
      int methodCount = readUnsignedShort(13);
      
      if (0 == (flags & 8)) {
         classMembers.readUnsignedShort(7);
         if (methodCount != classMembers.readUnsignedShort(7)) {
            throw new VerifierException("DebugComponent.18", className);
         }
      }
      
      // Each MethodEntry parses from the current cursor and reports its byte length, which moves
      // the cursor to the next method.
      for (int i = 0; i < methodCount; i++) {
         MethodEntry m = new MethodEntry(this, slice(localCount));
         m.parse();
         localCount += m.length;
      }
      
      // Total byte length of this record; for example a 15-byte header, 2 interfaces, 1 field and
      // one 39-byte method give 15+4+10+39 = 68.
      end = localCount;
   }
   
   /**
    * Stays zero until parse finishes.
    */
   int end = 0;
   
   /**
    * Returns the API ClassInfo for a token, or null. A registered token returns at once, and a
    * member whose byte 0 is 0xFF gives null. A member with bit 1 in byte 1 is loaded when bit 4 of
    * the global class info byte 6 is clear, or when tokenFlags has both 4 and 8; so 0xC loads and
    * 0x4 alone does not.
    */
   private static com.sun.javacard.offcardverifier.classfile.ClassInfo lookupField(int tokenIndex, int tokenFlags) {
      if(ClassRegistry.isRegistered(tokenIndex)) {
         return ClassRegistry.getClassInfo(tokenIndex);
      }
      
      MemberEntry thisClass = ClassRegistry.getMember(tokenIndex);
      
      if ((int)(thisClass.readUnsignedByte(0)) == 0xFF) {
          return null;
      }

      if ((thisClass.readUnsignedByte(1)& 1) == 1) {
         boolean okToContinue = false;

         if((VerifierTables.classInfo.readUnsignedByte(6)& 4) == 0) {
            okToContinue = true;
         } else {
            if((tokenFlags& 4) != 0 && (tokenFlags& 8) != 0) {
               okToContinue = true;
            } else {
               okToContinue = false;
            }
         }
         if(okToContinue) {
            return ClassRegistry.loadClass(tokenIndex);
         }
      }
      return null;
   }
    
}
