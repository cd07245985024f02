/*
 * STAND-IN, not part of the project: the normalizer's native stack-map helper,
 * ${jc.home}/lib/nhelper.dll, which com.sun.javacard.normalizer.SMGen loads with
 * System.load. The helper it stands in for is an outside native library; this one
 * is a JNI library built with gcc (the README's "Stand-ins" gives the command) that
 * hands each call to the Java class nhelper.StackMapGenerator, where ASM computes
 * the StackMapTable frames.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_sun_javacard_normalizer_SMGen_generateStackMapTable(JNIEnv *env, jclass smgen,
        jstring classPath, jstring outputPath, jstring className)
{
    jclass gen = (*env)->FindClass(env, "nhelper/StackMapGenerator");
    if (gen == NULL) {
        return; /* NoClassDefFoundError pending */
    }
    jmethodID generate = (*env)->GetStaticMethodID(env, gen, "generate",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (generate == NULL) {
        return; /* NoSuchMethodError pending */
    }
    /* An exception thrown by generate stays pending and is thrown in SMGen's caller. */
    (*env)->CallStaticVoidMethod(env, gen, generate, classPath, outputPath, className);
}
