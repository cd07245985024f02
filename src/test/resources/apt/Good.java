/*
 * Processor input that uses only a short field and short arithmetic.
 */
package demo;

public class Good {
    short count;

    short add(short a) {
        return (short) (count + a);
    }
}
