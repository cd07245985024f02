package com.sun.javacard.offcardverifier;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/** Safeptr into the reflocation component.
 *  Note the Safeptr doesn't advance, because there are many pointers
 * 'into' this component.  The first pointer points to the first
 * index into  ByteIndices, the second pointer points to the
 * first index into Byte2Indices, etc.  The user of the Safeptr
 * must keep track of these indices.
 */
class RefLocComponent extends Safeptr {
	RefLocComponent(byte[] b) {
		super(b,"ReferenceLocation");
	}

	int byteIndexCount()  { return u2(0); }
	Safeptr offsetsToByteIndices()  { return offset(2); }
	/**
	 * The byte2 count follows the two-byte byte count and the byteIndexCount() one-byte deltas, so
	 * its position depends on the first list's length.
	 */
	int byte2_indexCount()  {
		return u2(2 + byteIndexCount());
	}
	Safeptr offsetsToByte2Indices()  { 
		// Skips both two-byte counts plus the first list's deltas.
		return offset(4 + byteIndexCount());
	}

	/* While going through all of the referencing bytecodes,
	   note which should have reflocation entries and check
	   whether they're there when we're done scanning,
	   and also check whether there are any found entries
	   which didn't correspond to anything. */
	void verify() {
		if (Verifier.verbose >= 2) 
			Messages.println("RefLocComponent.100");
		Vector byteIndexList = new Vector();
		Vector byte2IndexList = new Vector();
		// Each Vector comes out in ascending offset order because the deltas are non-negative.
		addReflocs(byteIndexList,byteIndexCount(),offsetsToByteIndices());
		addReflocs(byte2IndexList,byte2_indexCount(),
			   offsetsToByte2Indices());
		// TreeSets keep bytecode references sorted and drop duplicates, so they can be walked in
		// step with the decoded lists.
		TreeSet byteIndexRefs = new TreeSet();
		TreeSet byte2IndexRefs = new TreeSet();

		// Examine all bytecodes and add to list any entries that point
		// to a reflocation index.
		ClassDescriptor cd = Cap.descriptorComp.firstClassDescriptor();
		// Walks classCount() descriptors in order, and cd.next() runs for every class, including
		// skipped interfaces, so the cursor stays aligned.
		for (int i=Cap.descriptorComp.classCount(); i > 0; i--) {
			// Note, don't need to look at interfaces at all.
			if ((cd.flags() & 0x40) == 0) {
				for (int j=0; j<cd.methodCount(); j++) { 
					addReferencesInMethod(byteIndexRefs,
							      byte2IndexRefs,
							      cd.methodDescr(j));
				}
			}
			cd.next();
		}

		/* Exception handlers with catch type.
		   Mark as byte2 refs. */
		for (int i=0; i<Cap.methodComp.handlerCount(); i++) {
			ExnHandlerInfo eh = Cap.methodComp.exceptionHandler(i);
			if (eh.catchType() != 0) {
				// The catch-type reference sits 6 bytes into the handler entry and counts as a
				// two-byte index.
				byte2IndexRefs.add(new Integer(eh.ofs+6));
			}
		}

		checkReflocEqual(byteIndexList,byteIndexRefs,1);
		checkReflocEqual(byte2IndexList,byte2IndexRefs,2);

		// Two 2-byte counts plus one byte per delta; this must equal the component size, so
		// trailing bytes are rejected.
		int refLocSize = 4+byteIndexCount()+byte2_indexCount();
		if (refLocSize != Cap.referenceLocationComp.size()) 
			throw new VerifierError("RefLocComponent.1");
	}
	
	/* Add entries from an index_size list, starting at table.
	   Add offsets to the Vector offsets. */
	private void addReflocs(Vector offsets,int index_size,Safeptr table) {
		int ref_offset = 0;
		for (int i=0; i<index_size; i++) {
			// Each entry is a one-byte delta from the previous location. A delta of 255 only moves
			// the running offset, so gaps over 255 chain entries: 255 then 10 yields one entry at
			// 265.
			int offset_from_prev = table.u1(i);
			ref_offset += offset_from_prev;
			if (offset_from_prev != 255) // ignore "dummy" entries
				offsets.add(new Integer(ref_offset));
		}
	}

	/* byteIndexRefs and byte2IndexRefs are accumulators of
	   the locations in the method with bytecode descriptor md
	   which point to a cell which should be indexed by a
	   corresponding reflocation entry.
	*/
	private void addReferencesInMethod(TreeSet byteIndexRefs,
					   TreeSet byte2IndexRefs,
					   MethodDescriptor md) {
		MethodInfo mi =
			Cap.methodComp.methodInfo(md.methodOffset());
		int flags = mi.flags();
		// With no bytecode there are no references to record.
		if ((flags & 4) != 0)  // abstract, no bytecode
			return;
		Safeptr bc;
		if ((flags & 8) == 0)
			bc = mi.bytecodeCompact();
		else
			bc = mi.bytecodeExtended();
		// Offsets are absolute within the method component, so the end is the start offset plus
		// the bytecode count.
		int limit = bc.ofs + md.bytecodeCount();
		while (bc.ofs < limit) {
			Instr i = Instr.instrAt(bc);
			switch (i.opcode) {
			case 0x7b: // getstatic_a
			case 0x7c: // getstatic_b
			case 0x7d: // getstatic_s
			case 0x7e: // getstatic_i
			case 0x7f: // putstatic_a
			case 0x80: // putstatic_b
			case 0x81: // putstatic_s
			case 0x82: // putstatic_i
			case 0x8b: // invokevirtual
			case 0x8c: // invokespecial
			case 0x8d: // invokestatic
			case 0x8f: // new
			case 0x91: // anewarray
			case 0xa9: // getfield_a_w
			case 0xaa: // getfield_b_w
			case 0xab: // getfield_s_w
			case 0xac: // getfield_i_w
			case 0xb1: // putfield_a_w
			case 0xb2: // putfield_b_w
			case 0xb3: // putfield_s_w
			case 0xb4: // putfield_i_w
				// The two-byte operand directly follows the opcode.
				byte2IndexRefs.add(new Integer(bc.ofs+1));
				break;
			case 0x83: // getfield_a
			case 0x84: // getfield_b
			case 0x85: // getfield_s
			case 0x86: // getfield_i
			case 0x87: // putfield_a
			case 0x88: // putfield_b
			case 0x89: // putfield_s
			case 0x8a: // putfield_i
			case 0xad: // getfield_a_this
			case 0xae: // getfield_b_this
			case 0xaf: // getfield_s_this
			case 0xb0: // getfield_i_this
			case 0xb5: // putfield_a_this
			case 0xb6: // putfield_b_this
			case 0xb7: // putfield_s_this
			case 0xb8: // putfield_i_this
				byteIndexRefs.add(new Integer(bc.ofs+1));
				break;
			case 0x8e: // invokeinterface
				// The two-byte index follows a one-byte argument count, at opcode+2.
				byte2IndexRefs.add(new Integer(bc.ofs+2));
				break;
			case 0x94: // checkcast
			case 0x95: // instanceof
				// only these atype values are followed by an index
				switch (bc.u1(1)) {
				case 0x00:
				case 0x0e:
					byte2IndexRefs.add(new Integer(bc.ofs+2));
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// Advancing by the decoded instruction length keeps the cursor on instruction
			// boundaries; a wrong length would misread every later opcode.
			bc.advance(i.length());
		}
	}

	/* Both Vector list and TreeSet set should contain Integer objects
	   describing locations.
	   For a given location l in list, verify that there
	   is a corresponding location l' in set such that
	   l=l'.  Check that there aren't extra entries in either
	   list or set.
	   kind is either 1 or 2.  the kind index of the component.
	*/
	private void checkReflocEqual(Vector list,TreeSet set, int kind) {
		Enumeration listElements = list.elements();
		Iterator treeElements = set.iterator();
		// Both sequences are ascending, so a lockstep walk finds the first mismatch; the smaller
		// value is the one with no partner.
		while (listElements.hasMoreElements() &&
			treeElements.hasNext()) {
			int listval = ((Integer)listElements.nextElement()).intValue();
			int treeval = ((Integer) treeElements.next()).intValue();
			if (listval < treeval) 
				throw new VerifierError("RefLocComponent.2",
							kind,listval);
			else if (listval > treeval) 
				throw new VerifierError("RefLocComponent.3",
							kind,treeval);
		}
		// Leftover list entries are locations no bytecode references; leftover set entries are
		// references with no entry.
		if (listElements.hasMoreElements())
			throw new VerifierError("RefLocComponent.4",kind);
		if (treeElements.hasNext())
			throw new VerifierError("RefLocComponent.5",kind);
	}
}
