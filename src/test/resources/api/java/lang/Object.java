package java.lang;

/** Root of the card class hierarchy (test fixture: only what the card inputs use). */
public class Object {
    public Object() {
    }

    /**
     * Identity only: equal just when both references are the same object.
     */
    public boolean equals(Object obj) {
        return this == obj;
    }
}
