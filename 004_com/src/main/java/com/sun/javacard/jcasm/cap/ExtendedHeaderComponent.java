package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Model of the extended header component of an extended CAP file
 */
public final class ExtendedHeaderComponent extends ExtendedComponent{

    /** Major version of the CAP file format. */
    public final static int MAJOR = 2;
    /** Minor version of the CAP file format. */
    public final static int MINOR = 3;

    /** Flags for this applet file: */
    private int flags;

    /** The bundle's AID */
    private Aid bundleAid;
    /** Minor version of the bundle */
    public int bundleMinor;
    /** Major version of the bundle */
    public int bundleMajor;

    /** Array of AID of the package. Contains one entry for each package */
    private Aid[] packageAids;
    /** Minor versions of the packages. Contains one entry for each package */
    private int[] minors;
    /** Major versions of the packages. Contains one entry for each package */
    private int[] majors;

    /**
     * Creates a new instance of HeaderComponent.
     *
     * @param bundleaid The bundle's AID
     * @param bundlemajor The major version of the bundle.
     * @param bundleminor The minor version of the bundle.
     * @param flags The value of the flag field
     * @param ps The packages of the bundle.
     */
    
    ExtendedHeaderComponent(Aid bundleaid, int bundlemajor, int bundleminor,
        int flags, JCPackage[] ps,
        Aid [] packageAids, int [] majors, int [] minors ) 
    {
        super(ps);

        // dataSize() and toByteArray() index ps for every package AID, so ps needs at least
        // packageAids.length entries. That is not checked here.
        if ( bundleaid == null || ps == null 
                || packageAids == null || majors == null || packageAids.length != majors.length 
                || minors == null || packageAids.length != minors.length) {
            throw new IllegalArgumentException();
        }
        // Versions are written as single unsigned bytes, hence the 0..255 range.
        if ((bundleminor < 0) || (bundleminor > 255)
           || (bundlemajor < 0) || (bundlemajor > 255)) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < packageAids.length; i++) {
            if ( packageAids[i] == null 
                    || majors[i] < 0 || majors[i] > 255
                    || minors[i] < 0 || minors[i] > 255) {
                throw new IllegalArgumentException();
            }
        }

        this.tag = 1; // Header component tag

        // Construct fields.
        this.bundleAid = bundleaid;
        this.bundleMinor = bundleminor;
        this.bundleMajor = bundlemajor;
        // The arrays are stored without copying, so later changes by the caller alter the
        // serialized output.
        this.packageAids = packageAids;
        this.majors = majors;
        this.minors = minors;
        // flags is not range-checked, and writeByte keeps only its low 8 bits.
        this.flags = flags;
      
    }

    /**
     * Returns the data size of the header component based on the package AIDs
     * of this header component.
     * @return the dataSize of the Header Component.
     */
    @Override
    public int dataSize(){
        // 11 = magic (4) + format minor, major and flags (3) + bundle minor and major (2) + bundle
        // AID length (1) + package count (1). For example, a 5-byte bundle AID and one 6-byte
        // package AID without remote interfaces give 11+5 + 3+6 + 1 = 26.
        int size = 11 + bundleAid.getSize();
        for(int i = 0; i < packageAids.length; i++){
            size += 3 + packageAids[i].getSize();
        }
        //1 byte name length, followed by the name for packages with remote interfaces
        for(int i = 0; i < packageAids.length; i++){
            // The name length is one byte, so a remote package's UTF-8 name must fit in 255 bytes.
            // This loop must mirror the name loop in toByteArray.
            size += 1 + (parentPackages[i].hasRemote() ?
                        parentPackages[i].getName().getBytes(StandardCharsets.UTF_8).length : 0);
        }

        return size;
    }

    @Override
    protected byte [] toByteArray(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            //dump tag and length
            byte [] header = super.toByteArray();
            dos.write(header,0,header.length);
            //dump cap file magic
            dos.writeInt(0xDECAFFED);
            //dump minor and major cap file format version
            dos.writeByte(MINOR);
            dos.writeByte(MAJOR);
            //dump flags
            dos.writeByte(flags);
            //dump component version
            dos.writeByte(bundleMinor);
            dos.writeByte(bundleMajor);
            //dump bundle aid length
            dos.writeByte(bundleAid.getSize());
        //dump bundle aid
            dos.write(bundleAid.toByteArray());
            //dump package counter
            dos.write(packageAids.length);
            //dump package minor & major & aid length
            for(int i=0; i < packageAids.length; i++){
                // Each entry is minor, major, AID length and AID bytes, which is the 3 + getSize()
                // counted in dataSize().
                dos.writeByte(minors[i]);
                dos.writeByte(majors[i]);
                dos.writeByte(packageAids[i].getSize());
        //dump aid
                dos.write(packageAids[i].toByteArray());
            }
            //dump remote shared and package names
            for(int i=0; i < packageAids.length; i++){
                JCPackage jcPackage = parentPackages[i];
                // Only packages with remote interfaces get their name written. Others get a single
                // zero length byte.
                if(jcPackage.hasRemote()){
                    byte [] utf8Bytes=jcPackage.getName().getBytes(StandardCharsets.UTF_8);
                    dos.writeByte(utf8Bytes.length);
                    if(utf8Bytes.length > 0){
                        dos.write(utf8Bytes);
                    }
                } else
                    dos.writeByte(0);
            }

            dos.flush();
        } catch (IOException ioe){
            return new byte[0];
        }

        assert (this.size() == bos.size()) : "size() != bos.size()";

        return bos.toByteArray();
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("Magic: "+Msg.toHexString(0xDECAFFED)+Msg.eol);
        // The output does not include package names or the package count.
        sb.append("Minor: "+Msg.toHexString((byte)MINOR)+Msg.eol);
        sb.append("Major: "+Msg.toHexString((byte)MAJOR)+Msg.eol);
        sb.append("Flags: "+Msg.toHexString((byte)flags)+Msg.eol);
        sb.append("Bundle Minor: "+Msg.toHexString((byte)bundleMinor)+Msg.eol);
        sb.append("Bundle Major: "+Msg.toHexString((byte)bundleMajor)+Msg.eol);
        sb.append("Bundle AID Length: "+bundleAid.getSize()+Msg.eol);
        sb.append("Bundle AID: "+bundleAid.toString()+Msg.eol);
        for(int i=0; i < packageAids.length; i++){
            sb.append("Package Minor: "
                +Msg.toHexString((byte)minors[i])+Msg.eol);
            sb.append("Package Major: "
                +Msg.toHexString((byte)majors[i])+Msg.eol);
            sb.append("Package AID Length: "+packageAids[i].getSize()+Msg.eol);
            sb.append("Package AID: "+packageAids[i].toString()+Msg.eol);
        }
        return sb.toString();
    }
}
