/*
 * Reads a two-byte pool index and, on resolve, checks the entry against the slot: slot 19 accepts
 * float, int or string entries, slot 20 accepts double or long entries, and anything else raises
 * ClassFormatError. The chosen type code goes into type, and int constants also set intValue.
 * MethodRefInstruction extends this class to reuse index, entry, read and size with its own
 * resolve.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.pool.DoubleInfo;
import com.sun.javacard.pool.FloatInfo;
import com.sun.javacard.pool.IntegerInfo;
import com.sun.javacard.pool.LongInfo;
import com.sun.javacard.pool.PoolEntry;
import com.sun.javacard.pool.StringInfo;

import java.io.DataInputStream;
import java.io.IOException;

public class LdcWInstruction extends Instruction {

  protected int index;
  protected PoolEntry entry;

  /**
   * Stays 0 until resolve picks a code.
   */
  private int type = 0;
  public final int getType() { return type; }

  private int intValue;
  public final int getIntValue() { return intValue; }

  public LdcWInstruction( ConstantPool pool, int offset, int slot ) {
	    super( pool, offset, slot );
  }

  public void resolve() {
	    // Fetched before the slot check, so entry is set even when resolve then throws.
	    entry = pool.getEntry( index );

	    // ldc_w
	    if (slot == 19) {
	    	
	    	      // Check for a FloatInfo object.
	    	      
	          if (entry instanceof FloatInfo) {
		            // Codes used: 5 float, 3 int, 20 string, 6 double, 4 long; for example an
		            // IntegerInfo under slot 19 gives type 3 and copies its value.
		            type = 5;
		            ((FloatInfo)entry).getValue();
       	  }
	          
	          // Check for a IntegerInfo object.
        	  
        	  else if (entry instanceof IntegerInfo) {
        		  	type = 3;
		            intValue = ((IntegerInfo)entry).getValue();
        	  }
		
        	  // Check for a StringInfo object.
        	  
        	  else if (entry instanceof StringInfo) {
        		  	type = 20;
		            ((StringInfo)entry).getValue();
        	  }
		
        	  // Invalid item: throw exception.
        	  
        	  else {
        		  	throw new ClassFormatError();
        	  }
	    }

	    // ldc2_w
	    
	    else if (slot == 20) {
	    	
	    	      // Check for a DoubleInfo object.
	    	      
	          if (entry instanceof DoubleInfo) {
		            // Only int constants keep a value; for double and long just the type code is
		            // recorded.
		            type = 6;
		            ((DoubleInfo)entry).getValue();
	          }
	          
	          // Check for a LongInfo object.
		
	          else if (entry instanceof LongInfo) {
		            type = 4;
		            ((LongInfo)entry).getValue();
	          }
	          
	          // Invalid item: throw exception.
	          
	          else {
	            	throw new ClassFormatError();
	          }
	    }

	    // Any other opcode: throw exception.

	    else {
	    	throw new ClassFormatError();
	    }
  }

  public void read(DataInputStream dis) throws IOException {
	    // Unsigned, so indexes above 32767 stay positive.
	    index = dis.readUnsignedShort();
  }

  public int getSize() {
	    return 3;
  }
}
