/*
 * Checks each class and interface record in this component against its entry in the descriptor
 * component. verify walks the descriptor entries in order and finds the matching record by the
 * byte offset the entry gives. It checks flags, superclass and superinterface links, instance
 * field layout, method slots, interface mappings and remote info. It records the byte range each
 * record covers in componentLayout, and verifyLayout then requires those ranges to cover the table
 * exactly. remoteClassNames is static, so remote names seen in earlier calls still count as
 * duplicates.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.ClassInfo;
import com.sun.javacard.offcardverifier.classfile.NameChecker;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

final class ClassComponent extends SafePointer {
  /**
   * Remote interface names already accepted; a name added twice fails with RemoteInfoError.14.
   */
  static Vector<String> remoteClassNames = new Vector<String>();

  // Offset of class stream within class component.
  private int tableOffset;

  /**
   * Pool section that follows the 2-byte count; it is set only when capCount is 2, and tableOffset
   * then stays 0 otherwise, so the layout check starts at byte 0.
   */
  SafePointer constantPool;

  // Keep track of class component layout for further checking.
  private TreeSet componentLayout;

  ClassComponent(byte[] data) {
    super(data, "Class");
  }

  /**
   * Builds a FieldDescriptor view at a byte offset of this component. Internal class indices are
   * such offsets, which is why collectClassIds and isAssignable pass class indices here.
   */
  final FieldDescriptor failOutOfBounds(int offset) {
    return new FieldDescriptor(slice(offset));
  }

  final void verify() {
    // Class component.
    if (VerifierTables.capCount == 2) {
      int constantPoolCount = readUnsignedShort(0);
      // The 2-byte count is followed by that many pool bytes, so with a count of 6 the class
      // records start at offset 8.
      tableOffset = constantPoolCount + 2;

      // Each entry's length is (first byte + 1) / 2 + 1: a first byte of 3 gives 3 bytes and a
      // first byte of 0 gives 1 byte.
      constantPool = slice(2);

      // Entries have variable length, given by their first byte.
      for (int offset = 0; offset < constantPoolCount;
           offset += (constantPool.readUnsignedByte(offset) + 1) / 2 + 1)
        RemoteInfoChecker.checkPoolEntry(constantPool.slice(offset));
    }

    // Class component.
    if (Verifier.verboseLevel >= 2)
      Messages.println("ClassComponent.100");

    // Exists only while verify runs; verifyClassInfo adds one range per record and verifyLayout
    // reads them back in sorted order.
    componentLayout = new TreeSet();
    // The count is byte 0 of the descriptor component; desc is one cursor that each iteration
    // moves to the next entry.
    MemberEntry desc = VerifierTables.descriptorComponent.readInfo();
    for (int count = VerifierTables.descriptorComponent.readUnsignedByte(0);
         count > 0; count--) {
      FieldDescriptor field =
        failOutOfBounds(desc.readUnsignedShort(2));
      // ChainedVerifierException is caught first so it is rethrown with its cause kept; both
      // handlers add the descriptor and record context.
      try {
        verifyClassInfo(desc, field);
      } catch (ChainedVerifierException e) {
	throw new ChainedVerifierException(
          "ClassComponent.1", desc, field, e.getMessage(), e);
      } catch (VerifierException e) {
        throw new VerifierException("ClassComponent.1", desc,
                                    field, e.getMessage());
      }
      // Advances desc past the current entry; without this every iteration would check the first
      // entry again.
      desc.skipToEnd();
    }

    // Must come after the loop, because it needs the range of every record.
    verifyLayout();
    componentLayout = null;
  }

  // Verifies a class descriptor against its class info.
  private void verifyClassInfo(MemberEntry desc,
                               FieldDescriptor field) {
    // layoutOffset stays 0 unless the class carries remote info, and it is then added to the class
    // record size at the end.
    boolean hasRemoteMethods = false;
    int layoutOffset = 0;

    // Check access flags.
    if (VerifierTables.capCount == 2) {
      // Access flags are the high nibble of byte 0, and with capCount 2 only bits 8, 4 and 2 are
      // allowed. Byte 0xA3 gives nibble 0xA, and 0xA & ~0xE is 0, so it passes. Without capCount 2
      // the mask is ~0xC, and 0xA & 3 is 2, so it fails.
      if ((field.readUnsignedByte(0) >> 4 & ~0xe) != 0)
        throw new VerifierException("ClassComponent.2",
                                    field.readUnsignedByte(0) >> 4);
    } else {
      if ((field.readUnsignedByte(0) >> 4 & ~0xc) != 0)
        throw new VerifierException("ClassComponent.2",
                                    field.readUnsignedByte(0) >> 4);
    }
    // Bit 0x40 of descriptor byte 1 marks an interface, and it must agree with access nibble bit
    // 8.
    if ((desc.readUnsignedByte(1) & 0x40) != 0) { 
      // Interface:
      // Access flags must have interface set.
      if ((field.readUnsignedByte(0) >> 4 & 8) == 0)
        throw new VerifierException("ClassComponent.4");
    } else {
      // Class:
      // Access flags must not have interface set.
      if ((field.readUnsignedByte(0) >> 4 & 8) != 0)
        throw new VerifierException("ClassComponent.7");
    } 

    // Remote interface.
    if (VerifierTables.capCount == 2) {
      // Bit 2 of the nibble may be set only if ClassRegistry reports the type as remote, where the
      // second argument is true for classes and false for interfaces, and only if the header has
      // remote enabled.
      boolean hasA = (field.readUnsignedByte(0) >> 4 & 2) != 0;
      boolean isRemote;

      if ((field.readUnsignedByte(0) >> 4 & 8) != 0)
        isRemote = ClassRegistry.isRemote(desc.readUnsignedShort(2), false);
      else
        isRemote = ClassRegistry.isRemote(desc.readUnsignedShort(2), true);

      // Check access flag bit
      if (hasA && !isRemote)
        throw new VerifierException("RemoteInfoError.2");
      // Gates the remote name checks further down for interfaces.
      hasRemoteMethods = hasA;
      if (hasA && !VerifierTables.header.remoteEnabled)
        throw new VerifierException("RemoteInfoError.3");
    }

    // Shareable flag must match whether the shareable type is implemented.
    boolean hasT = (field.readUnsignedByte(0) >> 4 & 4) != 0;
    // Stays false when no shareable type is known (shareableRef is -1), so the shareable bit must
    // then be clear.
    boolean shareable = false;
    if (ClassRegistry.shareableRef != -1) {
      if ((field.readUnsignedByte(0) >> 4 & 8) != 0)
        shareable = ClassRegistry.isDirectSubtype(desc.readUnsignedShort(2),
                                                ClassRegistry.shareableRef);
      else
        shareable = ClassRegistry.implementsInterface(
                       desc.readUnsignedShort(2),
                       ClassRegistry.shareableRef);
    }
    if (hasT != shareable)
      throw new VerifierException("ClassComponent.3");

    // Check super class relation.
    if ((desc.readUnsignedByte(1) & 0x40) != 0) {
      // Interface:
      if (field.getEntryCount() > 14)
        throw new ChainedVerifierException("ClassComponent.11", desc);
      TreeSet allSuperInterfaces = new TreeSet();
      TreeSet superInterfaces = new TreeSet();
      for (int i = 0; i < field.getEntryCount(); i++) {
        int classIndex = field.failOutOfBounds(i);
        if ((ClassRegistry.getClassFlags(classIndex) & 0x40) == 0)
          throw new VerifierException("ClassComponent.5", classIndex);
        // Internal indices are offsets, so a superinterface must come before this record.
        if (!ClassRegistry.isExternal(classIndex) &&
            classIndex >= desc.readUnsignedShort(2))
          throw new VerifierException("ClassComponent.41");
        // add returns false for an index listed twice.
        if (!superInterfaces.add(new Integer(classIndex)))
          throw new VerifierException("ClassComponent.51", classIndex);
        collectClassIds(allSuperInterfaces, classIndex);
      }
      if (!superInterfaces.equals(allSuperInterfaces))
        // No superinterfaces missing
        throw new VerifierException("ClassComponent.50");

      // Remote interface name.
      if (hasRemoteMethods) {
        RemoteInfoChecker.checkInterface(desc);
        int nameLength = field.getNameLength();
        if (nameLength <= 0)
          throw new VerifierException("RemoteInfoError.10");
        // The name length and name follow the 2-byte superinterface indices. With 3
        // superinterfaces the slice starts at byte 8.
        SafePointer nameData =
          field.slice((field.getEntryCount() << 1) + 2);
        String name = FieldDescriptor.readName(nameLength, nameData);
        if (name.indexOf("/") >= 0 || !NameChecker.isValid(name))
          throw new VerifierException("RemoteInfoError.11", name);
        if (remoteClassNames.contains(name))
          throw new VerifierException("RemoteInfoError.14", name);
        remoteClassNames.add(name);
      }
    } else {
      // Class:
      // Check super class.
      int parent = field.readUnsignedShort(1);
      // 0xffff means no superclass. It is allowed only when descriptor byte 0 is zero and the
      // export component is absent or has a zero byte 0.
      if (parent == 0xffff) {
        // A class without superclass.
        if ((VerifierTables.exportComponent != null &&
             VerifierTables.exportComponent.readUnsignedByte(0) != 0) ||
            desc.readUnsignedByte(0) != 0)
          throw new VerifierException("ClassComponent.8");
      } else {
        // Super class must be neither an interface nor flagged 0x10.
        int superInterfaceFlags = ClassRegistry.getClassFlags(parent);
        if ((superInterfaceFlags & 0x40) != 0)
          throw new VerifierException("ClassComponent.9", parent);
        if ((superInterfaceFlags & 0x10) != 0)
          throw new VerifierException("ClassComponent.10", parent);
        // Same ordering rule as superinterfaces: an internal superclass must come before this
        // class.
        if (!ClassRegistry.isExternal(parent) &&
            parent >= desc.readUnsignedShort(2))
          throw new VerifierException("ClassComponent.42");
      }

      // Field table.
      // Belongs in class component, but must be checked after
      // super class verification.
      TreeSet size = new TreeSet();
      // Fields with flag 8 set (static, per MemberEntry.findField) are skipped, so only instance
      // fields are laid out against the instance size in byte 3.
      for (int i = 0; i < desc.readUnsignedShort(5); i++) {
        FieldInfo fieldInfo = desc.getField(i);
        if ((fieldInfo.readUnsignedByte(1) & 8) != 0)
                continue;
        int fieldType = fieldInfo.readUnsignedShort(5);
        // Type 0x8005 takes two slots and every other type takes one. With offset 4, size 2 and
        // instance size 5, 4 + 2 > 5 fails with ClassComponent.13.
        int fieldSize = (fieldType == 0x8005 ? 2 : 1);

        // Each field within class size
        if (fieldInfo.readUnsignedByte(0) + fieldSize >
            field.readUnsignedByte(3))
          throw new VerifierException("ClassComponent.13",
                                      fieldInfo.readUnsignedByte(0),
                                      fieldInfo);
        
        // High bit clear marks a reference field. The reference area starts at byte 4 and holds
        // byte 5 slots, and a start of 0xff means there is no area. Example: start 2 and count 3
        // allow offsets 2 to 4.
        if ((fieldType & 0x8000) == 0) {
          // Reference field: must lie within the reference area.
          if (field.readUnsignedByte(4) == 0xff)
                  throw new VerifierException("ClassComponent.35");
          if (fieldInfo.readUnsignedByte(0) < field.readUnsignedByte(4) ||
              fieldInfo.readUnsignedByte(0) >=
              field.readUnsignedByte(4) +
                field.readUnsignedByte(5))
            throw new VerifierException("ClassComponent.36",
                                        fieldInfo.readUnsignedByte(0),
                                        fieldInfo);

        } else {
          // Primitive field.

          if ((fieldInfo.readUnsignedByte(1) & 5) == 0) {
  
            // Must lie after the reference area.
            if (field.readUnsignedByte(4) != 0xff && 
                fieldInfo.readUnsignedByte(0) <
                    field.readUnsignedByte(4) + field.readUnsignedByte(5))
              throw new VerifierException("ClassComponent.48",
                                          fieldInfo.readUnsignedByte(0),
                                          fieldInfo);
          } else {
            // Must lie before the reference area.

            if (field.readUnsignedByte(4) != 0xff && 
                fieldInfo.readUnsignedByte(0) + fieldSize >
                    field.readUnsignedByte(4))
              throw new VerifierException("ClassComponent.49",
                                          fieldInfo.readUnsignedByte(0),
                                          fieldInfo);
          }
        }

        // Also collect all field offsets for further consistency test.
        if (!size.add(new OffsetRange(fieldInfo.readUnsignedByte(0),
                                      fieldSize)))
          throw new VerifierException("ClassComponent.32",
                                      fieldInfo.readUnsignedByte(0));
      }

      // The instance fields, sorted, must tile slots 0 to the instance size with no gap or
      // overlap; add rejected a duplicate range above.
      checkLayoutSize(size, field.readUnsignedByte(3));
      // Separately requires fields with flag bits 5 set to lie below all others.
      checkMemberOrder(desc);

      // A reference area start without any reference slots is rejected; 0xff with count 0 is the
      // consistent empty case.
      if (field.readUnsignedByte(5) == 0 &&
          field.readUnsignedByte(4) != 0xff)
        throw new VerifierException("ClassComponent.38");

      // Check class size.
      if (ClassRegistry.getInstanceSize(field.offset) > 255)
        throw new VerifierException("ClassComponent.53");

      // Declared public methods.
      for (int i = 0; i < field.readUnsignedByte(7); i++)
        verifyMethodEntry(desc, field,
                          field.readUnsignedShort(10 + (i << 1)),
                          i + field.readUnsignedByte(6), false);

      // Declared package methods.
      for (int i = 0; i < field.readUnsignedByte(9); i++)
        verifyMethodEntry(desc, field,
                          field.readUnsignedShort(10 +
                            (i + field.readUnsignedByte(7) << 1)),
                          i + field.readUnsignedByte(8) + 128, true);

      // Public inherited methods.
      for (int i = 0; i < field.readUnsignedByte(6); i++)
        verifyMethodEntry(desc, field, 0xffff, i, false);

      // Package inherited methods.
      for (int i = 0; i < field.readUnsignedByte(8); i++)
        verifyMethodEntry(desc, field, 0xffff, i + 128, false);

      // Interface table.
      TreeSet skipInterfaces = new TreeSet();
      // Each interface entry has variable length, so skipBody moves to the next one; the same
      // interface may not appear twice.
      ClassSkipComponent skipComponent = field.getSubComponent();
      int entryCount = field.getEntryCount();
      for (int i = 0; i < entryCount; i++) {
        if (!skipInterfaces.add(new Integer(skipComponent.readUnsignedShort(0))))
          throw new VerifierException("ClassComponent.52",
                                      skipComponent.readUnsignedShort(0));
        verifyInterface(desc, skipComponent);
        skipComponent.skipBody();
      }

      // Declared interfaces must be implemented.
      for (int i = 0; i < desc.readUnsignedByte(4); i++) {
        // Each interface index in the descriptor (count in byte 4) must be reachable from this
        // class or one of its superclasses.
        if (!isAssignable(desc.readUnsignedShort(2), desc.failOutOfBounds(i))) {
          throw new VerifierException("ClassComponent.40",
                  desc.failOutOfBounds(i));
        }
      }

      // Non-abstract classes must implement all virtual methods.
      if ((desc.readUnsignedByte(1) & 0x80) == 0) {
        // Public virtuals.
        checkExports(field, 0,
                     field.readUnsignedByte(6),
                     field.readUnsignedByte(7),
                     field.slice(10));
        // Package virtuals.
        checkExports(field, 128,
                     field.readUnsignedByte(8),
                     field.readUnsignedByte(9),
                     field.slice(10 + (field.readUnsignedByte(7) << 1)));
      }

      // Remote info
      if ((field.readUnsignedByte(0) >> 4 & 2) != 0) {
        // Remote info follows the last interface entry, so a new sub-component is walked past all
        // entryCount entries to find where it starts.
        skipComponent = field.getSubComponent();
        for (int i = 0; i < entryCount; i++)
          skipComponent.skipBody();

        RemoteInfoChecker remoteInfoChecker =
          new RemoteInfoChecker(slice(skipComponent.offset));
        remoteInfoChecker.checkRemoteInfo(desc, field);
        // Bytes taken by the remote info. Example: byte 0 of 2, count 3, value 4 and second value
        // 1 give 1+10+1+3+1+4+1+2 = 23.
        layoutOffset = 1 + 5 * remoteInfoChecker.readUnsignedByte(0) +
                       1 + remoteInfoChecker.getCount() +
                       1 + remoteInfoChecker.getValue() + 
                       1 + 2*remoteInfoChecker.getSecondValue();
      }
    }

    // Keep track of class component layout for further checking.
    int classSize;
    // An interface record is 1 flag byte plus 2 bytes per superinterface, and a remote one adds a
    // length byte and the name. Two superinterfaces and a 5-byte name give 11.
    if ((desc.readUnsignedByte(1) & 0x40) != 0) {
      // Interface
      if ((field.readUnsignedByte(0) >> 4 & 2) == 0)
        classSize = field.getEntryCount() * 2 + 1;
      else
        classSize = field.getEntryCount() * 2 + 2 + field.getNameLength();
    } else {
      // Combined size of skip table.
      ClassSkipComponent skipComponent = field.getSubComponent();
      for (int i = field.getEntryCount(); i > 0; i--)
        skipComponent.skipBody();
      // Size runs from the record start to the end of the last interface entry, plus any remote
      // info.
      classSize = skipComponent.offset + layoutOffset - field.offset;
    }
        
    // A second record with the same range is rejected.
    if (!componentLayout.add(new OffsetRange(field.offset, classSize)))
      throw new VerifierException("ClassComponent.31");
  }

  /**
   * Among instance fields, every offset of a field with bits 5 set must be below every offset of a
   * field with both bits clear, in any order of appearance. The two trackers keep the minimum of
   * one group and the maximum of the other. Example: a set field at 3 and then a clear field at 2
   * gives 2 <= 3, so ClassComponent.46.
   */
  private static void checkMemberOrder(MemberEntry desc) {
    // Fields flagged 0x05 must lie below all other fields.
    int instanceField = Integer.MAX_VALUE;
    int staticField = Integer.MIN_VALUE;
    for (int i = 0; i < desc.readUnsignedShort(5); i++) {
      FieldInfo field = desc.getField(i);
      if ((field.readUnsignedByte(1) & 8) != 0)
        continue;
      int offset = field.readUnsignedByte(0);
      if ((field.readUnsignedByte(1) & 5) == 0) {
        if (offset <= staticField)
          throw new VerifierException("ClassComponent.46", offset, field);
        if (offset < instanceField)
          instanceField = offset;
      } else {
        if (offset >= instanceField)
          throw new VerifierException("ClassComponent.47", offset, field);
        if (offset > staticField)
          staticField = offset;
      }
    }
  }

  /**
   * Called once per method slot. In the record, bytes 6 and 7 are the public base and count, bytes
   * 8 and 9 the package base and count, and declared tokens are shorts from byte 10, public first.
   * Package slots are numbered from 128. Inherited slots pass token 0xffff, and only declared
   * package slots pass requireVirtual.
   */
  private static void verifyMethodEntry(MemberEntry desc,
					FieldDescriptor field,
                                        int token, int index,
                                        boolean requireVirtual) {
    MethodInfo methodInfo;
    if (token == 0xffff) {
      // Inherited method slot.
      if (requireVirtual)
        throw new VerifierException("ClassComponent.44");
      // An inherited slot is accepted when no own method with flags 0x88 clear has that index; if
      // such a method exists, it must have flag 4.
      methodInfo = null;
      for (int j = 0; j < desc.readUnsignedShort(7); j++) {
        MethodInfo candidate = desc.getMethod(j);
        if ((candidate.readUnsignedByte(1) & 0x88) == 0 &&
            candidate.readUnsignedByte(0) == index) {
          methodInfo = candidate;
          break;
        }
      }
      if (methodInfo != null &&
          (methodInfo.readUnsignedByte(1) & 4) == 0)
        throw new VerifierException("ClassComponent.45", index);
    } else if (token != 0xffff) {
      // Explicitly overriding method.
      ResolvedRef ref = CodeChecker.findMethod(token);
      // The resolved method's owner must be this class or a superclass, and its index must equal
      // the slot.
      MemberEntry parent = ref.ownerRef;
      methodInfo = ref.memberInfo;

      // Check that the correct implemented method is referenced.
      if (!ClassRegistry.isSubclassOf(desc.readUnsignedShort(2),
                                      parent.readUnsignedShort(2)))
        throw new VerifierException("ClassComponent.16", token);
      if (methodInfo.readUnsignedByte(0) != index)
	throw new VerifierException("ClassComponent.17",
                                    methodInfo.readUnsignedByte(0), index);

      // Static methods and constructors cannot be overriding.
      if ((methodInfo.readUnsignedByte(1) & 0x88) != 0)
        throw new VerifierException("ClassComponent.18");

      // Method of the superclass with the same index.
      MemberInfo superMethod =
        CodeChecker.resolveMethod(field.readUnsignedShort(1),
                                  index, false);
      // Only when the superclass slot holds a different method does the override need the same
      // signature, a superclass method without flag 0x10, and access at least as wide. Protected
      // overriding public gives rank 2 < 3 and fails.
      if (superMethod != null && superMethod.index != token) {
        MethodSignature signature =
                MethodSignature.read(VerifierTables.typeDescriptors.slice(
                methodInfo.readUnsignedShort(4)));
        if (!signature.equals(superMethod.signature))
          throw new VerifierException("ClassComponent.19",
                  signature, superMethod.signature);

        // Check flags of the overridden method.
        if ((superMethod.accessFlags & 0x10) != 0)
          throw new VerifierException("ClassComponent.20");

        // Overriding method may not have less accessibility.
        if (getAccessRank(methodInfo.readUnsignedByte(1)) <
            getAccessRank(superMethod.accessFlags))
	  throw new VerifierException("ClassComponent.30");
      }
    }
  }

  /**
   * An interface entry holds the interface index in short 0, a method count in byte 2, and one
   * class method token per interface method from byte 3.
   */
  private static void verifyInterface(MemberEntry desc,
                                      ClassSkipComponent skipComponent) {
    ClassRegistry.checkClass(skipComponent.readUnsignedShort(0)); 

    // Class must implement interface.
    if (!ClassRegistry.implementsInterface(desc.readUnsignedShort(2),
                                           skipComponent.readUnsignedShort(0)))
      throw new VerifierException("ClassComponent.21",
				  skipComponent.readUnsignedShort(0));

    // An internal interface must come before the implementing class.
    if (!ClassRegistry.isExternal(skipComponent.readUnsignedShort(0)) &&
        skipComponent.readUnsignedShort(0) >= desc.readUnsignedShort(2))
      throw new VerifierException("ClassComponent.43");

    // Method token mappings.
    for (int index = 0; index < skipComponent.readUnsignedByte(2); index++) {
      // Interface method.
      MemberInfo interfaceMethodInfo =
        CodeChecker.resolveMethod(skipComponent.readUnsignedShort(0),
                          index, false);
      // Interface method number index must exist, and the class token mapped to it must resolve to
      // a public class method with an equal signature.
      if (interfaceMethodInfo == null)
        throw new VerifierException("ClassComponent.22",
				    skipComponent.readUnsignedShort(0));

      // Class method.
      int classInterfaceToken = skipComponent.readUnsignedByte(index + 3);
      MemberInfo classMethodInfo =
                  CodeChecker.resolveMethod(desc.readUnsignedShort(2),
                                            classInterfaceToken, false);
      if (classMethodInfo == null)
        throw new VerifierException("ClassComponent.23",
				    skipComponent.readUnsignedShort(0));

      // Mapped class method must be public.
      if ((classMethodInfo.accessFlags & 1) == 0)
        throw new VerifierException("ClassComponent.24");

      // Method signatures must match.
      if (!classMethodInfo.signature.equals(interfaceMethodInfo.signature))
        throw new VerifierException("ClassComponent.25");
    }
    // The mapping count must equal the count ClassRegistry reports for the interface.
    if (skipComponent.readUnsignedByte(2) !=
           ClassRegistry.getFieldCount(skipComponent.readUnsignedShort(0)))
      throw new VerifierException("ClassComponent.39",
                  skipComponent.readUnsignedShort(0));
  }

  // Returns true if class sub or one of its superclasses
  // lists interface target.
  static boolean isAssignable(int sub, int target) {
    // Walks up the superclass chain. An external class ends the walk after checking only its own
    // interface names, without looking at its superclasses.
    while (true) {
      if (ClassRegistry.isExternal(sub)) {
        ClassInfo ci = ClassRegistry.findExternalClass(sub);
        for (int i = 0; i < ci.interfaceIndices.length; i++)
          if (ClassRegistry.findClassIndex(ci.getInterfaceName(i)) == target)
            return true;
        return false;
      }

      FieldDescriptor desc =
        VerifierTables.classComponent.failOutOfBounds(sub);
      ClassSkipComponent skip = desc.getSubComponent();
      for (int entryCount = desc.getEntryCount(); entryCount > 0;
           entryCount--) {
        if (skip.readUnsignedShort(0) == target)
          return true;
        skip.skipBody();
      }
      // Moves to the superclass stored in short 1, and 0xffff ends the search.
      if ((sub = desc.readUnsignedShort(1)) == 0xffff)
        return false;
    }
  }

  /**
   * Token base + i must resolve to a method without flag 0x40 when it is an inherited slot (i <
   * skip) or its table short is 0xffff. The table is read only when i >= skip. Example: base 128,
   * skip 2, exported 3: tokens 128 and 129 are always checked, and 130 to 132 only when their
   * entry is 0xffff.
   */
  private static void checkExports(FieldDescriptor desc,
                                   int baseValue,
                                   int skip, int exported,
                                   SafePointer exportFile) {
    for (int i = 0; i < skip + exported; i++) {
      MemberInfo method;
      int token = baseValue + i;
      if ((i < skip ||
           exportFile.readUnsignedShort(i - skip << 1) == 0xffff) &&
          ((method = CodeChecker.resolveMethod(desc.offset,
                                               token, false)) == null ||
           (method.accessFlags & 0x40) != 0))
        throw new VerifierException("ClassComponent.26", token);
    }
  }

  /**
   * The sorted ranges must start at tableOffset and follow each other exactly, or fail with 27 on
   * overlap and 28 on a gap. The last one must end at the component end.
   */
  private void verifyLayout() {
    SafePointer classComponent = slice(tableOffset);
    for (Iterator it = componentLayout.iterator(); it.hasNext();) {
      OffsetRange el = (OffsetRange)it.next();
      if (el.start < classComponent.offset)
        throw new VerifierException("ClassComponent.27",
                                    classComponent.offset);
      if (el.start > classComponent.offset)
	throw new VerifierException("ClassComponent.28",
				    classComponent.offset);
      classComponent.skip(el.length);
    }
    if (!classComponent.atEnd())
      throw new VerifierException("ClassComponent.29");
  }

  /**
   * Same tiling check from slot 0. A gap and a wrong total both report ClassComponent.34.
   */
  private static void checkLayoutSize(TreeSet layout, int size) {
    int offset = 0;
    for (Iterator it = layout.iterator(); it.hasNext();) {
      OffsetRange el = (OffsetRange)it.next();
      if (el.start < offset)
        throw new VerifierException("ClassComponent.33", offset);
      if (el.start > offset)
	throw new VerifierException("ClassComponent.34", offset);
      offset += el.length;
    }
    if (offset != size)
      throw new VerifierException("ClassComponent.34", offset);
  }

  // Get the strictness level of an access modifier.
  private static int getAccessRank(int access) {
    // Public.
    if ((access & 1) != 0)
      return 3;
    // Protected.
    if ((access & 4) != 0)
      return 2;
    // Private.
    if ((access & 2) != 0)
      return 0;
    // Package access.
    return 1;
  }

  /**
   * Adds the interface itself, then the direct interface names of an external one, or recurses
   * through each superinterface listed for an internal one.
   */
  private void collectClassIds(TreeSet superInterfaces, int classIndex) {
    superInterfaces.add(new Integer(classIndex));
    if (ClassRegistry.isExternal(classIndex)) { 
      ClassInfo classInfo = ClassRegistry.findExternalClass(classIndex);
      for (int i = 0; i < classInfo.interfaceIndices.length; i++)
        superInterfaces.add(new Integer(
          ClassRegistry.findClassIndex(classInfo.getInterfaceName(i))));
    } else {
      FieldDescriptor ci = failOutOfBounds(classIndex);
      for (int i = 0; i < ci.getEntryCount(); i++)
        collectClassIds(superInterfaces, ci.failOutOfBounds(i));
    } 
  }
}
