/*
 * Card-side Exception fixture with only a no-argument constructor.
 */
package java.lang;

public class Exception extends Throwable {
    public Exception() {
    }
}
