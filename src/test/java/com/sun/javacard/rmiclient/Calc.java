package com.sun.javacard.rmiclient;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of CalcApplet's remote object, as the client sees it. */
public interface Calc extends Remote {

    /** Three times x. */
    short triple(short x) throws RemoteException;

    /** Throws an ISOException with the reason sw. */
    void fail(short sw) throws RemoteException;
}
