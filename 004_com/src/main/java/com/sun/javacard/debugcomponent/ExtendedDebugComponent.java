package com.sun.javacard.debugcomponent;

import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcasm.cap.ExtendedComponent;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The extended debug component covering several packages.
 * Consists of a header, a constant pool of UTF-8 strings and, for each package,
 * the package name index and the class list.
 */
public class ExtendedDebugComponent extends ExtendedComponent implements DebugComponentInterface
{
    /**
     * Index of each package name in the shared pool, ordered like jc_packages.
     */
    private int[] package_index;
    private JcPackage[] jc_packages;
    //HashMap containing arrays of debug component for each package
    Map<Integer, ClassDebugInfo[]> classes;
    Vector<String> utf8_strings;

    public ExtendedDebugComponent(JcPackage[] jc_packages)
    {
        // 12 is the component tag for DebugComponent
        super(12, "debug");
        classes = new HashMap<>();
        this.jc_packages = jc_packages!=null?Arrays.copyOf(jc_packages,jc_packages.length):null;
        build();
    }  

    /**
     * Entry i of packages holds the old key to place at position i; every key must be an existing
     * package position.
     */
    public void reorderPackages(Vector<Integer> packages) {
        Map<Integer, ClassDebugInfo[]> newClasses = new HashMap<>();
        int[] newIndex = new int[packages.size()];
        JcPackage[] newPackages = new JcPackage[packages.size()];
        for (int i = 0; i < packages.size(); i++) {
            newClasses.put(i, classes.get(packages.get(i)));
            newIndex[i] = package_index[packages.get(i)];
            newPackages[i] = jc_packages[packages.get(i)];
        }
        // package_index and jc_packages follow the same order, so names and class lists stay
        // in step after a reorder.
        classes = newClasses;
        package_index = newIndex;
        jc_packages = newPackages;
    }    
    
    private void build()
    {
        utf8_strings = new Vector<String>(20, 10);
        package_index = new int[jc_packages.length];
        for(int i=0; i < jc_packages.length; i++) {
            JcPackage jc_package = jc_packages[i];
            package_index[i] = addString(jc_package.getPackageName());

            JcClass[] jc_classes = jc_package.getClasses();
            ClassDebugInfo[] packageClasses = new ClassDebugInfo[jc_classes.length];
            for (int j = 0; j < jc_classes.length; j++) {
                if (jc_classes[j].isAnnotation()) {
                   packageClasses[j] = null;
                } else {
                   packageClasses[j] = new ClassDebugInfo(jc_classes[j], this);
                }
            }
            // Keys are package positions 0..n-1; toByteArray looks them up by that position.
            classes.put(i,packageClasses);
        }
    }

    @Override
    public byte[] toByteArray()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte header[] = super.toByteArray();
            dos.write(header, 0, header.length); // write header to dos
            
            // constant pool
            dos.writeShort(utf8_strings.size());
            for (int i = 0; i < utf8_strings.size(); i++) {
                String this_string = utf8_strings.elementAt(i);
                byte utf8_bytes[] = this_string.getBytes("UTF8");
                dos.writeShort(utf8_bytes.length);
                dos.write(utf8_bytes, 0, utf8_bytes.length);
            }

            // One byte only, so more than 255 packages would be truncated.
            dos.writeByte(jc_packages.length);
            for(int i = 0; i < jc_packages.length; i++) {
                // class list
                dos.writeShort(package_index[i]);

                ClassDebugInfo[] packageClasses = classes.get(i);
                int count = 0;
                for (ClassDebugInfo element : packageClasses) {
                    if (element != null) {
                        count++;
                    }
                }
                dos.writeShort(count);
                for (ClassDebugInfo element : packageClasses) {
                    if (element != null) {
                        // The extended format adds one location byte per method, so it must match
                        // getSize(true).
                        element.toBinary(dos, true);
                    }
                }
            }
            dos.flush();
        } catch (IOException w) {
            // should never happen since writing into byte arrays
            return new byte[0];
        }
        assert(size() == bos.size()) : "size() != bos.size()";
        return bos.toByteArray();
    }

    // Strings created from the ClassInfo
    // This method is called when ClassInfo is being built
    public int addString(String a_string)
    {
        for (int i = 0; i < utf8_strings.size(); i++) {
            String this_string = utf8_strings.elementAt(i);
            if (this_string.equals(a_string)) {
                return i;
            }
        }
        // Append the string to the list
        utf8_strings.addElement(a_string);
        return utf8_strings.size() - 1;
    }

    // The size of the DebugComponent with every section excluding the Header
    @Override
    public int dataSize()
    {
        int size = 0;
        // Counts every map entry, while toByteArray writes only keys below jc_packages.length; the
        // two must cover the same packages.
        for (ClassDebugInfo[] packageClasses : classes.values()) {
            for (ClassDebugInfo element : packageClasses) {
                if (element != null) {
                    size += element.getSize(true); // true for extended
                }
            }
            // package_index + class count
            size += 4;
        }

        for (int i = 0; i < utf8_strings.size(); i++) {
            String utf8_string = utf8_strings.elementAt(i);
            try {
                byte utf8_bytes[] = utf8_string.getBytes("UTF8");
                size += 2 + utf8_bytes.length;
            } catch (UnsupportedEncodingException w) {
                throw new ConverterInternalError(w.getMessage());
            }
        }
        // utf8 count + package count =
        size += 3;
        return size;
    }
}
