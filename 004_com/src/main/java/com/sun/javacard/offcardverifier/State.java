package com.sun.javacard.offcardverifier;

/**
 * Represents a single state of a abstract machine.
 */
public class State implements Comparable<State> {
    
	/** The program counter. */
	public int pc;
    
	/** The contour. */
	public Contour contour;

    /** The local. */
    public Type[] locals;
    
    /** The stack. */
    public Type[] stack;
    
    /** The stack pointer. */
    public int sp;
	
	
    /**
     * Instantiates a new state.
     *
     * @param p the value of the program counter.
     * @param c the contour.
     * @param l the local type.
     * @param st the current stack type.
     * @param s the current stack pointer information.
     */
    public State(final int p, final Contour c, final Type[] l, final Type[] st, final int s) {
        pc = p;
        contour = c;
        locals = l;
        stack = st;
        sp = s;
    }
    

    /**
     * Determines if the states are equal or not.
     *
     * @param obj an object that represents the current state.
     * @return false if the objects are not equal, true otherwise.
     */
    @Override
    public boolean equals(final Object obj) {

        if (obj == null) {
            return (false);
        }
        if (!(obj instanceof State)) {
            return (false);
        }
        final State st = (State) obj;
        
        // Locals and stack are not compared: two states are equal when the pc and the contour
        // match, which fits hashCode.
        return pc == st.pc && contour.equals(st.contour);
        
    }

    /**
     * Hash function combining the value of the program counter with the
     * hash code of the contour assigned to this state.
     * @return Hash code value of the state.
     */
    @Override
    public int hashCode() {
    	return pc + 263 * contour.hashCode();
    }
    


    /**
     * Prints the locals.
     *
     * @param loc The locals to be printed.
     */
    public static void printLocals(final Type[] loc) {
    	
    	if (loc == null) {
    		System.out.print("none ");
    		return;
    	}
    	for (int i = 0; i < loc.length; i++) {
    		System.out.print(i + ":");
    		if (loc[i] == null) {
                System.out.print("_");
            } else {
            	System.out.print(loc[i].toString());
            }
    		System.out.print(" ");
    	}
    }


    /**
     * Prints the stack.
     *
     * @param stack the current JVM stack.
     * @param sp The current stack pointer.
     */
    public static void printStack(final Type[] stack, final int sp) {
    	if (stack == null) {
    		System.out.print("[none]");
    		return;
    	}
    	System.out.print("[");
    	// Only the first sp entries are live; slots above sp are not printed.
    	for (int i = 0; i < sp; i++) {
    		if (i > 0) {
    			System.out.print(" ");
    		}
    		System.out.print(stack[i].toString());
    	}
    	System.out.print("]");
    }
  
    /**
     * Orders states by descending program counter.
     *
     * @param o The state to compare with the current operation.
     * @return 0 if the program counters are equal, -1 if this state's program counter is larger and 1 if it is smaller.
     */
    @Override
    public int compareTo(final State o) {
        // Reverse order makes sorted collections yield the highest pc first. States with equal pc
        // compare as 0 even when equals is false, so this order does not agree with equals.
        if (pc == o.pc) {
            return (0);
        } else if (pc > o.pc) {
            return (-1);
        } else {
            return (1);
        }
    }
}
