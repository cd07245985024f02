package com.sun.javacard.offcardverifier.classfile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents a raw attribute that hold unspecified data.
 */

final class RawAttribute extends Attribute {

    // byte array for unknown attribute
    private byte[] data;

    RawAttribute(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    final void parse() throws IOException {
        // readInt can yield a negative length; without this the loop would skip and record an
        // empty attribute.
        if (length < 0)
            throw new IOException("invalid attribute length: " + length);
        // read in chunks so memory grows only with the data actually present
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop keeps going until the declared
            // length is consumed.
            int n = file.input.read(chunk, 0, Math.min(remaining, chunk.length));
            // A stream that ends before the declared length is an error, not a short attribute.
            if (n < 0)
                throw new EOFException();
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        data = buffer.toByteArray();
    }

}
