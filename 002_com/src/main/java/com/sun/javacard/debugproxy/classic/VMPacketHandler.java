/*
 * Defines handlers that process data coming back from the card VM, each tied to a CommandCode that
 * packs a five-bit command number into a tag byte.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;

import java.io.DataInputStream;

public interface VMPacketHandler {

    public CommandCode getCode();

    public void processResponseData(HandlerState state, DataInputStream in, int length)
            throws Exception;

    public enum CommandCode {

        NONE(0x0),
        SET_STATE(0x1),
        GET_PARAMETER(0x2),
        SET_PARAMETER(0x3),
        START(0x4),
        GET_PACKAGES_LIST(0x5),
        EVENTS(0x6),
        CLEAR_EVENTS(0x7),
        GET_STACK(0x8),
        SET_LOCAL_VARIABLES(0x9),
        STATE_CHANGED(0xa), /*from proxy*/
        GET_LOCAL_VARIABLES(0xb),
        GET_STATIC_FIELD(0xc),
        SET_STATIC_FIELD(0xd),
        GET_INSTANCE_FIELD(0xe),
        SET_INSTANCE_FIELD(0xf),
        
        GET_OBJECT_CLASS(0x10),
        GET_ARRAY_LENGTH(0x11),
        GET_ARRAY_VALUES(0x12),
        SET_ARRAY_VALUES(0x13),
        SET_PACKAGES_INFO(0x14), //class loading
        
        
        INVOKE_METHOD(0x15),
        
        NEW_ARRAY(0x16),
        NEW_INSTANCE(0x17),
        
        GET_INFO(0x18),
        
        IS_COLLECTED(0x19),
        
        GET_STRING_VALUE(0x1a),
        
        
        
        UNKNOWN(0xff);
        /**
         * In the tag, the low five bits hold the command number, and the constructor always sets
         * bit 6 (0x40). For example, GET_STACK(0x8) stores 0x48 and getCode returns 8.
         */
        int tag;
        
        public static CommandCode findCommandCodeByTag(int tag) {
            // Only the low five bits take part in matching, so 0x48 and 0x08 both give GET_STACK;
            // 0x1b to 0x1e match nothing and give UNKNOWN.
            tag &= 0x1f;
            Log.LOG(4, "findCommandCodeByTag: TAG value: " + tag);
            for (CommandCode values : values()) {
                if (values.getCode() == tag) {
                    return values;
                }
            }
            return CommandCode.UNKNOWN;
        }

        private CommandCode(int tag) {
            this.tag = (tag & 0xFF);
            this.tag |= 1 << 6;
        }

        public int getTag() {
            return tag;
        }

        public int getCode() {
            return (tag & 0x1F);
        }

        /**
         * Isolates bit 7 of the tag; among the constants, only UNKNOWN, stored as 0xFF, has it
         * set.
         */
        public int getResponseTag() {
            return (tag & 0x80);
        }
    }
}
