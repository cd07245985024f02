/*
 * Library class whose public LibMessage field holds the bytes 0x48 and 0x69.
 */
package lib;

public class LibApp {
    public byte[] LibMessage = { 0x48, 0x69 };
}
