package lorvozo.shangmi;

import javacard.security.CryptoException;
import javacard.security.PrivateKey;

/**
 * The <code>SM2PrivateKey</code> interface is the base interface implemented by
 * all SM2 private keys. This interface does not define the storage for the SM2
 * key-value. The sub-interfaces of <code>SM2PrivateKey</code> define the
 * storage and interfaces for the SM2 key.
 * 
 */

public interface SM2PrivateKey extends PrivateKey {
	/**
	 * Sets the key-value for the initial value of S parameter for this key to
	 * the S parameter data supplied in the buffer.
	 * 
	 * @param sBuffer
	 *            the S parameter buffer.
	 * @param offset
	 *            the offset within the buffer where the parameter data starts.
	 * @param length
	 *            the length of the parameter data.
	 * @exception CryptoException
	 *                with {@link CryptoException#ILLEGAL_VALUE} if the size of
	 *                the parameter data is inconsistent with the class or
	 *                bounds of the encoded key or the parameter data is not in
	 *                the correct range or format; with
	 *                {@link CryptoException#ILLEGAL_USE} if this interface is
	 *                not implemented for an algorithm allowed on this platform;
	 *                with {@link CryptoException#UNINITIALIZED_KEY} if the
	 *                key-value has not been provisioned to the key. In this
	 *                case, this exception is thrown only by last call in a
	 *                sequence of calls to set the key data, like
	 *                <code>setS()</code> as specified by the key class.
	 * @exception NullPointerException
	 *                if a required parameter is null.
	 * 
	 */
	void setS(byte sBuffer[], short offset, short length) throws CryptoException;

	/**
	 * Gets the value of S parameter for this key.
	 * 
	 * @param sBuffer
	 *            the S parameter buffer.
	 * @param offset
	 *            the offset within the buffer where the parameter data starts.
	 * @return the length of the S parameter copied into the buffer.
	 * @exception NullPointerException
	 *                if a required parameter is null.
	 */
	short getS(byte sBuffer[], short offset) throws CryptoException;
}
