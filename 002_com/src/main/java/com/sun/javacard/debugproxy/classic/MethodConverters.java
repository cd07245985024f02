/*
 * Answers the JDWP Method LineTable and VariableTable commands from parsed class debug info. Both
 * resolve the method ID within the class supplied to handleClass and fail when it is unknown. They
 * write reply fields in JDWP order. A missing line or variable table yields zero entries rather
 * than an error.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ClassInfoPacketHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.LocalVariable;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

/**
 * 
 * Location for all converters related to the method command set
 */
public class MethodConverters {
    /**
     * Register all converters in the method command set
     * 
     * @param proxy
     *            The ClassicProxyProtocol instance to be used by all converters
     */
    static void registerMethodConverters(final ClassicProxyProtocol proxy) {
        // Method Command Set (6)
        proxy
                .addConverter(6, 1, new ClassInfoPacketHandler("line table") {
                    @Override
                    public void handleClass(DataInputStream fromIde,
                            DataOutputStream toIdePacket, int cid,
                            ClassDebugInfo classFile) throws Exception {
                        int mid = fromIde.readInt();
                        Log.LOGN(4, "linetable: class id= "
                                + Integer.toHexString(cid) + ", method id= "
                                + Integer.toHexString(mid));

                        MethodDebugInfo mi = classFile.getMethodInfoByIndex(mid);
                        if (mi == null) {
                            Log.LOGN(1, "Couldn't find methodinfo for index "
                                    + mid);
                            throw new InvalidRequestException(
                                    JDWPConstants.Error.INVALID_METHODID);
                        }
                        // The code range runs from 0 to code length minus 1, so a 30-byte method
                        // reports 0 to 29; with no code both bounds become -1.
                        long endingOffset = mi.getCodeAttributeLength() - 1;
                        long startingOffset;
                        if (endingOffset >= 0) {
                            startingOffset = 0;
                        } else {
                            startingOffset = endingOffset = -1;
                        }
                        int[][] codes = mi.getBreakableLineNumbers();
                        if (codes == null) {
                            Log.LOGN(1,
                                    "No linenumber table found for class "
                                            + classFile.getClassName());
                            // A method without breakable lines still gets a valid reply, with a
                            // line count of 0.
                            codes = new int[0][];
                        }
                        toIdePacket.writeLong(startingOffset);
                        toIdePacket.writeLong(endingOffset);
                        Log.LOGN(5, "Starting code offset = " + startingOffset
                                + ", Ending code offset = " + endingOffset);
                        Log.LOGN(5, "Code Length = " + codes.length);
                        toIdePacket.writeInt(codes.length);
                        // Each entry holds the line number at index 0 and its code index at index
                        // 1. JDWP wants the code index first, as a long, then the line number.
                        for (int[] line : codes) {
                            toIdePacket.writeLong(line[1]);
                            toIdePacket.writeInt(line[0]);
                            Log.LOGN(5, "  index=" + line[1] + " l#="
                                    + line[0]);
                        }
                    }
                });
        proxy.addConverter(6, 2, new ClassInfoPacketHandler("Variable table") {
            @Override
            public void handleClass(DataInputStream fromIde,
                    DataOutputStream toIdePacket, int cid,
                    ClassDebugInfo classFile) throws Exception {
                int mid = fromIde.readInt();
                Log.LOGN(3, "variable: method id = " + Integer.toHexString(mid));
                MethodDebugInfo mi = classFile.getMethodInfoByIndex(mid);
                if (mi == null) {
                    // Unlike the line table, this failure carries a message naming the class.
                    throw new InvalidRequestException(
                            (short) 20,
                            "couldn't find method info for class "
                                    + classFile.getClassName());
                }
                List<LocalVariable> table = mi.getLocalVariables();
                // The argument count precedes the slot count, as the JDWP reply layout requires.
                toIdePacket.writeInt(mi.getArgCount());
                if (table != null) {
                    toIdePacket.writeInt(table.size());
                    // Each slot is written as code index (long), name, signature, length and slot
                    // number, all taken from the parsed local variable entry.
                    for (LocalVariable var : table) {
                        toIdePacket.writeLong(var.getCodeIndex());
                        EncodingUtils.writeString(toIdePacket, var.getName());
                        EncodingUtils.writeString(toIdePacket, var.getType());
                        toIdePacket.writeInt(var.getLength());
                        toIdePacket.writeInt(var.getSlot());
                    }
                } else {
                    // No local variable table means zero slots, but the argument count is still
                    // sent.
                    toIdePacket.writeInt(0);
                }
            }
        });
    }
}
