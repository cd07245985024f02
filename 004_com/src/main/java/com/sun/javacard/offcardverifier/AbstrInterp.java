/*
 * Checks the types of one bytecode method by abstract interpretation: each state holds a type for
 * every local and stack slot, not a value. simulate builds the entry state, then takes pending
 * states off a worklist and hands each one to transition. transition checks what the instruction
 * needs from the stack, locals and constant pool, computes the next types, and passes each
 * successor state to enterState: fall-through, branch targets, subroutine returns and exception
 * handlers. enterState merges a state with any equal one already seen, using lub, and requeues it
 * only when a type widened, so the loop reaches a fixed point. All working data sits in static
 * fields, so one method is analysed at a time, and initialize must have filled stackEffect first.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.util.Hashtable;
import java.util.Stack;

class AbstrInterp{
    
    /**
     * Generic stack effects indexed by opcode, filled by initialize and read only by the default
     * case of transition; if initialize has not run, that case fails on a null table.
     */
    private static Type[][] stackEffect;
    
    /**
     * Verifies one method body; self is the receiver type, or null when there is no receiver, and
     * isInit marks a constructor. It returns normally only if every reachable state type-checks;
     * otherwise a VerifierError carries the pc of the failing state.
     */
    static void simulate(Instr[] code, int maxStack, int maxLocal, TypeMethod tymeth, TypeClass self, boolean isInit, TypeClass currClass){
        try {
            // The worklist and the constructor flag are static, so they are reset here before
            // every method.
            superInitCalled = false;
            seenStates = new Hashtable<State, State>(51);
            pendingStates = new Stack<State>();
            
            // Every slot starts null, and a null local counts as holding no usable value, so
            // reading it before a store fails in the load checks.
            Type[] initStack = new Type[maxStack];
            Type[] initLocal = new Type[maxLocal];
            int i = 0;
            if (self != null) {
                // In a constructor the receiver starts as an uninitialized instance, and it
                // becomes a TypeClass only after an init call on it rewrites its copies.
                initLocal[i++] = isInit ? new TypeInit(self.classref) : self;
            }
            // Argument types fill the locals right after the receiver in declaration order,
            // normalized so they compare the same way as types built during interpretation.
            for (Type element: tymeth.args){
                initLocal[i++] = element.normalize();
            }
            // Queueing the entry state before the fields below are set works because enterState
            // only records and queues; transition runs later, in the loop.
            enterState(0, Contour.empty, initLocal, initStack, 0);
    
            methodResultType = tymeth.res.normalize();
            // The two status values differ by one on purpose: the init-call case of transition
            // adds 1 to this, so a call to an init method is checked as INIT_METHOD in a regular
            // method and as INIT_METHOD_IN_INITIALIZER inside a constructor.
            methodInitStatus = isInit ? INIT_METHOD : REGULAR_METHOD;
            AbstrInterp.currentClass = currClass;
            
            // States are popped last-in first-out, so the walk is depth-first; the loop ends when
            // enterState stops requeueing, because no merge widened any type.
            while(!pendingStates.empty()){
                State s = pendingStates.pop();
                try{
                    transition(code, s);
                } catch (AbstrInterpError e) {
                    // The error is rethrown with the pc of the state that failed; the
                    // AbstrInterpError branch also keeps the original exception as its cause.
                    throw new AbstrInterpError("AbstrInterp.120", s.pc, e.getMessage(), e);
                } catch (VerifierError e) {
                    throw new VerifierError("AbstrInterp.120", s.pc, e.getMessage());
                }
            }
            // superInitCalled is set only when some analysed call passes the uninitialized
            // receiver to an init method of the same class or a superclass, so a constructor with
            // no such call is rejected.
            if (isInit && !superInitCalled) {
                throw new VerifierError("AbstrInterp.53");
                }
        } finally {
            // release unused resources
            seenStates = null;
            // The statics are cleared even when verification throws, so the seen-state table and
            // other per-method data do not outlive the call.
            pendingStates = null;
            methodResultType = null;
            currentClass = null;
        }
    }
    
    /**
     * Builds stackEffect. A row such as {Type.Short, Type.Short, null, Type.Short, null} pops two
     * shorts and pushes one short. An int always fills two words, written Int then Int2, because
     * matchStack copies produced types as written and does not expand them as push does.
     */
    static void initialize() {
        
        // Indexed by opcode: the types consumed, a null, the types produced, a null.
        // A null row means the opcode has no generic stack effect.
        final Type[][] se = {{null, null}, {null, Type.Null, null}, {null, Type.Short, null}, {null, Type.Short, null},
                {null, Type.Short, null}, {null, Type.Short, null}, {null, Type.Short, null}, {null, Type.Short, null},
                {null, Type.Short, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null},
                {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null},
                {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Short, null},
                {null, Type.Short, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null},
                {null, Type.Int, Type.Int2, null}, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, {Type.ByteArray, Type.Short, null, Type.Short, null},
                {Type.ShortArray, Type.Short, null, Type.Short, null},
                {Type.IntArray, Type.Short, null, Type.Int, Type.Int2, null}, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null,
                {Type.ByteArray, Type.Short, Type.Short, null, null},
                {Type.ShortArray, Type.Short, Type.Short, null, null},
                {Type.IntArray, Type.Short, Type.Int, Type.Int2, null, null}, null, null, null, null, null, null,
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, null, Type.Short, null}, {Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
                {Type.Short, Type.Short, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null}, null, null,
                {Type.Short, null, Type.Short, null}, {Type.Short, null, Type.Int, Type.Int2, null},
                {Type.Int, Type.Int2, null, Type.Short, null}, {Type.Int, Type.Int2, null, Type.Short, null},
                {Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Short, null}, {Type.Short, null, null},
                {Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null},
                {Type.Short, null, null}, {new TypeClass(Classref.object), null, null},
                {new TypeClass(Classref.object), null, null},
                {new TypeClass(Classref.object), new TypeClass(Classref.object), null, null},
                {new TypeClass(Classref.object), new TypeClass(Classref.object), null, null},
                {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
                {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
                {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null}, {null, null}, null, null,
                {Type.Short, null, null}, {Type.Int, Type.Int2, null, null}, {Type.Short, null, null},
                {Type.Int, Type.Int2, null, null}, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                {new TypeClass(Classref.throwable), null, null}, null,
                {new TypeClass(Classref.object), null, Type.Short, null}, null, null, {Type.Short, null, null},
                {Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null},
                {Type.Short, null, null}, {new TypeClass(Classref.object), null, null},
                {new TypeClass(Classref.object), null, null},
                {new TypeClass(Classref.object), new TypeClass(Classref.object), null, null},
                {new TypeClass(Classref.object), new TypeClass(Classref.object), null, null},
                {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
                {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
                {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null}, {null, null}, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null};
        // The finished table is assigned in one step, so stackEffect is never seen half filled.
        stackEffect = se;
       
    }
    
    
    /**
     * Applies one instruction to a state. First it computes newStack, newLocals and newSp from the
     * instruction's typing rule. Then it checks the backward-branch rule, queues the control-flow
     * successors, and queues one state for each exception handler that covers the instruction.
     */
    static void transition(Instr[] code, State before){
        // Branch targets and return addresses are built by adding offsets, so a pc can fall
        // outside the code and must be rejected before indexing.
        if (before.pc < 0 || before.pc >= code.length) {
            throw new VerifierError("AbstrInterp.1", before.pc);
        }
        Instr instr = code[before.pc];
        // The state's stack array is also held by seenStates, so it is copied before any write.
        // Locals stay shared until a store makes a changed copy through updateLocals.
        Type[] newStack = before.stack.clone();
        Type[] newLocals = before.locals;   // store instructions replace it with an updated copy
        int newSp;
        
        switch (instr.opcode) {
        // This group loads a reference-typed local: the slot may hold a class, an array, null or
        // an uninitialized instance, but not a return address, so a return address stored in a
        // local cannot be put back on the stack this way.
        case 21: case 24: case 25: case 26: case 27:
            {
                Type ty = before.locals[instr.arg];
                if  (ty == null || !(ty instanceof TypeClass || ty instanceof TypeArray 
                        || ty instanceof TypeNull || ty instanceof TypeInit)) {
                    throw new VerifierError("AbstrInterp.2", instr.arg);
                }
                newSp = push(newStack, before.sp, ty);
                break;
            }
        case 22: case 28: case 29: case 30: case 31:
            {
                Type ty = before.locals[instr.arg];
                // Short locals are matched with equals rather than isSubtype, so only an exact
                // Short is accepted.
                if (ty == null || !(ty.equals(Type.Short))) {
                    throw new VerifierError("AbstrInterp.3", instr.arg);
                }
                newSp = push(newStack, before.sp, Type.Short);
                break;
            }
        case 23: case 32: case 33: case 34: case 35:
            {
                // An int local takes two slots, arg and arg+1, which must hold Int and Int2; push
                // writes both stack words from the single Type.Int.
                Type ty2 = before.locals[instr.arg+1];
                Type ty = before.locals[instr.arg];
                if (ty == null || !(ty.equals(Type.Int)) || ty2 == null || !(ty2.equals(Type.Int2))) {
                    throw new VerifierError("AbstrInterp.4", instr.arg);
                }
                newSp = push(newStack, before.sp, Type.Int);
                break;
            }
        case 36:
            {
                Type[] stackEffectAaload = {new TypeArray(new TypeClass(Classref.object)), Type.Short, null, null};
                // matchStack checks for an array of objects and a short index and pops both; the
                // element type is then read from the unchanged before.stack, where the array
                // reference still sits at sp-2.
                newSp = matchStack(stackEffectAaload, newStack, before.sp);
                Type ty = before.stack[before.sp-2];
                if (ty instanceof TypeArray) {
                    ty = ((TypeArray)ty).eltType;
                } else if (ty instanceof TypeNull) {
                    // Loading from a null array reference produces the null type rather than
                    // failing here.
                    ty = Type.Null;
                } else {
                    throw new VerifierError("AbstrInterp.5");
                }
                newSp = push(newStack, newSp, ty);
                break;
            }
        // Reference stores also accept a return address, so a subroutine can save its return
        // address in a local for the return instruction to read.
        case 40: case 43: case 44: case 45: case 46:
            {
                if (before.sp < 1) {
                    throw new VerifierError("AbstrInterp.6");
                }
                // Only the top word is checked and then dropped by lowering sp; the stack array is
                // not cleared.
                Type ty = before.stack[before.sp - 1];
                if (!((ty instanceof TypeClass) || (ty instanceof TypeArray) || 
                        (ty instanceof TypeNull) || (ty instanceof TypeRetaddr) || (ty instanceof TypeInit))) {
                    throw new VerifierError("AbstrInterp.7", instr.arg);
                }
                newLocals = updateLocals(before.locals, instr.arg, ty);
                newSp = before.sp - 1;
                break;
            }
        case 41: case 47: case 48: case 49: case 50:
            newSp = popMatch(before.stack, before.sp, Type.Short, false, instr);
            newLocals = updateLocals(before.locals, instr.arg, Type.Short);
            break;
        case 42: case 51: case 52: case 53: case 54:
            // popMatch with Type.Int pops both words; updateLocals then writes Int at arg and Int2
            // at arg+1 in a new locals array.
            newSp = popMatch(before.stack, before.sp, Type.Int, false, instr);
            newLocals = updateLocals(before.locals, instr.arg, Type.Int, Type.Int2);
            break;
        case 55:
            {
                // The stored value only has to be some object and the array some array of objects;
                // matchStack pops all three and pushes nothing.
                Type[] stackEffectAastore = {new TypeArray(new TypeClass(Classref.object)), Type.Short, 
                                             new TypeClass(Classref.object), null, null};
                newSp = matchStack(stackEffectAastore, newStack, before.sp);
                break;
            }
        case 59:
            if (before.sp < 1) {
                throw new VerifierError("AbstrInterp.8");
            }
            // Popping one word is refused when the top is Int2, because that would remove only the
            // upper half of an int.
            if (before.stack[before.sp-1].equals(Type.Int2)) {
                throw new VerifierError("AbstrInterp.9");
            }
            newSp = before.sp -1;
            break;
        case 60:
            if (before.sp < 2) {
                throw new VerifierError("AbstrInterp.10");
            }
            // For a two-word pop, Int2 at sp-2 means the lower word belongs to an int whose other
            // half lies below, so the pop would split it. Example: [Int, Int2, Short] fails, while
            // [Short, Int, Int2] passes.
            if (before.stack[before.sp-2].equals(Type.Int2)) {
                throw new VerifierError("AbstrInterp.11");
            }
            newSp = before.sp -2;
            break;
        case 61:
            if (before.sp < 1) {
                throw new VerifierError("AbstrInterp.12");
            }
            // The duplicate is written at index sp, so sp must be below the stack capacity.
            if (before.sp >= newStack.length) {
                throw new VerifierError("AbstrInterp.13");
            }
            if (before.stack[before.sp-1].equals(Type.Int2)) {
                throw new VerifierError("AbstrInterp.14");
            }
            newStack[before.sp] = newStack[before.sp-1];
            newSp = before.sp + 1;
            break;
        case 62:
            if (before.sp < 2) {
                throw new VerifierError("AbstrInterp.15");
            }
            if (before.sp + 2 > newStack.length) {
                throw new VerifierError("AbstrInterp.16");
            }
            if (before.stack[before.sp-2].equals(Type.Int2)) {
                throw new VerifierError("AbstrInterp.17");
            }
            newStack[before.sp] = newStack[before.sp-2];
            newStack[before.sp+1] = newStack[before.sp-1];
            newSp = before.sp + 2;
            break;
        // Duplicates the top m words and inserts the copies n words down; n equal to 0 means the
        // copies go straight on top. Valid encodings have m from 1 to 4 and n either 0 or from m
        // to m+4.
        case 63:
            {
                int m = instr.arg;
                int n = instr.arg2;
                if (n == 0 && before.sp < m) {
                    throw new VerifierError("AbstrInterp.18");
                }
                if (before.sp < n) {
                    throw new VerifierError("AbstrInterp.18");
                }
                if (before.sp + m > newStack.length) {
                    throw new VerifierError("AbstrInterp.19");
                }
                if (m < 1 || m > 4 || n < 0) {
                    throw new VerifierError("AbstrInterp.62");
                }
                if (n > 0 && (n < m || n > m+4)) {
                    throw new VerifierError("AbstrInterp.62");
                }
                // An Int2 at the start of either group would mean the group boundary cuts through
                // an int.
                if (before.stack[before.sp-m].equals(Type.Int2) ||
                    (n != 0 && before.stack[before.sp-n].equals(Type.Int2))) {
                    throw new VerifierError("AbstrInterp.20");
                }
                // Checks the makeup of the m duplicated words as coded: with 2 words, an Int must
                // be followed by Int2 and an Int2 must follow an Int; a 3-word group must contain
                // an Int, Int2 pair at its first or second position; a 4-word group must be
                // exactly two ints.
                if ((m == 2 && (before.stack[before.sp-m].equals(Type.Int) && 
                    !before.stack[before.sp-m+1].equals(Type.Int2) ||
                    before.stack[before.sp-m+1].equals(Type.Int2) && 
                    !before.stack[before.sp-m].equals(Type.Int)))
                ||
                    (m == 3 && (!before.stack[before.sp-m].equals(Type.Int) ||
                    !before.stack[before.sp-m+1].equals(Type.Int2)) &&
                    (!before.stack[before.sp-m+1].equals(Type.Int) ||
                    !before.stack[before.sp-m+2].equals(Type.Int2)))
                ||
                    (m == 4 && (!before.stack[before.sp-m].equals(Type.Int) ||
                    !before.stack[before.sp-m+1].equals(Type.Int2) ||
                    !before.stack[before.sp-m+2].equals(Type.Int) ||
                    !before.stack[before.sp-m+3].equals(Type.Int2)))) {
                    throw new VerifierError("AbstrInterp.65");
                }
                // The same makeup rules are applied to the n-word group, with n equal to m+2, m+3
                // or m+4 taking the roles of 2, 3 and 4 words.
                if ((n == m+2 && (before.stack[before.sp-n].equals(Type.Int) && 
                    !before.stack[before.sp-n+1].equals(Type.Int2) ||
                    before.stack[before.sp-n+1].equals(Type.Int2) && 
                    !before.stack[before.sp-n].equals(Type.Int)))
                ||
                    (n == m+3 && (!before.stack[before.sp-n].equals(Type.Int) ||
                    !before.stack[before.sp-n+1].equals(Type.Int2)) &&
                    (!before.stack[before.sp-n+1].equals(Type.Int) ||
                    !before.stack[before.sp-n+2].equals(Type.Int2)) )
                ||
                    (n == m+4 && (!before.stack[before.sp-n].equals(Type.Int) ||
                    !before.stack[before.sp-n+1].equals(Type.Int2) ||
                    !before.stack[before.sp-n+2].equals(Type.Int) ||
                    !before.stack[before.sp-n+3].equals(Type.Int2)) )) {
                    throw new VerifierError("AbstrInterp.65");
                }
                
                // Both copies read from before.stack, so the overlap cannot corrupt the words.
                // Example with m=1, n=2 and [A,B,C], sp 3: B and C move to indexes 2 and 3, then C
                // is copied to index 1, giving [A,C,B,C] and sp 4.
                System.arraycopy(before.stack, before.sp - n, newStack, before.sp - n + m, n);
                System.arraycopy(before.stack, before.sp - m, newStack, before.sp - n, m);
                newSp = before.sp + m;
                break;
            }
        // Swaps the top m words with the n words below them; each group is 1 or 2 words, and a
        // 2-word group must be an Int, Int2 pair.
        case 64:
            {
                int m = instr.arg;
                int n = instr.arg2;
                if (before.sp < m + n) {
                    throw new VerifierError("AbstrInterp.21");
                }
    
                if (n < 1 || n > 2 || m < 1 || m > 2) {
                    throw new VerifierError("AbstrInterp.63");
                }
                if (before.stack[before.sp-m].equals(Type.Int2) || 
                    before.stack[before.sp-m-n].equals(Type.Int2)) {
                    throw new VerifierError("AbstrInterp.22");
                }
                if (m == 2 && (!before.stack[before.sp-m].equals(Type.Int) ||
                               !before.stack[before.sp-m+1].equals(Type.Int2)) ) {
                    throw new VerifierError("AbstrInterp.64");
                }
                if (n == 2 && (!before.stack[before.sp-m-n].equals(Type.Int) ||
                               !before.stack[before.sp-m-n+1].equals(Type.Int2)) ) {
                    throw new VerifierError("AbstrInterp.64");
                }
                
                // Example with m=1, n=2 and [Int, Int2, Short]: Short is copied to index 0, then
                // the int pair to indexes 1 and 2, giving [Short, Int, Int2] with sp unchanged.
                System.arraycopy(before.stack, before.sp - m, newStack, before.sp - m -n, m);
                System.arraycopy(before.stack, before.sp - m - n, newStack, before.sp - n, n);
                newSp = before.sp;
                break;
            }
        // These opcodes leave the stack and locals as they were; they only require the named local
        // to hold exactly Short.
        case 89: case 150:
            {
                Type ty = before.locals[instr.arg];
                if (ty == null || !(ty.equals(Type.Short))) {
                    throw new VerifierError("AbstrInterp.23", instr.arg);
                }
                newSp = before.sp;
                break;
            }
        case 90: case 151:
            {
                Type ty = before.locals[instr.arg];
                Type ty2 = before.locals[instr.arg+1];
                if (ty == null || !(ty.equals(Type.Int)) || ty2 == null || !(ty2.equals(Type.Int2))) {
                    throw new VerifierError("AbstrInterp.24", instr.arg);
                }
                newSp = before.sp;
                break;
            }
        case 113:
            // The pushed return address is the pc of the next instruction; the jump and the new
            // contour are set up in the successor switch below.
            newSp = push(newStack, before.sp, new TypeRetaddr(before.pc + instr.length()));
            break;
        case 114:
            {
                // Only the local's type is checked here; where control goes comes from its retaddr
                // value in the successor switch.
                Type ty = before.locals[instr.arg];
                if (ty == null || !(ty instanceof TypeRetaddr)) {
                    throw new VerifierError("AbstrInterp.25", instr.arg);
                }
                newSp = before.sp;
                break;
            }
        case 119:
            {
                if (before.sp < 1) {
                    throw new VerifierError("AbstrInterp.26");
                }
                Type ty = before.stack[before.sp - 1];
                // A returned value must be a subtype of the declared result type; sp becomes 0 and
                // the successor switch queues no next state.
                if (!ty.isSubtype(methodResultType)) {
                    throw new VerifierError("AbstrInterp.27", methodResultType);
                }
                newSp = 0;
                break;
            }
        case 120:
            {
                if (before.sp < 1) {
                    throw new VerifierError("AbstrInterp.28");
                }
                Type ty = before.stack[before.sp - 1];
                if (!ty.isSubtype(Type.Short)) {
                    throw new VerifierError("AbstrInterp.29");
                }
                newSp = 0;
                break;
            }
        case 121:
            {
                if (before.sp < 2) {
                    throw new VerifierError("AbstrInterp.30");
                }
                Type ty = before.stack[before.sp - 2];
                Type ty2 = before.stack[before.sp - 1];
                // An int result is checked as two words, Int at sp-2 and Int2 at sp-1.
                if (!ty.isSubtype(Type.Int) || !ty2.isSubtype(Type.Int2)) {
                    throw new VerifierError("AbstrInterp.31");
                }
                newSp = 0;
                break;
            }
        case 122:
            newSp = 0;
            break;
            
        case 123: case 124: case 125: case 126:
            // The pushed type comes from the constant pool entry's type descriptor; an int field
            // gets both words through push.
            newSp = push(newStack, before.sp, findCpoolReferenceType(instr.arg));
            break;
        case 127: case 128: case 129: case 130:
            newSp = popMatch(before.stack, before.sp, findCpoolReferenceType(instr.arg), false, instr);
            break;
        case 131: case 132: case 133: case 134:
        case 169: case 170: case 171: case 172:
            {
                // The object reference is popped from before.stack and must belong to the field's
                // class. For an external protected field, the reference, still at index newSp of
                // before.stack, must also be a subtype of the current class.
                TypeClass refClass = findCpoolReferenceClass(instr.arg);
                newSp = popMatch(before.stack, before.sp, refClass, false, instr);
                if (ConstantPoolComponent.fieldIsExternalProtected(instr.arg)) {
                    checkProtectedAccess(before.stack[newSp]);
                }
                newSp = push(newStack, newSp, findCpoolReferenceType(instr.arg));
                break;
            }
        case 135: case 136: case 137: case 138:
        case 177: case 178: case 179: case 180:
            {
                TypeClass refClass = findCpoolReferenceClass(instr.arg);
                // The value is popped first, then the object reference. The true flag lets the
                // reference be the uninitialized receiver of a constructor of the current class,
                // so fields of this class can be assigned before the init call.
                newSp = popMatch(before.stack, before.sp, findCpoolReferenceType(instr.arg), false, instr);
                newSp = popMatch(before.stack, newSp, refClass, true, instr);
                if (ConstantPoolComponent.fieldIsExternalProtected(instr.arg)) {
                    checkProtectedAccess(before.stack[newSp]);
                }
                break;
            }
        // Before the arguments are matched, the target method must exist for its token. For an
        // external class the export file is searched. For an internal class, the descriptor's flag
        // bits choose the package or the public method table, and then the method info flags are
        // checked against the class descriptor flags.
        case 139:
            {
                ConstantPoolEntry cpe = Cap.constantPoolComp.entry(instr.arg);
                int cprid = cpe.classRef();
                int cpri = cpe.tokenVirtualRef();
                if(Classref.isExternal(cprid)){
                    EfClass efc = Classref.checkExternal(cprid);
                    // find the virtual method for that token
                    EfMethod efm = efc.getMethodForTokenAndFlag(cpri, false);
                    if(efm == null){
                        throw new VerifierError("AbstrInterp.55", cpri, efc.thisNameWithoutAID()); 
                    }
                }else{
                    ClassDescriptor cd = Classref.checkInternal(cprid);
                    // 1) need to get the method Descriptor,
                    MethodDescriptor md = Methodref.virtualMethodDescriptor(cd, cpri);
                    if(md == null){
                        throw new VerifierError("AbstrInterp.54", cpri, cprid);
                    }
                    // 2) need to get the MethodInfo,
                    // which depends on the method flags
                    ClassInfo cinfo = Cap.classComp.infoOfs(cprid);
                    int methodOffset = -1;
                    if( ((md.flags() & 0x01) == 0) &&
                            ((md.flags() & 0x04) == 0) ){
                        // method token goes in the package table
                        methodOffset = cinfo.packageMethodToken(cpri);
                    }else{
                        // method token goes in the public table
                        methodOffset = cinfo.publicMethodToken(cpri);
                    }
                    if(methodOffset == -1){
                        throw new VerifierError("AbstrInterp.54", cpri, cprid);
                    }
                    // 3) need to get the Method Info Flags and check for abstract
                    MethodInfo mInfo = Cap.methodComp.methodInfo(methodOffset);
                    if( ((mInfo.flags() & 0x04) == 0x04) &&
                            ((cd.flags() & 0x80) == 0) ){
                        throw new VerifierError("AbstrInterp.61", cpri, cprid);
                    }
                }
                TypeClass refClass = findCpoolReferenceClass(instr.arg);

                // Arguments and the receiver are matched against the method type; if the call is
                // to an external protected method, the receiver must also be a subtype of the
                // current class.
                newSp = matchArgumentsAndPushResult
                      (newStack, before.sp,
                       findCpoolReferenceMethodtype(instr.arg), refClass,
                       REGULAR_METHOD,
                       ConstantPoolComponent.methodIsExternalProtected(instr.arg));
                break;
            }
        case 140:
            {
                ConstantPoolEntry cp = Cap.constantPoolComp.entry(instr.arg);
                if (cp.tag() != 7 && cp.tag() != 6 && cp.tag() != 4) {
                    throw new VerifierError("AbstrInterp.60");
                }
                int initStatus = REGULAR_METHOD;
                if (ConstantPoolComponent.methodIsInit(instr.arg)) {
                    // Calling an init method bumps the status, so matchArgumentsAndPushResult
                    // requires an uninitialized receiver and records it in actualSelfType.
                    initStatus = methodInitStatus + 1;
                }
                newSp = matchArgumentsAndPushResult
                      (newStack, before.sp,
                       findCpoolReferenceMethodtype(instr.arg), findCpoolReferenceClass(instr.arg),
                       initStatus,
                       ConstantPoolComponent.methodIsExternalProtected(instr.arg));
                // Every copy equal to the receiver, under TypeInit's equality, is replaced by the
                // initialized class type, so aliases in other stack slots or locals become usable
                // too.
                if (initStatus != REGULAR_METHOD) {
                    // Set all other references of this instance in stack and
                    // locals to initialized
                    newStack = initializeInstance(newStack, newSp);
                    newLocals = initializeInstance(newLocals, newLocals.length);
                }
                break;
            }
        case 141:
            {
                // first, fetch the cp entry
                ConstantPoolEntry cp = Cap.constantPoolComp.entry(instr.arg);
                // Whether the method is internal or external decides where its flags are read; in
                // both cases a method with the tested flag set is rejected.
                if(!cp.isExternalStaticRef() ){
                    // internal static ref
                    int methodOffset = cp.internalStaticRef();
                    // grab the MethodInfo for this offset
                    MethodInfo mInfo = Cap.methodComp.methodInfo(methodOffset);
                    int miFlags = mInfo.flags();
                    if( ((miFlags & 0x04) != 0) ){
                        throw new VerifierError("AbstrInterp.56", methodOffset);
                    }
                }else{
                    // external static reference
                    int pkgToken = cp.externalStaticRefPackageToken();
                    int classToken = cp.externalStaticRefClassToken();
                    int staticMethodToken = cp.tokenStaticRef();
                    // The external class is found through the package token, its class token and
                    // the static method token from the import data, in that order.
                    ExportFile ef = Cap.importComp.exportfileForPackageToken(pkgToken);
                    // find the class information
                    EfClass ec = ef.findClassByToken((short)classToken);
                    // get the static method
                    EfMethod em = ec.getMethodForTokenAndFlag(staticMethodToken, true);
                    if(em == null){
                        throw new VerifierError("AbstrInterp.57");
                    }
                    // check for abstract flag
                    if((em.accessFlag & 0x400) != 0){
                        throw new VerifierError("AbstrInterp.59", em.name(), ec.thisName());
                    }
                }
                // A null self type means there is no receiver word to pop, only the declared
                // arguments.
                newSp = matchArgumentsAndPushResult
                (newStack, before.sp,
                 findCpoolReferenceMethodtype(instr.arg), null,
                 REGULAR_METHOD,
                 false);
                break;
            }
        case 142:
            {
                int cref = findCpoolReferenceClassref(instr.arg);
                if (Classref.isExternal(cref)) {
                    EfClass efc = Classref.checkExternal(cref);
                    // The referenced class must have the tested access flag bit set, whether it is
                    // described in an export file or in this package.
                    if ((efc.accessFlag & 0x200) == 0) {
                        throw new VerifierError("AbstrInterp.58");
                    }
                } else {
                    ClassDescriptor cd2 = Classref.checkInternal(cref);
                    if ((cd2.flags() & 0x40) == 0) {
                        throw new VerifierError("AbstrInterp.58");
                    }
                }
                MethodTypeAndFlags m2 = Methodref.findByToken(cref, instr.arg2, false);
                if (m2 == null) {
                    throw new VerifierError("AbstrInterp.32");
                }
                // The argument-count operand must equal the method's argument size in words plus
                // one for the receiver; otherwise the error reports both counts.
                if (m2.mty.argumentsWordSize() + 1 != instr.arg3) {
                    throw new VerifierError("AbstrInterp.33", m2.mty.argumentsWordSize()+1, instr.arg3);
                }
                newSp = matchArgumentsAndPushResult
                      (newStack, before.sp,
                       m2.mty, new TypeClass(Classref.object),
                       REGULAR_METHOD,
                       false);
                break;
            }
        case 143:
            {
                int cr = findCpoolReferenceClassref(instr.arg);
                int flags = Classref.checkAndGetAccessFlags(cr);
                // Classes with either tested access flag bit set cannot be instantiated by this
                // instruction.
                if ((flags & 0x40) != 0) {
                    throw new VerifierError("AbstrInterp.34");
                }
                if ((flags & 0x80) != 0) {
                    throw new VerifierError("AbstrInterp.35");
                }
                // The uninitialized type records the allocation pc, so objects created at
                // different sites stay distinct until their init call.
                newSp = push(newStack, before.sp, new TypeInit(cr, before.pc));
                break;
            }
        case 144:
            {
                // Popping from newStack here is the same as popping from before.stack, because
                // newStack is still an unmodified copy at this point.
                newSp = popMatch(newStack, before.sp, Type.Short, false, instr);
                Type tyElt;
                // The element-type code picks the element type; boolean and byte arrays share
                // Type.Byte, and any other code is rejected.
                switch (instr.arg) {
                    case 10: // avm_newarraytype_boolean 
                    case 11: // avm_newarraytype_byte 
                        tyElt = Type.Byte;
                        break;
                    case 12: // avm_newarraytype_short 
                        tyElt = Type.Short;
                        break;
                    case 13: // avm_newarraytype_int 
                        tyElt = Type.Int;
                        break;
                    default:
                        throw new VerifierError("AbstrInterp.36");
                }
                newSp = push(newStack, newSp, new TypeArray(tyElt));
                break;
            }
        case 145:
            {
                newSp = popMatch(newStack, before.sp, Type.Short, false, instr);
                // The result is normalized so it compares equal to array types built elsewhere,
                // for example from constant pool descriptors.
                Type tyElt2 = new TypeArray(new TypeClass(findCpoolReferenceClassref(instr.arg)));
                newSp = push(newStack, newSp, tyElt2.normalize());
                break;
            }
        case 146:
            {
                if (before.sp < 1) {
                    throw new VerifierError("AbstrInterp.37");
                }
                newSp = before.sp-1;
                Type ty = before.stack[newSp];
                // The length of a null reference is accepted at this stage; only arrays and null
                // pass.
                if (!(ty instanceof TypeArray) && !(ty instanceof TypeNull)) {
                    throw new VerifierError("AbstrInterp.38");
                }
                newSp = push(newStack, newSp, Type.Short);
                break;
            }
        case 148:
            {
                newSp = popMatch(before.stack, before.sp, new TypeClass(Classref.object), false, instr);
                Type tyRes;
                // Any object reference is popped, and the operand picks the pushed type: a class
                // or array type, with the class taken from the constant pool entry in arg2 where
                // needed.
                switch (instr.arg) {
                    case 0: // avm_aclassref_object 
                        tyRes = new TypeClass(findCpoolReferenceClassref(instr.arg2));
                        break;
                    case 10: // avm_anewarraytype_boolean 
                    case 11: // avm_anewarraytype_byte 
                        tyRes = new TypeArray(Type.Byte);
                        break;
                    case 12: // avm_anewarraytype_short 
                        tyRes = new TypeArray(Type.Short);
                        break;
                    case 13: // avm_anewarraytype_int 
                        tyRes = new TypeArray(Type.Int);
                        break;
                    case 14: // avm_anewarraytype_object 
                        tyRes = new TypeArray( new TypeClass(findCpoolReferenceClassref(instr.arg2)));
                        break;
                    default:
                        throw new VerifierError("AbstrInterp.39");
                }
                newSp = push(newStack, newSp, tyRes.normalize());
                break;
            }
        case 173: case 174: case 175: case 176:
            {
                // Local 0 must be an instance of the field's class, or the uninitialized receiver
                // of a constructor of the current class; the object is taken from the local, not
                // from the stack.
                Type ty = before.locals[0];
                Type ty2 = findCpoolReferenceClass(instr.arg);
                if (!(ty != null && ty.isSubtype(ty2) || checkUninitializedTypeMatch(ty, ty2, instr))) {
                    throw new VerifierError("AbstrInterp.40");
                }
                newSp = push(newStack, before.sp, findCpoolReferenceType(instr.arg));
                break;
            }
        case 181: case 182: case 183: case 184:
            {
                Type ty = before.locals[0];
                Type ty2 = findCpoolReferenceClass(instr.arg);
                if (!(ty != null && ty.isSubtype(ty2) || checkUninitializedTypeMatch(ty, ty2, instr))) {
                    throw new VerifierError("AbstrInterp.41");
                }
                newSp = popMatch(before.stack, before.sp, findCpoolReferenceType(instr.arg), false, instr);
                break;
            }
        default:
            // Opcodes without a dedicated case must have a table row; a null row means the opcode
            // is not allowed.
            if (stackEffect[instr.opcode] == null) {
                throw new VerifierError("AbstrInterp.42", instr.opcode);
            }
            // The table row does the whole check: it pops the listed argument types and pushes the
            // listed result words.
            newSp = matchStack(stackEffect[instr.opcode], newStack, before.sp);
            break;
        }

        // The trace prints the pc with its contour, the instruction name, the incoming locals and
        // stack, and the outgoing ones after the arrow.
        if (Verifier.printTrace) {
            System.out.println(before.pc + before.contour.toString() + ": " + Instr.instrName[instr.opcode ]);
            System.out.print("    "); State.printLocals(before.locals); State.printStack(before.stack, before.sp); System.out.println();
            System.out.print("--> "); State.printLocals(newLocals); System.out.print (' ');  State.printStack(newStack, newSp); System.out.println();
        }

    
        // An uninitialized instance may not be carried across a backward branch, in any local or
        // in any stack slot below newSp.
        if (instr.isBackwardBranch()) {
            checkUninitialized(newLocals, newStack, newSp);
        }
    
        switch (instr.opcode) {
        case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103:
        case 104: case 105: case 106: case 107: case 108: case 109: case 110: case 111:
        case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159:
        case 160: case 161: case 162: case 163: case 164: case 165: case 166: case 167:
            // Conditional branches have two successors: the next instruction and the target, whose
            // offset is relative to this instruction's pc.
            enterState(before.pc + instr.length(), before.contour, newLocals, newStack, newSp);
            enterState(before.pc + instr.arg, before.contour, newLocals, newStack, newSp);
            break;
            
        case 112:
        case 168:
            enterState(before.pc + instr.arg, before.contour, newLocals, newStack, newSp);
            break;
        case 113:
            // Entering a subroutine whose return address is already in the contour is rejected, so
            // nested subroutine calls cannot recurse.
            if (before.contour.contains(before.pc + instr.length())) {
                throw new VerifierError("AbstrInterp.103");
            }
            // The target runs under a contour extended with this return address; the later return
            // pops it off.
            enterState(before.pc + instr.arg, 
                   new Contour(before.pc + instr.length(), before.contour),
                   newLocals, newStack, newSp);
            break;
        case 114:
            {
                if (!(newLocals[instr.arg] instanceof TypeRetaddr)) {
                    throw new VerifierError("AbstrInterp.43", instr.arg, newLocals[instr.arg]);
                }
                int retaddr = ((TypeRetaddr)newLocals[instr.arg]).retaddr;
                // popUpto unwinds the contour to the given return address and gives null when that
                // address is not in it, so the return must match an active subroutine entry.
                Contour newContour = before.contour.popUpto(retaddr);
                if (newContour == null) {
                    throw new VerifierError("AbstrInterp.102", retaddr, before.contour);
                }
                enterState(retaddr, newContour, newLocals, newStack, newSp);
                break;
            }
        case 115: case 116: { 
            InstrTableSwitch ts = (InstrTableSwitch) instr; 
            // Every case offset and the default offset are relative to this instruction's pc; each
            // target gets the same post-instruction state.
            for (int element : ts.offsets)
                enterState(before.pc + element, 
                       before.contour, newLocals, newStack, newSp);
            enterState(before.pc + ts.dfl, 
                   before.contour, newLocals, newStack, newSp);
            break;
        }
        case 117: case 118: {
            InstrLookupSwitch ls = (InstrLookupSwitch) instr;
            for (int element : ls.offsets)
                enterState(before.pc + element, 
                       before.contour, newLocals, newStack, newSp);
            enterState(before.pc + ls.dfl, 
                   before.contour, newLocals, newStack, newSp);
            break;
        }
        // These opcodes have no successor within the method, so nothing is queued.
        case 119:
        case 120:
        case 121:
        case 122:
        case 147:
            break;
        default:
            enterState(before.pc + instr.length(), before.contour, newLocals, newStack, newSp);
            break;
        }
        // Each handler in the instruction's chain gets a state whose stack holds only the caught
        // type, with sp 1; the locals are those after the instruction.
        for (ExnHandler e = instr.handler; e != null; e = e.next) {
            Type[] exnStack = new Type[before.stack.length];
            push(exnStack, 0, e.catchType);
            enterState(e.target, before.contour, newLocals, exnStack, 1);
        }
    }
    
    /**
     * Applies one table row. Example: for {Short, Short, null, Short, null} with sp 3, nargs is 2,
     * stack[1] and stack[2] must be subtypes of Short, sp drops to 1, Short is written at
     * stack[1], and the result is 2.
     */
    private static int matchStack(Type[] effect, Type stack[], int sp) {
	int i = 0;
	int nargs = 0;
	while(effect[i] != null) {
	    nargs++; i++;
	}
	if (nargs > sp) {
		throw new VerifierError("AbstrInterp.44");
	}
	for (int j = 0; j < nargs; j++) {
	    Type actualTy = stack[sp-nargs+j];
	    Type expectedTy = effect[j];
	    // A mismatch throws AbstrInterpError with the expected and actual types; simulate chains
	    // it as the cause.
	    if (!actualTy.isSubtype(expectedTy)) {
			throw new AbstrInterpError("AbstrInterp.45", expectedTy, actualTy);
	    }
	}
	sp -= nargs;
	// Skips the null that separates consumed types from produced types.
	i++;
	while(effect[i] != null) {
	    if (sp >= stack.length) {
	    	throw new VerifierError("AbstrInterp.46");
	    }
	    stack[sp] = effect[i];
	    sp++; i++;
	}
	return sp;
    }

    /**
     * Writes one type and returns the new stack pointer. An Int also writes Int2 through a
     * recursive call, so pushing Int at sp 2 fills indexes 2 and 3 and returns 4, and either word
     * can overflow the stack.
     */
    private static int push(Type[] stack, int sp, Type ty) {
	if (sp >= stack.length) {
	    	throw new VerifierError("AbstrInterp.47");
	}
	stack[sp] = ty;
	return (ty == Type.Int) ? push(stack, sp+1, Type.Int2) : sp + 1;
    }

    /**
     * Holds only inside a constructor, when the stack or local type is the uninitialized receiver
     * of the current class, the expected class is that same class, and the constant pool entry of
     * the instruction refers to the current class; ty must be a TypeClass.
     */
    private static boolean checkUninitializedTypeMatch(Type sty, Type ty, Instr instr) {
	if (sty instanceof TypeInit && 
	    ((TypeInit) sty).classref == ((TypeClass) ty).classref &&
	    ((TypeInit) sty).classref == currentClass.classref &&
	    methodInitStatus == INIT_METHOD &&
	    currentClass.equals(findCpoolReferenceClass(instr.arg))) {
	    return true;
	}
	return false;
    }

    /**
     * Pops one type that must be a subtype of ty and returns the lowered sp. For Type.Int it first
     * pops the Int2 word: with sp 5 and [..., Int, Int2] it checks index 4, then index 3, and
     * returns 3.
     */
    private static int popMatch(Type[] stack, int sp, Type ty, boolean checkInternalField, Instr instr) {
        if (ty == Type.Int) {
		sp = popMatch(stack, sp, Type.Int2, checkInternalField, instr);
        }
        if (sp <= 0) {
	        throw new VerifierError("AbstrInterp.44");
        }
    	Type sty = stack[sp - 1];
    	if (!sty.isSubtype(ty)) {
    	    // With checkInternalField set, an uninitialized receiver of the current class is also
    	    // accepted as the field's object.
    	    if (checkInternalField && checkUninitializedTypeMatch(sty, ty, instr)) {
    		return sp - 1;
    	    }
    	    throw new AbstrInterpError("AbstrInterp.45", ty, sty);
    	}
    	return sp - 1;
    }

    /**
     * Set during the worklist loop by the first matching init call on the receiver, and read once
     * after the loop ends.
     */
    private static boolean superInitCalled = false;
    
   
    /**
     * methodInitStatus is REGULAR_METHOD or INIT_METHOD; INIT_METHOD_IN_INITIALIZER arises only as
     * INIT_METHOD plus one for an init call made inside a constructor.
     */
    private static final int REGULAR_METHOD           = 0;
    private static final int INIT_METHOD              = 1;
    private static final int INIT_METHOD_IN_INITIALIZER = 2;
    /**
     * The receiver type of the last init-style call, set by matchArgumentsAndPushResult and read
     * right after by initializeInstance.
     */
    private static Type actualSelfType;


    /**
     * States already reached, each stored as both key and value so that enterState can fetch the
     * recorded copy for a new equal state.
     */
    private static Hashtable<State, State> seenStates;
    private static Stack<State> pendingStates;
    private static Type methodResultType;
    private static TypeClass currentClass;
    private static int methodInitStatus;

    /**
     * Checks a call's receiver and arguments, pops them and pushes the normalized result, if there
     * is one. Example: a receiver plus two one-word arguments with sp 5: the receiver is read at
     * index 2, the arguments at 3 and 4, sp drops to 2, and a short result makes it 3.
     */
    private static int matchArgumentsAndPushResult(Type[] stack, int sp, TypeMethod mty, 
			 TypeClass selfty, int initStatus, boolean isExternalProtected) {
        int numArgs = mty.args.length;
        if (selfty != null)
            numArgs += 1;
	if (sp < numArgs) {
        throw new VerifierError("AbstrInterp.48");
    }
	int i = 0;
	// Reset at every call, so initializeInstance never sees the receiver of an earlier call.
	actualSelfType = null;
        if (selfty != null) {	    
	    Type ty = stack[sp-numArgs];
	    boolean matched = false;
	    switch (initStatus) { 
		case REGULAR_METHOD:
		    matched = ty.isSubtype(selfty);
		    break;
		case INIT_METHOD:
		    // A regular method's call to an init method needs an uninitialized object of exactly
		    // the called class, such as one made by the object-creation instruction.
		    matched = (ty instanceof TypeInit && 
			((TypeInit) ty).classref == selfty.classref);
		    actualSelfType = ty;
		    break;
		case INIT_METHOD_IN_INITIALIZER:
		    if (!(ty instanceof TypeInit)) {
                    throw new VerifierError("AbstrInterp.49");
                }
		    // Inside a constructor, the method's own receiver may be passed to the init method of
		    // its class or of a superclass, which counts as the required super or this call. Any
		    // other uninitialized object needs an exact class match.
		    if (((TypeInit)ty).isInitEntryPointType()) {
			matched = Classref.isSameOrSuper(((TypeInit)ty).classref, selfty.classref);
			if (matched) {
                superInitCalled = true;
            }
		    } else {
			matched = (((TypeInit) ty).classref == selfty.classref);
		    }
		    actualSelfType = ty;
		    break;
	    }
	    if (!matched) {
            throw new VerifierError("AbstrInterp.49");
        }
	    if (isExternalProtected) {
		if (initStatus == REGULAR_METHOD) {
                    checkProtectedAccess(ty);
		} else if (!Classref.isSubclass(((TypeInit)ty).classref, currentClass.classref)) {
		    throw new VerifierError("AbstrInterp.52");
                }
	    }
	    i = 1;
        }
	for (int j = 0; j <  mty.args.length; j++) {
	    Type actualTy = stack[sp-numArgs+i];
	    // Declared argument types are normalized before isSubtype, in the same way as the
	    // entry-state locals.
	    Type expectedTy = mty.args[j].normalize();
	    if (!actualTy.isSubtype(expectedTy)) {
			throw new VerifierError("AbstrInterp.50", j, expectedTy, actualTy);
	    }
	    i++;
	}
	sp -= numArgs;
        if (mty.res != Type.Void) {
            sp = push(stack, sp, mty.res.normalize());
        }
        return sp;
    } 

    /**
     * Returns a copy of the first n slots of ty in which every entry equal to actualSelfType
     * becomes an initialized TypeClass of the same class; it requires actualSelfType to be a
     * TypeInit.
     */
    private static Type[] initializeInstance(Type[] ty, int n) {
	Type[] newty = ty.clone();
	Type initialized = new TypeClass(((TypeInit) actualSelfType).classref);
	for (int i = 0; i < n; i++) {
	    if (actualSelfType.equals(newty[i])) {
		newty[i] = initialized;
	    }
	}
	return newty;
    }
    
    /**
     * States may share a locals array, so a store writes into a copy and leaves earlier states as
     * they were.
     */
    private static Type[] updateLocals(Type[] oldLocals, int idx, Type ty) {
	Type[] newLocals = oldLocals.clone();
	newLocals[idx] = ty;
	return newLocals;
    }
    
    private static Type[] updateLocals(Type[] oldLocals, int idx, Type ty1, Type ty2) {
	Type[] newLocals = oldLocals.clone();
	newLocals[idx] = ty1;
	newLocals[idx+1] = ty2;
	return newLocals;
    }

    /**
     * Resolves the type descriptor attached to a constant pool index, normalized for comparison.
     */
    private static Type findCpoolReferenceType(int idx) {
	int tyIdx = Cap.typeDescr.constantPoolType(idx);
	Safeptr ty = Cap.typeDescr.at(tyIdx);
	return Type.parseCap(ty).normalize();
    }

    private static TypeMethod findCpoolReferenceMethodtype(int idx) {
	int tyIdx = Cap.typeDescr.constantPoolType(idx);
	Safeptr ty = Cap.typeDescr.at(tyIdx);
	return TypeMethod.parseCap(ty);
    }

    /**
     * Gives the class a constant pool reference belongs to. Tags 2 to 4 carry the class directly.
     * Tag 7 carries it for external static references, while for internal ones it is found from
     * the method descriptor at the method offset. Any other tag is rejected.
     */
    private static TypeClass findCpoolReferenceClass(int idx) {
	ConstantPoolEntry cp = Cap.constantPoolComp.entry(idx);
	switch (cp.tag()) {
	case 2:
	case 3:
	case 4:
	    return new TypeClass(cp.classRefVirtualRef());
	case 7:
	    {
		if (cp.isExternalStaticRef()) {
		    return new TypeClass(cp.classStaticRef());
		}
		ClassAndMethodDescriptor cmdesc = Methodref.findDescr(cp.internalStaticRef());
		return new TypeClass((cmdesc.classDescr.thisClass()));
	    }
	default:
	    throw new VerifierError("AbstrInterp.51");
	}
    }

    private static int findCpoolReferenceClassref(int idx) {
	ConstantPoolEntry cp = Cap.constantPoolComp.entry(idx);
	return cp.classRef();
    }
    
    // Check that no uninitialized instance occurs in the locals
    // or in the stack below sp.
    private static void checkUninitialized(Type[] locals, Type[] stack, int sp) {
	// Locals are checked over the whole array; the stack only up to sp, because words above it are
	// dead.
	for (int i = 0; i < locals.length; i++) {
	    Type l = locals[i];
	    if (l != null && l instanceof TypeInit) {
		throw new VerifierError("AbstrInterp.110", i, l);
	    }
	}
	for (int i = 0; i < sp; i++) {
	    Type s = stack[i];
	    if (s instanceof TypeInit) {
		throw new VerifierError("AbstrInterp.111", i, s);
	    }
	}
    }

    /**
     * Protected members may be reached only through a reference whose type is a subtype of the
     * class being verified.
     */
    private static void checkProtectedAccess(Type tyObj) {
	if (!tyObj.isSubtype(currentClass)) {
	    throw new VerifierError("AbstrInterp.52");
	}
    }

    /**
     * Records a successor state. A new state is stored and queued as it is. If an equal state was
     * seen before, the two are merged slot by slot, and the result replaces the old entry and is
     * queued again only when some old type widened.
     */
    private static void enterState(int pc, Contour contour, Type[] locals, Type[] stack, int sp) {
	boolean cloneCreated = false;
	State newstate = new State(pc, contour, locals, stack, sp);
	State oldstate = seenStates.get(newstate);
	if (oldstate == null) {
	    seenStates.put(newstate, newstate);
	    pendingStates.push(newstate);
			
	} else {
	    boolean unchanged = true;
	    Type oldty, newty, mergedty;
	    // Every path into a state must leave the same stack depth; a mismatch cannot be merged.
	    if (oldstate.sp != newstate.sp) {
            	    throw new VerifierError("AbstrInterp.100", oldstate.sp, newstate.sp);
	    }
	    // A local whose old type is null stays null. Otherwise it gets the lub of both types, or
	    // null if there is none or the new type is null, so an unmergeable local becomes unusable
	    // instead of failing.
	    for (int i = 0; i < oldstate.locals.length; i++) {
			oldty = oldstate.locals[i]; 
			newty = newstate.locals[i];
			if (oldty != null) {
				mergedty = (newty != null) ? oldty.lub(newty) : null;
				// The incoming arrays may be shared with other states, so the first merged value
				// that differs from the incoming one forces a private copy before any write.
				if (!cloneCreated && ((newty == null && mergedty != null) ||
							(newty != null && !newty.equals(mergedty)))) {
					newstate.locals = newstate.locals.clone();
					cloneCreated = true;
				}
				newstate.locals[i] = mergedty;
				// unchanged compares against the old recorded types: once a merge widens any of
				// them, the merged state must be analysed again.
				unchanged = unchanged && oldty.equals(mergedty);
			} else if (newty != null) {
				if (!cloneCreated) {
					newstate.locals = newstate.locals.clone();
					cloneCreated = true;
				}
				newstate.locals[i] = null;
			}
	    }
	    cloneCreated = false;
	    for (int i = 0; i < oldstate.sp; i++) {
			oldty = oldstate.stack[i]; 
			newty = newstate.stack[i];
			// Stack words, unlike locals, must have a common supertype; if lub gives null the
			// paths disagree and verification fails.
			mergedty = oldty.lub(newty);
			if (mergedty == null) {
				throw new VerifierError("AbstrInterp.101", i, oldty, newty);
			}
			if (!cloneCreated && !mergedty.equals(newty)) {
				newstate.stack = newstate.stack.clone();
				cloneCreated = true;
			}
			newstate.stack[i] = mergedty;
			unchanged = unchanged && oldty.equals(mergedty);
	    }
	    // Queuing only widened states bounds the work, since each slot can only move up the type
	    // lattice a limited number of times.
	    if (!unchanged) {
			seenStates.put(newstate, newstate);
			pendingStates.push(newstate);
	    } 
	}
    }
}
