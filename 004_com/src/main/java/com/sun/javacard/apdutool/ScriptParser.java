package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an APDU script one statement at a time. Statements end with ';',
 * keywords are case-insensitive and '//' starts a comment that runs to the
 * end of the line:
 * <pre>
 * powerup;                 powerdown;
 * delay 100;               (milliseconds)
 * echo "text";
 * output on;               output off;
 * extended on;             extended off;
 * contacted;               contactless;
 * 0x80 0x10 0x01 0x02 0x02 0x0a 0x0b 0x7f;    (CLA INS P1 P2 Lc data... Le)
 * </pre>
 * Numbers are hex (0x..) or decimal. While extended is on, Lc and Le are
 * written as two bytes each, high byte first.
 */
public class ScriptParser {

    private static final int EOF = 0, WORD = 1, NUMBER = 2, STRING = 3, SEMICOLON = 4;

    private final InputStream in;
    /** The next character, read ahead; -2 when none is held. */
    private int next = -2;
    private int line = 1;
    /**
     * Kept across statements: after "extended on", every later APDU reads Lc and Le as two bytes.
     */
    private boolean extended = false;

    /** The token just read: its kind, text and line. */
    private int kind;
    private String image;
    private int tokenLine;

    public ScriptParser(InputStream in) throws IOException {
        this.in = in;
    }

    /**
     * Returns the next statement, or null at the end of the script.
     */
    public ScriptCommand getScriptCommand() throws ParseException {
        try {
            return statement();
        } catch (IOException e) {
            // IOException becomes a ParseException; TokenMgrError is an Error and is not caught
            // here.
            throw new ParseException(e.toString());
        }
    }

    private ScriptCommand statement() throws IOException, ParseException {
        token();
        // Taken before reading further tokens, so errors name the line where the statement starts.
        int line = tokenLine;
        switch (kind) {
            case EOF:
                return null;
            case NUMBER:
                // apdu() reads through the ';' itself, so no expect(SEMICOLON) follows here.
                return new ScriptCommand(4, apdu(line));
            case WORD:
                break;
            default:
                throw unexpected();
        }
        String word = image.toLowerCase();
        ScriptCommand sc;
        if (word.equals("powerup")) {
            sc = new ScriptCommand(1, null);
        } else if (word.equals("powerdown")) {
            sc = new ScriptCommand(2, null);
        } else if (word.equals("delay")) {
            expect(NUMBER);
            sc = new ScriptCommand(3, Integer.valueOf(number(Integer.MAX_VALUE)));
        } else if (word.equals("echo")) {
            expect(STRING);
            sc = new ScriptCommand(5, image);
        } else if (word.equals("output")) {
            sc = new ScriptCommand(onOff() ? 6 : 7, null);
        } else if (word.equals("extended")) {
            // Set while parsing, so only APDUs after this statement use the new length size.
            extended = onOff();
            sc = new ScriptCommand(extended ? 8 : 9, null);
        } else if (word.equals("contacted")) {
            sc = new ScriptCommand(10, null);
        } else if (word.equals("contactless")) {
            sc = new ScriptCommand(11, null);
        } else {
            throw unexpected();
        }
        expect(SEMICOLON);
        return sc;
    }

    /**
     * CLA INS P1 P2 Lc data... Le ';' with the first number already read.
     */
    private Apdu apdu(int line) throws IOException, ParseException {
        List<Integer> bytes = new ArrayList<Integer>();
        while (kind == NUMBER) {
            // Each byte must be 0 to 0xFF; in extended mode a length is two such bytes.
            bytes.add(Integer.valueOf(number(0xFF)));
            token();
        }
        if (kind != SEMICOLON) {
            throw unexpected();
        }
        int lengthBytes = extended ? 2 : 1;
        // With fewer than 4 + lengthBytes bytes, lc is -1 and the count check fails. Example: 0x80
        // 0x10 0x01 0x02 0x02 0x0a 0x0b 0x7f has lc 2 and 4 + 2 + 2 = 8 bytes. Le is always
        // required, even if 0.
        int lc = bytes.size() >= 4 + lengthBytes ? value(bytes, 4, lengthBytes) : -1;
        if (lc < 0 || bytes.size() != 4 + 2 * lengthBytes + lc) {
            throw new ParseException(Msg.getMessage("parser.3",
                    new Object[]{"" + line, "" + bytes.size()}));
        }
        Apdu apdu = new Apdu();
        for (int i = 0; i < 4; i++) {
            apdu.command[i] = (byte) bytes.get(i).intValue();
        }
        byte[] data = new byte[lc];
        for (int i = 0; i < lc; i++) {
            data[i] = (byte) bytes.get(4 + lengthBytes + i).intValue();
        }
        apdu.setDataIn(data, lc);
        // Le is the last lengthBytes bytes, after the lc data bytes.
        apdu.setLe(value(bytes, 4 + lengthBytes + lc, lengthBytes));
        return apdu;
    }

    /** The big-endian number in count bytes from index. */
    private static int value(List<Integer> bytes, int index, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            // At most 0xFFFF for two bytes, since each entry is at most 0xFF.
            v = (v << 8) | bytes.get(index + i).intValue();
        }
        return v;
    }

    /** The number token's value, from 0 to max. */
    private int number(int max) throws ParseException {
        try {
            // Decoding as long keeps values past int range from wrapping before the range check.
            long v = Long.decode(image).longValue();
            if (v >= 0 && v <= max) {
                return (int) v;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw unexpected();
    }

    /** 'on' or 'off'. */
    private boolean onOff() throws IOException, ParseException {
        expect(WORD);
        if (image.equalsIgnoreCase("on")) {
            return true;
        }
        if (image.equalsIgnoreCase("off")) {
            return false;
        }
        throw unexpected();
    }

    private void expect(int k) throws IOException, ParseException {
        token();
        if (kind != k) {
            throw unexpected();
        }
    }

    private ParseException unexpected() {
        // Strings are shown in quotes, and the end of input is shown as <EOF>.
        String text = kind == EOF ? "<EOF>" : kind == STRING ? "\"" + image + "\"" : image;
        return new ParseException(Msg.getMessage("parser.2", new Object[]{"" + tokenLine, text}));
    }

    /**
     * Reads the next token: a word, a number, a quoted string, ';' or the end.
     */
    private void token() throws IOException {
        int c = skipBlanksAndComments();
        // Taken after blanks and comments, so it is the line the token starts on.
        tokenLine = line;
        StringBuffer sb = new StringBuffer();
        if (c == -1) {
            kind = EOF;
        } else if (c == ';') {
            read();
            kind = SEMICOLON;
            sb.append(';');
        } else if (c == '"') {
            // Skips the opening quote; a string has no escapes, cannot hold '"' and cannot span
            // lines.
            read();
            while ((c = read()) != '"') {
                if (c == -1 || c == '\n' || c == '\r') {
                    throw new TokenMgrError(Msg.getMessage("parser.5", new Object[]{"" + tokenLine}));
                }
                sb.append((char) c);
            }
            kind = STRING;
        } else if (Character.isLetterOrDigit(c)) {
            // A token that starts with a digit is a NUMBER even with letters in it, as in 0x7f;
            // number() checks it later.
            kind = Character.isDigit(c) ? NUMBER : WORD;
            while (Character.isLetterOrDigit(c) || c == '_') {
                sb.append((char) read());
                c = peek();
            }
        } else {
            throw new TokenMgrError(Msg.getMessage("parser.1", new Object[]{"" + tokenLine, "" + (char) c}));
        }
        image = sb.toString();
    }

    private int skipBlanksAndComments() throws IOException {
        while (true) {
            int c = peek();
            if (c == '/') {
                read();
                // A single '/' is an error; only "//" starts a comment.
                if (peek() != '/') {
                    throw new TokenMgrError(Msg.getMessage("parser.1", new Object[]{"" + line, "/"}));
                }
                // c is still '/', so the loop reads the second slash and then everything through
                // '\n', which read() counts.
                while (c != -1 && c != '\n') {
                    c = read();
                }
            } else if (c != -1 && Character.isWhitespace(c)) {
                read();
            } else {
                return c;
            }
        }
    }

    private int peek() throws IOException {
        // -2 marks an empty buffer because -1 is a real value (end of input) that must stay
        // cached.
        if (next == -2) {
            next = in.read();
        }
        return next;
    }

    private int read() throws IOException {
        int c = peek();
        next = -2;
        // Lines are counted when a character is consumed, not peeked, so no newline counts twice.
        if (c == '\n') {
            line++;
        }
        return c;
    }
}
