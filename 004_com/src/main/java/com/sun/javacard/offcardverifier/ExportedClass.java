package com.sun.javacard.offcardverifier;

/* an exported class as defined in the JCVM specification. It also contains
 * exported static field offsets and exported static method offsets
 */
class ExportedClass extends Safeptr {


	ExportedClass(Safeptr p) {
		super(p);
	}
	
	int classOffset() {
		return u2(0);
	}

	int staticFieldCount() {
		return u1(2);
	}
	
	int staticMethodCount() {
		return u1(3);
	}

	int staticFieldOffset(int n) {
		return u2(4 + 2 * n);
	}

	int staticMethodOffset(int n) {
		if (Cap.extended) {
            // Extended entries are 3 bytes, a u1 block index then a u2 offset inside that block,
            // so the result is an absolute offset.
            return Cap.methodComp.blockOffset(u1(4 + 2 * staticFieldCount() + 3 * n))
                + u2(5 + 2 * staticFieldCount() + 3 * n);
        } else {
            return u2(4 + 2 * (staticFieldCount() + n));
        }
	
	}

	int length() {
		// Example: 2 fields and 3 methods give 4+4+6 = 14 bytes, or 4+4+9 = 17 in extended format.
		return 4 + 2 * staticFieldCount() + (Cap.extended ? 3 : 2) * staticMethodCount();
	}

	void next() {
		advance(length());
	}
	
}
