/*
 * Tests the signing tool by forking its main class against a fresh PKCS12 keystore that keytool
 * makes in a temporary folder. One test checks the success path and the other a wrong store
 * password. The public static helpers keystore and assertSignatureVerifies produce that keystore
 * and check what the tool wrote. The check reads the properties file beside the input and compares
 * its Base64 certificate with the keystore's. It then verifies the Base64 signature over the
 * signed file's bytes.
 */
package com.sun.javacard.util.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.Fork;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The signing tool on a keystore made with the JDK's keytool. */
public class SignTest {

    /**
     * Both constants are shared by keystore and the verifier; PASSWORD serves as store and key
     * password alike.
     */
    public static final String ALIAS = "dev";
    public static final String PASSWORD = "secret1";

    @TempDir
    File dir;

    /** A keystore (PKCS12, one RSA key under ALIAS, PASSWORD for store and key) made by keytool in dir. */
    public static File keystore(File dir) throws Exception {
        File ks = new File(dir, "dev.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Dev", "-validity", "30")
                .redirectErrorStream(true).start();
        // Reading all of the merged output before waitFor keeps keytool from stalling on a full
        // output pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), "keytool");
        return ks;
    }

    /** Checks that signatureFile holds the keystore's certificate and a signature of signed made with its key. */
    public static void assertSignatureVerifies(File signed, File signatureFile, File keystore) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(signatureFile)) {
            props.load(in);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        Certificate cert = ks.getCertificate(ALIAS);
        // The certificate property must decode to exactly the DER encoding of the keystore's
        // certificate under ALIAS.
        assertArrayEquals(cert.getEncoded(), Base64.getDecoder().decode(props.getProperty("certificate")));
        // Verification is fixed to MD5withRSA, so a signature made with any other algorithm fails
        // here.
        Signature sig = Signature.getInstance("MD5withRSA");
        sig.initVerify(cert);
        sig.update(Files.readAllBytes(signed.toPath()));
        assertTrue(sig.verify(Base64.getDecoder().decode(props.getProperty("signature"))), "signature");
    }

    @Test
    void signsAFileAndTheSignatureVerifies() throws Exception {
        File ks = keystore(dir);
        File app = new File(dir, "app.jca");
        Files.write(app.toPath(), "any content".getBytes("UTF-8"));
        Fork.Result r = Fork.java(dir, "com.sun.javacard.util.sign.Main",
                "sign", "-K", ks.getPath(), "-S", PASSWORD, "-A", ALIAS, "-P", PASSWORD, app.getPath());
        assertEquals(0, r.status, r.toString());
        assertTrue(r.out.contains("Packager/sign OK"), r.toString());
        // The signature file is expected beside the input, with .jca replaced by .signature:
        // app.jca gives app.signature.
        assertSignatureVerifies(app, new File(dir, "app.signature"), ks);
    }

    @Test
    void aWrongStorePasswordFails() throws Exception {
        File ks = keystore(dir);
        File app = new File(dir, "app.jca");
        Files.write(app.toPath(), "any content".getBytes("UTF-8"));
        Fork.Result r = Fork.java(dir, "com.sun.javacard.util.sign.Main",
                "sign", "-K", ks.getPath(), "-S", "wrong", "-A", ALIAS, "-P", PASSWORD, app.getPath());
        // A failed keystore read must end with status 1, print both messages and leave no
        // app.signature behind.
        assertEquals(1, r.status, r.toString());
        assertTrue(r.out.contains("Cannot read keystore") && r.out.contains("Packager/sign FAILED"), r.toString());
        assertFalse(new File(dir, "app.signature").exists());
    }
}
