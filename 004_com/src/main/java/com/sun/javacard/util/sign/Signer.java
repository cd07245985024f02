/*
 * Signs the packager's output file with a private key from a keystore and writes the Base64
 * signature and the key's certificate as key=value lines into a .signature file beside it.
 * initialize checks that the keystore path, both passwords and the alias are present, and
 * processInternal derives the signature file name and hands off to createSignatureFile. Failures
 * are recorded with addError instead of thrown, and neither step does anything unless
 * setRequired(true) was called.
 */
package com.sun.javacard.util.sign;

import com.sun.javacard.util.Base64;
import com.sun.javacard.util.ErrorKey;
import com.sun.javacard.util.base.BasePackager;
import com.sun.javacard.util.base.PackageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Package item that signs the output file. The signature and the certificate
 * are written to a separate ".signature" file next to it.
 *
 */
public final class Signer extends PackageItem {

	@Override
	public String getItemDisplayName() {
		return "Signing Tool";
	}
	/**
	 * Upper-case hex digits indexed by a 4-bit value in toHex.
	 */
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
		'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	private boolean required;
	private String keystore;
	private String storepass;
	private String passkey;
	private String alias;

	@Override
	public void initialize() {
		// Check if we can proceed...
		if (!isRequired()) {
			return;
		}

		if (keystore == null) {
			addError(ErrorKey.MissingKeystore);
		} else {
			File ksFile = new File(keystore);
			// A directory or a missing path is reported here, but the keystore contents are only
			// read later in createSignatureFile.
			if (ksFile.isDirectory()) {
				addError(ErrorKey.IsNotAFile, ksFile.getAbsolutePath());
			} else if (!ksFile.exists()) {
				addError(ErrorKey.KeystoreFileDoesNotExists, ksFile);
			}
		}

		if (storepass == null) {
			addError(ErrorKey.MissingStorepass);
		}

		if (passkey == null) {
			addError(ErrorKey.MissingPassword);
		}

		if (alias == null) {
			addError(ErrorKey.MissingAlias);
		}

	}

	@Override
	public void processInternal() {

		if (!isRequired()) {
			return;
		}

		// sign the output file..
		File outFile = BasePackager.getPackager().getOut();
		// create signature file...
		String signatureFileName = outFile.getAbsolutePath();
		// The extension after the last dot is replaced, e.g. /out/app.jar becomes
		// /out/app.signature, while a path with no dot gets .signature appended.
		int lastIndex = signatureFileName.lastIndexOf('.');
		if (lastIndex == -1) {
			// no extension...
			signatureFileName += ".signature";
		} else {
			signatureFileName = signatureFileName.substring(0, lastIndex) + ".signature";
		}

		createSignatureFile(new File(signatureFileName), outFile);

	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getStorepass() {
		return storepass;
	}

	public void setStorepass(String storepass) {
		this.storepass = storepass;
	}

	public String getPasskey() {
		return passkey;
	}

	public void setPasskey(String passkey) {
		this.passkey = passkey;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	private void createSignatureFile(File signatureFile, File jcabFile) {
		KeyStore keyStore = null;
		File ksfile = new File(keystore);
		FileInputStream ksstream = null;
		Key pk = null;
		OutputStream outstream = null;
		byte[] raw = null;
		Certificate cert = null;
		byte[] certbytes = null;
		FileInputStream jarinput = null;

		// An existing but zero-length keystore is rejected before any attempt to load it.
		if (ksfile.exists() && ksfile.length() == 0) {
			addError(ErrorKey.EmptyKeystoreFile);
			return;
		}

		try {
			if (storepass == null) {
				addError(ErrorKey.MissingStorepass, ksfile);
				return;
			}

			if (passkey == null) {
				addError(ErrorKey.MissingPassword, ksfile);
				return;
			}

			try {
				ksstream = new FileInputStream(ksfile);
			} catch (FileNotFoundException e) {
				addError(ErrorKey.KeystoreFileDoesNotExists, ksfile);
				return;
			}

			try {
				// Read keystore into memory...
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// The keystore uses the platform default type and is unlocked with storepass; a
				// wrong password or format ends up as ErrorReadingKeystoreFile.
				keyStore.load(ksstream, storepass.toCharArray());
			} catch (Exception e) {
				addError(ErrorKey.ErrorReadingKeystoreFile, ksfile, e.getMessage());
				return;
			}

			int bytesRead = 0;
			byte[] buffer = new byte[10240];
			Signature signature = null;

			try {
				signature = Signature.getInstance("MD5withRSA");
			} catch (Exception e) {
				addError(ErrorKey.UnexpectedException, e.toString());
				return;
			}

			try {
				// The key stored under alias is unlocked with passkey, which may differ from the
				// store password.
				pk = keyStore.getKey(alias, passkey.toCharArray());
			} catch (Exception e) {
				addError(ErrorKey.ErrorGettingPrivateKey, e.getMessage());
				return;
			}

			// we need to cast pk to PrivateKey
			try {
				signature.initSign((PrivateKey) pk);
			} catch (InvalidKeyException e) {
				addError(ErrorKey.InvalidPrivateKey);
				return;
			}

			try {
				// now read entire JCA file...
				jarinput = new FileInputStream(jcabFile);
				// Feeds the file into the signature in chunks of up to 10240 bytes, so the file is
				// never held whole in memory.
				while (true) {
					bytesRead = jarinput.read(buffer);
					if (bytesRead == -1) {
						break;
					} else {
						signature.update(buffer, 0, bytesRead);
					}
				}
				jarinput.close();

				raw = signature.sign(); // raw is the actual signature...

				String encodedSig = com.sun.javacard.util.Base64.encode(raw);
				outstream = new FileOutputStream(signatureFile);
				// The signature line is written before the certificate is looked up, so when the
				// alias has no certificate the file keeps only this line.
				write("signature", encodedSig, outstream, "UTF-8");

				// handle certificate...
				cert = keyStore.getCertificate(alias);
				if (cert == null) {
					addError(ErrorKey.CertificateNotFound);
					return;
				}
				// now we have to save the certificate
			} catch (RuntimeException e) {
				addError(ErrorKey.UnexpectedException, e.toString());
				return;
			} catch (Exception e) {
				addError(ErrorKey.UnexpectedException, e.toString());
				return;
			}

			try {
				certbytes = cert.getEncoded();
			} catch (CertificateEncodingException e) {
				addError(ErrorKey.InvalidCertificateEncoding);
				return;
			}

			String certtoadd = com.sun.javacard.util.Base64.encode(certbytes);
			try {
				// The certificate line goes to the same still-open stream; the finally block
				// closes both streams again afterwards.
				write("certificate", certtoadd, outstream, "UTF-8");
				ksstream.close();
				outstream.close();
			} catch (Exception e) {
				addError(ErrorKey.UnexpectedException, e.toString());
				return;
			}
		} finally {
			// close all the streams...
			if (ksstream != null) {
				try {
					ksstream.close();
				} catch (IOException e) {
				}
			}
			if (outstream != null) {
				try {
					outstream.close();
				} catch (IOException e) {
				}
			}
			if (jarinput != null) {
				try {
					jarinput.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void write(String key, String value, OutputStream out, String enc)
			throws IOException {

		// The writer is flushed but not closed, because closing it would also close out, which
		// createSignatureFile reuses for the second line.
		OutputStreamWriter awriter = new OutputStreamWriter(out, enc);
		// Escaping is applied only when enc is exactly ISO8859_1.
		if (enc.equals("ISO8859_1")) {
			key = saveConvert(key);
			value = saveConvert(value);
		}
		awriter.write(key + "=" + value);
		awriter.write("\n");
		awriter.flush();
	}

	// utilities...
	private static String saveConvert(String theString) {
		int len = theString.length();
		StringBuffer outBuffer = new StringBuffer(len * 2);

		for (int x = 0; x < len; x++) {
			char aChar = theString.charAt(x);

			if (aChar >= 32 && aChar <= 126 && aChar != '\\') {
				outBuffer.append(aChar);
			} else {
				outBuffer.append('\\');
				outBuffer.append('u');
				outBuffer.append(toHex((aChar >> 12) & 0xF));
				outBuffer.append(toHex((aChar >> 8) & 0xF));
				outBuffer.append(toHex((aChar >> 4) & 0xF));
				outBuffer.append(toHex(aChar & 0xF));
			}
		}
		return outBuffer.toString();
	}

	private static char toHex(int nibble) {
		// The mask keeps the index within 0..15, e.g. 10 maps to 'A'.
		return HEX_DIGITS[(nibble & 0xF)];
	}
}
