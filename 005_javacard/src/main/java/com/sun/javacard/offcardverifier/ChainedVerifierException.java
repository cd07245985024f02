package com.sun.javacard.offcardverifier;

import java.util.Vector;

public final class ChainedVerifierException extends VerifierException {
    
    private SafePointer source = null;
    private Vector messages = new Vector();
    
    /**
     * @return the collected messages
     */
    public final Vector getMessages() {
        return messages;
    }

    /**
     * @return the source construct
     */
    public final SafePointer getSource() {
        return source;
    }
        
    /**
     * this constructor is used to create a source exception object
     * @param result the message
     * @param src the source construct
     */
    public ChainedVerifierException(String result, SafePointer src) {
        super(result);
        source = src;
        messages.addElement(result);
    }

    /**
     * this constructor should be used to enumerate the chained exceptions
     * @param result the message key
     * @param idx the position 
     * @param desc the message descriptor
     * @param e the exception being chained
     */
    public ChainedVerifierException(String result, int idx, Object desc, ChainedVerifierException e) {
        // The new key goes first and the chained messages follow, so messages run from outermost
        // to innermost while the source stays that of the innermost exception.
        super(result, idx, desc);
        source = e.source;
        this.messages.addElement(result);
        Vector v = e.messages;
        this.messages.addAll(v);
    }

    public ChainedVerifierException(String desc, Object desc2, Object info, String info2, ChainedVerifierException e) {
        super(desc, desc2, info, info2);
        source = e.source;
        this.messages.addElement(desc);
        Vector v = e.messages;
        this.messages.addAll(v);
    }
};
