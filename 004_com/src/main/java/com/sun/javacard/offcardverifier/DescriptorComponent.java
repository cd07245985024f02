/*
 * Checks the descriptor component of a CAP file, and reads its counts and its first class
 * descriptor. verify makes two passes. The first skips over every class descriptor to reach the
 * type descriptors, parses each type and records each start offset in a BitSet, then publishes the
 * TypeDescriptor through Cap.setTypeDescr. The second checks each class descriptor, with its field
 * and method descriptors, against those recorded offsets. A broken rule throws VerifierError,
 * rewrapped with the failing class pointer, field index or method index. Token sets are created
 * per class, while the interface and class position bounds are instance fields shared by all
 * verifyClassDescr calls.
 */
package com.sun.javacard.offcardverifier;

import java.util.BitSet;
import java.util.HashMap;

public class DescriptorComponent extends Safeptr {

	/* the descriptor component as defined in the CAP format, JCVM specification */
	
	DescriptorComponent(byte[] b) {
		super(b, "Descriptor");
	}
	
	public int packageCount() {
		return u1(0);
	}

	public int classCount() {
		// In the extended layout the count comes from walking descriptors until one has a package
		// index of packageCount or more, so that walk needs such an entry after the last class.
		if (Cap.extended) {
			int count = 0;
			int packageCount = packageCount();
			ClassDescriptor desc = firstClassDescriptor();
			while (desc.packageIndex() < packageCount) {
				count++;
				desc.next();
			}
			return count;
		} else {
			// In the compact layout byte 0 is read as the class count, the same byte packageCount
			// returns.
			return u1(0);
		}
	}

	/**
	 * Counts only the classes whose package index equals index; the compact layout ignores index
	 * and returns the total class count.
	 */
	public int classCount(int index) {
		if (Cap.extended) {
			int count = 0;
			int packageCount = packageCount();
			ClassDescriptor desc = firstClassDescriptor();
			while (desc.packageIndex() < packageCount) {
			    if (desc.packageIndex() == index) {
			        count++;
			    }
				desc.next();
			}
			return count;
		} else {
			return u1(0);
		}
	}

	public ClassDescriptor firstClassDescriptor() {
		// Class descriptors start after two leading bytes in the extended layout and after one in
		// the compact layout.
		if (Cap.extended) {
			return new ClassDescriptor(offset(2), u1(1), 0, 0);
		} else  { 
			return new ClassDescriptor(offset(1), classCount(), 0, 0);
		}
	}

	void verify() {

		if (Verifier.verbose >= 2)
			Messages.println("DescriptorComponent.100");

		// In the extended layout there must be at least as many package entries as the header
		// declares public packages.
		if (Cap.extended && packageCount() < Cap.headerComp.getPublicPackageNumber())
			throw new VerifierError("DescriptorComponent.50", packageCount(), Cap.headerComp.getPublicPackageNumber());
		
		/* first pass for the parsing of the class types */
		ClassDescriptor p = Cap.descriptorComp.firstClassDescriptor();

		// Steps past every class descriptor, so p ends where the type descriptors begin; the
		// extended layout then steps back one byte before TypeDescriptor is built.
		for (int i = Cap.descriptorComp.classCount(); i > 0; i = i - 1) {
			p.next();
		}
		if (Cap.extended)
			p.ofs = p.ofs - 1;
		
		TypeDescriptor td = new TypeDescriptor(p);

		// verify that we can parse all the type descriptors
		BitSet typemap = new BitSet();		
		// Each call parses one type and returns the offset just past it, so the loop walks
		// back-to-back types until it passes lastTypeByte; with types starting at 0, 4 and 6, a
		// field may point at 4 but not at 5.
		for (int tofs = td.firstTypeByte();
			tofs <= td.lastTypeByte();
			tofs = verifyTypeDescr(td, tofs)) {
			typemap.set(tofs);
		}
		// This must come before the second pass, because verifyFieldDescr reads types through
		// Cap.typeDescr.
		Cap.setTypeDescr(td);		
		
		/* second pass for all other verifications */
		p = Cap.descriptorComp.firstClassDescriptor();
        // Maps a package index to the tokens already taken by 0x01 classes in that package, so
        // duplicates are caught per package.
        HashMap<Integer, BitSet> classTokens = new HashMap<Integer, BitSet>();
		for (int i = Cap.descriptorComp.classCount(); i > 0; i = i - 1) {
			try {
				verifyClassDescr(typemap, p, classTokens);
			} catch (VerifierError e) {
				// Rewraps the error with the class descriptor pointer, so the message says which
				// class failed.
				throw new VerifierError("DescriptorComponent.1",p,e.getMessage());
			}
			p.next();
		}

		/* also verify constant pool entries */
		
		for (int i = 0; i < td.constantPoolCount(); i++) {
			int tofs = td.constantPoolType(i);
			// 0xffff marks an entry with no type; any other value must be a start offset recorded
			// in typemap.
			if (tofs != 0xffff) verifyTypeOffset(typemap, tofs);
		}
		
	}

	/**
	 * The type contained at ofs in descriptor should be a valid type. Its length
	 * is added to ofs and the resulting offset is returned. No length checks are done.
	 */
	private int verifyTypeDescr(TypeDescriptor td, int tofs) {
		Safeptr typtr = td.offset(tofs);
		int nibbleCount = typtr.u1(0);
		Safeptr p = typtr.offset(1);
		int i;
		// A zero count would describe no type at all and is rejected.
		if (nibbleCount == 0) {
			throw new VerifierError("DescriptorComponent.2", typtr);
		}
		for (i = 0; i < nibbleCount; i++) {
			// check if the type nibble is valid 
			switch (p.nibble(i)) {
				
				// single-nibble types
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
				case 0x05:
				case 0x0a:
				case 0x0b:
				case 0x0c:
				case 0x0d:
					break;
					
				// types followed by 4 class reference nibbles
				case 0x06:
				case 0x0e:
					// Skips the four reference nibbles; a descriptor cut off inside them leaves i
					// beyond nibbleCount, e.g. count 3 starting with 0x06 ends with i = 5 and
					// fails below.
					i = i + 4;
					break;

				// illegal types
				case 0x00:
				case 0x09:
				default:
					throw new VerifierError("DescriptorComponent.3", p.nibble(i), typtr);
			}
		}
		
		if (i > nibbleCount)
			throw new VerifierError("DescriptorComponent.4",typtr);

		// An odd count leaves half a byte unused, and that padding nibble must be zero.
		if (((nibbleCount & 0x01) == 0x01) 
			&&  (p.nibble(nibbleCount) != 0))
			throw new VerifierError("DescriptorComponent.5",typtr);

		// length = 1 (for the count byte) + the counted nibbles
		return tofs + 1 + (nibbleCount + 1) / 2;		
	}
	
	/**
	 * Verify that tofs is a valid type descriptor offset.
	 */
	private void verifyTypeOffset(BitSet typemap, int tofs) {
		// An offset that lands inside a type instead of at its start is rejected, since only start
		// offsets were set.
		if (!typemap.get(tofs))
			throw new VerifierError("DescriptorComponent.6", tofs);
	}

	
	/**
	 * These hold the largest thisClass offset seen for an interface and the smallest seen for a
	 * class, and persist across verifyClassDescr calls. Together they require every interface to
	 * lie before every class: interface 10, then class 20, then interface 30 fails because 30 >=
	 * 20.
	 */
	private int maxInterfaceLocation = Integer.MIN_VALUE;
	private int minClassLocation = Integer.MAX_VALUE;

	private void verifyClassDescr(BitSet typemap, ClassDescriptor cdescr, HashMap<Integer, BitSet> classTokens) {

		// verify that no unknown flags are set
		// verify common parts of class info, then interface or class specific parts

		int flags = cdescr.flags();
		int token = cdescr.token();

		// Only bits 0x01, 0x10, 0x40 and 0x80 may be set.
		if ((flags & ~0xd1) != 0)
			throw new VerifierError("DescriptorComponent.7", flags);

		if (Classref.isExternal(cdescr.thisClass()))
			throw new VerifierError("DescriptorComponent.26");

		// An interface (0x40) must also carry 0x80; the next check rejects 0x10 combined with
		// 0x80.
		if (((flags & 0x40) != 0)
			&& ((flags & 0x80) == 0))
			throw new VerifierError("DescriptorComponent.8");

		if ((flags & 0x90) == 0x90)
			throw new VerifierError("DescriptorComponent.31");
		
		// A token is present exactly when 0x01 is set; otherwise it must be the 0xff placeholder,
		// and 0xff is refused as the token of a 0x01 class.
		if (((flags & 0x01) == 0)
			&& token != 0xff)
			throw new VerifierError("DescriptorComponent.9", token);

		if (((flags & 0x01) != 0)
				&& token == 0xff)
			throw new VerifierError("DescriptorComponent.27");
		
		if ((flags & 0x40) != 0) {
			if (cdescr.thisClass() >= minClassLocation) {
		        throw new VerifierError("DescriptorComponent.44");
			}
			if (cdescr.thisClass() > maxInterfaceLocation) {
				maxInterfaceLocation = cdescr.thisClass();
			}
			
			if (cdescr.fieldCount() != 0)
					throw new VerifierError("DescriptorComponent.37");
			
			// for interfaces, the interface count must be 0
			if (cdescr.interfaceCount() != 0)
				throw new VerifierError("DescriptorComponent.46");
		} else {
			if (cdescr.thisClass() <= maxInterfaceLocation) {
		        throw new VerifierError("DescriptorComponent.45");
			}
			if (cdescr.thisClass() < minClassLocation) {
				minClassLocation = cdescr.thisClass();
			}
			// for non-interface classes, verify the fieldInfo fields
	        BitSet staticFieldTokens = new BitSet();
	        // Field tokens are gathered per kind. Static tokens must later run 0, 1, 2 and so on
	        // with no gaps, while instance tokens are only checked for duplicates.
	        BitSet instanceFieldTokens = new BitSet();
			for (int i = 0; i < cdescr.fieldCount(); i++) {
				try {
					verifyFieldDescr(typemap,cdescr, cdescr.fieldDescr(i), staticFieldTokens, instanceFieldTokens);
				} catch (VerifierError e) {
					throw new VerifierError("DescriptorComponent.10",i,e.getMessage());
				}
			}
			if (!isInitialSegment(staticFieldTokens)) {
				throw new VerifierError("DescriptorComponent.41");
			}

		}
		
		// verify all method descriptors
        BitSet staticMethodTokens = new BitSet();
        BitSet instanceMethodTokens = new BitSet();
		// verifyMethodDescr splits method tokens into static and instance sets the same way.
		for (int i = 0; i < cdescr.methodCount(); i++) {
			try {
				verifyMethodDescr(cdescr, typemap,
						cdescr.methodDescr(i),staticMethodTokens,instanceMethodTokens);
			} catch (VerifierError e) {
				throw new VerifierError("DescriptorComponent.11",i,e.getMessage());
			}
		}
		
		if (!isInitialSegment(staticMethodTokens)) {
			throw new VerifierError("DescriptorComponent.42");
		}
		
		// Only interfaces need gap-free instance method tokens.
		if (((flags & 0x40) != 0)
		     && !isInitialSegment(instanceMethodTokens)) {
			throw new VerifierError("DescriptorComponent.43");
		}
		
		if ((flags & 0x01) != 0) {
            // The compact layout files every class under package index 0.
            int packageIndex = Cap.extended ? cdescr.packageIndex() : 0;
		    if (!classTokens.containsKey(packageIndex)) {
		        classTokens.put(packageIndex, new BitSet());
		    }
		    if (classTokens.get(packageIndex).get(token)) {
		        throw new VerifierError("DescriptorComponent.30", token);
		    } else {
		        classTokens.get(packageIndex).set(token);
		    }
		}
	}
	
	/**
	 * Verify the constraints of a FieldDescriptor. 
	 */
	private void verifyFieldDescr(BitSet typemap, ClassDescriptor cdescr,
			FieldDescriptor fdescr, BitSet staticFieldTokens, BitSet instanceFieldTokens) {

		int flags = fdescr.flags();
		int token = fdescr.token();

		// verify that no unknown flags are set

		if ((flags & ~0x1f) != 0)
			throw new VerifierError("DescriptorComponent.12", flags);

		// The low three bits may hold at most one of 0x01, 0x02 and 0x04; values such as 3 or 5
		// are rejected.
		switch (flags & 0x07) {
			case 0:
			case 1:
			case 2:
			case 4:
			break;
			default:
				throw new VerifierError("DescriptorComponent.13", flags);			
		}
		
		// A field with 0x08 set and neither 0x01 nor 0x04 gets no token and must store 0xff.
		boolean noTokenAssigned 
		 = ((flags & 0x08) != 0)
		   && ((flags & 0x05) == 0);

		if (noTokenAssigned && token != 0xff) {
			throw new VerifierError("DescriptorComponent.14");
		}
		
		// For fields without 0x08, the embedded field reference must point back to this class with
		// the same token.
		if ((flags & 0x08) == 0) {

			if (fdescr.classRefVirtualRef() != cdescr.thisClass())
				throw new VerifierError("DescriptorComponent.16");
			   
			if (fdescr.tokenVirtualRef () != fdescr.token())
				throw new VerifierError("DescriptorComponent.17");
			   
		}
		
		int tofs = fdescr.type();
		// With bit 0x8000 clear, the value is an offset into the type descriptors; the count must
		// be nonzero, and nibble 2, the first nibble after the count byte, must be 0x6 or lie in
		// 0xa to 0xe.
		if ((tofs & 0x8000) == 0) {
			// type is given by a type descriptor offset
			verifyTypeOffset(typemap, tofs);
			Safeptr typ = Cap.typeDescr.at(tofs);
			if (typ.u1(0) == 0
				|| (typ.nibble(2) != 0x6)
				&& (typ.nibble(2) < 0xa || typ.nibble(2) > 0xe)) {
				// not a reference type
				throw new VerifierError("DescriptorComponent.24", tofs);
			}
			if (typ.nibble(2) == 0x0d) {
				// this type requires int support
				Cap.headerComp.useInts();
			}
		} else {
			// short primitive type
			switch (tofs) {
			case 0x8002:
			case 0x8003:
			case 0x8004:
				// short, byte, or boolean type
				break;
			case 0x8005:
				// int type
				Cap.headerComp.useInts();
				break;
			default:
				throw new VerifierError("DescriptorComponent.18", tofs);
			}
			
			// fields with primitive type may not have both flags 0x08 and 0x10 set
			if ((flags & 0x18) == 0x18)
				throw new VerifierError("DescriptorComponent.39");
		}
		
		// statics must have a package token of 0
		if ((flags & 0x08) != 0) {
			if (fdescr.packageTokenRef() != 0) {
			throw new VerifierError("DescriptorComponent.19");
			}
		}
		
		
		// Tokenless fields skip the duplicate check; all others must be unique within their static
		// or instance set.
		if (!noTokenAssigned) {
		    BitSet fieldTokens = (flags & 0x08) != 0 ? staticFieldTokens : instanceFieldTokens;
		    if (fieldTokens.get(token)) {
		        throw new VerifierError("DescriptorComponent.28", token);
		    } else {
		        fieldTokens.set(token);
		    }
		}

	}

	/**
	 * Verify the constraints of a MethodDescriptor. 
	 */
	private void verifyMethodDescr(ClassDescriptor cdescr, BitSet typemap,
			MethodDescriptor mdescr, BitSet staticMethodTokens, BitSet instanceMethodTokens) {

		int flags = mdescr.flags();
		int token = mdescr.token();

		// Of the low eight bits only 0x20 is rejected here.
		if ((flags & ~0xdf) != 0)
			throw new VerifierError("DescriptorComponent.20", flags);

		switch (flags & 0x07) {
			case 0:
			case 1:
			case 2:
			case 4:
				break;
			default:	
				throw new VerifierError("DescriptorComponent.21", flags);	
		}

		// Methods with 0x40 are allowed only in classes flagged 0x80, and may not combine 0x40
		// with 0x02, 0x10, 0x08 or 0x80.
		if (((cdescr.flags() & 0x80) == 0)
  		    && ((flags & 0x40) != 0))
		  throw new VerifierError("DescriptorComponent.40");
		
		if (((flags & 0x40) != 0) 
		     && ((flags & 0x12) != 0))
		  throw new VerifierError("DescriptorComponent.38"); 
		
		if (((flags & 0x40) != 0) 
		     && ((flags & 0x88) != 0))
		  throw new VerifierError("DescriptorComponent.47");

		/* methods with flag 0x40 must have no bytecodes */
		if (((flags & 0x40) != 0) 
		     && (mdescr.bytecodeCount() != 0))
		  throw new VerifierError("DescriptorComponent.48");

		// No token is assigned when 0x02 is set, or when neither 0x01 nor 0x04 is set but 0x08 or
		// 0x80 is; such methods must store 0xff.
		boolean noTokenAssigned 
		 = ((flags & 0x02) != 0) 
		   || (((flags & 0x05) == 0)
		       && ((flags & 0x88) != 0)); 
		
		if (noTokenAssigned && token != 0xff) {
			throw new VerifierError("DescriptorComponent.22");
		}
		
		// tokens of public or protected virtual methods must not exceed 127
		if (!noTokenAssigned
			&& ((flags & 0x05) != 0)
			&& (token > 127)
			&& ((flags & 0x08) == 0)
		    && ((flags & 0x80) == 0))
		  throw new VerifierError("DescriptorComponent.49");
			

	
		// verify that the method's argument type descriptor is okay
		verifyTypeOffset(typemap, mdescr.type());
		
		if (!noTokenAssigned) {
		    // 0x08 or 0x80 puts the token in the static set, whose tokens must run from 0 without
		    // gaps.
		    BitSet methodTokens = (flags & 0x88) != 0 ? staticMethodTokens : instanceMethodTokens;
		    if (methodTokens.get(token)) {
		        throw new VerifierError("DescriptorComponent.29", token);
		    } else {
		        methodTokens.set(token);
		    }
		}
		
		// For non-interface classes, a tokened method whose flags masked by 0x8f equal 1 or 4
		// needs base <= token <= base + count - 1, taken from publicMethodBase and
		// publicMethodCount. One masked to 0 uses the package range after subtracting 128, e.g.
		// base 2 and count 1 accept only token 130.
		if ((cdescr.flags() & 0x40) == 0) {
			// package visible virtual method
			boolean packageVisibleVirtualMethod = (flags & 0x8f) == 0;
			
			// public or protected virtual method
			boolean publicOrProtectedVirtualMethod = ((flags & 0x8f) == 1
					|| (flags & 0x8f) == 4);
			if (!noTokenAssigned 
			    && (publicOrProtectedVirtualMethod|packageVisibleVirtualMethod)) {
			  int base, count, pToken;
			  ClassInfo ci = Cap.classComp.infoOfs(cdescr.thisClass()); 
				if (publicOrProtectedVirtualMethod) {
				  base = ci.publicMethodBase();
				  count = ci.publicMethodCount();
				  // count == 0 rejects any token, even one that base alone would allow.
				  if ((token < base) 
				      || (token > base + count - 1)
				      || (count == 0))
				  	throw new VerifierError("DescriptorComponent.51", cdescr.thisClass());	
				} else { //packageVisibleVirtualMethod
				  base = ci.packageMethodBase();
				  count = ci.packageMethodCount();
				  pToken = token - 128;
				  if ((pToken < base) 
					      || (pToken > base + count - 1)
					      || (count == 0))
						  throw new VerifierError("DescriptorComponent.52", cdescr.thisClass());	
					}
				}
		}
		
		// Interface methods must have flags exactly 0x41 and carry no code: a zero method offset,
		// bytecode count and handler figures.
		if ((cdescr.flags() & 0x40) != 0) {
			if (flags != 0x41) { 
		      throw new VerifierError("DescriptorComponent.32");
			}			
			if (mdescr.methodOffset() != 0) {
		      throw new VerifierError("DescriptorComponent.33");
			}			
			if (mdescr.bytecodeCount() != 0) {
		      throw new VerifierError("DescriptorComponent.34");
			}
			if (mdescr.exnHandlerCount() != 0) {
			  throw new VerifierError("DescriptorComponent.35");
			 }
			if (mdescr.exnHandlerIndex() != 0) {
			  throw new VerifierError("DescriptorComponent.36");
			}

		}

	}

	/**
	 * Returns true if all set bits are consecutive starting with 0
	 */
	private static boolean isInitialSegment(BitSet s) {
		// length() is one past the highest set bit, so an empty set passes, while {0, 1, 3} fails
		// at index 2.
		int length = s.length();
		for (int i = 0; i < length; i++) {
			if (!s.get(i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
}
