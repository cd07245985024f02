package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JLocalVariable;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcLocalVariable;

/* *
 * Converts the local variables of a Java method to Java Card local variables
 * using the local variable table
 * */
public class LocalVariableConverter_i_g extends LocalVariableConverter{

    public LocalVariableConverter_i_g(MethodConverter methodConv_i_g){
        super(methodConv_i_g);
    }

    @Override
    public JcLocalVariable[] convert() throws Exception {
        // construct local vars with startPC and length
        constructLocalVariables();

        // compute the jc index on this temporary data structure
        for (JcLocalVariable jHelper : jc_locals) {
            // Slots are processed in ascending Java order because computeJcIndex reads the jc
            // indexes already set on lower slots. Reversing this loop would read values not yet
            // computed.
            JcLocalVariable jc_local = jHelper;
            while (jc_local != null) {
                jc_local.setJcIndex(computeJcIndex(jc_local));
                jc_local = jc_local.getNext();
            }
        }

        if (jc_locals.length == 0){
            defined_local_size = 0;
        } else {
            // Only the chain in the last array slot sets the total: its largest jc index plus its
            // descriptor size. For example, jc index 3 with size 2 gives 5.
            JcLocalVariable jc_local = jc_locals[jc_locals.length - 1];
            while (jc_local != null){
                int k = DataType.getSize(jc_local.getDescriptor());
                if (defined_local_size < jc_local.getJcIndex()+k){
                    defined_local_size = jc_local.getJcIndex()+k;
                }
                jc_local = jc_local.getNext();
            }
        }
        return jc_locals;
    }

    // helper variable for calculating jc index
    private JcLocalVariable[] jc_locals;
    private int defined_local_size = 0;
    private int undefined_local_max_index = 0;

    /* Creates a temporary data structure which keeps the local variables and their attributes
     * This helps during the indexing
     * The data structure is to contain an array of linked list of instances of JcLocalVariable
     * Each index of the array corespond to a one to one on the java_local_var index
     * This index is not the same as the index in the cap*/
    private void constructLocalVariables() throws Exception {
        // instantiate the temporary data structure
        JCodeAttr codeAttr = method_converter.getJavaMethod().getCodeAttr();

        // Slot 1 is reserved only in a constructor of a class whose name holds '$' and which has a
        // this$0 field flagged synthetic and final.
        boolean hasOuterClass = false;
        JField anonymousOuterClassField = null;
        String classname = method_converter.getClassName();
        String methodName = method_converter.getMethodName();

        //checking if the Java method has Outer class instance
        if(classname.contains("$")){
            if(methodName.equals("<init>")){ //if the method is constructor

                JField[] classlfields = method_converter.getClassConverter().java_class.getFields();

                for(JField field : classlfields){
                    if(field.getFieldName().equals("this$0")){
                        int access_flags = field.getAccessFlags();

                        // field must be both synthetic (0x1000) and final (0x0010)
                        if((access_flags & 0x1010) == 0x1010){
                            hasOuterClass = true;
                            anonymousOuterClassField = field;
                            break;
                        }
                    }
                }
            }
        }

        // fetch all the local vars from attribute
        JLocalVariable[] jLocals = codeAttr.getLocalVarTableAttr().getLocalVars();

        // loop through all the local variables to find max index
        // Note: different local vars may have same index but different start_pc (validity)
        int max = -1;
        // max starts at -1, so an empty table yields a zero-length array, or length 1 when slot 1
        // is reserved.
        for (JLocalVariable jLocal : jLocals) {
            if (max < jLocal.getIndex()) {
                max = jLocal.getIndex();
            }
        }

        // Create the jc_locals array with required size of max+1
        if(hasOuterClass){
            // The extra slot guarantees that index 1 exists. For example, a table describing only
            // slot 0 gives length 2.
            jc_locals = new JcLocalVariable[max + 2];
        } else {
            jc_locals = new JcLocalVariable[max + 1];
        }

        for (int j = 0; j < jc_locals.length; j++) {
            jc_locals[j] = null;
        }

        // now spread the JLocals among their respective positions
        // create and set attributes as found in JLocals
        for (JLocalVariable vHelper : jLocals) {
            JcLocalVariable jcVariable = new JcLocalVariable(vHelper);
            jcVariable.setVarTypeKnown(true);
            int index = vHelper.getIndex();
            // New entries are pushed at the head, so each chain lists its variables in reverse
            // table order.
            jcVariable.setNext(jc_locals[index]);
            jc_locals[index] = jcVariable;
        }

        if(hasOuterClass){
            // Slot 1 is filled only when the table says nothing about it. The added variable takes
            // the field's name and descriptor and copies the length of slot 0's head entry, so
            // slot 0 must be described.
            if(jc_locals[1] == null){
                JcLocalVariable anonOuterClassLocalVar = new JcLocalVariable(anonymousOuterClassField.getFieldName(),anonymousOuterClassField.getFieldDescriptor(),1,1);
                anonOuterClassLocalVar.setVarTypeKnown(true);
                int jIdx = 1;
                anonOuterClassLocalVar.setNext(jc_locals[jIdx]);
                jc_locals[jIdx] = anonOuterClassLocalVar;
                anonOuterClassLocalVar.setJLength(jc_locals[0].getJLength());
            }

        }
    }

    /**
     * This function computes the jc index of a local variable from the
     * highest jc index found in the nearest preceding non-empty local index's linked list
     */
    private int computeJcIndex (JcLocalVariable jcHelper){
        int jindex = jcHelper.getJIndex();
        int jcIndex = 0;
        if (jindex == 0) {
            return jcIndex;
        } else {
            int k = jindex - 1;
            int step = 2;
            JcLocalVariable prev_jc_local = jc_locals[k];
            // Empty slots are skipped downward (jindex-2, jindex-3, ...). If all lower slots are
            // empty, the variable starts at jc index 0.
            while (prev_jc_local == null){
                if (jindex-step >= 0){
                    prev_jc_local = jc_locals[jindex-step];
                    step++;
                } else {
                    return 0;
                }
            }
            JcLocalVariable jcLocalHelper = prev_jc_local;
            // Takes the maximum over the whole chain, since variables sharing a Java slot may
            // carry different jc indexes. Only descriptor "I" counts as two: "I" at 1 and "S" at 2
            // give 3.
            while (jcLocalHelper!=null){
                int prevJcIndex = jcLocalHelper.getJcIndex();

                if (jcLocalHelper.getDescriptor().equals("I")){
                    if (jcIndex < prevJcIndex+2)
                        jcIndex = prevJcIndex+2;
                } else {
                    if (jcIndex < prevJcIndex+1)
                        jcIndex = prevJcIndex+1;
                }
                jcLocalHelper = jcLocalHelper.getNext();
            }
        }
        return jcIndex;

    }
    // overriden method
    // Note: this method can be called at any time hence to be consistent for a given
    // array of undefined variables see that 1 <= max_index (undefined) iff undefined is
    // non empty else 0 <= max_index
    @Override
    public int getUndefinedLocalVariablesSize() {
        // Relies on undefined_local_max_index naming a filled slot whenever any undefined variable
        // exists. With none, it is 0, slot 0 is null, and the size is 0.
        if (undefined_locals[undefined_local_max_index] == null)
            return 0;
        int _size = 0;
        // Type 3 and promoted variables count as two slots, the rest as one. For example, three
        // entries with one promoted give 4.
        for (JcLocalVariable lv: undefined_locals){
            if (lv != null){
                if (lv.getType() == 3 || lv.isPromoted())
                    _size+=2;
                else _size+=1;
            }
        }
        return _size;
    }

    // size of the defined locals as computed in convert()
    // overriden method
    @Override
    public int getDefinedLocalVariablesSize() {
        return defined_local_size;
    }


    // updates the local vars list for undefined variables for type casting certain instructions
    @Override
    public void updateJcLocalVariable (int jIndex, String descriptor) {
        // warn if a defined local exists at this index
        if (jc_locals.length > jIndex && jc_locals[jIndex] != null){
            // This only warns; the undefined entry is still created or updated below.
            System.out.println("WARNING:: updateJcLocalVariable called on defined local variable");
        }
        // if not defined in undefined add to undefined else update
        if (undefined_locals[jIndex] == null){
            // A new entry may throw RecalculateIndexException. An existing entry keeps its jc
            // index, but every higher undefined slot is reindexed, since its new descriptor may
            // change its width.
            addToUndefHelper(jIndex, descriptor);
        } else {
            undefined_locals[jIndex].setDescriptor(descriptor);
            recomputeUndefIndexes(jIndex);

        }
    }

    // returns the defined local at this index, otherwise the undefined one
    // overriden method
    @Override
    public JcLocalVariable getJcLocalVariable(int jIndex) {
        // note: internal array index is according to jIndex
        if (jc_locals.length > jIndex && jc_locals[jIndex] != null) {
            // Defined variables win over undefined ones. The chain head is returned with no PC
            // check, and the result may be null.
            return jc_locals[jIndex];
        }
        return undefined_locals[jIndex];
    }


    /**
     * Walks back to the nearest container flagged as a control-flow label or with an opcode from
     * 54 to 86 and returns its PC. If there is neither, it returns the PC of the first container.
     */
    private int evaluateStartPC(InstrContainer instrContainer, int startPC) {
        // start iteration from orig jinstr and stop when at first jinstr i.e. instr to which no other instr is pointing
        InstrContainer iterator = instrContainer;
        while (iterator.getPrevInstrContainer() != null){
            // stop at a control flow label or a store instruction
            if (iterator.getControlFlowLabelFlag() || iterator.getJInstr().getOpcode() >= 54 && iterator.getJInstr().getOpcode() <= 86) {
                return iterator.getJInstr().getPC();
            }
            iterator = iterator.getPrevInstrContainer();
        }
        return iterator.getJInstr().getPC();
    }

    /**
     * Does a linear scan over all containers on every call, returning null when no instruction
     * starts at jPC.
     */
    private InstrContainer getJInstr(int jPC){
        InstrContainer iterator= method_converter.getInstrContainers();
        while (iterator != null){
            if (iterator.getJInstr().getPC() == jPC)
                return iterator;
            iterator = iterator.getNextInstrContainer();
        }
        return null;
    }

    // overriden method
    @Override
    public JcLocalVariable getJcLocalVariable(int jIndex, JInstruction jInstr_i){

        // check if jIndex limit is crossed
        // if crossed then local var is not defined but it is final variable hence exists
        if (jIndex >= jc_locals.length) {
            // update undefined list and return
            return addUndefinedLocalVariable(jIndex, jInstr_i);
        }

        // make sure variable has correct and valid descriptor
        // note if multiple variable have same local index their descriptor should match (here maybe a 32->16 conversion is needed)
        JcLocalVariable jc_localVarHelper = jc_locals[jIndex];

        int startPC = jInstr_i.getPC();

        // go through each local variable with the same local index and find one within that range
        while(jc_localVarHelper != null){
            int jStartPC;
            // The table's start pc must match an instruction's PC here. getJInstr returns null
            // otherwise, and the result is dereferenced.
            boolean isCatchBlockLeader = getJInstr(jc_localVarHelper.getJStartPC()).isCatchFinallyBlockLeader();
            if (isCatchBlockLeader){
                jStartPC = jc_localVarHelper.getJStartPC();
            } else {
                // widen the range to begin two bytes before the declared start pc
                jStartPC = jc_localVarHelper.getJStartPC() - 2;
            }

            // The length grows by the same amount the start was pulled back, so only the start
            // moves and the end is kept. The end is inclusive: for start 10 and length 5, PCs 8 to
            // 15 match.
            int length = jc_localVarHelper.getJLength()+(jc_localVarHelper.getJStartPC()-jStartPC);
            if (jStartPC <= startPC && startPC <= jStartPC+length){
                // local variable exists in range of startPC and hence return the same
                return jc_localVarHelper;
            }
            jc_localVarHelper = jc_localVarHelper.getNext();
        }

        // get to this line iff the local var is not defined but it will be defined at next line or is a final var hence undefined
        // note we don't have to split the var creation here because as above there might be more than 1 var
        // at current index and thus we have to check respective start_pc
        return addUndefinedLocalVariable(jIndex, jInstr_i);
    }

    private JcLocalVariable addUndefinedLocalVariable(int jIndex, JInstruction jInstr_i){
        int opcode = jInstr_i.getOpcode();
        // get opcode type -> ref or int
        int opcodeType = getOpcodeType(opcode);
        // Without int support nothing is stored: each call builds a new variable from jIndex
        // alone, so repeated calls give separate objects.
        if (!method_converter.isIntSupported()){
            if (opcodeType == 2){
                return new JcLocalVariable("undefined", "L", jIndex, jIndex);
            } else {
                return new JcLocalVariable("undefined", "S", jIndex, jIndex);
            }
        } else {
            // check if that index is available in undefined vars
            // if available then check if descriptor matches if not change vars multitype to true
            if (undefined_locals[jIndex] != null){
                // if the variable's type and the instruction's type disagree, mark it multi-typed
                if(DataType.getType(undefined_locals[jIndex].getDescriptor())==10 && opcodeType != 2){
                    undefined_locals[jIndex].setMultiType(true);
                    // A promoted variable keeps the wider "I" descriptor; otherwise it falls back
                    // to "S".
                    if (undefined_locals[jIndex].isPromoted()){
                        undefined_locals[jIndex].setDescriptor("I");
                    } else {
                        undefined_locals[jIndex].setDescriptor("S");
                    }
                } else if ((DataType.getType(undefined_locals[jIndex].getDescriptor()) != 10 && opcodeType == 2)){
                    undefined_locals[jIndex].setMultiType(true);
                    undefined_locals[jIndex].setDescriptor("L");
                }

                return undefined_locals[jIndex];
            }
            return addToUndef(jIndex, jInstr_i);
        }

    }

    // adds the undefined local var to undef & current list and makes small changes...
    // ... also takes care of Jc index computation
    // this must be called iff the local var at current jc_idx is undefined variable
    private JcLocalVariable addToUndef(int jIndex, JInstruction orig_instr){
        // get opcode type -> ref/var or int
        int opcodeType = getOpcodeType(orig_instr.getOpcode());
        if (opcodeType == 2){
            return addToUndefHelper(jIndex, "L");
        } else {
            return addToUndefHelper(jIndex, "S");
        }
    }

    // creates an undefined local var with the given descriptor and computes its jc index
    private JcLocalVariable addToUndefHelper (int jIndex, String desc){
        JcLocalVariable jc_localVar_undef_temp = new JcLocalVariable("undefined", desc, jIndex, 0);

        // The entry is stored before the neighbour lookup. getLastUndefLocalVar starts at
        // jIndex-1, so it does not see this entry.
        undefined_locals[jIndex] = jc_localVar_undef_temp;

        // Set the undef max index for later use
        if (undefined_local_max_index < jIndex)
            undefined_local_max_index = jIndex;

        // The predecessor is whichever of the last undefined and last defined variable has the
        // higher jc index. If there is neither, the new variable gets jc index 0.
        JcLocalVariable localVar_undef = getLastUndefLocalVar(jIndex);
        JcLocalVariable localVar_def_last_ind = getLastDefLocalVar(jIndex);
        // find the max of these to get the jIndex of new var
        JcLocalVariable localVar = getLastVar(localVar_def_last_ind, localVar_undef);
        if (localVar == null){
            // this means both initially were null
            // hence current var will have jcIndex 0
            jc_localVar_undef_temp.setJcIndex(0);
        } else {
            // For example, a predecessor of type 3 at jc index 4 places this variable at 6.
            if (localVar.getType() == 3 || localVar.isPromoted()){
                // previous variable takes two slots
                jc_localVar_undef_temp.setJcIndex(localVar.getJcIndex()+2);
            } else {
                // previous variable takes one slot
                jc_localVar_undef_temp.setJcIndex(localVar.getJcIndex()+1);
            }

        }

        // Check if recalculation of all jcindex's for max index following current index
        if (undefined_local_max_index > jIndex){
            // This is thrown after the new entry is already stored and indexed, whenever a higher
            // slot is already undefined. Those higher entries hold stale jc indexes until the
            // caller recomputes them.
            throw new RecalculateIndexException(jIndex);
        }
        return jc_localVar_undef_temp;
    }

    /**
     * Scans down from index-1 and returns the first filled entry. Slot 0 is returned even when it
     * is null.
     */
    private JcLocalVariable getLastUndefLocalVar(int index){
        if (index == 0)
            return null;
        // now index will be last valid index
        index = index -1;

        while (index > 0){
            if (undefined_locals[index]!=null){
                return undefined_locals[index];
            } else {
                index = index - 1;
            }
        }
        return undefined_locals[index];
    }

    /**
     * Ignores index except for 0 and returns the chain head of the highest filled Java slot, which
     * may lie above index. With every slot empty, this is null.
     */
    private JcLocalVariable getLastDefLocalVar(int index){
        if (index == 0 || jc_locals.length == 0)
            return null;
        int final_ind = 0;
        for (int j=0; j<jc_locals.length; j++){
            if (jc_locals[j] != null)
                final_ind = j;
        }

        return jc_locals[final_ind];
    }

    private JcLocalVariable getLastVar(JcLocalVariable localVar_def, JcLocalVariable localVar_undef){
        if (localVar_undef == null && localVar_def == null){
            return null;
        } else if (localVar_undef == null && localVar_def != null){
            return localVar_def;
        } else if (localVar_undef != null && localVar_def == null){
            return localVar_undef;
        } else if (localVar_undef != null && localVar_def != null){
            // On equal jc indexes the undefined variable is chosen.
            if (localVar_def.getJcIndex() > localVar_undef.getJcIndex()){
                return localVar_def;
            } else{
                return localVar_undef;
            }
        }
        return localVar_undef;
    }

    // recomputes the jc indexes of the undefined variables following newIndex
    @Override
    public void recomputeUndefIndexes(int newIndex){
        // Ascending order matters: each slot's new jc index builds on the already updated lower
        // slots. The loop stops at the first slot with no predecessor at all.
        for (int i=newIndex+1; i<=undefined_local_max_index; i++){
            if (undefined_locals[i] == null)
                continue;
            JcLocalVariable jc_localVar_undef_temp = null;

            JcLocalVariable localVar_undef = getLastUndefLocalVar(i);
            JcLocalVariable localVar_def_last_ind = getLastDefLocalVar(i);
            // find the max of these to get the jIndex of new var
            JcLocalVariable localVar = getLastVar(localVar_def_last_ind, localVar_undef);
            if (localVar == null){
                break;
            } else {
                if (localVar.getType() == 3 || localVar.isPromoted()){
                    // previous variable takes two slots
                    undefined_locals[i].setJcIndex(localVar.getJcIndex()+2);
                } else {
                    // previous variable takes one slot
                    undefined_locals[i].setJcIndex(localVar.getJcIndex()+1);
                }
            }
        }
    }

    /**
     * Maps the listed opcodes to 2 (callers give descriptor "L") or 1 (callers give "S"). Any
     * other opcode throws ClassFormatError, so callers must pass only these.
     */
    private int getOpcodeType(int opcode){
        switch (opcode) {
            case 42:
                return 2;
            case 43:
                return 2;
            case 44:
                return 2;
            case 45:
                return 2;
            case 75:
                return 2;
            case 76:
                return 2;
            case 77:
                return 2;
            case 78:
                return 2;
            case 58:
                return 2;
            case 25:
                return 2;
            case 169:
                return 2;
            case 132:
                return 1;
            case 21:
                return 1;
            case 26:
                return 1;
            case 27:
                return 1;
            case 28:
                return 1;
            case 29:
                return 1;
            case 54:
                return 1;
            case 59:
                return 1;
            case 60:
                return 1;
            case 61:
                return 1;
            case 62:
                return 1;
            case 196:
                return 1;
            default:
                throw new ClassFormatError();
        }
    }

    // registers "this" and the method parameters as undefined locals
    private void getParameters() {
        String[] paramDescriptors = MethodDescriptor.getParamDescriptors(method_converter.getJavaMethod().getMethodDescriptor());
        int current_index = 0;
        // For an instance method, "this" takes slot 0 as "L". Each parameter then advances
        // current_index by exactly one whatever its descriptor, and "V" descriptors are skipped.
        if (!method_converter.getJavaMethod().isStatic()) {
            JcLocalVariable this_var = addToUndefHelper(current_index, "L");
            current_index++;
            this_var.setVarTypeKnown(true);
        }
        for (int i = 0; i < paramDescriptors.length; i++) {
            if (!paramDescriptors[i].equals("V")) {
                JcLocalVariable param_var = addToUndefHelper(current_index, paramDescriptors[i]);
                current_index++;
                param_var.setVarTypeKnown(true);
            }
        }
    }
    private void checkParameters() throws Exception {
        // Reports "conversion.20" with the dotted class name and aborts if the method takes any
        // parameter.
        String[] paramDescriptors = MethodDescriptor.getParamDescriptors(method_converter.getJavaMethod().getMethodDescriptor());
        if (paramDescriptors.length != 0) {
            Notifier.error("conversion.20", method_converter.getClassName().replace('/', '.'));
            throw new ConversionException();
        }
    }
}
