/*
 * Translates one Java method into a Java Card method: it checks the signature, converts locals,
 * builds a doubly linked list of instruction containers, wires control-flow edges and labels, and
 * converts the exception table. It then retranslates each container to Java Card instructions
 * until none is marked changed, tracking operand stacks along the graph. Narrowing steps are
 * spliced in on I2SException and the pass is restarted from earlier containers on
 * RollBackException or RecalculateIndexException. Finally it chains the translated instructions
 * and stores nargs, max locals and max stack on the JcMethod; callers read these only after
 * convert returns.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JExceptionRecord;
import com.sun.javacard.classfile.instructions.JInstrIntBranch;
import com.sun.javacard.classfile.instructions.JInstrLookupSwitch;
import com.sun.javacard.classfile.instructions.JInstrNoOperands;
import com.sun.javacard.classfile.instructions.JInstrShortBranch;
import com.sun.javacard.classfile.instructions.JInstrTableSwitch;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcLocalVariable;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.constants.JcConstantPool;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Method converter
 */
public class MethodConverter {

    //========================================================================
    // Attributes, private
    //========================================================================

    private JMethod java_method;
    /**
     * Result object, created in the constructor and filled in by convert.
     */
    private JcMethod jc_method;
    /**
     * Owning class converter; gives the enclosing Java class and its Jc class.
     */
    private ClassConverter c_converter;
    /**
     * Package-level settings (int support, bytecode conversion, debug profile) and the shared Jc
     * constant pool.
     */
    private PackageConverter p_converter;
    /**
     * Head of the doubly linked container list; null until constructInstrContainers runs.
     */
    private InstrContainer instr_containers;
    /**
     * Created by computeLocals, so it is null for methods whose bytecode is not converted or that
     * have no code.
     */
    private LocalVariableConverter local_var_converter;
    /**
     * Converted locals; each element may head a chain followed through getNext.
     */
    private JcLocalVariable[] jc_locals;
    private JcException[] jc_exceptions;
    /**
     * Parameter slots plus one for this on instance methods; set by setNargs and subtracted in
     * setMaxLocals, so setNargs must run first.
     */
    private int nargs;
    private int max_locals;
    /**
     * Not written by setMaxStack, which uses a local of the same name.
     */
    private int max_stack;

    //========================================================================
    // Constructor
    //========================================================================

    /**
     * Constructor
     */
    public MethodConverter(JMethod java_method,
                           ClassConverter c_converter,
                           PackageConverter p_converter) {
        this.java_method = java_method;
        this.c_converter = c_converter;
        this.p_converter = p_converter;
        // The JcMethod is built from the Java method right away so that getJcMethod is usable
        // before convert.
        this.jc_method = new JcMethod(java_method);
        // The method-level EfMethod is only attached when the Jc class carries an EfClass; it is
        // looked up by Java name plus descriptor.
        if (c_converter.getJcClass().getEfClass() != null) {
            jc_method.setEfMethod(
                c_converter.getJcClass().getEfClass().getMethod(
                    java_method.getMethodName(),
                    java_method.getMethodDescriptor()));
        }
    }

    //========================================================================
    // Instance methods
    //========================================================================

    /**
     * Get instruction containers
     * @return Container of instructions
     */
    public InstrContainer getInstrContainers() {
        // Null until convert reaches the bytecode stage.
        return instr_containers;
    }

    /**
     * Determine if int type is supported
     * @return true if int type supported, false otherwise
     */
    public boolean isIntSupported() {
        // Delegates to the package converter, so the answer is the same for every method of the
        // package.
        return p_converter.isIntSupported();
    }

    /**
     * Get Jc constant pool
     * @return Jc Constant pool
     */
    public JcConstantPool getJcConstantPool() {
        return p_converter.getJcConstantPool();
    }

    /**
     * Get the class name
     * @return Class name
     */
    public String getClassName() {
        return c_converter.getJavaClass().getClassName();
    }

    /**
     * Get the method name
     * @return Method name
     */
    public String getMethodName() {
        return java_method.getMethodName();
    }

    /**
     * Get method descriptor
     * @return Method descriptor
     */
    public String getMethodDescriptor() {
        return java_method.getMethodDescriptor();
    }

    /**
     * Get Jc class converter
     * @return Class converter
     */
    public ClassConverter getClassConverter() {
        return c_converter;
    }

    /**
     * Get Jc package converter
     * @return Package converter
     */
    public PackageConverter getPackageConverter() {
        return p_converter;
    }

    /**
     * Get Java class method
     * @return Java method
     */
    public JMethod getJavaMethod() {
        return java_method;
    }

    /**
     * Get Jc class method
     * @return Jc method
     */
    public JcMethod getJcMethod() {
        return jc_method;
    }

    /**
     * Convert method
     * @exception  Exception if method conversion failed
     */
    public JcMethod convert() throws Exception {
        /* check signature (only for public or protected methods of public class) */
        if ((java_method.isPublic() || java_method.isProtected()) &&
            getClassConverter().getJavaClass().isPublic()) {
            // Only public or protected methods of a public class are checked; the check may throw
            // ConversionException before any bytecode work.
            checkMethodSignature();
        }
        if (!getMethodName().equals("<init>")) {
        }
        if (!p_converter.convertByteCode()) {
            // With bytecode conversion off, only the signature check has run; locals, code, nargs
            // and limits are left unset.
            return jc_method;
        }
        JInstruction jinstructions = java_method.getCode();
        // No code means an abstract or native method: empty exception and local tables are set and
        // only nargs is computed; max locals and max stack are not set on this path.
        if (jinstructions == null) {
            /* abstract or native method */
            jc_exceptions = new JcException[] {};
            jc_method.setExceptions(jc_exceptions);
            jc_locals = new JcLocalVariable[] {};
            jc_method.setLocalVariables(jc_locals);
 
            for (int i = 0; i < jc_locals.length; i++) {
               if ("I".equals(jc_locals[i].getDescriptor())) {
                    getPackageConverter().getJcPackage().setIntFlag(true);
               }
            }

            setNargs();
            return jc_method;
        }
        // Locals are converted before the containers so the instruction converters can query
        // local_var_converter.
        jc_locals = computeLocals();
        jc_method.setLocalVariables(jc_locals);
 
        // Any local whose descriptor is exactly "I" marks the whole package as using int; null
        // entries and null descriptors are skipped.
        for (int i = 0; i < jc_locals.length; i++) {
            if ( jc_locals[i] != null && jc_locals[i].getDescriptor() != null) {
               if ("I".equals(jc_locals[i].getDescriptor()))
                    getPackageConverter().getJcPackage().setIntFlag(true);
            }
        }

        // Order matters: containers must exist before edges and labels, and labels must be
        // numbered before exceptions are converted and instructions are labelled.
        constructInstrContainers(jinstructions);
        constructControlFlowGraph();
        jc_exceptions = constructExceptions();
        jc_method.setExceptions(jc_exceptions);
        
        /* set the operands stack for the first instruction */
        boolean done = false;
        // Only the first container gets an empty stack here; other containers receive stacks from
        // propagateInfo as their predecessors are processed.
        instr_containers.setOperandStack(new OperandStack());
        // Fixed-point loop: a full pass in which no container is marked changed ends it, while
        // every retranslation clears done and forces another pass.
        while (! done) {
            done = true;
            for (InstrContainer container = instr_containers; container != null; ) {
                try {
                    // Handlers are skipped by propagateInfo, so each catch/finally leader is given
                    // its own stack holding one entry the first time it is reached.
                    if (container.isCatchFinallyBlockLeader()) {
                        if (container.getOperandStack() == null) {
                            OperandStack os = new OperandStack();
                            os.push(10, null);
                            container.setOperandStack(os);
                        }
                    }
                    if (container.hasChanged()) {
                        done = false;
                        // The container's previous translation is discarded before converting
                        // again, since a later pass can see a different incoming stack.
                        container.reset();
                        container.getJInstr();
                        InstructionConverter converter =
                            InstructionConverter.create(container, this);
                        try {
                            container.setJcInstr(converter.convert());
                        }
                        catch (I2SException e) {
                            // On I2SException the instruction still gets the converter's partial
                            // result, then an i2s is spliced in as the exception asks.
                            container.setJcInstr(e.getJcInstruction());
                            /* 94 is the Java Card i2s opcode */
                            if (e.isBefore() && e.getNumInstrBack() == 0 &&
                                container.getJcInstr().getOpcode() != 94 &&
                                container.getPrevInstrContainer() != null &&
                                container.getPrevInstrContainer().getJcInstr().
                                getOpcode() != 94) {
                                insertI2SBefore(container);
                            }
                            // A positive count walks that many containers back; for example 2 from
                            // container C reaches C's predecessor's predecessor, and the i2s is
                            // placed before or after it according to isBefore.
                            if (e.getNumInstrBack() > 0) {
                                int chng_instrs = e.getNumInstrBack();
                                InstrContainer cp = container;
                                while (chng_instrs-- > 0) {
                                    cp = cp.getPrevInstrContainer();
                                }
                                if (e.isBefore()) {
                                    insertI2SBefore(cp);
                                } else {
                                    insertI2SAfter(cp);
                                }
                            }
                        }
                        // Promotion runs after conversion so that the container's operand stack
                        // already holds the result entry being widened.
                        checkForcedTypeAndPromote(container);
                        // Propagation may throw RollBackException, which lands in the handler
                        // below before the container is flagged unchanged.
                        propagateInfo(container);
                        setSourceLineNumber(container);          
                        setJcInstrLabel(container);          
                        // Clearing the flag here is what lets a later pass end the loop; setting
                        // visited lets the restart helpers find containers already processed.
                        container.setChangedFlag(false);
                        container.setVisited(true);
                    }
                    container = container.getNextInstrContainer();
                }
                catch (RollBackException e) {
                    InstrContainer oldcp = container;
                    container = e.getRollBackPoint(); 
                    // Without a cast-down, the rollback point is forced to type 3 and retranslated
                    // on the next visit.
                    if (!e.isCastDownI2S()) {
                        container.setForcedType(3);
                        container.setChangedFlag(true);
                        /*
                         * Before any local variable is defined, a load of a
                         * local of unknown type is promoted to int and the
                         * whole method is converted again.
                         */
                        if (local_var_converter.getDefinedLocalVariablesSize() == 0) {
                            // Only load instructions are handled here; the local they read is
                            // retyped to "I" once, guarded by isPromoted so it cannot loop
                            // forever.
                            InstructionConverter ic = InstructionConverter.create(container, this);
                            if (ic instanceof InstrLoadConverter) {
                                int jlocal = ((InstrLoadConverter)ic).
                                    getJavaLocalIndex();
                                if ( !local_var_converter.getJcLocalVariable(jlocal).isVarTypeKnown() && 
                                    !local_var_converter.getJcLocalVariable(jlocal).isPromoted()) {                 
                                    local_var_converter.updateJcLocalVariable(
                                               jlocal, "I");
                                    local_var_converter.getJcLocalVariable(jlocal).setPromoted(true);
                                    local_var_converter.recomputeUndefIndexes(
                                        jlocal);
                                    // The restart helper returns the list head, so after retyping
                                    // a local the whole method is converted again from the first
                                    // container.
                                    container =
                                        setAllToChangedAndRestart(container);                  
                                    container.setChangedFlag(true);
                                }                              
                            }                         
                        }
                    } else { // cast down to SHORT
                        // For a cast-down, an i2s is placed right after the rollback point and the
                        // containers between it and the throwing container have their stacks reset
                        // before retranslation.
                        insertI2SAfter(container);
                        container.setChangedFlag(true);
                        container =
                            setAllToChangedAndReset(container, oldcp);
                    }
                }
                catch (RecalculateIndexException e) {
                    // Undefined-local indexes are recomputed for the index carried by the
                    // exception, then conversion restarts from the head.
                    container.setChangedFlag(true);
                    local_var_converter.recomputeUndefIndexes(e.getIndex());
                    container = setAllToChangedAndRestart(container);
                }
            }
        }
        // Only after the loop settles are the per-container instruction chains joined into one
        // list.
        JcInstruction jc_instr = linkJcInstructions();
        jc_method.setCode(jc_instr);
 
        // nargs is set before setMaxLocals because max locals subtracts it.
        setNargs();
        setMaxLocals();
        setMaxStack();        

        return jc_method;
    }

    /**
     * Mark all visited containers as changed
     * @param container_start Start container
     * @return First container
     */
    private InstrContainer setAllToChangedAndRestart(
        InstrContainer container_start) {
        // Walks back to the head, then forward to the tail, flagging only visited containers;
        // unvisited ones keep their state and are reached normally.
        InstrContainer container, container_next;
        container = container_next = container_start;
        while (container.getPrevInstrContainer() != null) {
            if (container.isVisited()) {
                container.setChangedFlag(true);
            }
            container = container.getPrevInstrContainer();
        }
        if (container.isVisited()) {
            container.setChangedFlag(true);
        }
        while (container_next.getNextInstrContainer() != null) {
            if (container_next.isVisited()) {
                container_next.setChangedFlag(true);
            }
            container_next = container_next.getNextInstrContainer();
        }
        if (container_next.isVisited()) {
            container_next.setChangedFlag(true);
        }
        // Returns the head of the list, which convert uses as the new loop position.
        return container;
    }

    /**
     * Mark visited containers as changed and reset their stacks,
     * going back from the start container to the middle container
     * @param container_middle Container where the backward walk stops
     * @param container_start Start container
     * @return Container where the backward walk stopped
     */
    private InstrContainer setAllToChangedAndReset(
        InstrContainer container_middle,
        InstrContainer container_start) {
        InstrContainer container,
                       container_next;
        // The throwing container is always flagged and its stack reset, even if it was never
        // marked visited.
        container = container_next = container_start;
        container.setChangedFlag(true);
        container.resetStack();
        // Backward walk from the throwing container stops at the middle (rollback point) or at the
        // head, resetting stacks of visited containers on the way.
        while (container.getPrevInstrContainer() != null &&
               container != container_middle) {
            if (container.isVisited()) {
                container.setChangedFlag(true);
                container.resetStack();
            }
            container = container.getPrevInstrContainer();
        }
        // At the stopping container only the working stack is reset, so the incoming stack it
        // already has is kept.
        if (container.isVisited()) {
            container.setChangedFlag(true);
            container.resetWorkingStack();
        }
        // Forward walk from the throwing container flags and resets visited containers until it
        // meets the middle or reaches the tail.
        while (container_next.getNextInstrContainer() != null) {
            if (container_next.isVisited()) {
                container_next.setChangedFlag(true);
                container_next.resetStack();
            }
            if (container_next == container_middle) {
                break;
            }
            container_next = container_next.getNextInstrContainer();
        }
        if (container_next.isVisited()) {
            container_next.setChangedFlag(true);
            container_next.resetStack();
        }
        // Returns where the backward walk stopped, normally the rollback point, so convert resumes
        // there.
        return container;
    }

    /**
     * Construct container of instructions and link them together
     * @param jinstr Java instructions
     */
    private void constructInstrContainers(JInstruction jinstr) {
        // One container per Java instruction, in the same order as the Java list; the first is
        // stored as the list head.
        this.instr_containers = new InstrContainer(jinstr);
        InstrContainer container = this.instr_containers;
        while (jinstr.getNextInstr() != null) {
            jinstr = jinstr.getNextInstr();
            InstrContainer next_container = new InstrContainer(jinstr);
            // Both directions are set so later code can walk back through getPrevInstrContainer.
            container.setNextInstrContainer(next_container);        
            next_container.setPrevInstrContainer(container);        
            container = next_container;
        }
    }

    /**
     * Construct the control flow graph
     */
    private void constructControlFlowGraph() {
        /* set appropriated flags and prepare next instruction linkage */
        instr_containers.setLabelFlag(true);
        // The method entry is always labelled, which linkJcInstructions relies on when it searches
        // backwards for a label.
        instr_containers.setControlFlowLabelFlag(true);
        // Exceptions are linked first so handler containers are already marked as catch/finally
        // leaders.
        linkExceptions();
        InstrContainer container = instr_containers;
        while (container != null) {
            JInstruction jinstr = container.getJInstr();
            if (jinstr instanceof JInstrShortBranch) {
                linkShortBranchInstr(container);
            } else if (jinstr instanceof JInstrIntBranch) {
                linkIntBranchInstr(container);
            } else if (jinstr instanceof JInstrTableSwitch ||
                       jinstr instanceof JInstrLookupSwitch) {
                linkSwitchInstr(container);
            } else if (isUnconditionalBranch(jinstr)) {
                InstrContainer next_container =
                    container.getNextInstrContainer();
                if (next_container != null) {
                    next_container.setLabelFlag(true);
                    next_container.setControlFlowLabelFlag(true);
                }
            } else {
                InstrContainer next_container =
                    container.getNextInstrContainer();
                if (next_container != null) {
                    // Every other instruction simply falls through to the next one.
                    container.link(next_container);
                }
            }
            container = container.getNextInstrContainer();
        }
        // ret edges need the jsr edges built in the loop above.
        linkRetInstructions();

        if (p_converter.getConversionProfile().debug) {
            // Scope boundaries must be flagged before setContainerLabels numbers labels, otherwise
            // they would get no number.
            setLocalVarsScope();
        }
        setContainerLabels();
        if (p_converter.getConversionProfile().debug) {
            // Reading label numbers for locals only works after setContainerLabels has run.
            setLocalVarsLabels();
        }
    }

    /**
     * Set the local variable scope
     */
    private void setLocalVarsScope() {
        JcLocalVariable var_ptr;
        // Each entry may be the head of a chain of variables sharing a slot; every element in the
        // chain is handled.
        for (JcLocalVariable local_var : jc_locals) {
            for (var_ptr = local_var; var_ptr != null; var_ptr = var_ptr.getNext()) {
                setLocalVarScope(var_ptr);
            }
        }
    }

    /**
     * Set the scope for one local variable
     * @param jc_local local variable
     */
    private void setLocalVarScope(JcLocalVariable jc_local) {
        int start_pc = jc_local.getJStartPC();
        // The scope end is one past the range; e.g. start 4 and length 10 give end PC 14, and the
        // instruction at 14 is labelled.
        int end_pc = start_pc + jc_local.getJLength();
        
        InstrContainer container_start = instr_containers;
        while (container_start != null) {
            // PCs with no matching instruction flag nothing; no error is raised.
            if (start_pc == container_start.getJInstr().getPC()) {
                container_start.setLabelFlag(true);
                break;
            }
            container_start = container_start.getNextInstrContainer();
        }
        InstrContainer container_end = instr_containers;
        while (container_end != null) {
            if (end_pc == container_end.getJInstr().getPC()) {
                container_end.setLabelFlag(true);
                break;
            }
            container_end = container_end.getNextInstrContainer();
        }
    }

    /**
     * Set the local labels
     */
    private void setLocalVarsLabels() {
        JcLocalVariable var_ptr;
        for (JcLocalVariable local_var : jc_locals) {
            for (var_ptr = local_var; var_ptr != null; var_ptr = var_ptr.getNext()) {
                setLocalVarLabel(var_ptr);
            }
        }
    }

    /**
     * Set the label for one local variable
     * @param jc_local local variable
     */
    private void setLocalVarLabel(JcLocalVariable jc_local) {
        int start_pc = jc_local.getJStartPC();
        int end_pc = start_pc + jc_local.getJLength();
        
        // Stays -1 when no instruction sits at the PC, and that -1 is stored on the variable.
        int jstartpc_label = -1;
        int jendpc_label = -1;
        InstrContainer container = instr_containers;
        while (container != null) {
            if (start_pc == container.getJInstr().getPC()) {
                jstartpc_label = container.getLabel();
                break;
            }
            container = container.getNextInstrContainer();
        }
        container = instr_containers;
        while (container != null) {
            if (end_pc == container.getJInstr().getPC()) {
                jendpc_label = container.getLabel();
                break;
            }
            container = container.getNextInstrContainer();
        }
        jc_local.setJcStartPCLabel(jstartpc_label);
        jc_local.setJcEndPCLabel(jendpc_label);
    }

    /**
     * Link short branch instruction
     * @param container Container of instruction
     */
    private void linkShortBranchInstr(InstrContainer container) {
        JInstruction jinstr = container.getJInstr();
        JInstrShortBranch jinstr_label = (JInstrShortBranch) jinstr;
        // The offset is relative to this instruction's PC; findTargetInstrContainer adds the two.
        int byte_offset = jinstr_label.getBranchOffset();
        
        InstrContainer container_target =
            findTargetInstrContainer(jinstr.getPC(), byte_offset);
        // The branch target always starts a block, so it is labelled and gets an edge from this
        // container.
        container_target.setLabelFlag(true);
        container_target.setControlFlowLabelFlag(true);
        container.link(container_target);

        InstrContainer next_container = container.getNextInstrContainer();
        if (next_container != null) {
            next_container.setLabelFlag(true);
            next_container.setControlFlowLabelFlag(true);
            // Conditional branches also fall through; goto does not.
            if (!isUnconditionalBranch(jinstr)) {
                container.link(next_container);
            }
            /* jsr */
            if (jinstr.getOpcode() == 168) {
                // jsr is counted as unconditional above, so its fall-through edge is added here
                // explicitly; propagateInfo gives that successor a stack without the return
                // address.
                container.link(next_container);
            }
        }
    }

    /**
     * Link int branch instruction
     * @param container Container of instruction
     */
    private void linkIntBranchInstr(InstrContainer container) {
        JInstruction jinstr = container.getJInstr();
        JInstrIntBranch jinstr_int = (JInstrIntBranch) jinstr;
        int byte_offset = jinstr_int.getBranchOffset();
        
        InstrContainer container_target =
            findTargetInstrContainer(jinstr.getPC(), byte_offset);
        container_target.setLabelFlag(true);
        container_target.setControlFlowLabelFlag(true);
        container.link(container_target);

        InstrContainer next_container = container.getNextInstrContainer();
        if (next_container != null) { 
            next_container.setLabelFlag(true);
            next_container.setControlFlowLabelFlag(true);
            // The following instruction gets an edge whatever the opcode, in addition to the
            // branch target.
            container.link(next_container);
        }
    }

    /**
     * Link switch instruction
     * @param container Container of instruction
     */
    private void linkSwitchInstr(InstrContainer container) {
        // The instruction after a switch starts a new block, but no edge is added to it; control
        // only leaves through the default and case targets.
        InstrContainer next_container = container.getNextInstrContainer();
        if (next_container != null) { 
            next_container.setLabelFlag(true);
            next_container.setControlFlowLabelFlag(true);
        }
        JInstruction jinstr;
        int default_branch_offset;
        int[] branch_offsets;

        jinstr = container.getJInstr();
        if (jinstr instanceof JInstrTableSwitch) {
            default_branch_offset =
                ((JInstrTableSwitch) jinstr).getDefaultBranchOffset();
        } else {
            default_branch_offset =
                ((JInstrLookupSwitch) jinstr).getDefaultBranchOffset();
        }

        // The default offset is linked first, then each case offset, all relative to the switch's
        // own PC.
        InstrContainer container_target =
            findTargetInstrContainer(jinstr.getPC(), default_branch_offset);
        if (container_target != null) {
            container_target.setLabelFlag(true);
            container_target.setControlFlowLabelFlag(true);
            container.link(container_target);
        }
        if (jinstr instanceof JInstrTableSwitch) {
            branch_offsets = ((JInstrTableSwitch) jinstr).getBranchOffsets();
        } else {
            branch_offsets = ((JInstrLookupSwitch) jinstr).getMatchOffsets();
        }

        // Table and lookup switches share this loop; both yield an array of offsets from the
        // switch PC.
        for (int offset : branch_offsets) {
            container_target =
                findTargetInstrContainer(jinstr.getPC(), offset);
            if (container_target != null) {
                container_target.setLabelFlag(true);
                container_target.setControlFlowLabelFlag(true);
                container.link(container_target);
            }
        }
    }

    /**
     * Insert ret instructions in the graph
     */
    private void linkRetInstructions() {
        InstrContainer container = instr_containers;
        while (container != null) {
            /* jsr */
            if (container.getJInstr().getOpcode() == 168) {
                // The ret reached from this jsr gets an edge back to the instruction following the
                // jsr; when none is found no edge is added.
                InstrContainer ret_container =
                    container.findRetInstrContainer();
                InstrContainer container_next = container.getNextInstrContainer(); 
                // A jsr with nothing after it has no return point, so conversion stops with an
                // internal error.
                if (container_next == null) { // abort if jsr is last instruction
                    throw new ConverterInternalError();
                } else if (ret_container != null) {
                    ret_container.link(container_next);
                }
            }
            container = container.getNextInstrContainer();
        }
    }

    /**
     * Link the exceptions
     */
    private void linkExceptions() {
        JCodeAttr jcode = java_method.getCodeAttr();
        for (JExceptionRecord jrecord : jcode.getExceptions()) {
            /* set appropriated flags */
            InstrContainer container =
                findTargetInstrContainer(0, jrecord.getStartPc());
            container.setLabelFlag(true);
            container.setControlFlowLabelFlag(true);
            container =
                findTargetInstrContainer(0, jrecord.getEndPc());
            container.setLabelFlag(true);
            container.setControlFlowLabelFlag(true);
            container =
                findTargetInstrContainer(0, jrecord.getHandlerPc());
            container.setLabelFlag(true);
            container.setControlFlowLabelFlag(true);
            // Handlers are marked so propagateInfo does not pass stacks into them and convert
            // seeds their stack itself.
            container.setCatchFinallyBlockLeader(true);
        }
    }

    /**
     * Number the labelled containers
     */
    private void setContainerLabels() {
        // Labels are numbered 0, 1, 2... in list order; e.g. if only the first, fourth and sixth
        // containers are labelled they get 0, 1 and 2.
        int label = 0;
        InstrContainer container = instr_containers;
        while (container != null) {
            if (container.hasLabel()) {
                container.setLabel(label++);
            }
            container = container.getNextInstrContainer();
        }
    }

    /**
     * Find target instruction container
     * @param jinstr_startpc PC of starting instruction
     * @param offset Offset from starting PC
     * @return Pointer on container of instruction
     */
    private InstrContainer findTargetInstrContainer(int jinstr_startpc,
            int offset) {
        // Example: an instruction at PC 20 with offset -8 targets PC 12.
        int target_instr_pc = jinstr_startpc + offset;
        InstrContainer container = instr_containers;
        while (container != null) {
            if (container.getJInstr().getPC() == target_instr_pc) {
                return container;
            }
            container = container.getNextInstrContainer();
        }
        // Linear search; never returns null, a PC with no instruction aborts with an internal
        // error.
        throw new ConverterInternalError();
    }

    /**
     * Construct exceptions
     * @return Method exceptions
     */
    private JcException[] constructExceptions() {
        // The exception table converter reads this method's containers, so it must run after
        // labels are numbered.
        ExceptionTableConverter converter = new ExceptionTableConverter(this);
        return converter.convert();
    }

    /**
     * Construct local variables
     * @return Method local variables
     */
    private JcLocalVariable[] computeLocals()
            throws Exception {
        // The converter is kept in a field because the conversion loop later retypes locals and
        // recomputes undefined indexes through it.
        local_var_converter = LocalVariableConverter.createIt(this);

        return local_var_converter.convert();
    }

    /**
     * Get the local variable converter
     * @return The local variable converter
     */
    public LocalVariableConverter getLocalVariableConverter() {
        return local_var_converter;
    }

    /**
     * Set max locals
     */
    public void setMaxLocals() {
        // With int support the count comes from the local converter; e.g. 3 defined plus 2
        // undefined gives 5, and with nargs 2 the stored value is 3.
        if (isIntSupported()) {
            max_locals = local_var_converter.getDefinedLocalVariablesSize() +
                         local_var_converter.getUndefinedLocalVariablesSize();
        } else {
            // Without int support the Java max_locals is used, and 0 when the method has no code
            // attribute.
            JCodeAttr jcode = java_method.getCodeAttr();
            if (jcode == null) {
                max_locals = 0;
            } else {
                max_locals = jcode.getMaxLocals();
            }
        }
        // A count of 0 is left as is instead of subtracting, so the result is never driven below
        // zero from a zero count.
        if (max_locals != 0) max_locals -= nargs;
        jc_method.setMaxLocals(max_locals);
    }

    /**
     * Set number of arguments
     */
    private void setNargs() {
        // Parameter size from the Jc method descriptor; for an instance method one is added for
        // this, e.g. size 2 becomes 3.
        nargs = MethodDescriptor.getParamSize(jc_method.getMethodDescriptor());
        if (! Modifier.isStatic(jc_method.getAccessFlags())) {
            nargs++;
        }
        jc_method.setNargs(nargs);
    }

    /**
     * Set max stack
     * @exception  Exception if max stack size is too big
     */
    private void setMaxStack() throws Exception {
        int max_stack = 0;
        InstrContainer container = instr_containers;
        // Takes the largest recorded stack size over all containers; containers that never got a
        // stack are skipped.
        while (container != null) {
            OperandStack operand_stack = container.getOperandStack();
            if (operand_stack != null) {
                if (max_stack < operand_stack.getMaxStackSize()) {
                    max_stack = operand_stack.getMaxStackSize();
                }
            }
            container = container.getNextInstrContainer();
        }
        // Values above 255 are rejected with message subset.56, naming the method and the dotted
        // class name.
        if (max_stack > 255) {
            Notifier.error("subset.56", new String[]{
                           getMethodName(),
                           getClassName().replace('/', '.')});
            throw new ConversionException();
        }
        jc_method.setMaxStack(max_stack);
    }

    /**
     * Determine if an instruction is an unconditional branch
     * (goto, jsr, ret, ireturn, areturn, return, athrow)
     * @return True if instruction is an unconditional branch
     */
    private boolean isUnconditionalBranch(JInstruction jinstr) {
        // Opcodes 167, 168, 169, 172, 176, 177 and 191 count as unconditional; all others are
        // treated as possibly falling through.
        switch (jinstr.getOpcode()) {
            case 167 :
            case 168 :
            case 169 :
            case 172 :
            case 176 :
            case 177 :
            case 191 :
            return true;
            default :
            return false;
        }
    }

    /**
     * Check forced type infos and promote if necessary
     */
    private void checkForcedTypeAndPromote(InstrContainer container) {
        // Only containers forced to type 3 are touched, and nothing is done when the top stack
        // entry already has that type.
        if (container.getForcedType() != 3) {
            return;
        }
        OperandStack os = container.getOperandStack();
        OperandStackEntry result = os.peek(1);
        if (result.getType() == 3) {
            return;
        }
        JcInstruction instr = container.getJcInstr();
        // With no translated instruction, a top entry of type 1 or 2 gets a standalone s2i and is
        // promoted; any other type is an internal error.
        if (instr == null) {
            if (result.getType() == 2 ||
                result.getType() == 1) {
                /* s2i */
                instr = new JcInstrNoOperands(92);
                container.setJcInstr(instr);
                os.promote(1);
            } else {
                throw new ConverterInternalError();
            }
        } else {
            /* turn short constants and pushes into their int forms,
               otherwise append an s2i */
            switch (instr.getOpcode()) {
            case 2:
                instr.setOpcode(9);
                break;
            case 3:
                instr.setOpcode(10);
                break;
            case 4:
                instr.setOpcode(11);
                break;
            case 5:
                instr.setOpcode(12);
                break;
            case 6:
                instr.setOpcode(13);
                break;
            case 7:
                instr.setOpcode(14);
                break;
            case 8:
                instr.setOpcode(15);
                break;
            case 16:
                instr.setOpcode(18);
                break;
            case 17:
                instr.setOpcode(19);
                break;
            default:
                // Any other instruction gets an s2i appended directly after the first instruction
                // of its chain.
                JcInstruction new_instr = new JcInstrNoOperands(92);
                if (instr == null) {
                    container.setJcInstr(new_instr);
                } else {
                    instr.setNextInstr(new_instr);
                    new_instr.setPrevInstr(instr);
                }
            }
            // In both the rewrite and the append case, the top stack entry is promoted to match.
            os.promote(1);
        }
    }

    /**
     * Propagate instruction information
     * @param container Pointer on instruction
     */
    private void propagateInfo(InstrContainer container) {
        InstrContainer[] sucessors = container.getOutInstrContainers();
        OperandStack os = container.getOperandStack();
        // Each successor gets a clone, so later changes in one branch do not leak into the others.
        for (InstrContainer s : sucessors) {
            if (! s.isCatchFinallyBlockLeader()) {
                try {
                    /* jsr: the fall-through successor does not get the return address */
                    if (container.getJInstr().getOpcode() == 168 && 
                        container.getNextInstrContainer().getJInstr().getPC() == s.getJInstr().getPC() && 
                        sucessors.length > 1 ) {
                        OperandStack cos = (OperandStack) os.clone();
                        cos.pop();
                        s.setOperandStack(cos);              
                    } else {
                        s.setOperandStack((OperandStack) os.clone());              
                    } 
                }
                catch (RollBackException e) {
                    // When the successor rejects the stack, its predecessor in list order is
                    // forced to type 3 unless that predecessor is this container or the rollback
                    // point is this container.
                    InstrContainer prev_container = s.getPrevInstrContainer();
                    int crt_pc = container.getJInstr().getPC();
                    int rb_pc = e.getRollBackPoint().getJInstr().getPC();
                    if (prev_container != null && 
                        crt_pc != rb_pc &&
                        crt_pc != prev_container.getJInstr().getPC()) {
                        prev_container.setForcedType(3);
                        prev_container.setChangedFlag(true);
                    }
                    // The exception is rethrown so convert's handler performs the rollback.
                    throw e;
                }
            }
        }
    }

    /** 
     * Set instruction source line number
     * @param container Pointer on instruction
     */
    private void setSourceLineNumber(InstrContainer container) {
        int source_line_nb = container.getJInstr().getSourceLineNumber();
        JcInstruction jc_instr = container.getJcInstr();
        // Every instruction in the chain, including inserted i2s or s2i, gets the Java
        // instruction's line number.
        while (jc_instr != null) {
            jc_instr.setSourceLineNumber(source_line_nb);
            jc_instr = jc_instr.getNextInstr();
        }
    }

    /**
     * Set Jc instruction label
     * @param container Container of instruction
     */
    private void setJcInstrLabel(InstrContainer container) {
        int label = container.getLabel();
        // -1 marks an unlabelled container.
        if (label == -1) {
            return;
        }
        JcInstruction jc_instr = container.getJcInstr();
        if (jc_instr != null) {
            // Only the first instruction of the chain gets the label, which is where branches
            // land.
            jc_instr.setLabel(label);
        }
    }

    /**
     * Link Jc instructions and set instruction labels
     */
    private JcInstruction linkJcInstructions() {
        InstrContainer container = instr_containers;
        JcInstruction instr_ptr = null;
        JcInstruction jc_instrs = null;
        while (container != null) {
            JcInstruction jc_instr = container.getJcInstr();
            // Containers that produced no instruction contribute nothing to the final list.
            if (jc_instr != null) {

                /* set label */
                if (!container.hasLabel()) {
                    InstrContainer previous_container = container.getPrevInstrContainer();
                    while (previous_container.getJcInstr() == null) {
                        if (previous_container.hasLabel()) {
                            jc_instr.setLabel(previous_container.getLabel());
                            break;
                        }
                        previous_container = previous_container.getPrevInstrContainer();
                    }
                }

                /* link instruction */
                if (jc_instrs == null) {
                    jc_instrs = jc_instr;
                    instr_ptr = jc_instr;
                } else {
                    instr_ptr.setNextInstr(jc_instr);
                    jc_instr.setPrevInstr(instr_ptr);
                }
                instr_ptr = jc_instr;
                // The tail pointer is moved to the end of this container's chain, since a chain
                // can hold several instructions.
                while (instr_ptr.getNextInstr() != null) {
                    instr_ptr = instr_ptr.getNextInstr();
                }
            }
            container = container.getNextInstrContainer();
        }

        return jc_instrs;
    }

    /**
     * Check method signature
     * (Only for public and protected calls of public class)
     * (All referenced classes of the package should be public)
     * @exception Exception if class is not public
     */
    private void checkMethodSignature()
            throws Exception {
        // Only classes defined in this package are checked; referenced classes from other packages
        // are ignored.
        Vector<String> v_classes = getClassesFromSignature();
        JPackage j_package = getPackageConverter().getJavaPackage();
        for (int i = 0; i < v_classes.size(); i++) {
            String class_name = v_classes.elementAt(i).toString();
            JClassFile j_class = j_package.getClass(class_name);
            if (j_class == null) {// not in this package
                continue;
            }
            // A non-public package class in a public or protected signature fails with message
            // subset.55, naming method, class and referenced class in dotted form.
            if (! j_class.isPublic()) {
                Notifier.error("subset.55", new String[]{
                               getMethodName(),
                               getClassName().replace('/', '.'),
                               class_name.replace('/', '.')});
                throw new ConversionException();
            }
        }
    }

    /**
     * Get all classes from signature 
     * @return Vector of classes
     */
    private Vector<String> getClassesFromSignature() {
        Vector<String> v_classes = new Vector<String>();
        String method_descriptor = getMethodDescriptor();
        int start = -1;
        int end = -1;
        // Each pass takes the text between the next 'L' and the following ';' and cuts the
        // descriptor after it; e.g. "(Ljava/lang/Object;S)Lfoo/Bar;" yields "java/lang/Object" and
        // then "foo/Bar".
        while ((start = method_descriptor.indexOf('L')) != -1) {
            end = method_descriptor.indexOf(';', start);
            if (start == -1) {
                break;
            }
            String s_signature = method_descriptor.substring(start + 1, end);
            method_descriptor = method_descriptor.substring(end + 1);
            v_classes.add(s_signature);
        }
        return v_classes;
    }

    /**
     * Insert an i2s before an instruction container
     * @param container The container
     */
    private void insertI2SBefore(InstrContainer container) {
        // The container must have a predecessor, since the new container is spliced between the
        // two.
        InstrContainer previous_container = container.getPrevInstrContainer();
        JInstrNoOperands jinstr = new JInstrNoOperands(null, 0, 147);
        InstrContainer i2s_container = new InstrContainer(jinstr);
        // The new container already carries its Java Card i2s (opcode 94), so the loop does not
        // need to convert it.
        i2s_container.setJcInstr(new JcInstrNoOperands(94));
        i2s_container.setNextInstrContainer(container);
        i2s_container.setPrevInstrContainer(previous_container);
        previous_container.setNextInstrContainer(i2s_container);
        container.setPrevInstrContainer(i2s_container);
        // Passes the old and new neighbour to relink, then links the new container to the old one,
        // so the control-flow path runs through the i2s.
        previous_container.relink(container, i2s_container);
        i2s_container.link(container);
    }

    /**
     * Insert an i2s after an instruction container 
     * @param container The container
     */
    private void insertI2SAfter(InstrContainer container) {
        // The container must have a successor; the new container is spliced between them.
        InstrContainer next_container = container.getNextInstrContainer();
        JInstrNoOperands jinstr = new JInstrNoOperands(null, 0, 147);
        InstrContainer i2s_container = new InstrContainer(jinstr);
        // Unlike insertI2SBefore, this container is flagged as inserted.
        i2s_container.setInserted(true);
        i2s_container.setJcInstr(new JcInstrNoOperands(94));
        i2s_container.setNextInstrContainer(next_container);
        i2s_container.setPrevInstrContainer(container);
        next_container.setPrevInstrContainer(i2s_container);
        container.setNextInstrContainer(i2s_container);
        // Same graph splice as insertI2SBefore, with the i2s placed between this container and its
        // old successor.
        container.relink(next_container, i2s_container);
        i2s_container.link(next_container);
    }
}
