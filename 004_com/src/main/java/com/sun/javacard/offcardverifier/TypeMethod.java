package com.sun.javacard.offcardverifier;

import java.util.Vector;

/**
 * Types associated with a method.  Types with arguments cannot
 * appear as an array component type of flow and stack types.
 * This class is not immutable, but by convention, users should
 * treat the field at arrays as immutable.  That is, users should
 * never change data in the array, and they should not store the
 * array beyond the life time of this object.
 */
public class TypeMethod {
    Type args[];

    Type res;

    TypeMethod () {}

    TypeMethod (Type tyres) {
	args = new Type[0];
	res = tyres;
    }

    TypeMethod (Type tyarg1, Type tyres) {
	args = new Type[1];
	args[0] = tyarg1;
	res = tyres;
    }

    TypeMethod (Type tyarg1, Type tyarg2, Type tyres) {
	args = new Type[2];
	args[0] = tyarg1;
	args[1] = tyarg2;
	res = tyres;
    }

    TypeMethod (Type tyarg1, Type tyarg2, Type tyarg3, Type tyres) {
	args = new Type[3];
	args[0] = tyarg1;
	args[1] = tyarg2;
	args[2] = tyarg3;
	res = tyres;
    }

    /** Return the size of arguments. */
    int argumentsWordSize () {
	// One per slot, since ints were already expanded with INT2 entries by the parsers.
	return args.length;
    }

    /* Parsing */

    /**
     * Parse a type signature as found in a type descriptor in a cap file.
     * All class references are checked in order to detect references
     * to unknown classes.
     * The typtr given must point directly at the initial "nibble_count"
     * field of the signature.
     */
    static TypeMethod parseCap (Safeptr typtr) {
	Vector tyvec = new Vector (4);
	int nibbleCount = typtr.u1 (0);
	Safeptr p = typtr.offset (1);
	Type ty = null;
	int i;
	// Each type is added to the list only when the next nibble starts, so the last type parsed
	// stays in ty as the result.
	for (i=0; i<nibbleCount; i++) {
	    if (ty != null) {
		tyvec.add (ty);
                // An int argument takes two slots, so INT2 is added right after it.
                if (ty.equals (Type.Int)) {
                    tyvec.add (Type.Int2); 
                }
		ty = null;
	    } 
	    switch (p.nibble (i)) {
	      case 1: ty = Type.Void; break;
	      case 2: ty = Type.Boolean; break;
	      case 3: ty = Type.Byte; break;
	      case 4: ty = Type.Short; break;
	      case 5: ty = Type.Int; break;
	      case 10: ty = Type.BooleanArray; break;
	      case 11: ty = Type.ByteArray; break;
	      case 12: ty = Type.ShortArray; break;
	      case 13: ty = Type.IntArray; break;
	      case 6: {
		  // class reference in the next four nibbles; reading past
		  // the count is caught after the loop
		  int cref = (p.nibble (i+1) << 12) | (p.nibble (i+2) << 8) 
		    | (p.nibble (i+3) << 4) | p.nibble (i+4);
		  Classref.check (cref);
		  ty = new TypeClass (cref);
		  // Skips the four nibbles of the class reference, e.g. nibbles 6,0,1,2,3 give class
		  // reference 0x0123.
		  i += 4;
		  break;
	      }
	      case 14: {
		  int cref = (p.nibble (i+1) << 12) | (p.nibble (i+2) << 8) 
		    | (p.nibble (i+3) << 4) | p.nibble (i+4);
		  Classref.check (cref);
		  ty = new TypeArray (new TypeClass (cref));
		  i += 4;
		  break;
	      }
	      default:
		  throw new VerifierError ("TypeMethod.1", 
			p.nibble (i), typtr);
	    }
	}
	// True when a class reference ran past nibbleCount.
	if (i > nibbleCount)
	    throw new VerifierError ("TypeMethod.2", typtr);
	if (ty == null)
	    throw new VerifierError ("TypeMethod.3", typtr);
	TypeMethod mty = new TypeMethod ();
	mty.res = ty;
	mty.args = new Type[tyvec.size ()];
	for (i = 0; i<mty.args.length; i++) {
	    mty.args[i] = (Type) tyvec.elementAt (i);
	    if (mty.args[i].equals (Type.Void))
		throw new VerifierError ("TypeMethod.4", typtr);
	    if (mty.args[i].equals (Type.Int) 
              || mty.args[i].equals (Type.IntArray)) {
		// Marks the CAP header as using ints whenever an argument is an int or an int array.
		Cap.headerComp.useInts ();
	    }
	}

	return mty;
    }

    /**
     * Parse a type signature as found in an export file.
     */
    public static TypeMethod parseExport (String sig) {
	Vector tyvec = new Vector (4);
	Type ty = null;
	int i;
	for (i=0; i<sig.length (); i++) {
	    if (ty != null) {
		tyvec.add (ty);
                if (ty.equals (Type.Int)) {
                    tyvec.add (Type.Int2); 
                }
		ty = null;
	    } 
	    int j, cref;
	    switch (sig.charAt (i)) {
	      case '(': case ')':
		// Parentheses produce no type; they only mark the boundaries of the argument list.
		break;
	      case 'V':
		ty = Type.Void;
		break;
	      case 'Z':
		ty = Type.Boolean;
		break;
	      case 'B': 
		ty = Type.Byte;
		break;
	      case 'S':
		ty = Type.Short;
		break;
	      case 'I':
		ty = Type.Int;
		break;
	      case 'L':
		j = sig.indexOf (';', i+1);
		if (j == -1) 
		    throw new VerifierError ("TypeMethod.5", sig); 
		cref = Classref.refForName (sig.substring (i+1, j));
		ty = new TypeClass (cref);
		// Continues after the ';' so the loop increment moves past the class name.
		i = j;
		break;
	      case '[': {
		  i++;
		  switch (sig.charAt (i)) {
		    case 'Z':
		      ty = Type.BooleanArray;
		      break;
		    case 'B': 
		      ty = Type.ByteArray;
		      break;
		    case 'S':
		      ty = Type.ShortArray;
		      break;
		    case 'I':
		      ty = Type.IntArray;
		      break;
		    case 'L':
		      j = sig.indexOf (';', i+1);
		      if (j == -1) 
			    throw new VerifierError ("TypeMethod.6", sig); 
		      cref = Classref.refForName (sig.substring (i+1, j));
		      ty = new TypeArray (new TypeClass (cref));
		      i = j;
		      break;
		    default:
                        throw new VerifierError ("TypeMethod.7",
                            sig.substring(i,i+1), sig);
		  }
		  break;
	      }
	      default:
                    throw new VerifierError ("TypeMethod.8",
                        sig.substring(i,i+1), sig);
	    }
	}

	if (ty == null)
	    throw new VerifierError ("TypeMethod.9", sig);
	TypeMethod mty = new TypeMethod ();
	mty.res = ty;
	mty.args = new Type[tyvec.size ()];
	for (i = 0; i<mty.args.length; i++) {
	    mty.args[i] = (Type) tyvec.elementAt (i);
	    if (mty.args[i].equals (Type.Void))
	      throw new VerifierError ("TypeMethod.10", sig);
	}

	return mty;
    }

    public boolean equals (Object obj) {
	if (obj != null && (obj instanceof TypeMethod)) {
	    TypeMethod mty = (TypeMethod) obj;
	    if (mty.args.length != args.length)
	      return false;
	    for (int i=0; i<args.length; i++) {
		if (! mty.args[i].equals (args[i]))
		  return false;
	    }
	    return mty.res.equals (res);
	}				
	return false;
    }

    /** 
     * Return a string describing the type
     */
    public String toString () {
	StringBuffer sb = new StringBuffer ();
	sb.append (res.toString ());
	sb.append ('(');
	for (int i=0; i<args.length; i++) {
	    if (i>0) sb.append (',');
	    sb.append (args[i].toString ());
	}
	sb.append (')');
	return sb.toString ();
    }
}
