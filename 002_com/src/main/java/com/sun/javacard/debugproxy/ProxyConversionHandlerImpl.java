package com.sun.javacard.debugproxy;

import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.comm.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

// POJO AbstractPacketHandler implementation
// used for conversion cases
// it can read packet's data, and encode it further (to the real CC)

public abstract class ProxyConversionHandlerImpl extends ClassicPacketHandlerImpl {

    /**
     * Set and command numbers this handler reports, fixed at construction.
     */
    protected int setByte;
    protected int commandByte;

    public ProxyConversionHandlerImpl(VMPacketHandler.CommandCode code, int set, int command) {
        super(code);
        this.setByte = set;
        this.commandByte = command;
    }

    public int getCommandByte() {
        return commandByte;
    }

    public int getSetByte() {
        return setByte;
    }


    /**
     * Expects args[0] to be a Packet, and throws ClassCastException otherwise; the set and command
     * passed on are this handler's own. The given output stream is not passed on.
     */
    public void encodeRequestData(DataOutputStream out, Object[] args) throws Exception {
        encodeRequestData(null, (Packet)args[0], setByte, commandByte);
    }

    /**
     * Subclasses must accept a null input stream, since the overload above always passes null.
     */
    public abstract void encodeRequestData(DataInputStream in, Packet packet, int set, int command) throws Exception;
}
