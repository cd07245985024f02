package com.oracle.javacard.jcdebugproxy.events;

/**
 * JDWP event kinds, with the codes of the JDWP specification. A code that is not listed maps to
 * Unknown.
 */
public enum Kind {
    Unknown(0),
    SingleStep(1),
    BreakPoint(2),
    FramePop(3),
    Exception(4),
    UserDefined(5),
    ThreadStart(6),
    ThreadDeath(7),
    ClassPrepared(8),
    ClassUnloaded(9),
    ClassLoaded(10),
    FieldAccess(20),
    FieldModification(21),
    ExceptionCatch(30),
    MethodEntry(40),
    MethodExit(41),
    MethodExitWithReturnValue(42),
    MonitorContendedEnter(43),
    MonitorContendedEntered(44),
    MonitorWait(45),
    MonitorWaited(46),
    VMStart(90),
    VMDeath(99),
    VMDisconnected(100);

    private final byte code;

    Kind(int code) {
        this.code = (byte) code;
    }

    public byte code() {
        return code;
    }

    public static Kind find(byte code) {
        for (Kind kind : values()) {
            if (kind.code == code) {
                return kind;
            }
        }
        return Unknown;
    }
}
