package lorvozo.shangmi;

import javacard.security.CryptoException;
import javacard.security.SecretKey;

/**
 * The <code>SM1Key</code> interface is the base interface implemented by all
 * SM1 secret keys. This interface does not define the storage for the SM1
 * key-value. The sub-interfaces of <code>SM1Key</code> define the storage and
 * interfaces for the SM1 key.
 * 
 */
public interface SM1Key extends SecretKey {

	/**
	 * Sets the key-value for this key to the key data supplied in the buffer.
	 * 
	 * @param keyData
	 *            the key data buffer.
	 * @param offset
	 *            the offset within the buffer where the key data starts.
	 * @exception CryptoException
	 *                with {@link CryptoException#ILLEGAL_VALUE} if the size of
	 *                the key data is inconsistent with the class or bounds of
	 *                the encoded key or the key data is not in the correct
	 *                range or format; with
	 *                {@link CryptoException#ILLEGAL_USE} if this interface is
	 *                not implemented for an algorithm allowed on this platform;
	 *                with {@link CryptoException#UNINITIALIZED_KEY} if the
	 *                key-value has not been provisioned to the key. In this
	 *                case, this exception is thrown only by last call in a
	 *                sequence of calls to set the key data, like
	 *                <code>setKey(byte[], short)</code>,
	 *                as specified by the key class.
	 * @exception NullPointerException
	 *                if a required parameter is null.
	 * @exception ArrayIndexOutOfBoundsException
	 *                if the key data extends beyond the end of the buffer.
	 * 
	 */
	void setKey(byte[] keyData, short offset)
	        throws CryptoException, NullPointerException, 
	        ArrayIndexOutOfBoundsException;

	/**
	 * Returns the key-value for this key.
	 * 
	 * @param keyData
	 *            the buffer where the key-value will be written to.
	 * @param offset
	 *            within the buffer where the key-value will start.
	 * @return length of key
	 * @exception NullPointerException
	 *                if a required parameter is null.
	 */
	byte getKey(byte[] keyData, short offset);
}
