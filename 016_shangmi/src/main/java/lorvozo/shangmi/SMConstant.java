/*
 * Defines byte codes and lengths for the SM1, SM2, SM3, SM4 and SSF33 algorithms, grouped as key
 * types, cipher algorithms, signature algorithms, a digest and a key pair. The same byte value
 * recurs across groups: 0xC1 is an SM1 key type, an SM1 cipher and an SM1 MAC. A code therefore
 * names an algorithm only together with the group it is read as. Within each group every value is
 * distinct.
 */
package lorvozo.shangmi;

/**
 * This class contains the constants for the SM algorithm.
 */

public final class SMConstant {
	// Begin of SM1 key

	public static final byte KEY_TYPE_SM1_TRANSIENT_RESET = (byte) 0xC1;
	/**
	 * Each symmetric algorithm gets three consecutive key type codes, in the order reset,
	 * deselect, persistent: 0xC1 to 0xC3 for SM1, 0xC4 to 0xC6 for SM4, and 0xCA to 0xCC for
	 * SSF33.
	 */
	public static final byte KEY_TYPE_SM1_TRANSIENT_DESELECT = (byte) 0xC2;
	public static final byte KEY_TYPE_SM1 = (byte) 0xC3;
	/**
	 * Key lengths are in bits, so 128 gives a 16-byte key; SM4 and SSF33 use the same 128.
	 */
	public static final short KEY_LENGTH_SM1 = 128;

	// End of SM1 key

	// Begin of SM4 key
	public static final byte KEY_TYPE_SM4_TRANSIENT_RESET = (byte) 0xC4;
	public static final byte KEY_TYPE_SM4_TRANSIENT_DESELECT = (byte) 0xC5;
	public static final byte KEY_TYPE_SM4 = (byte) 0xC6;
	public static final short KEY_LENGTH_SM4 = 128;

	// End of SM4 key

	// Begin of SM2 key
	public static final byte KEY_TYPE_SM2_PUBLIC = (byte) 0xC8;
	public static final byte KEY_TYPE_SM2_PRIVATE = (byte) 0xC9;
	/**
	 * 256 bits, so the SM2 private scalar S takes 32 bytes.
	 */
	public static final short KEY_LENGTH_SM2 = 256;

	// End of SM2 key
	// Begin of cipher.
	// SM1
	public static final byte CIPHER_ALG_SM1_CBC_NOPAD = (byte) 0xC1;
	/**
	 * Each mode runs through the paddings in the same order (NOPAD, ISO9797 M1, ISO9797 M2,
	 * PKCS5), CBC before ECB, so SM1 fills 0xC1 to 0xC8.
	 */
	public static final byte CIPHER_ALG_SM1_CBC_ISO9797_M1 = (byte) 0xC2;
	public static final byte CIPHER_ALG_SM1_CBC_ISO9797_M2 = (byte) 0xC3;
	public static final byte CIPHER_ALG_SM1_CBC_PKCS5 = (byte) 0xC4;
	public static final byte CIPHER_ALG_SM1_ECB_NOPAD = (byte) 0xC5;
	public static final byte CIPHER_ALG_SM1_ECB_ISO9797_M1 = (byte) 0xC6;
	public static final byte CIPHER_ALG_SM1_ECB_ISO9797_M2 = (byte) 0xC7;
	public static final byte CIPHER_ALG_SM1_ECB_PKCS5 = (byte) 0xC8;
	// SM4
	public static final byte CIPHER_ALG_SM4_CBC_NOPAD = (byte) 0xC9;
	/**
	 * SM4 continues from 0xC9 and stops at 0xCF, leaving 0xD0 for SM2 and 0xD1 onward for SSF33.
	 */
	public static final byte CIPHER_ALG_SM4_CBC_ISO9797_M1 = (byte) 0xCA;
	public static final byte CIPHER_ALG_SM4_CBC_ISO9797_M2 = (byte) 0xCB;
	public static final byte CIPHER_ALG_SM4_CBC_PKCS5 = (byte) 0xCC;
	public static final byte CIPHER_ALG_SM4_ECB_NOPAD = (byte) 0xCD;
	public static final byte CIPHER_ALG_SM4_ECB_ISO9797_M1 = (byte) 0xCE;
	public static final byte CIPHER_ALG_SM4_ECB_ISO9797_M2 = (byte) 0xCF;
	// SM2
	public static final byte CIPHER_ALG_SM2 = (byte) 0xD0;
	// End of Cipher---------------------------------------------------------

	// Begin of signature

	public static final byte SIGNATURE_ALG_SM1_MAC_NOPAD = (byte) 0xC1;
	/**
	 * MAC codes restart at 0xC1, independent of the cipher codes: four paddings for SM1, four for
	 * SM4, then the two SM2 signatures.
	 */
	public static final byte SIGNATURE_ALG_SM1_MAC_ISO9797_M1 = (byte) 0xC2;
	public static final byte SIGNATURE_ALG_SM1_MAC_ISO9797_M2 = (byte) 0xC3;
	public static final byte SIGNATURE_ALG_SM1_MAC_PKCS5 = (byte) 0xC4;
	public static final byte SIGNATURE_ALG_SM4_MAC_NOPAD = (byte) 0xC5;
	public static final byte SIGNATURE_ALG_SM4_MAC_ISO9797_M1 = (byte) 0xC6;
	public static final byte SIGNATURE_ALG_SM4_MAC_ISO9797_M2 = (byte) 0xC7;
	public static final byte SIGNATURE_ALG_SM4_MAC_PKCS5 = (byte) 0xC8;
	public static final byte SIGNATURE_ALG_SM2 = (byte) 0xC9;
	public static final byte SIGNATURE_ALG_SM2_E = (byte) 0xCA;

	// End of signature

	// SM3 digest
	public static final byte DIGEST_ALG_SM3 = (byte) 0x81;
	/**
	 * Given in bytes, not bits: 32 bytes is the 256-bit SM3 output.
	 */
	public static final byte LENGTH_SM3 = 32;

	// SM2 key pair
	public static final byte KEYPAIR_ALG_SM2 = 0x08;
	
	
	//SSF33
	public static final byte KEY_TYPE_SSF33_TRANSIENT_RESET = (byte) 0xCA;
	/**
	 * These key type codes share 0xCA to 0xCC with SM4 cipher codes and 0xCA with
	 * SIGNATURE_ALG_SM2_E, but with no other key type.
	 */
	public static final byte KEY_TYPE_SSF33_TRANSIENT_DESELECT = (byte) 0xCB;
	public static final byte KEY_TYPE_SSF33 = (byte) 0xCC;
	public static final short KEY_LENGTH_SSF33 = 128;
	
	//SSF33 CIPHERS
	public static final byte CIPHER_ALG_SSF33_CBC_NOPAD = (byte) 0xD1;
	/**
	 * Follows CIPHER_ALG_SM2 at 0xD0 with the same seven modes as SM4, ending at 0xD7.
	 */
	public static final byte CIPHER_ALG_SSF33_CBC_ISO9797_M1 = (byte) 0xD2;
	public static final byte CIPHER_ALG_SSF33_CBC_ISO9797_M2 = (byte) 0xD3;
	public static final byte CIPHER_ALG_SSF33_CBC_PKCS5 = (byte) 0xD4;
	public static final byte CIPHER_ALG_SSF33_ECB_NOPAD = (byte) 0xD5;
	public static final byte CIPHER_ALG_SSF33_ECB_ISO9797_M1 = (byte) 0xD6;
	public static final byte CIPHER_ALG_SSF33_ECB_ISO9797_M2 = (byte) 0xD7;
}
