/*
 * Holds the numeric codes of the JDWP command sets and commands the debug proxy works with, plus
 * name tables used only to turn a packet's set and command numbers into readable text. logCommand
 * picks a table by command-set range, looks up the set name and command name by index, tries to
 * decode an EventRequest-style header from the packet data for extra detail, and writes one line
 * through Log at level 3. A lookup outside a table is caught and reported as an unknown command
 * instead of being thrown to the caller.
 */
package com.sun.javacard.debugproxy;

import com.oracle.javacard.jcdebugproxy.events.Kind;
import com.sun.javacard.debugproxy.comm.EncodingUtils;
import com.sun.javacard.debugproxy.comm.Packet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.logging.Logger;

/**
 * Holds only static members, so nothing here depends on an instance.
 */
public final class Commands {

    /**
     * VirtualMachine Command Set (1).
     */
    public static final int VIRTUALMACHINE_CMDSET = 1;
    /**
     * Each command number here also indexes its name in row 1 of VM_COMMANDS, e.g. IDSIZES_CMD 7
     * picks "IDSizes".
     */
    public static final int SENDVERSION_CMD = 1;
    public static final int CLASSESBYSIG_CMD = 2;
    public static final int ALL_CLASSES_CMD  = 3;
    public static final int ALL_THREADS_CMD = 4;
    public static final int TOPLEVELTHREADGROUP_CMD = 5;
    public static final int DISPOSE_CMD = 6;
    public static final int IDSIZES_CMD = 7;
    public static final int SUSPEND = 8;
    public static final int RESUME = 9;
    public static final int EXIT_CMD = 10;
    public static final int CREATE_STRING_CMD = 11;
    public static final int CAPABILITIES_CMD = 12;
    public static final int CLASSPATHS_CMD = 13;
    public static final int DISPOSE_OBJECTS_CMD = 14;
    public static final int HOLD_EVENTS_CMD = 15;
    public static final int RELEASE_EVENTS_CMD = 16;
    public static final int CAPABILITIES_NEW_CMD = 17;
    public static final int REDEFINE_CLASSES_CMD = 18;
    public static final int SET_DEFAULT_STRATUM_CMD = 19;


    /**
     * ReferenceType Command Set (2).
     */
    public static final int REFERENCE_TYPE_CMDSET = 2;
    /**
     * SOURCEFILE_CMD 7 indexes "SourceFile" in row 2 of VM_COMMANDS, in the same way as set 1.
     */
    public static final int SIGNATURE_CMD = 1;
    public static final int CLASSLOADER_CMD = 2;
    public static final int MODIFIERS_CMD = 3;
    public static final int FIELDS_CMD = 4;
    public static final int METHODS_CMD = 5;
    public static final int GET_VALUES_CMD = 6;
    public static final int SOURCEFILE_CMD = 7;
    public static final int NESTED_TYPES_CMD = 8;
    public static final int STATUS_CMD = 9;
    public static final int INTERFACES_CMD = 10;
    public static final int CLASS_OBJECT_CMD = 11;
    public static final int SOURCE_DEBUG_EXTENSION_CMD = 12;


    /**
     * ClassType Command Set (3).
     */
    public static final int CLASS_TYPE_CMDSET = 3;
    /**
     * INVOKE_METHOD_CMD 3 lines up with "InvokeMethod" in row 3 of VM_COMMANDS.
     */
    public static final int SUPERCLASS_CMD = 1;
    public static final int SET_VALUES_CMD = 2;
    public static final int INVOKE_METHOD_CMD = 3;
    public static final int NEW_INSTANCE_CMD = 4;

    /**
     * Array Command Set (4).
     */
    public static final int ARRAY_TYPE_CMDSET = 4;
    public static final int ARRAY_TYPE_NEW_INSTANCE_CMD = 1;

    /** Method Command Set (6). */
    public static final int METHOD_CMDSET = 6;
    /**
     * METHOD_BYTECODES_CMD 3 lines up with "Bytecodes" in row 6.
     */
    public static final int METHOD_LINETABLE_CMD = 1;
    public static final int METHOD_VARIABLETABLE_CMD = 2;
    public static final int METHOD_BYTECODES_CMD = 3;
    public static final int METHOD_IS_OBSOLETE_CMD = 4;


    /** ObjectReference Command Set (9). */
    public static final int OBJECTREFERENCE_CMDSET = 9;
    /**
     * Number 4 is skipped in this set; row 9 of VM_COMMANDS keeps an "UNUSED" entry there so that
     * command 5 still maps to "MonitorInfo".
     */
    public static final int OBJECTREFERENCE_REFERENCETYPE_CMD = 1;
    public static final int OBJECTREFERENCE_GET_VALUES_CMD = 2;
    public static final int OBJECTREFERENCE_SET_VALUES_CMD = 3;
    public static final int OBJECTREFERENCE_MONITOR_INFO_CMD = 5;
    public static final int OBJECTREFERENCE_INVOKE_METHOD_CMD = 6;
    public static final int OBJECTREFERENCE_DISABLE_COLLECTION_CMD = 7;
    public static final int OBJECTREFERENCE_ENABLE_COLLECTION_CMD = 8;
    public static final int OBJECTREFERENCE_IS_COLLECTED_CMD = 9;

    /** StringReference Command Set (10). */
    public static final int STRINGREFERENCE_CMDSET = 10;
    public static final int STRINGREFERENCE_VALUE_CMD = 1;


    /** ThreadReference Command Set (11). */
    public static final int THREADREFERENCE_CMDSET = 11;
    /**
     * THREAD_FRAMES_CMD 6 lines up with "Frames" in row 11.
     */
    public static final int THREAD_NAME_CMD = 1;
    public static final int THREAD_SUSPEND_CMD = 2;
    public static final int THREAD_RESUME_CMD = 3;
    public static final int THREAD_STATUS_CMD = 4;
    public static final int THREAD_THREADGROUP_CMD  = 5;
    public static final int THREAD_FRAMES_CMD  = 6;
    public static final int THREAD_FRAME_COUNT_CMD  = 7;
    public static final int THREAD_OWNED_MONITORS_CMD = 8;
    public static final int THREAD_CURRENT_CONTENDED_MONITOR_CMD = 9;
    public static final int THREAD_STOP_CMD = 10;
    public static final int THREAD_INTERRUPT_CMD = 11;
    public static final int THREAD_SUSPENDCOUNT_CMD = 12;



    /** ThreadGroupReference Command Set (12). */
    public static final int THREADGROUPREFERENCE_CMDSET = 12;
    public static final int THREADGROUP_NAME_CMD = 1;
    public static final int THREADGROUP_PARENT_CMD = 2;
    public static final int THREADGROUP_CHILDREN_CMD = 3;


    /** ArrayReference Command Set (13). */
    public static final int ARRAYREFERENCE_CMDSET = 13;
    public static final int ARRAYREFERENCE_LENGTH_CMD = 1;
    public static final int ARRAYREFERENCE_GET_VALUES_CMD = 2;
    public static final int ARRAYREFERENCE_SET_VALUES_CMD = 3;


    /** ClassLoaderReference Command Set (14). */
    public static final int CLASSLOADERREFERENCE_CMDSET = 14;
    public static final int CLASSLOADERREFERENCE_VISIBLE_CLASSES_CMD = 1;


    /** EventRequest (15). */
    public static final int EVENT_REQUEST_CMDSET = 15;
    /**
     * logCommand compares the packet against EVENT_REQUEST_CMDSET and SET to decide whether a
     * class-name pattern follows the modifier byte.
     */
    public static final int SET = 1;
    public static final int CLEAR = 2;
    public static final int CLEAR_ALL_BREAKPOINTS = 3;

    /** StackFrame Command Set (16). */
    public static final int STACKFRAME_CMDSET = 16;
    public static final int STACKFRAME_GETVALUES_CMD = 1;
    public static final int STACKFRAME_SETVALUES_CMD = 2;
    public static final int STACKFRAME_THISOBJECT_CMD = 3;
    public static final int STACKFRAME_POPFRAME_CMD = 4;


    /** ClassObjectReference Command Set (17). */
    public static final int CLASSOBJECTREFERENCE_CMDSET = 17;
    public static final int REFLECTEDTYPE_CMD = 1;


    /** Event command set. */
    public static final int EVENT_CMDSET = 64;

    /** Composite command. */
    public static final int COMPOSITE_CMD = 100;

    /** KVM - specific command. */
    public static final int KVM_CMDSET = 128;

    /** KVM - specific command. */
    public static final int KVM_HANDSHAKE_CMD = 1;
    public static final int KVM_GET_STEPPINGINFO_CMD = 2;
    public static final int KVM_STEPPING_EVENT_CMD = 3;



    /**
     * Same value as TYPE_TAG_ARRAY below.
     */
    public static final byte JDWP_TYPE_TAG_ARRAY = 3;


    public static final byte JDWP_EVENT_KIND_CLASS_PREPARE = 8;

    public static final int CLASS_PREPARED = 2;  // kvm-specific kind
    public static final int CLASS_INITIALIZED = 4;  // kvm-specific kind

    public static final byte TYPE_TAG_CLASS = 1;
    public static final byte TYPE_TAG_ARRAY = 3;




        public static final int ONLY_THREADGROUP_ID = -32;
        public static final int ONLY_THREAD_ID = -31;

        public static final String KVM_THREADGROUP_NAME = "JavaCard_System";
        /**
         * Each tag byte is the ASCII code of its character, e.g. JDWP_TAG_OBJECT 'L' is the byte
         * 76; lowercase tags such as 's' are distinct from uppercase ones such as 'S'.
         */
        public static final byte JDWP_TAG_ARRAY = '[';
        public static final byte JDWP_TAG_BYTE = 'B';
        public static final byte JDWP_TAG_OBJECT = 'L';
        public static final byte JDWP_TAG_INT = 'I';
        public static final byte JDWP_TAG_SHORT = 'S';
        public static final byte JDWP_TAG_VOID = 'V';
        public static final byte JDWP_TAG_BOOLEAN = 'Z';
        public static final byte JDWP_TAG_STRING = 's';
        public static final byte JDWP_TAG_THREAD = 't';
        public static final byte JDWP_TAG_THREAD_GROUP = 'g';
        public static final byte JDWP_TAG_CLASS_OBJECT = 'c';



        public static final int INVOKE_NONVIRTUAL = 2;
        public static final int INVALID_METHOD_ID = 23;
        public static final int INVALID_THREAD_ID = 10;

        /**
         * Suspend-policy values, ordered from suspending nothing to suspending every thread.
         */
        public static final byte SUSPEND_NONE = 0;
        public static final byte SUSPEND_EVENT_THREAD = 1;
        public static final byte SUSPEND_ALL = 2;


    /**
     * Indexed first by command set, then by command; element 0 of each row is the set's own name,
     * so command n sits at row[n]. Row 0 is a placeholder so set numbers need no offset, and the
     * "UNUSED" entries keep later indices aligned. Some rows list more names than the constants
     * above define.
     */
    private static final String[][] VM_COMMANDS = {
        // 0
        {""},
        // 1
        {"Virtual Machine", "Version",
         "ClassBySignature", "AllClasses",
         "AllThreads", "TopLevelThreadGroups",
         "Dispose", "IDSizes", "Suspend", "Resume", "Exit", "CreateString",
         "Capabilities", "ClassPaths", "DisposeObjects", "HoldEvents", "ReleaseEvents",
         "CapabilitiesNew", "RedefineClasses", "SetDefaultStratum", "AllClassesWithGeneric",
        },
        // 2
        {"ReferenceType", "Signature", "ClassLoader", "Modifiers", "Fields", "Methods", "GetValues",
         "SourceFile", "NestedTypes", "Status", "Interfaces", "ClassObject", "SourceDebugExtension",
         "SignatureWithGeneric", "FieldsWithGeneric", "MethodsWithGeneric",
        },
        // 3
        {"ClassType", "Superclass", "SetValues", "InvokeMethod", "NewInstance",},

        // 4
        {"ArrayType", "NewInstance"},
        // 5
        {"InterfaceType"},
        // 6
        {"Method", "LineTable", "VariableTable", "Bytecodes", "IsObsolete", "VariableTableWithGeneric"},
        // 7
        {"UNUSED"},
        // 8
        {"Field"},
        // 9
        {"ObjectReference", "ReferenceType", "GetValues", "SetValues", "UNUSED", "MonitorInfo",
         "InvokeMethod", "DisableCollection", "EnableCollection", "IsCollected",
        },
        // 10
        {"StringReference", "Value"},
        // 11
        {"ThreadReference", "Name", "Suspend", "Resume", "Status", "ThreadGroup",
         "Frames", "FrameCount", "OwnedMonitors", "CurrentCountendedMonitor", "Stop", "Interrupt",
         "SuspendCount",
        },
        // 12
        {"ThreadGroupReference", "Name", "Parent", "Children",},
        // 13
        {"ArrayReference", "Length", "GetValues", "SetValues"},
        // 14
        {"ClassLoaderReference", "VisibleClasses",},
        // 15
        {"EventRequest", "Set", "Clear", "ClearAllBreakpoints",},
        // 16
        {"StackFrame", "GetValues", "SetValues", "ThisObject", "PopFrames",},
        // 17
        {"ClassObjectReference", "ReflectedType",},
    };


    /**
     * Only the outer array is copied; the rows are shared with VM_COMMANDS, so writing into a
     * returned row changes the table logCommand reads.
     */
    public static String[][] getVMCommands() {
         return  VM_COMMANDS.clone();
     }


    /**
     * Used for sets 64 to 127; logCommand subtracts 64 from the set and 99 from the command, so
     * set 64 with command 100 resolves to "Event"/"Composite".
     */
    static final String[][] DEBUG_COMMANDS = {
        {"Event", "Composite"}
    };

    /**
     * Used for any set of 128 or above; logCommand forces both indices to 0, so both the set name
     * and the command name print as "CJCRE" whatever the command number.
     */
    static final String[][] VENDOR_SPECIFIC_COMMANDS = {
        {"CJCRE", "Handshake", "GetSteppingInfo", "SteppingEvent"}
    };

    /**
     * Modifier kinds of an EventRequest.Set, used here to name the modifier byte in log output.
     */
    public enum EventRequest_Set_Modifier {
        xUnknown(0),
        Count(1),
        Conditional(2),
        ThreadOnly(3),
        ClassOnly(4),
        ClassMatch(5),
        ClassExclude(6),
        LocationOnly(7),
        ExceptionOnly(8),
        FieldOnly(9),
        Step(10),
        InstanceOnly(11);

        /**
         * Holds the wire code, but findModifier matches on ordinal; both agree because the
         * constants are declared in code order 0 to 11.
         */
        private byte code;
        EventRequest_Set_Modifier(int c) {
            this.code = (byte) c;
        }

        /**
         * Linear search over the twelve constants; returns null for any value outside 0 to 11,
         * including negative bytes such as -1 passed in by logCommand.
         */
        public static EventRequest_Set_Modifier findModifier(int mod) {
            for (EventRequest_Set_Modifier val : EventRequest_Set_Modifier.values()) {
                if (val.ordinal() == mod) {
                    return val;
                }
            }
            return null;
        }
    };


    /**
     * Logs one line of the form prefix, set name(set), "/", command name(command), then any
     * decoded detail; an out-of-range table lookup is logged as severe rather than thrown.
     */
    public static void logCommand(String prefixStr, Packet packet) {
        int commandSet = packet.commandSet;
        int command = packet.command;

        // Copies that are shifted into table indices; the unshifted numbers are still printed in
        // parentheses.
        int commandSetIndex = commandSet;
        int commandIndex = command;


        String[][] commands;
        // Sets below 64 index VM_COMMANDS directly, e.g. set 11 command 6 logs
        // "ThreadReference(11)/Frames(6)".
        if (commandSet < EVENT_CMDSET) {
            commands = VM_COMMANDS;
        } else if (commandSet < KVM_CMDSET) {
            commands = DEBUG_COMMANDS;
            commandSetIndex -= EVENT_CMDSET;
            // Command 100 becomes index 1; any command below 99 gives a negative index and ends in
            // the catch below.
            commandIndex -= 99;
        } else {
            commands = VENDOR_SPECIFIC_COMMANDS;
            commandIndex = 0;
            commandSetIndex = 0;
        }

        try {
            // Stays empty if the packet data cannot be decoded.
            String ext="";

            // Decodes the data as if it began with an EventRequest.Set header (event kind byte,
            // suspend policy byte, modifier count int, first modifier kind byte) for every packet
            // regardless of its set; any exception, such as from short data or a null modifier
            // lookup, is swallowed and keeps whatever text was already appended.
            try {
                byte eventKind = packet.getData()[0];
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData()));

                // Advances the stream past the event-kind byte already held in eventKind.
                Kind.find(in.readByte());
                ext = " " + Kind.find(eventKind).name() + "(" +  eventKind + ") ";
                in.readByte(); // suspend
                in.readInt();  // modifiers

                // Example: data starting 02 00 00000001 05 gives event kind 2, one modifier, and
                // mod 5, which findModifier maps to ClassMatch.
                byte mod = in.readByte();

                EventRequest_Set_Modifier esm = EventRequest_Set_Modifier.findModifier(mod);

                ext += esm.name() + "(" + mod + ")";
                // Only an EventRequest.Set whose first modifier is ClassMatch or ClassExclude has
                // its pattern string read and appended.
                if (commandSet == EVENT_REQUEST_CMDSET && command == SET &&
                    (esm == EventRequest_Set_Modifier.ClassMatch || esm == EventRequest_Set_Modifier.ClassExclude)) {
                    String className = EncodingUtils.readString(in);
                    ext += " " + className;
                }
            } catch (Exception e) {}


            // Level 3 maps to Level.INFO through Log's table; an index past a row's end throws
            // here and is caught below.
            Log.LOGN(3, prefixStr +  commands[commandSetIndex][0] +
                        "(" + commandSet + ")" +
                        "/" + commands[commandSetIndex][commandIndex] +
                        "(" + command + ")" + ext
            );

        } catch (ArrayIndexOutOfBoundsException e) {
            // Reports the raw numbers because no names could be found for them.
            Logger.getAnonymousLogger().severe("UNKNOWN COMMAND: " + commandSet + "/" + command);
        }
    }

}
