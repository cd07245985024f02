package com.sun.javacard.jcwde;

/**
 * Exception thrown by the simulator when it hits an
 * unrecoverable error.
 */
public class SimulationException extends RuntimeException 
{

}
