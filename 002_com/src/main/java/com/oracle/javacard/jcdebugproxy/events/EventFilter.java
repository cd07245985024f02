/*
 * Holds one debugger event request: a request ID, kind, suspend policy, lifecycle state, the
 * modifiers read from the request, and a list of predicate entries that decide whether an event
 * from the card is reported. Modifiers sit in an eleven-slot array indexed by their type byte, so
 * encoding code can fetch a particular one, such as the step or location modifier, by number.
 * Predicate entries are added by the add methods and checked in insertion order by filter, which
 * accepts an event only if every entry accepts it. addException stores its modifier in both
 * places, so it both matches events and can be looked up by type.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A filter that filters events coming from the card.
 */
public class EventFilter {
    
    /**
     * Step size values written as the first byte by StepModifier.writeForVM; STEP_LINE is also
     * forced there when the location does not fit in three bytes.
     */
    public final static byte STEP_MIN = (byte) 0x00;
    public final static byte STEP_LINE = (byte) 0x01;
    
    /**
     * Step depth values written as the second byte by writeForVM; STEP_OUT is forced together with
     * STEP_LINE for out-of-range locations.
     */
    public final static byte STEP_INTO = (byte) 0x00;
    public final static byte STEP_OVER = (byte) 0x01;
    public final static byte STEP_OUT = (byte) 0x02;
    
    private Kind kind;
    
    /**
     * Filter states - allowing to process removing enabling/disabling
     * events in various stages of processing
     */
    public static enum State {        
        /**
         * EventHandlerImpl moves a filter from Disabled to EnablingInProcess when a set request is
         * handled, to Enabled on confirmation, and back to Disabled on a completed clear.
         */
        Disabled,
        EnablingInProcess,
        Enabled,
        DisablingInProcess;
    }
    /**
     * The state of the filter
     */
    public State state = State.Disabled;
    

    /**
     * An event modifier reject - all others are accepted
     */
    interface FilterEntry {
        boolean filter(OnCardEvent e);
    }
    
    private byte suspendPolicy;
    /**
     * One slot per modifier type 0 to 10, indexed by the type byte; a type outside that range
     * makes addModifier or getModifier throw ArrayIndexOutOfBoundsException, and a second modifier
     * of the same type replaces the first.
     */
    private EventModifier[] modifiers = new EventModifier[10+1];
    
    public byte getSuspendPolicy() {
        return suspendPolicy;
    }

    public void setSuspendPolicy(byte suspendPolicy) {
        this.suspendPolicy = suspendPolicy;
    }  
    
    public void addModifier(EventModifier current) {
        modifiers[current.type] = current;
    }
    
    
    /**
     * Returns null when no modifier of that type was added; the step and location encoders cast
     * the result directly, so they need the slot filled.
     */
    public EventModifier getModifier(int type) {
        return modifiers[type];
    }

    /**
     * Reads the exception modifier body from the stream and registers it twice: as a predicate in
     * entries, so filter applies it, and as modifier type 8.
     */
    public void addException(VMClassPool pool, DataInputStream in) throws IOException {
        ExceptionModifier current = new ExceptionModifier(pool);
        current.read((byte) 8, in);
        entries.add(current);
        addModifier(current);
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Adds a constant predicate; with false, filter rejects every event regardless of the other
     * entries.
     */
    public void addStatic(final boolean value) {
        entries.add(new FilterEntryImpl("(" + value + ")") {
            @Override
            public boolean filter(OnCardEvent e) {
                return value;
            }
        });
    }

    public static class EventModifier {
        byte type;
        
        /**
         * Base read consumes no bytes and only records the type; subclasses with a body must read
         * it themselves.
         */
        public void read(byte type, DataInputStream in) throws IOException {
            // do nothing
            this.type = type;
        }
        
        public void write(DataOutputStream ps) throws IOException {
            
        }
    }
    
    /**
     * Tracks how many more matching events to skip: reached starts at count, and
     * skipEventAndResumeVM stays true until reached hits zero.
     */
    static class CountModifier extends EventModifier {
        
        private int count;
        private int reached;
        
        public void read(byte type, DataInputStream in) throws IOException {
            this.type = type;
            count = in.readInt();
            reached = count;
        }
        
        public void resetCount() {
            reached = count;
        }
        
        public boolean skipEventAndResumeVM() {
            return reached != 0;
        }
        
        /**
         * Example with count 2: reached goes 2, 1, 0, so skipEventAndResumeVM returns true, true,
         * then false; one more decrement takes reached to -1, where it stays, and skipping reports
         * true again.
         */
        public void decrementCount(){
            if (reached > -1) {
                --reached;
            }
        }
    }
    
    /**
     * Exception modifier - matches exception events by caught/uncaught state
     * and by exception class (or one of its superclasses)
     */
    public static class ExceptionModifier extends EventModifier implements FilterEntry {
        public int exceptionOrNull;
        public boolean reportCaught;
        public boolean reportUncaught;
        private VMClassPool pool;

        public ExceptionModifier(VMClassPool pool) {
            this.pool = pool;
            type = 8;
        }

        @Override
        public void read(byte type, DataInputStream in) throws IOException {
            super.read(type, in);
            exceptionOrNull = in.readInt();
            reportCaught = in.readBoolean();
            reportUncaught = in.readBoolean();
        }

        @Override
        public void write(DataOutputStream ps) throws IOException {
            super.write(ps);
        }

        @Override
        public boolean filter(OnCardEvent e) {
            // An exception counts as caught when the event has a catch location; the type check
            // runs only when that case was requested, otherwise the event is rejected.
            if (reportCaught && e.catchLocation != null || reportUncaught && e.catchLocation == null) {
                return checkType(e.exceptionType);
            }
            return false;
        }

        /**
         * A null class matches, and an exceptionOrNull of 0 matches any type; otherwise the class,
         * or recursively an ancestor resolved through the pool by JNI signature, must carry that
         * ID, and a chain that ends or cannot be resolved rejects.
         */
        private boolean checkType(ClassDebugInfo info) {
            if (info == null) {
                return true;
            }
            if (exceptionOrNull != 0 && info.getClassID() != exceptionOrNull) {
                // walk up the superclass chain
                String parent = info.getSuperClass();
                if (parent != null && pool != null) {
                    ClassDebugInfo cl = pool.getClassBySignature(VMClassPool.getJNISignature(parent));
                    return cl != null && checkType(cl);
                }
                return false;
            }
            return true;
        }
    }
    
    /**
     * StepModifier
     * See JDWP spec for format and explanation
     */
     public static class StepModifier extends EventModifier {

        int size;
        int depth;
        
        
        public void read(byte type, DataInputStream in) throws IOException {
            this.type = type;
            // The leading int is only checked against -1, which aborts with IOException; size and
            // depth follow it.
            int mod = in.readInt();
            if (mod == -1) {
                throw new IOException("Read failed");
            }
            
            size = in.readInt();
            depth = in.readInt();
        }
        
        /**
         * Writes five bytes: size, depth, then the low 24 bits of until as one byte plus a short.
         */
        public void writeForVM(DataOutputStream out, int until) throws IOException {
            // Any bit above the low 24, including the sign bit of a negative value, means the
            // location cannot be sent; e.g. until 0x01000000 masks to nonzero and the request
            // becomes a line step out, and the changed fields stay that way for later writes.
            if ((until & (~0xffffff)) != 0) {
               // location does not fit in 3 bytes: step out by line
               size = STEP_LINE;
               depth = STEP_OUT;
            }
            
            
            out.write((byte) size);
            out.write((byte) depth);
            //write only the lower 3 bytes of the location
            out.write((byte) (until >> 16));
            out.writeShort((short)until);
            
            
        }
        
    }
    
     /**
      * See JDWP spec for location format
      */
    public static class LocationModifier extends EventModifier {
        public Location location = new Location();

        @Override
        public void read(byte type, DataInputStream in) throws IOException {
            this.type = type;
            location.read(in);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            location.write(out);
        }
        
        
    }

    /**
     * Stays -1 until setID is called; EncodingUtils sets it to the breakpoint ID for location
     * requests.
     */
    private int id = -1;
    /**
     * Predicates checked by filter in insertion order; count and step modifiers are not added
     * here, so they do not affect filter.
     */
    private ArrayList<FilterEntry> entries =  new ArrayList();


/**
 * Creates an event filter instance
 */
    public EventFilter() {

    }

    void addInstanceFilter(int _obj) {
    }

    /**
     * Accepts only events whose thread ID equals the given one; the hex ID goes into the label
     * printed by toString.
     */
    public void addThreadFilter(final int threadID) {
        entries.add(new FilterEntryImpl("(thread " + Integer.toHexString(threadID) + ")") {

            @Override
            public boolean filter(OnCardEvent e) {
                return e.threadID == threadID;
            }

        });
    }
    
    public abstract static class FilterEntryImpl implements FilterEntry {

        private String toString;

        public FilterEntryImpl(String s) {
            toString = s;
        }

        @Override
        public String toString() {
            return toString;
        }
    }
    
    public void addClassMatch(String regExp) {
        entries.add(createClassMatcher(regExp));

    }

    /**
     * Inverts a class matcher built by the same pattern rules and labels it (not ...).
     */
    public void addClassExclude(final String regExp) {
        final FilterEntry match = createClassMatcher(regExp);
        entries.add(new FilterEntryImpl("(not " + match + ")") {
            public boolean filter(OnCardEvent e) {
                return !match.filter(e);
            }
        });
    }
    
    /**
     * Prefers the class info carried by the event, then the class of its location; with neither,
     * or a null name, returns an empty string so matchers never see null.
     */
    static String getClassName(OnCardEvent e) {
        String name = "";
        if (e.clInfo != null) {
            name = e.clInfo.getClassName();
        } else if (e.location != null) {
            name = e.location.cl.getClassName();
        }
        return name == null ? "" : name;
    }
    
    /**
     * Patterns are matched as plain strings, not regular expressions: a leading * makes a suffix
     * match, a trailing * a prefix match, anything else an exact match. E.g. "*Applet" matches
     * "pkg.MyApplet", "pkg.*" matches names starting "pkg.", "*" alone matches every name, and
     * "*a*" looks for the literal suffix "a*".
     */
    FilterEntry createClassMatcher(final String regExp) {
        if (regExp.startsWith("*")) {
            final String suffix = regExp.substring(1);

            return new FilterEntryImpl("(class-match \"" + regExp + "\")") {
                @Override
                public boolean filter(OnCardEvent e) {
                    return getClassName(e).endsWith(suffix);
                }
            };
        } else if (regExp.endsWith("*")) {
            final String prefix = regExp.substring(0, regExp.length() - 1);

            return new FilterEntryImpl("(class-match \"" + regExp + "\")") {
                @Override
                public boolean filter(OnCardEvent e) {
                    return getClassName(e).startsWith(prefix);
                }

            };
        }
        return new FilterEntryImpl("(class-equal \"" + regExp + "\")") {

            @Override
            public boolean filter(OnCardEvent e) {
                return getClassName(e).equals(regExp);
            }
        };
    }
    
    
    /**
     * Has "Count modifier" ?
     * @return 
     */
    public boolean hasCountModifier() {
        // True only when a modifier with type 1 has been stored.
        return modifiers[1] != null;
    }
    
    /**
     * Stops at the first rejecting entry; an empty entry list accepts every event.
     */
    public boolean filter(OnCardEvent e) {
        for (FilterEntry entry : entries) {
            if (!entry.filter(e)) {
                return false;
            }
        }
        return true;
    }


    /**
     * @return the request ID of this filter
     */
    public int getID() {
        return id;
    }
    
    /**
     * Sets the request ID of this filter.
     * @param id
     */
    public void setID(int id) {
        this.id = id;
    }

    /**
     * Produces e.g. ((id=0x5 kind=... suspend_policy=2) (thread 1a) (class-match "pkg.*")), with
     * one parenthesised label per entry.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("((id=0x");
        out.append(Integer.toHexString(id));
        out.append(" kind=").append(kind).append(" suspend_policy=").append(suspendPolicy).append(")");
        for (FilterEntry entry : entries) {
            out.append(' ').append(entry.toString());
        }
        out.append(")");
        return out.toString();
    }
}
