package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.mask.OutputFormatter;
import com.sun.javacard.jcasm.mask.RomMask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Support for "jref" format, which is full RAM and ROM image
 * in a CAP file.
 */
public class JrefOutputFormatter extends OutputFormatter {
    /**
     * ps must be filled by format() before write() serializes it.
     */
    PersistentState ps;
    /**
     * zipEntries and dataVector are parallel: index i of one names the bytes at index i of the
     * other, so only createZipEntry changes them.
     */
    Vector<ZipEntry> zipEntries; // What will be the contents of the .cap file
    Vector<byte[]> dataVector = new Vector<>(); //this will keep a list of the byte array passed to
                                   //create Zip Entry

    public JrefOutputFormatter(BufferedReader desc) throws IOException {
        super(desc);
        zipEntries = new Vector<>();
        ps = new PersistentState(getProperties());
    }

    @Override
    public void format(RomMask image) {
        ps.formatPS(image);
    }

    @Override
    public void write(OutputStream targetStream) throws IOException {
        // The target must be a ZipOutputStream; anything else fails with ClassCastException.
        ZipOutputStream zos = (ZipOutputStream) targetStream;

        // Put Persistent.data in a ZipEntry, at the beginning
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        ps.write(dos);
        // Each call inserts another Persistent.data at the front, so a second write() emits it
        // twice. Debug entries queued after write() are never written.
        createZipEntry(bos.toByteArray(), "Persistent.data", false);
        // false means insert at the front of the Vector, we need
        // Persistent.data file to be first

        for (int i = 0; i < zipEntries.size(); i++) {
            // Persistent.data sits at index 0, so it is the first entry in the archive.
            zos.putNextEntry(zipEntries.elementAt(i));
            byte[] byteData = dataVector.elementAt(i);
            zos.write(byteData, 0, byteData.length);
        }
        // zos stays open; finishing the archive is left to the caller.
        dos.flush();
        dos.close();

        bos.flush();
        bos.close();
    }

    public void createZipEntry(byte[] data, String name, boolean add){
     ZipEntry ze = new ZipEntry(name);
     // STORED entries need size and CRC set before putNextEntry, so both are computed here from
     // the whole buffer.
     ze.setMethod(ZipEntry.STORED);
     ze.setSize(data.length);
     // The current time makes the archive bytes differ between runs on the same input.
     ze.setTime(System.currentTimeMillis());
     CRC32 crc = new CRC32();
     crc.update(data, 0, data.length);
     ze.setCrc(crc.getValue());
     if(add){
         zipEntries.add(ze); //add at the end, this is the debug.cap, order is not
                            // important
         dataVector.add(data);
     }else{
                          // this is the Persistent.data, it has to be first
        zipEntries.insertElementAt(ze,0);
        dataVector.insertElementAt(data,0);
     }
    }

    /**
     * Each input file becomes its own debug.cap entry. A missing file prints the exception, and
     * any other I/O error reports jref.1; both exit the process. A failed symbol lookup throws
     * NumberFormatException, which is not caught here.
     */
    public void writeDebugInfo(Vector<File> input){
    try{
      for (File debugInput: input ) {
          Map<String, String> symbols = ps.maskSymbols.getTable();
          mergeDebugLocations(debugInput, symbols);
      }
      }catch(FileNotFoundException fnfe){
         System.err.println(fnfe);
         System.exit(1);
      }catch(IOException ie){
              Msg.error("jref.1", null);
              System.exit(1);
      }
    }

    /*
     * Merge all components of the debug.cap of this applet.
     */
    private void mergeDebugLocations(File debugCap, Map<String, String> symbols)
        throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        DataInputStream dis = new DataInputStream(
            new BufferedInputStream(new FileInputStream(debugCap)));
        String name = mergeDebugComponent(dis, dos, symbols);
        bos.flush();
        // Named after the this_class string, e.g. "p/q" gives "p/q/javacard/debug.cap".
        createZipEntry(bos.toByteArray(), name + "/javacard/debug.cap", true);
        // true: at end of zipEntries, order is not important
    }


    /*
     * Merge a debug.cap component.
     *
     * The format as read here:
     * u1 tag
     * u2 size
     * u2 string_count
     * string_info { // string_info strings[string_count];
     *    u1 utf8_info[];
     * }
     * u2 this_class
     * u2 class_count
     * class_info classes[class_count];
     */
    private String mergeDebugComponent(DataInputStream dis,
        DataOutputStream dos, Map<String, String> symbols) throws IOException {
        dos.writeByte(dis.readUnsignedByte()); // tag
        // The size is copied unchanged. It stays valid because every rewritten field keeps its
        // width: a u2 is replaced by a u2.
        dos.writeShort(dis.readUnsignedShort()); // size
        int idxCount = dis.readUnsignedShort(); // string_count
        dos.writeShort(idxCount);
        String[] strings = new String[idxCount];
        for (int i = 0; i < idxCount; i++) {
            // readUTF and writeUTF both use a u2 length plus modified UTF-8, so each string
            // round-trips byte for byte.
            strings[i] = dis.readUTF();
            dos.writeUTF(strings[i]); // string_info
        }
        int thisClass = dis.readUnsignedShort(); // this_class
        dos.writeShort(thisClass);
        int count = dis.readUnsignedShort(); // class_count
        dos.writeShort(count);

        for (int i = 0; i < count; i++) {
            mergeClassDebugInfo(dis, dos, strings, symbols);
        }

        // this_class indexes the string table; an index past string_count throws
        // ArrayIndexOutOfBoundsException.
        return strings[thisClass];
    }

    /**
     * Merge the class_info structure of a debug.cap file
     * The format as read here:
     *
     * u2  name index
     * u2  flags
     * u2  address, replaced by the one from the symbol table
     * u2  copied unchanged
     * u2  copied unchanged
     * u1  superinterfaces_count
     * u2  fields_count
     * u2  methods_count
     * u2  superinterfaces_table[superinterfaces_count]
     * field_descriptor fields[fields_count]
     * method_descriptor methods[methods_count]
     */
    private void mergeClassDebugInfo(DataInputStream dis,
        DataOutputStream dos, String[] strings, Map<String, String> symbols)
        throws IOException {

        // u2  name index
        int idx = dis.readUnsignedShort();
        dos.writeShort(idx);

        // u2  flags
        dos.writeShort(dis.readUnsignedShort());

        // u2 address, dropped
        dis.readUnsignedShort();

        // u2 address from the symbol table
        String name = strings[idx];
        // Symbol values are hex strings, e.g. "1A2F" gives 0x1A2F. A missing key yields null, and
        // parseInt then throws NumberFormatException.
        int ref = Integer.parseInt(symbols.get("CLASS:" + name), 16);
        // writeShort keeps only the low 16 bits of the parsed address.
        dos.writeShort(ref);

        // two u2 values copied unchanged
        dos.writeShort(dis.readUnsignedShort());
        dos.writeShort(dis.readUnsignedShort());

        int superClassCount = dis.readUnsignedByte(); // superinterfaces_count;
        dos.writeByte(superClassCount);
        int fieldCount = dis.readUnsignedShort(); // fields_count;
        dos.writeShort(fieldCount);
        int methodCount = dis.readUnsignedShort(); // methods_count;
        dos.writeShort(methodCount);

        // u2  superinterfaces_table[];
        for (int i = 0; i < superClassCount; i++) {
            dos.writeShort(dis.readUnsignedShort());
        }

        for (int i = 0; i < fieldCount; i++) {
            mergeFieldDebugInfo(dis, dos, strings, symbols, name);
        }
        for (int i = 0; i < methodCount; i++) {
            mergeMethodDebugInfo(dis, dos, strings, symbols, name);
        }
    }

    /**
     * Merge a method descriptor. The format as read here:
     *
     *     u2 name_index;
     *     u2 descriptor_index;
     *     u2 flags;
     *     u2 address, replaced by the one from the symbol table
     *     u1 copied unchanged
     *     u2 copied unchanged
     *     u2 handler count
     *     u2 local count
     *     handlerCount entries of u1 + four u2
     *     localCount entries of three u2
     */
    private void mergeMethodDebugInfo(DataInputStream dis,
        DataOutputStream dos, String[] strings, Map<String, String> symbols, String parent)
        throws IOException {

        // u2 name_index;
        int nameIdx = dis.readUnsignedShort();
        dos.writeShort(nameIdx);
        // u2 descriptor_index;
        int descIdx = dis.readUnsignedShort();
        dos.writeShort(descIdx);
        // u2 flags;
        int flags = dis.readUnsignedShort();
        dos.writeShort(flags);
        // u2 address; methods with flag 0x400 get 0
        boolean hasNoLocation = (flags & 0x400) != 0;
        // The input address is always consumed, even when 0 is written in its place.
        dis.readUnsignedShort();
        if (hasNoLocation) {
            dos.writeShort(0);
        } else {
            final String name = strings[nameIdx];
            final String desc = strings[descIdx];
            // The key has the form METHOD:<class>/<name><descriptor>, e.g. METHOD:p/C/foo(I)V.
            final String token = parent + "/" + name + desc;
            int ref = Integer.parseInt(symbols.get("METHOD:" + token), 16);
            dos.writeShort(ref);
        }

        // u1 copied unchanged
        dos.writeByte(dis.readUnsignedByte());

        // u2 copied unchanged
        dos.writeShort(dis.readUnsignedShort());
        // u2 handler count
        int handlerCount = dis.readUnsignedShort();
        dos.writeShort(handlerCount);
        // u2 local count
        int localCount = dis.readUnsignedShort();
        dos.writeShort(localCount);

        // Each handler entry is 9 bytes and each local is 6 bytes, copied as is.
        for (int j = 0; j < handlerCount; j++) {
            // u1 + four u2 per entry
            dos.writeByte(dis.readUnsignedByte());
            dos.writeShort(dis.readUnsignedShort());
            dos.writeShort(dis.readUnsignedShort());
            dos.writeShort(dis.readUnsignedShort());
            dos.writeShort(dis.readUnsignedShort());
        }
        // three u2 per entry
        for (int j = 0; j < localCount; j++) {
            dos.writeShort(dis.readUnsignedShort());
            dos.writeShort(dis.readUnsignedShort());
            dos.writeShort(dis.readUnsignedShort());
        }
    }

    /**
     * Merge field descriptors.
     * <P>
     *     u2 name_index;
     *     u2 descriptor_index;
     *     u2 flags;
     *     u4 value; for static fields that are not primitive final
     *        constants, its low u2 is replaced by the address from the
     *        symbol table
     */
    private void mergeFieldDebugInfo(DataInputStream dis,
        DataOutputStream dos, String[] strings, Map<String, String> symbols, String parent)
        throws IOException {

        // u2 name_index;
        int nameIdx = dis.readUnsignedShort();
        dos.writeShort(nameIdx);
        // u2 descriptor_index;
        int typeIndex = dis.readUnsignedShort();
        dos.writeShort(typeIndex);
        // u2 flags;
        int flags = dis.readUnsignedShort();
        dos.writeShort(flags);

         // static (0x08) and not final (0x10) with a one-character type
         boolean isStatic = (flags & 0x08) != 0
             & (! ((flags & 0x10) != 0
                   & strings[typeIndex].length() == 1));

         // The non-short-circuit & reads strings[typeIndex] for every field, so typeIndex must be
         // in range. Flags 0x18 with descriptor "I" keep their u4 value, while 0x08 with "I" gets
         // the symbol address. Unlike the method key, FIELD:<class>/<name> has no descriptor.
         if (isStatic) {
            // u2 copied unchanged
            dos.writeShort(dis.readUnsignedShort());
            // u2 address, replaced from the symbol table
            dis.readUnsignedShort();
            final String token = parent + "/" + strings[nameIdx];
            int ref = Integer.parseInt(symbols.get("FIELD:" + token), 16);
            dos.writeShort(ref);
        } else {
            // u4 value
            dos.writeInt(dis.readInt());
        }
    }
}
