/*
 * Card-side RuntimeException fixture with only a no-argument constructor.
 */
package java.lang;

public class RuntimeException extends Exception {
    public RuntimeException() {
    }
}
