/*
 * Copies streams byte by byte and reads a whole stream into an array.
 */
package com.oracle.tee.tools.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    
    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyData(in, out);
        return out.toByteArray();
    }


    /**
     * Closes the input but only flushes the output, so the caller still owns it; the flush in
     * finally pushes out whatever was copied, even when reading fails.
     */
    public static void copyData(InputStream in, OutputStream out) throws IOException {
        BufferedInputStream buffIn = new BufferedInputStream(in);
        BufferedOutputStream buffOut = new BufferedOutputStream(out);
        int read;
        try {
            while ((read = buffIn.read()) >= 0) {
                buffOut.write((byte) read);
            }
        } finally {
            buffOut.flush();
            in.close();
        }
    }
    
}
