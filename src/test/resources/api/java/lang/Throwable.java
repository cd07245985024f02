/*
 * Root of the card-side exception fixtures, with only a no-argument constructor.
 */
package java.lang;

public class Throwable {
    public Throwable() {
    }
}
