/*
 * Collects static resource files into a tag-13 component and serialises them. The constructor
 * calls build once to read each file listed in the profile's static resource profiles into
 * resourceVector, and the other methods then work from that vector. Output is a 5-byte header (the
 * tag byte, then the data size as 4 big-endian bytes), a 2-byte entry count, every entry's
 * id/length pair, and then every entry's raw bytes in the same order. With no entries the
 * component reports size 0 and serialises to an empty array.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.StaticResourceProfile;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class StaticResourceCompactComponent extends Component {

    /**
     * Entries in the order their profiles were listed; build fills it, and size, dataSize,
     * toByteArray and toString read it.
     */
    protected Vector<ResourceEntry> resourceVector = new Vector<ResourceEntry>();

    public StaticResourceCompactComponent(ConversionProfile cp) {
        super(13, "staticresource");
        build(cp);
        return;
    }

    public int size() {
        // An empty component reports 0 so it adds no bytes at all, not even a header.
        if (this.count() == 0) return 0;
        return super.size();
    }

    /** Size of component, excluding tag and 4-byte size
     */
    public int dataSize() {
        if (this.count() == 0) return 0;
        // Starts at 2 for the count short, and each entry adds 6 plus its data length; resources
        // of 10 and 20 bytes give 2 + 16 + 26 = 44.
        int size = 2;
        for(ResourceEntry re : resourceVector) {
            size += re.getSize();
        }
        return size;
    }

    int count(){
        return this.resourceVector.size();
    }

    protected byte[] toByteArray() {
        // Returning early keeps an empty component out of the output entirely.
        if (this.size() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
        	int dsize = dataSize();
        	// The tag byte is followed by dsize in big-endian order; for dsize 44 the four length
        	// bytes are 00 00 00 2C.
        	byte[] header = new byte[5];
        	header[0] = (byte)tag;
        	header[1] = (byte)(dsize >> 24);
            header[2] = (byte)(dsize >> 16);
            header[3] = (byte)(dsize >> 8);
            header[4] = (byte)dsize;
        	dos.write(header, 0, header.length);

            // Every id/length pair is written before any data, so an entry's data starts after the
            // whole table plus the lengths of the entries before it.
            dos.writeShort(this.count());
            for(ResourceEntry re : resourceVector) {
                byte[] array = re.toByteArray();
                dos.write(array, 0, array.length);
            }
            for(ResourceEntry re : resourceVector) {
                byte[] array = re.dataToByteArray();
                dos.write(array, 0, array.length);
            }
        	dos.flush();
        } catch (IOException e) {
        	// A write failure yields an empty array rather than a partial component.
        	return new byte[0];
        }
        // With assertions enabled, this checks that the size reported to callers equals the bytes
        // actually written.
        assert size() == bos.size(): "size() != bos.size()";
        return bos.toByteArray();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("Count: ").append(this.resourceVector.size()).append(Msg.eol);
        for(ResourceEntry re : resourceVector) {
            sb.append(re.toString()).append(Msg.eol);
        }
        return sb.toString();

    }

    private void build(ConversionProfile cp) {

        FileInputStream fis = null;

        try {
            for (StaticResourceProfile rp : cp.staticResourceProfiles) {
                fis = new FileInputStream(rp.resourcePath);
                File rfile = new File(rp.resourcePath);
                // The array is sized from the file's length on disk, and a single read call must
                // fill it; a shorter read counts as a failure.
                byte resData[] = new byte[(int)rfile.length()];
                if (fis.read(resData) != resData.length) {
                    fis.close();
                    throw new IOException("Static resource could not be fully read");
                }
                // The id is narrowed to a short, keeping its low 16 bits, to match the 2-byte id
                // written for each entry.
                resourceVector.addElement(new ResourceEntry((short)rp.id, resData));
            	fis.close();
            }
        } catch (IOException e) {
            // The first failure is reported and the remaining profiles are skipped; entries
            // already added stay in the vector.
            Notifier.error("converter.18", "StaticResources.capx");
        } finally {
            // Closes whichever stream was open when the loop ended or failed; closing it a second
            // time is allowed, and any exception is ignored.
            try {
                if(fis!= null) fis.close();
            } catch (Exception excp) {}
        }
    }

    /**
     * One resource: its id and its full contents, held in memory until serialisation.
     */
    static class ResourceEntry {
        short rid;
        byte rdata[];

        ResourceEntry(short id, byte[] data) {
            this.rid = id;
            this.rdata = data;
        }

        int getSize() {
            // 6 covers the 2-byte id and the 4-byte length that toByteArray writes.
            return rdata.length + 6;
        }

        byte[] toByteArray(){
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
            	// Only the id and length go here; dataToByteArray writes the payload separately so
            	// the table and data regions stay apart.
            	dos.writeShort(rid);
            	dos.writeInt(rdata.length);
            	dos.flush();
            } catch (IOException e) {
            	return new byte[0];
            }
            return bos.toByteArray();
        }

        byte[] dataToByteArray(){
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.write(rdata, 0, rdata.length);
                dos.flush();
            } catch (IOException e) {
                return new byte[0];
            }
            return bos.toByteArray();
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Resource_id: ").append(this.rid);
            sb.append(", Resource_data_length: ").append(this.rdata.length);
            // Every data byte is printed, so the text grows with the resource size.
            sb.append(", Resource_data: ").append(Arrays.toString(this.rdata));
            return sb.toString();
        }
    }
}
