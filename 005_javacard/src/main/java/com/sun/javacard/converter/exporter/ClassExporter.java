package com.sun.javacard.converter.exporter;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.FieldInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.NamedBytes;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.classfile.ConstantPool;
import com.sun.javacard.classfile.ExportFile;
import com.sun.javacard.classfile2.NameAndType;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Builds one ExportFile from a PackageInfo. hasEntryPoint only ever goes from false to true, so
 * each instance is meant for a single build.
 */
public final class ClassExporter {

    //<editor-fold defaultstate="collapsed" desc=" private state ">
    private PackageInfo classSet;
    /**
     * Set by buildClass when an exported class is an entry point, and read by export to pick the
     * second version byte. It is never reset, so a second export() on the same instance keeps it.
     */
    private boolean hasEntryPoint;
    //</editor-fold>

    /**
     * constructor
     * @param set
     */
    public ClassExporter(PackageInfo set) {
        classSet = set;
    }

    /**
     * build (and return) the export file
     * @return export file built
     */
    public final ExportFile export() {
        // Stays 0 whenever the package has named entries; only an empty array selects
        // ExportFile.version.
        byte minor = 0;
        NamedBytes[] rns = classSet.getNamedBytes();
        if (rns.length==0) {
            // no named entries: use the export file's default
            minor = ExportFile.version;
        }
        // One pool is shared by every class, field and method built below, so all of them index
        // into the same export constant pool.
        ConstantPool pool = new ConstantPool();  // export constant pool
        ClassInfo[] classes = classSet.getClasses();
        Vector v = new Vector(20);
        for (int i=0; i<classes.length; i++) {
            // Classes failing isCompatibleWith are left out entirely; the rest keep their
            // getClasses order.
            if (classes[i].isCompatibleWith(classSet)) {
                v.addElement(buildClass(classes[i],
                        classes[i].isShareable(), pool));
            }
        }
        // now recopy into array
        com.sun.javacard.classfile.ClassInfo[] is =
                new com.sun.javacard.classfile.ClassInfo[v.size()];
        v.copyInto(is);
        // the second version byte is 2 if any class was an entry point,
        // else it is 1.
        int major = hasEntryPoint?2:1;
        // hasEntryPoint is final only after every buildClass call in the loop, so major must be
        // taken after it.
        ExportFile ret = new ExportFile((byte)2,(byte)major, minor,
                classSet, pool, is);
        return ret;
    }

    /**
     * create a classfile class from a CAP info
     * @param info source of data
     * @param shareable the sharability of this class
     * @param pool the constant pool to use
     * @return a newly created class
     */
    private com.sun.javacard.classfile.ClassInfo buildClass(
            com.sun.javacard.cap.ClassInfo info, boolean shareable,
            ConstantPool pool) {
        String[] sup = info.getSuperClassNames();
        String[] is = info.getInterfaceNames();
        boolean isEntry = info.isEntryPoint();
        // first gather fields that have access >= protected
        Vector v = new Vector(20);
        FieldInfo[] fis = info.getFields();
        int s;
        for (int i=0; i<fis.length; i++) {
            // The assignment to s sits in the left operand of ||, so s is set before the
            // isProtected test even when isPublic is false.
            if (Modifier.isPublic(s = fis[i].getAccessFlags()) ||
                    Modifier.isProtected(s)) {
                com.sun.javacard.classfile.FieldInfo fi =
                        new com.sun.javacard.classfile.FieldInfo(fis[i], pool);
                v.addElement(fi);
            }
        }
        // now recopy into array
        com.sun.javacard.classfile.FieldInfo[] afis =
                new com.sun.javacard.classfile.FieldInfo[v.size()];
        v.copyInto(afis);

        // next gather methods that have access >= protected
        v = new Vector(20);
        MethodInfo[] mis = info.getMethods();
        for (int i=0; i<mis.length; i++) {
            // Public instance methods other than <init> are skipped. A public or protected static
            // method, or a public or protected <init>, passes.
            if ((Modifier.isPublic(s = mis[i].getAccessFlags()) ||
                    Modifier.isProtected(s)) &&
                    (Modifier.isStatic(s) ||
                    mis[i].getName().equals("<init>"))) {
                // only static methods and instance initializers
                com.sun.javacard.classfile.MethodInfo mi =
                        new com.sun.javacard.classfile.MethodInfo(mis[i], pool);
                v.addElement(mi);
            }
        }
        // now add the class's name-and-type references
        NameAndType[] methRefs = info.getClassRefs().getNameAndTypes();
        // Name-and-type entries are appended after the filtered methods without any access test.
        // The array order is qualifying methods first, then class refs.
        for (int i=0; i<methRefs.length; i++) {
            com.sun.javacard.classfile.MethodInfo mi =
                    new com.sun.javacard.classfile.MethodInfo(methRefs[i], pool);
            v.addElement(mi);
        }
        // now recopy into array
        com.sun.javacard.classfile.MethodInfo[] ams =
                new com.sun.javacard.classfile.MethodInfo[v.size()];
        v.copyInto(ams);

        com.sun.javacard.classfile.ClassInfo ret;
        ret = new com.sun.javacard.classfile.ClassInfo(
                info, shareable, sup, is, pool, afis, ams);
        if (isEntry) {
            ret.setMarked(true);
            // remembered for the export file's version
            hasEntryPoint = true;
        }
        return ret;
    }
}
