package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

/**
 * An event reported by the card VM (STATE_CHANGED), as EventManager parses it; the fields used
 * depend on onCardKind.
 */
public class OnCardEvent {

    public VmState.State state;
    public short changeId;
    public Location location;
    public byte onCardKind;
    public int requestId;
    /* exception events */
    public int exceptionInstance;
    public ClassDebugInfo exceptionType;
    public Location catchLocation;
    /* package events */
    public byte package_action;
    public byte package_index;
    public byte[] package_aid;
    public byte[] package_owner_aid;
    /* filtering */
    public int threadID;
    public ClassDebugInfo clInfo;
}
