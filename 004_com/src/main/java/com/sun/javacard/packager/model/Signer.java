package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;
import com.sun.javacard.packager.util.Base64;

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
 * Optional step that signs the produced output file. It writes a properties-style ".signature"
 * file holding the base64 signature and the signer certificate.
 */
public final class Signer extends PackageItem {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	private boolean required;

	private String keystore;

	private String storepass;

	private String passkey;

	private String alias;

	/**
	 * @see PackageItem#getItemDisplayName()
	 **/
	@Override
	public String getItemDisplayName() {
		return "Signing Tool";
	}
	
	/**
	 * @see PackageItem#initialize()
	 **/
	@Override
	public void initialize() {
		// When signing is not required, no settings are checked, and processInternal also returns
		// at once.
		if (!isRequired()) return;
		
		if (keystore == null) {
			addError(ErrorKey.MissingKeystore);
		} else {
			File ks = new File(keystore);
			
			if (ks.isDirectory()) {
				addError(ErrorKey.IsNotAFile, ks.getAbsolutePath());
			} else if (!ks.exists()) {
				addError(ErrorKey.KeystoreFileDoesNotExists, ks);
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
	
	/**
	 * @see PackageItem#processInternal()
	 **/
	@Override
	public void processInternal() {
		if (!isRequired()) return;					
		
		File outFile = Packager.getPackager().getOut();		
		String path = outFile.getAbsolutePath();
		// The extension is replaced, e.g. "/out/app.jar" becomes "/out/app.signature". A path with
		// no '.' gets ".signature" appended.
		int pos = path.lastIndexOf('.');
		File signatureFile = null;
		
		if (pos == -1) {
			path += ".signature";
		} else {
			String name = path.substring(0, pos);
			path = name + ".signature";
		}
		
		signatureFile = new File(path);
						
		createSignatureFile(signatureFile, outFile);			
	}
	
	/**
	 * Is signing required?
	 * 
	 * @return True in oder to to sign the created file, else false.
	 **/
	public boolean isRequired() {
		return required;
	}

	/**
	 * Defines whether the created file shall be signed.
	 * 
	 * @param required - True, if the created file shall be signed.
	 **/
	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * Retrieves the location of the key store file.
	 * 
	 * @return The file's location.
	 **/
	public String getKeystore() {
		return keystore;
	}

	/**
	 * Defines the location of the key store file.
	 * 
	 * @param keystore - The file's location.
	 */
	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	/**
	 * Retrieves the password for the key store file.
	 * 
	 * @return The file's password.
	 */
	public String getStorepass() {
		return storepass;
	}

	/**
	 * Defines the password for the key store file.
	 * 
	 * @param storepass - The file's password.
	 */
	public void setStorepass(String storepass) {
		this.storepass = storepass;
	}

	/**
	 * Retrieves the password for private key in the key store file.
	 * 
	 * @return The password's value.
	 */
	public String getPasskey() {
		return passkey;
	}

	/**
	 * Defines the password for private key in the key store file.
	 * 
	 * @param passkey - The password's value.
	 */	
	public void setPasskey(String passkey) {
		this.passkey = passkey;
	}

	/**
	 * Retrieves the name of the private key alias.
	 * 
	 * @return Name of the private key alias.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Defines the name of the private key alias.
	 * 
	 * @param alias - Name of the private key alias.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	private void createSignatureFile(File signatureFile, File outFile) {		
		FileInputStream ksfis = null;
		File kFile = new File(keystore);
		OutputStream sigfos = null;
		String sigbase64 = null;
		KeyStore ks = null;
		int numread = 0;
		byte[] buffer = new byte[10240];
		byte[] encCertificate = null;
		Signature signer = null;
		Key key = null;
		Certificate cert = null;
		FileInputStream fis;
						
		// An existing but empty keystore gets its own error. A missing file is caught when the
		// stream is opened below.
		if (kFile.exists() && kFile.length() == 0) {			
			addError(ErrorKey.EmptyKeystoreFile);
			return;
		}				
									
		try {
			ksfis = new FileInputStream(kFile);
		} catch (FileNotFoundException e) {
			addError(ErrorKey.KeystoreFileDoesNotExists, kFile);
			return;
		}		
		
		try {
			// The keystore type is the platform default from KeyStore.getDefaultType().
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(ksfis, storepass.toCharArray());			
		} catch (Exception e) {
			addError(ErrorKey.ErrorReadingKeystoreFile, kFile, e.getMessage());
			return;
		}				
		
		try {
			signer = Signature.getInstance("MD5withRSA");
		} catch (Exception e) {			
			addError(ErrorKey.UnexpectedException, e.toString());				
			return;
		}
		
		try {
			key = ks.getKey(alias, passkey.toCharArray());
		} catch (Exception e) {
			addError(ErrorKey.ErrorGettingPrivateKey, e.getMessage());				
			return;
		}
		
		try {
			signer.initSign((PrivateKey)key);
		} catch (InvalidKeyException e) {						
			addError(ErrorKey.InvalidPrivateKey);				
			return;
		} 
		
		try {
			fis = new FileInputStream(outFile);
			// The output file is fed to the signer in 10240-byte chunks, so it is never held in
			// memory whole.
			while ((numread = fis.read(buffer)) != -1) {										
				signer.update(buffer, 0, numread);
			}

			fis.close();		
			byte[] signature = signer.sign();
				
			sigbase64 = Base64.encode(signature);

			sigfos = new FileOutputStream(signatureFile);
			// The signature line is written before the certificate is looked up. A missing
			// certificate therefore leaves a file holding only that line.
			write("signature", sigbase64, sigfos, "UTF-8");
										
			cert = ks.getCertificate(alias);
			
			if (cert == null) {
				addError(ErrorKey.CertificateNotFound);				
				return;
			}

		} catch (Exception e) {			
			addError(ErrorKey.UnexpectedException, e.toString());				
			return;
		}		
				
		try {
			encCertificate = cert.getEncoded();			
		} catch (CertificateEncodingException e) {
			addError(ErrorKey.InvalidCertificateEncoding);				
			return;
		}
		
		String b64Certificate = Base64.encode(encCertificate);

		try {
			write("certificate", b64Certificate, sigfos, "UTF-8");
			ksfis.close();
			sigfos.close();			
		} catch (Exception e) {			
			addError(ErrorKey.UnexpectedException, e.toString());				
			return;
		}
					
		return;
	}

	/**
	 * Writes one "key=value" line and flushes it. The writer is not closed, so the shared stream
	 * stays open for the next call.
	 */
	private static void write(String key, String value, OutputStream out, String encoding) throws IOException {		
		OutputStreamWriter writer = new OutputStreamWriter(out, encoding);
		
		// Escaping only happens for "ISO8859_1". The callers here pass "UTF-8", so their text is
		// written unescaped.
		if (encoding.equals("ISO8859_1")) {
			key = saveConvert(key);
			value = saveConvert(value);
		}
		
		writer.write(key + "=" + value);
		writer.write("\n");
		writer.flush();
	}
	
	private static String saveConvert(String str) {
		int len = str.length();
		StringBuffer outBuffer = new StringBuffer(len * 2);

		for (int x = 0; x < len; x++) {
			char challenge = str.charAt(x);

			if (challenge < 32 || challenge > 126 || challenge == '\\') {
				outBuffer.append('\\');
				outBuffer.append('u');
				outBuffer.append(toHex((challenge >> 12) & 0xF));
				outBuffer.append(toHex((challenge >> 8) & 0xF));
				outBuffer.append(toHex((challenge >> 4) & 0xF));
				outBuffer.append(toHex(challenge & 0xF));
			} else {
				outBuffer.append(challenge);
			}
		}
	
		return outBuffer.toString();
	}
	
	private static char toHex(int nibble) {
		// Masking keeps the index in 0..15 for any int argument.
		return HEX_DIGITS[(nibble & 0xF)];
	}		
}
