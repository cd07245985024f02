package com.sun.javacard.offcardverifier;

public class AID {
	/** 
         * General comment: The following methods specify how certain
         * subsets of the AIDs used in CAP files are compared for
         * equality for the purposes of this verifier.
	 */ 

	/**
	 * Checks whether two AIDs are the same.  
	 * The first AID is always from the CAP file, and
	 * the second AID is the one we have to compare with.
	 */
	static boolean same(AIDintf cap_aid, byte aid_from_run_time_arg[]) {
		// Length is compared first, so the byte loop below never reads past either AID; an empty
		// run-time array matches only a zero-length CAP AID.
		int l = cap_aid.AID_length();
		if (l != aid_from_run_time_arg.length)
			return false;
		Safeptr p = cap_aid.AID();
		for (int i = 0; i < aid_from_run_time_arg.length; i++) {
			if (p.s1(i) != aid_from_run_time_arg[i])
				return false;
		}
		return true;
	}

	/**
	 * Checks whether two AIDs are the same.  
	 * The first AID is always from the CAP file, and
	 * the second AID is the one we have to compare with. 
	 */
	static boolean same(AIDintf cap_aid, AIDintf aid_from_run_time_argarg) {
		int l = cap_aid.AID_length();
		if (l != aid_from_run_time_argarg.AID_length())
			return false;
		Safeptr p1 = cap_aid.AID();
		Safeptr p2 = aid_from_run_time_argarg.AID();
		// Lengths are already equal here, so l bounds both pointers.
		for (int i = 0; i < l; i++) {
			if (p1.s1(i) != p2.s1(i))
				return false;
		}
		return true;
	}

	/**
	 *  We verify the internal AIDs from the cap file, and require only
	 *   5..16 bytes of length.
	 *
	 */
	static boolean isValid(AIDintf cap_aid) {
		int l = cap_aid.AID_length();
		// Length only is checked; the bytes themselves are not examined.
		return l >= 5 && l <= 16;
	}

	/**
	 *  We compare the RID parts (first 5 bytes) of two AIDs
	 */
	static boolean sameRID(AIDintf aid1, AIDintf aid2) {
		Safeptr p1 = aid1.AID();
		Safeptr p2 = aid2.AID();
		// Always reads 5 bytes from each AID, so both must hold at least 5 bytes; callers check
		// isValid first.
		for (int i = 0; i < 5; i++) {
			if (p1.s1(i) != p2.s1(i))
				return false;
		}
		return true;
	}

	/* Format an AID for printing out in an error, warning or info message. */
	public static String pretty(AIDintf cap_aid) {
		int l = cap_aid.AID_length();
		Safeptr p = cap_aid.AID();
		StringBuffer str = new StringBuffer(20);
		for (int i = 0; i < l; i++) {
			if (i > 0)
				str.append(':');
			// u1 yields an unsigned value, so a byte 0xA0 prints as "a0" rather than a negative
			// number; values below 16 print as one digit, e.g. 0x05 becomes "5".
			str.append(Integer.toHexString(p.u1(i)));
		}
		return str.toString();
	}
	
	/* Format an AID as lowercase hex digits without separators, e.g. "a0000000620101" */
	public static String getAIDAsString(PackageInfo p) {
		int l = p.AID_length();
		Safeptr a = p.AID();
		StringBuilder str = new StringBuilder(2 * l);
		for (int i = 0; i < l; i++) {
			str.append(String.format("%02x", a.u1(i)));
		}
		return str.toString();
	}

	/* Format an AID with a 0x prefix on each byte */
	public static String prettyForHex (AIDintf aid) {
		int length = aid.AID_length();
		Safeptr p = aid.AID();
		StringBuffer str = new StringBuffer (20);
		for (int i =0; i< length ; i++) {
			if (i > 0) 
				str.append (":");
			// Same output as pretty but with "0x" on each byte, e.g. 0xA0 0x05 gives "0xa0:0x5".
			str.append ("0x"+Integer.toHexString(p.u1(i)));				
		}
		return  str.toString();
	}
}
