/*
 * Reads a package constant from an export file's input stream and checks it: the name must be a
 * valid package name in the constant pool, the AID must be 5 to 16 bytes, and only the library
 * flag may be set. read must run before validate or the other methods, since they use the fields
 * it fills. compareTo and checkEquality compare two versions of a package; both require equal
 * AIDs, and checkEquality also requires equal flags.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

public class EfConstant_Package extends EfConstantInfo
{
    public short flags;
    int nameIndex;
    public short minorVersion;
    public short majorVersion;
    short AID_length;
    public byte[] AID; 
    EfConstant_Package(ExportFile ef)
    {
        super(ef);
    }
    
    void read() throws IOException
    {
        flags = (short)ef.in.readUnsignedByte();
        nameIndex = ef.in.readUnsignedShort();
        minorVersion = (short)ef.in.readUnsignedByte();
        majorVersion = (short)ef.in.readUnsignedByte(); 
        // Any length from 0 to 255 is accepted here, and the array is sized from it; validate
        // rejects lengths outside 5 to 16 afterwards.
        AID_length =  (short)ef.in.readUnsignedByte();
        AID = new byte[AID_length];
        ef.in.read(AID);
    }
    
    void validate()
    {
        // The index is checked first so that the cast on the next line applies to a UTF-8
        // constant.
        ef.checkUtf8Index(nameIndex);
        String pkgName = ((EfConstant_Utf8) ef.constantPool[nameIndex]).contents;
        
        //package name must be valid
        if (!EfNames.validPackageName(pkgName))
            throw new VerifierError("EfConstant_Package.1",pkgName);
        
        // AID must be 5 to 16 bytes long
        if (AID_length < 5 || AID_length > 16)
            throw new VerifierError("EfConstant_Package.2", AID_length);
        
        // only the library flag may be set
        if (( flags & ~1) != 0)
            throw new VerifierError("EfConstant_Package.3", flags);
    }
    
    public String getPkgName()
    {
        return  ((EfConstant_Utf8) ef.constantPool[nameIndex]).contents;
    }
   
    void compareTo(EfConstant_Package latest)
    {
        compareCommon(latest);
    }
   
    void checkEquality(EfConstant_Package old)
    {
        if (this.flags != old.flags)
            throw new VerifierError("RevisionError.36");
        compareCommon(old);
    }

    //Compare all the common parts of compareTo and checkEquality
    //AID must be equal
    void compareCommon(EfConstant_Package old)
    {
        if (AID_length != old.AID_length) 
            throw new VerifierError("RevisionError.1");
        // The lengths are equal by this point, so indexing both arrays with i stays in range.
        for (int i = 0; i < AID_length; i++) 
            if (AID[i] != old.AID[i])
                throw new VerifierError("RevisionError.1"); 
    }
}
