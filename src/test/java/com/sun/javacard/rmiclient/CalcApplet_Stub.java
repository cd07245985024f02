/*
 * Forwards each Calc call to its RemoteRef, passing the Calc method of that name that takes a
 * short and the boxed argument, with hash 0L; triple unboxes the Short it gets back.
 */
package com.sun.javacard.rmiclient;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/** The client's stub for CalcApplet's remote object (the stub format of the initial reference). */
public final class CalcApplet_Stub extends RemoteStub implements Calc {

    public CalcApplet_Stub(RemoteRef ref) {
        super(ref);
    }

    public short triple(short x) throws RemoteException {
        return (Short) call("triple", x);
    }

    public void fail(short sw) throws RemoteException {
        call("fail", sw);
    }

    private Object call(String name, short arg) throws RemoteException {
        try {
            return ref.invoke(this, Calc.class.getMethod(name, short.class), new Object[] {arg}, 0L);
        } catch (RuntimeException | RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(name, e);
        }
    }
}
