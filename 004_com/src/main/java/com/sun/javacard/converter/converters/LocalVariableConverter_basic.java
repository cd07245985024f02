package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JLocalVarTableAttr;
import com.sun.javacard.classfile.attributes.JLocalVariable;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcLocalVariable;

  /**
   * Without a local variable table only undefined locals are tracked. If a table is present, the
   * defined locals are built from it as well.
   */
  public class LocalVariableConverter_basic extends LocalVariableConverter {
    
    private JcLocalVariable[] jc_locals; // defined local variables, chained per Java index
    private int defined_local_size = 0;
    private int undefined_local_max_index = 0; // the largest index used in undefined_locals
    
    public LocalVariableConverter_basic(final MethodConverter converter) {
      super(converter);
    }
    
    /**
     * Starts the conversion of the local variables and returns the internal
     * array of <code>JcLocalVariable</code>s storing the result.
     * 
     * @throws Exception if any error occurs;
     * @return the corresponding <code>JcLocalVariable</code>s of this method;
     */
    public JcLocalVariable[] convert() throws Exception {
      
      // Must run first, because the loop below walks jc_locals and this call allocates it.
      constructLocalVariables();
      // Constructs and stores the local variables themselves in an internal
      // local variable and links them if there are more than one for a given
      // position.
      
      /********* now translating the Java indexes to JC indexes ****************/
      for (JcLocalVariable first : jc_locals) {
	for (JcLocalVariable local = first; local != null; local = local.getNext()) {
	  
	  // The Jc index equals the Java index (see computeJcIndex), so slots are not compacted.
	  local.setJcIndex(computeJcIndex(local));
	}
      }
      
      // The defined size is taken from the variables in the last slot.
      if (jc_locals.length == 0) {
	defined_local_size = 0;
      } else {
	// Only the chain in the last slot is inspected. For example, a variable at index 3 whose
	// descriptor takes two slots makes the defined size 5.
	for (JcLocalVariable local = jc_locals[jc_locals.length - 1]; local != null; 
	local = local.getNext()) {
	  int size = DataType.getSize(local.getDescriptor());
	  if (defined_local_size < local.getJcIndex() + size) {
	    defined_local_size = local.getJcIndex() + size;
	  }
	}
      }
      return jc_locals;
    }
    
    
    /**
     * Extracts and constructs the local variables from the converted Java Method,
     *  and fills the array of the <code>JcLocalVariable</code>s of this class.
     * Variables sharing the same index are linked together.
     *
     * @throws Exception if any error occurs;
     */
    private void constructLocalVariables() throws Exception {
      JCodeAttr code_attr = method_converter.getJavaMethod().getCodeAttr(); 
      // extracting the code attribute of
      // the java method
      
      // If there is no code attribute then there are no locals
      if (code_attr == null) {
	jc_locals = new JcLocalVariable[0];
	return;
      }
      
      
      JLocalVarTableAttr local_copy = code_attr.getLocalVarTableAttr();
      // storing out the information 
      // coming from the loc. var. attr.
      int num_locals = 0;
      
      // Without a local variable table only the parameters are known
      if (local_copy == null) {
	if (method_converter.isIntSupported()) {
	  num_locals = 0;
	} else {
	  num_locals = 0;
	}
	// With no defined locals, getLastDefLocalVar returns null, so parameter Jc indexes are counted
	// from 0 among the undefined locals only.
	jc_locals  = new JcLocalVariable[num_locals];
	
	// register the parameters of the method as undefined locals
	getParameters(); 
	
	return;
      }
      
      JLocalVariable[] local_vars = local_copy.getLocalVars();
      // getting array of the local variables
      
      // first we search for the the max_index:
      int max_index = -1;
      for (JLocalVariable jl : local_vars) {
	if (max_index < jl.getIndex()) {
	  max_index = jl.getIndex();
	}
      }
      
      // An empty table leaves max_index at -1 and gives a zero-length array.
      num_locals = max_index+1 ;
      
      jc_locals = new JcLocalVariable[num_locals];
      
      // clear the entries before filling them in:
      for(int i=0; i<jc_locals.length; i++) {
	jc_locals[i] = null;
      }
      
      for (JLocalVariable jl : local_vars) {
	JcLocalVariable temp =  new JcLocalVariable(jl);
	temp.setVarTypeKnown(true);
	
	int index = jl.getIndex();
	// Several entries may share a Java index. Each new one is pushed to the front, so a chain
	// lists them in reverse table order.
	temp.setNext(jc_locals[index]);
	jc_locals[index] = temp;
      } // built the array;
    }
    
    private int computeJcIndex(final JcLocalVariable local) {
      return local.getJIndex();
    }
    
    /**
     * Returns the number of slots taken by the undefined local variables.
     * 
     * @return int value
     */
    public int getUndefinedLocalVariablesSize() {
      // Returns 0 whenever the entry at the highest recorded index is null, which holds before
      // anything was added.
      if (undefined_locals[undefined_local_max_index] == null) {
	return 0;
      } else {
	int N = 0;
	// For example, entries at 0 (type 3), 2 (promoted) and 4 (other) count 2 + 2 + 1 = 5 slots.
	for (JcLocalVariable un : undefined_locals) {
	  if (un!=null) {
	    // type 3 and promoted variables take two slots
	    if(un.getType()==3 || un.isPromoted()) {
	      N+=2;
	    } else {
	      N++;
	    }
	  }
	}
	return N;
      }
    }
    
    /**
     * Returns the size of all the defined local variables of this method.
     *
     * @return an int value
     */
    public int getDefinedLocalVariablesSize() {
      return defined_local_size;
    }
    
    /**
     * Sets the type of the undefined local variable at the given index,
     * creating it if it does not exist yet.
     *
     * @param index an int
     * @param type a String
     */
    public void updateJcLocalVariable(final int index, 
    final String type) {
      if((jc_locals.length > index) && (jc_locals[index]!=null)) {
      }
      
      // Adding an index below the highest recorded one makes addToUndefHelper throw
      // RecalculateIndexException.
      if(undefined_locals[index] == null) {
	addToUndefHelper(index,type);
      }
      else {
	// The new descriptor can change the variable's width, which moves the Jc index of every later
	// undefined variable.
	undefined_locals[index].setDescriptor(type); //Now setting the type;
	
	// recomputing the indexes of the following undefined variables:
	recomputeUndefIndexes(index);
      }
    }
    
    /**
     * Returns the <code>JcLocalVariable</code> present at a given index in this
     * method.
     *
     * @param index an int value
     * @return a <code>JcLocalVariable</code> object
     */
    public JcLocalVariable getJcLocalVariable(final int index) {
      // A defined variable at the index takes precedence over an undefined one, and only the head
      // of its chain is returned.
      if ((jc_locals.length > index) && (jc_locals[index]!=null)) {
	return jc_locals[index];
      } 
      else {
	return undefined_locals[index];
      }
    }
    
    // Walks back to the nearest label or store instruction (opcodes 54..86)
    // and returns its pc.
    private int evaluateStartPC(InstrContainer instruction_container, int jStartPC) {
      while (instruction_container.getPrevInstrContainer() != null) {
	if (instruction_container.getControlFlowLabelFlag()) {
	  jStartPC = instruction_container.getJInstr().getPC();
	  break;
	}
	if (instruction_container.getJInstr().getOpcode() >= 54 
	&& instruction_container.getJInstr().getOpcode() <= 86) {
	  jStartPC = instruction_container.getJInstr().getPC();
	  break;
	}
	instruction_container = instruction_container.getPrevInstrContainer();
      }
      if (instruction_container.getPrevInstrContainer() == null) {
	jStartPC = instruction_container.getJInstr().getPC();
      }
      return jStartPC;
    }
    
    private InstrContainer getJInstr(int jStartPC) {
      for (InstrContainer icontainer = method_converter.getInstrContainers();
      icontainer != null;
      icontainer = icontainer.getNextInstrContainer()) {
	if (icontainer.getJInstr().getPC() == jStartPC) {
	  return icontainer;
	}
      }
      return null;
    }
    
    /**
     * Returns the local variable at the given index whose range covers the
     * pc of the given instruction, or an undefined one if none does.
     *
     * @param index an int
     * @param jinstr a JInstruction
     * @return a JcLocalVariable
     */
    public JcLocalVariable getJcLocalVariable(final int index, 
    final JInstruction jinstr) {
      // Indexes past the table never have a defined variable, so they go straight to the undefined
      // ones.
      if (index >= jc_locals.length) {
	//add new local variable:
	return addUndefinedLocalVariable(index, jinstr);
      }
      
      JcLocalVariable local = jc_locals[index];
      int jPC = jinstr.getPC();
      
      
      
      int jStartPC;
      int jEndPC;
      while (local != null) {
	// If no instruction has exactly this pc, getJInstr returns null and the check below throws
	// NullPointerException.
	jStartPC = local.getJStartPC();
	
	// Unless the start pc leads a catch/finally block, the range is
	// taken to begin two bytes earlier.
	if (getJInstr(jStartPC).isCatchFinallyBlockLeader()) {
	  jStartPC = local.getJStartPC();
	} else {
	  jStartPC = local.getJStartPC() - 2;
	}
	
	// The end is the recorded start pc plus the length, whatever widening was applied. For
	// example, start 10 and length 5, not a handler leader, match pcs 8 to 15 inclusive.
	jEndPC = jStartPC + (local.getJStartPC() - jStartPC) + local.getJLength();
	
	if (jStartPC <= jPC && jPC <= jEndPC) {
	  return local;
	}
	
	local = local.getNext();
      }  
      //if we got here then we did not find a JcVariable which could
      // accommodate our jinstr, so we should create a new one:
      local = addUndefinedLocalVariable(index, jinstr);
      
      return local;
    }
    
    
    private JcLocalVariable addUndefinedLocalVariable(final int index, 
    final JInstruction jinstr) {
      int jc_local_var_type;
      
      jc_local_var_type = getOpcodeType(jinstr.getOpcode());
      
      // Without int support a new object is returned on every call and nothing is recorded in
      // undefined_locals.
      if (!method_converter.isIntSupported()) {
	if (jc_local_var_type == REFERENCE_TYPE) {
	  return new JcLocalVariable("undefined","L",index,index);
	} else {
	  return new JcLocalVariable("undefined","S",index,index);
	}
      }
      
      // A variable used both as a reference and as an integral value is marked multi-type. Type 10
      // used by a non-reference opcode becomes "I" if promoted, otherwise "S". Any other type used
      // by a reference opcode becomes "L".
      if (undefined_locals[index] != null) {
	if ((DataType.getType(undefined_locals[index].getDescriptor()) == 10) && 
	(jc_local_var_type != REFERENCE_TYPE)){
	  undefined_locals[index].setMultiType(true);
	  if(undefined_locals[index].isPromoted()) {
	    undefined_locals[index].setDescriptor("I");
	  } else {
	    undefined_locals[index].setDescriptor("S");
	  }
	} else if (DataType.getType(undefined_locals[index].getDescriptor()) != 10 && 
	jc_local_var_type == REFERENCE_TYPE) {
	  undefined_locals[index].setMultiType(true);
	  undefined_locals[index].setDescriptor("L");
	}
	return undefined_locals[index];
      } else {
	return addToUndef(index, jinstr);
      }
      
    }
    
    private JcLocalVariable addToUndef(final int index, final JInstruction jinstr) {
      // Reference loads and stores and ret give "L"; every other accepted opcode gives "S".
      if (getOpcodeType(jinstr.getOpcode()) == REFERENCE_TYPE) {
	return addToUndefHelper(index, "L");
      }
      else {
	return addToUndefHelper(index, "S"); 
      }
    }
    
    private JcLocalVariable addToUndefHelper(final int index, final String type) {
      JcLocalVariable local = new JcLocalVariable("undefined",type, 
      index,
      0);
      // Stored before its Jc index is computed and before the exception below, so the variable
      // stays registered even when RecalculateIndexException is thrown.
      undefined_locals[index] = local;
      if (undefined_local_max_index < index) {
	undefined_local_max_index = index;
      }
      JcLocalVariable last_undef = getLastUndefLocalVar(index);
      JcLocalVariable last_def = getLastDefLocalVar(index);
      JcLocalVariable last = getLastVar(last_def, last_undef);
      
      if (last == null) {
	local.setJcIndex(0);// because no vars were so far added
      } else if (last.getType()==3 || last.isPromoted()) {
	local.setJcIndex(last.getJcIndex()+2);
      } else {
	local.setJcIndex(last.getJcIndex()+1);
      }
      
      
      // A variable added below the highest undefined index shifts the
      // indexes of the ones after it, so they have to be recomputed.
      if (undefined_local_max_index > index) {
	throw new RecalculateIndexException(index);
      }
      
      return local;
    }
    
    private JcLocalVariable getLastUndefLocalVar(int index) {
      JcLocalVariable last_undef;
      
      if (index == 0) {
	last_undef = null;
      } else {
	//searching backwards for the last entry -> iterative
	index--;
	
	// Stops at index 0 without testing it, so slot 0 is returned even when null, which yields null
	// when nothing lies below.
	while(index>0 && undefined_locals[index]==null) {
	  index--;
	}
	last_undef = undefined_locals[index];
      }
      return last_undef;
    }
    
    private JcLocalVariable getLastDefLocalVar(int index) {
      JcLocalVariable last_def;
      
      if (index == 0 || jc_locals.length == 0) {
	last_def = null;
      } else {
	// the highest slot holding a defined variable
	int last_defined = 0;
	// Beyond the zero check the index is ignored. The result is the head of the highest non-null
	// slot, or jc_locals[0] (null) when every slot is empty.
	for(int i=0; i<jc_locals.length;i++) {
	  if (jc_locals[i]!=null) {
	    last_defined = i;
	  }
	}
	
	last_def = jc_locals[last_defined];
      }
      
      return last_def;
    }
    
    private JcLocalVariable getLastVar(final JcLocalVariable last_def, 
    final JcLocalVariable last_undef) {
      
      if ((last_undef == null) && (last_def == null)) {
	return null;
      } else if ((last_undef == null) && (last_def != null)) {
	return last_def;
      } else if ((last_undef != null) && (last_def == null)) {
	return last_undef;
      } else if ((last_undef != null) && (last_def != null)) {
	// On equal Jc indexes the undefined variable is chosen.
	if(last_def.getJcIndex() > last_undef.getJcIndex()) {
	  return last_def;
	} else {
	  return last_undef;
	}
      }
      
      return null;
      
    }
    
    /**
     * Recomputes the indexes of the undefined locals that follow the given
     * index.
     * 
     * @param index_with_new_size the index of the changed undefined local variable;
     */
    public void recomputeUndefIndexes(final int index_with_new_size) {
      // Runs in ascending order so each variable is placed after its already updated predecessor.
      // It stops entirely when a variable has no predecessor.
      for (int i = index_with_new_size + 1; i <= undefined_local_max_index; i++) {
	if (undefined_locals[i]!=null) {
	  JcLocalVariable prev_var = null;
	  JcLocalVariable last_undef = getLastUndefLocalVar(i);
	  JcLocalVariable last_def = getLastDefLocalVar(i);
	  prev_var = getLastVar(last_def, last_undef);
	  
	  if (prev_var == null) {
	    return;
	  }
	  // Here promoted variables also count as two slots.
	  if (prev_var.getType() == 3 || 
	  prev_var.isPromoted()) {
	    undefined_locals[i].setJcIndex(prev_var.getJcIndex()+2);
	  }
	  else {
	    undefined_locals[i].setJcIndex(prev_var.getJcIndex()+1);
	  }
	}
      }
    }// end of recomputeUndefIndexes;
    
    private int getOpcodeType(final int opcode) {
      // Only local load and store opcodes, iinc, wide and ret are accepted; any other opcode
      // throws ClassFormatError.
      switch (opcode) {
      case 25:  // aload
      case 42:  // aload_0
      case 43:  // aload_1
      case 44:  // aload_2
      case 45:  // aload_3
      case 58:  // astore
      case 75:  // astore_0
      case 76:  // astore_1
      case 77:  // astore_2
      case 78:  // astore_3
      case 169: { // ret
	return REFERENCE_TYPE;
      }
      case 21:  // iload
      case 26:  // iload_0
      case 27:  // iload_1
      case 28:  // iload_2
      case 29:  // iload_3
      case 54:  // istore
      case 59:  // istore_0
      case 60:  // istore_1
      case 61:  // istore_2
      case 62:  // istore_3
      case 132: // iinc
      case 196: { // wide
	return INTEGRAL_TYPE_INT;
      }
      default: {
	throw new ClassFormatError();
      }
      }
    }
    
    private void getParameters() {
      String[] paramDescs = MethodDescriptor.getParamDescriptors(method_converter.getJavaMethod().getMethodDescriptor());
      
      int j = 0;
      
      // In instance methods the receiver takes undefined index 0.
      if(!method_converter.getJavaMethod().isStatic()) {
	// here we are sure that this is not of int or short type but reference (or object)
	addToUndefHelper(j++, "L").setVarTypeKnown(true);
      }
      
      // Each parameter takes the next index regardless of its width. The indexes rise, so the
      // recalculation exception is not raised here.
      for(int i = 0; i < paramDescs.length; i++) {
	if(!paramDescs[i].equals("V")) {
	  addToUndefHelper(j++, paramDescs[i]).setVarTypeKnown(true);
	}
      }
      
    }
    
    private void checkParameters() throws Exception {
      String[] paramDescs = MethodDescriptor.getParamDescriptors(method_converter.getJavaMethod().getMethodDescriptor());
      // The conversion fails for any method that takes parameters.
      if(paramDescs.length != 0) {
	Notifier.error("conversion.20", method_converter.getClassName().replace('/', '.'));
	throw new ConversionException();
      }
    }
    
  }
