package com.sun.javacard.converter.efbuilder;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfConstantPool;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * This class provides functionality to generate an Export File
 * object out of a JCFile object.
 */
public class ExportFileBuilder {
    
    /**
     * JC File object
     */
    private JcPackage jc_package;
    
    /**
     * flag to represent debug option
     */
    private boolean debugFlag;
    
    /**
     * flag to indicate if any remote class/interface is present
     */
    private boolean remoteFlag;
    
    /**
     * Constructor
     * @param jcf The package the export file is built for
     * @param prof The Converter profile object containing
     * conversion informations
     */
    public ExportFileBuilder(JcPackage jcf, ConversionProfile prof) {
        // The profile argument is not kept; only the package is stored for build().
        jc_package = jcf;
    }
    
    /**
     * Sets the debug flag.
     * @param value Boolean value, true represents debug option is on
     */
    public void setDebug(boolean value) {
        debugFlag = value;
    }
    
    /**
     * Starts building the Export File
     * @return The built Export File object
     */
    public EfExportFile build() {
        if (debugFlag) {
            System.out.println("Building an export file for " + jc_package.getPackageName());
        }
        
        byte flags = 0;
        // A package with no applets is flagged as a library package; otherwise flags stay 0.
        if (jc_package.getAppletInfos().length == 0) {
            flags = EfExportFile.LIBRARY_PACKAGE;
        }
        
        EfConstantPool cp = new EfConstantPool();
        
        JcClass[] jcclasses = jc_package.getClasses();
        Vector vec = new Vector(20);
        EfClass ec;
        
        // Only classes that are API elements of this package are exported, in the order
        // getClasses() returns them.
        int l = jcclasses.length;
        for (int i = 0; i < l; i++) {
            if (jcclasses[i].isAPIElement(jc_package)) {
                ec = generateExportClass(jcclasses[i], jcclasses[i].isShareableType(), cp);
                vec.addElement(ec);
            }
        }
        
        EfClass[] classes = new EfClass[vec.size()];
        vec.copyInto(classes);
        EfExportFile eef;
        
        // remoteFlag is set as a side effect of generateExportClass, so the version must be chosen
        // after the class loop has run.
        int minorVersion = 1;
        if (remoteFlag) {
            minorVersion = 2;
        }
        
        // Major version is 2; minor is 1, or 2 when any exported class is remote.
        eef = new EfExportFile((byte)2, (byte)minorVersion, flags, jc_package, cp, classes);
        
        return eef;
    }
    
    /**
     * Generates a EF Class structure for a JC class.
     * @param jcc JC Class structure for which EF Class is generated
     * @param shareable Boolean value true means the class is shareable
     * @param cp Export file object's constant pool
     * @return The built EF Class structure for the given class
     */
    private EfClass generateExportClass(JcClass jcc, boolean shareable, EfConstantPool cp) {
        if (debugFlag) {
            System.out.println("\n\n\nGenerating EfClass for " + jcc.getClassName());
            System.out.println("Class token = " + jcc.getClassToken());
        }
        
        //get class hierarchy and interface info
        String[] supercls = jcc.getPublicSuperClasses();
        String[] supif = jcc.getPublicSuperInterfaces();
        
        //get remote class info
        boolean remote = jcc.isRemote();
        
        //get fields
        Vector fields = new Vector(20);
        JcField[] jcfields = jcc.getFields();
        int l = jcfields.length;
        int flags;
        
        // Only public and protected fields are exported; package-private and private fields are
        // dropped.
        for (int i = 0; i < l; i++) {
            flags = jcfields[i].getAccessFlags();
            if (Modifier.isPublic(flags) ||
                    Modifier.isProtected(flags)) {
                fields.addElement(new EfField(jcfields[i], cp));
            }
        }
        
        EfField field_array[] = new EfField[fields.size()];
        fields.copyInto(field_array);
        
        //get methods
        Vector methods = new Vector(20);
        JcMethod[] jcmethods = jcc.getMethods();
        l = jcmethods.length;
        
        // Instance methods other than constructors are skipped here because they are added below
        // from the public method table.
        for (int i = 0; i < l; i++) {
            flags = jcmethods[i].getAccessFlags();
            //export only public/protected static methods and constructors
            if ((Modifier.isPublic(flags) ||
                    Modifier.isProtected(flags)) && 
                    (Modifier.isStatic(flags) || 
                    jcmethods[i].getMethodName().equals("<init>"))) {
                methods.addElement(new EfMethod(jcmethods[i], cp));
            }
        }
        
        // Virtual methods come from the public method table, so they follow the static methods and
        // constructors in the exported array.
        MethodDefinition def[] = jcc.getPublicMethodTable().getMethods();
        
        l = def.length;
        
        for (int i = 0; i < l; i++) {
            methods.addElement(new EfMethod(def[i], cp));
        }
        
        EfMethod method_array[] = new EfMethod[methods.size()];
        methods.copyInto(method_array);
        
        EfClass ec = new EfClass(jcc, shareable, supercls, supif, cp, field_array, method_array);
        
        // Once any class is remote, remoteFlag stays true for the rest of this builder's life,
        // including later build() calls.
        if (remote) {
            ec.setRemote(true);
            remoteFlag = true;
        }
        
        if (debugFlag) {
            // The existing export class may be null, so it is printed only when present.
            if (jcc.getEfClass() != null)
                jcc.getEfClass().printFields();
            jcc.printFields();
            ec.printFields();
            if (jcc.getEfClass() != null)
                jcc.getEfClass().printMethods();
            jcc.printMethods();
            ec.printMethods();
        }
        
        return ec;
    }
}
