/*
 * Processor input with a float field, double arithmetic, a strictfp method and a native method.
 */
package demo;

public class Bad {
    float ratio;

    int scale(int x) {
        return (int) (x * 2.5);
    }

    strictfp int exact() {
        return 1;
    }

    native void poke();
}
