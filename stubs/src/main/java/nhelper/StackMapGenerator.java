/*
 * STAND-IN, not part of the project: the Java half of the normalizer's native
 * stack-map helper (${jc.home}/lib/nhelper.dll, loaded by
 * com.sun.javacard.normalizer.SMGen; its C half is stubs/src/main/c/nhelper.c).
 * It adds StackMapTable frames, computed by ASM, to a class file the normalizer
 * wrote: <outputPath>/<class>.class is read and <outputPath>/output/<class>.class
 * written, where the normalizer's converter run reads it. Super classes are looked
 * up in the class path given (${jc.home}/lib/api_connected.jar and outputPath).
 */
package nhelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class StackMapGenerator {

    public static void generate(String classPath, String outputPath, String className) throws IOException {
        String name = className.replace('.', '/');
        ClassReader reader = new ClassReader(Files.readAllBytes(new File(outputPath, name + ".class").toPath()));
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return commonSuperClass(classPath, type1, type2);
            }
        };
        reader.accept(writer, 0);
        File out = new File(outputPath, "output/" + name + ".class");
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), writer.toByteArray());
    }

    /** The nearest class both extend; java/lang/Object for an interface or a class not found. */
    private static String commonSuperClass(String classPath, String type1, String type2) {
        List<String> supers = new ArrayList<>();
        for (String t = type1; t != null; t = superClass(classPath, t)) {
            supers.add(t);
        }
        for (String t = type2; t != null; t = superClass(classPath, t)) {
            if (supers.contains(t)) {
                return t;
            }
        }
        return "java/lang/Object";
    }

    /** The super class of the named class, or null for an interface, java/lang/Object or a class not found. */
    private static String superClass(String classPath, String name) {
        for (String entry : classPath.split(File.pathSeparator)) {
            try {
                byte[] bytes = read(new File(entry), name + ".class");
                if (bytes != null) {
                    ClassReader r = new ClassReader(bytes);
                    return (r.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : r.getSuperName();
                }
            } catch (IOException e) {
                // not in this entry
            }
        }
        return null;
    }

    private static byte[] read(File entry, String path) throws IOException {
        if (entry.isDirectory()) {
            File f = new File(entry, path);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        if (!entry.isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(entry)) {
            ZipEntry e = zip.getEntry(path);
            if (e == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(e)) {
                return in.readAllBytes();
            }
        }
    }
}
