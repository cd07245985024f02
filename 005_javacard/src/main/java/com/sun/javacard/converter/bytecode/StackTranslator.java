/*
 * Turns the stack-manipulation opcodes it accepts into Java Card stack instructions and replays
 * each one on the converter's OperandStack. This keeps entry types, contexts and origins accurate
 * for later translators. The operand forms 63 and 64 pack two slot counts into one operand as
 * stype << 4 | dtype, computed from entry sizes before the stack changes. Each duplicated entry is
 * a clone that takes the current context. A clone of a type 1 or 2 entry also records where the
 * value first came from: the original's origin if set, otherwise its context.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.jcvm.code.Attribute;
import com.sun.javacard.jcvm.code.OperandInstruction;
import com.sun.javacard.jcvm.code.SimpleInstruction;

final class StackTranslator
    extends InstructionTranslator {

    //----------------------------------------------
    // Construction
    //----------------------------------------------

    public StackTranslator(ConverterContext context,
                           BlockContext blockContext) {
        super(context, blockContext);
    }


    //----------------------------------------------
    // Public methods
    //----------------------------------------------

    @Override
    public final Attribute translate() {

        // Holds the second instruction when case 88 needs two, one for each popped entry.
        Attribute sub;

        int opc = instruction.getOpcode();

        switch(opc) {

        // Pops the top two entries. When neither is type 3, a single 60 covers both. Otherwise
        // each entry gets its own instruction, 60 for type 3 and 59 for other types, with the top
        // entry's instruction first.
        case 88: {
            StackEntry entry =
                stack.pop();
            StackEntry new_entry =
                stack.pop();
            if(!(new_entry.getType()
                 == 3
                 || entry.getType()
                 == 3)){
                // both normal entries
                result = new SimpleInstruction(60);
            }
            else {
                // at least one of them remote: one pop per entry
                if(entry.getType()
                   == 3){
                    result = new SimpleInstruction(60);
                } else {
                    result = new SimpleInstruction(59);
                }
                if(new_entry.getType()
                   == 3){
                    sub = new SimpleInstruction(60);
                } else {
                    sub = new SimpleInstruction(59);
                }
                // The two instructions are linked in both directions so they are emitted as one
                // chain.
                result.setNext(sub);
                sub.setPrevious(result);
            }
            break; }


        /* POP --> pop */
        case 87: {
            // A type 3 entry needs instruction 60, any other type needs 59.
            StackEntry entry =
                stack.pop();
            if(entry.getType() ==
               3){
                result = new SimpleInstruction(60);
            } else {
                result = new SimpleInstruction(59);
            }
            break; }

        /* DUP --> dup or dup2 */
        case 89: {
            // The type check reads the entry before duplicate copies it, so the choice between 62
            // and 61 depends on the entry as it stood.
            StackEntry entry1 =
                stack.peek(1);
            if(entry1.getType() ==
               3) {
                result = new SimpleInstruction(62);
            } else {
                result = new SimpleInstruction(61);
            }
            stack.duplicate(context);
            break; }

        /* DUP_X1 --> dup_x1 & friends */
        case 90: {
            StackEntry v1 =
                stack.peek(1);
            StackEntry v2 =
                stack.peek(2);
            int stype = v1.getSize();
            // Two entries of size 1 give stype 1 and dtype 2, so the operand is 1 << 4 | 2 = 18.
            int dtype = v1.getSize() + v2.getSize();

            result = new OperandInstruction(
                63,
                stype << 4 | dtype);

            //---------------------------------
            // Change the stack
            //---------------------------------

            ConverterContext ctx = context;
            OperandStack s = stack;
            // Popping v1 and v2 and then pushing the clone, v2 and the original v1 leaves clone,
            // v2, v1 from bottom to top. The copy sits beneath the second entry.
            StackEntry _v1 =
                s.pop();
            StackEntry _v2 =
                s.pop();
            StackEntry _v1_new = (StackEntry)
                _v1.clone();

            _v1_new.setContext(ctx);
            if(_v1.getType() == 1
               || _v1.getType()
               == 2) {
                // The origin is carried forward rather than overwritten, so a chain of copies
                // still points back to the first context that produced the value.
                ConverterContext sctx = (_v1.getOrigin() ==
                                         null) ?
                    _v1.getContext() :
                    _v1.getOrigin();
                _v1_new.setOrigin(sctx);
            }
            s.push(_v1_new);
            s.push(_v2);
            s.push(_v1);
            break; }

        case 91: {
            StackEntry v1 =
                stack.peek(1);
            StackEntry v2 =
                stack.peek(2);
            StackEntry v3 =
                stack.peek(3);
            int stype = v1.getSize();
            // Three entries of size 1 give stype 1 and dtype 3, so the operand is 19; the copy
            // ends up beneath the third entry, as clone, v3, v2, v1 upward.
            int dtype = v1.getSize() +
                v2.getSize() + v3.getSize();

            result = new OperandInstruction(
                63,
                stype << 4 | dtype);

            //---------------------------------
            // Change the stack
            //---------------------------------

            ConverterContext ctx = context;
            OperandStack s = stack;
            StackEntry v1_ =
                s.pop();
            StackEntry v2_ =
                s.pop();
            StackEntry v3_ =
                s.pop();
            StackEntry v1_new = (StackEntry)
                v1_.clone();
            v1_new.setContext(ctx);
            if( v1_.getType() == 1 ||
                v1_.getType() == 2) {
                ConverterContext sctx =
                    (v1_.getOrigin() == null) ?
                    v1_.getContext() :
                    v1_.getOrigin();
                v1_new.setOrigin(sctx);
            }
            s.push(v1_new);
            s.push(v3_);
            s.push(v2_);
            s.push(v1_);
            break; }

        case 92: {
            StackEntry v1 =
                stack.peek(1);
            StackEntry v2 =
                stack.peek(2);
            // Sizes totalling 2 use the plain form 62. Any other total uses operand form 63 with
            // dtype 0; a total of 3 gives 3 << 4 = 48.
            int stype = v1.getSize() +
                v2.getSize();
            int dtype = 0;

            if(stype == 2){
                // dup2
                result = new SimpleInstruction(62);
            } else {
                result = new OperandInstruction(
                    63,
                    stype << 4 | dtype);
            }

            //---------------------------------
            // Change the stack
            //---------------------------------

            ConverterContext ctx = context;
            OperandStack s = stack;
            // The entries are only peeked, and the two clones are pushed on top, v2's first, so
            // the stack reads v2, v1, copy of v2, copy of v1 upward.
            StackEntry v1_ =
                s.peek(1);
            StackEntry v2_ =
                s.peek(2);
            StackEntry v1_new = (StackEntry)
                v1_.clone();
            v1_new.setContext(ctx);
            StackEntry v2_new = (StackEntry)
                v2_.clone();
            v2_new.setContext(ctx);
            if( v1_.getType() == 1 ||
                v1_.getType() == 2) {
                ConverterContext sctx =
                    (v1_.getOrigin() == null) ? v1_.getContext() :
                    v1_.getOrigin();
                v1_new.setOrigin(sctx);
            }
            if( v2_.getType() == 1 ||
                v2_.getType() == 2) {
                ConverterContext sctx =
                    (v2_.getOrigin() == null) ? v2_.getContext() :
                    v2_.getOrigin();
                v2_new.setOrigin(sctx);
            }
            s.push(v2_new);
            s.push(v1_new);
            break; }

        case 93: {
            StackEntry v1 =
                stack.peek(1);
            StackEntry v2 =
                stack.peek(2);
            StackEntry v3 =
                stack.peek(3);
            int stype = v1.getSize() +
                v2.getSize();
            // Three entries of size 1 give stype 2 and dtype 3, so the operand is 35. The result
            // bottom to top is copy of v2, copy of v1, v3, v2, v1.
            int dtype = stype + v3.getSize();

            result = new OperandInstruction(
                63, stype << 4 | dtype);

            //---------------------------------
            // Change the stack
            //---------------------------------

            ConverterContext ctx = context;
            OperandStack s = stack;
            StackEntry v1_ =
                s.pop();
            StackEntry v2_ =
                s.pop();
            StackEntry v3_ =
                s.pop();
            StackEntry v1_new = (StackEntry)
                v1_.clone();
            v1_new.setContext(ctx);
            StackEntry v2_new = (StackEntry)
                v2_.clone();
            v2_new.setContext(ctx);
            if( v1_.getType() == 1 ||
                v1_.getType() == 2) {
                ConverterContext sctx =
                    (v1_.getOrigin() == null) ? v1_.getContext() :
                    v1_.getOrigin();
                v1_new.setOrigin(sctx);
            }
            if( v2_.getType() == 1 ||
                v2_.getType() == 2) {
                ConverterContext sctx =
                    (v2_.getOrigin() == null) ? v2_.getContext() :
                    v2_.getOrigin();
                v2_new.setOrigin(sctx);
            }
            s.push(v2_new);
            s.push(v1_new);
            s.push(v3_);
            s.push(v2_);
            s.push(v1_);
            break; }

        case 94: {
            StackEntry v1 =
                stack.peek(1);
            StackEntry v2 =
                stack.peek(2);
            StackEntry v3 =
                stack.peek(3);
            StackEntry v4 =
                stack.peek(4);
            int stype = v1.getSize() + v2.getSize();
            // Four entries of size 1 give stype 2 and dtype 4, so the operand is 36. The pushes
            // leave copy of v2, copy of v1, v4, v3, v2, v1 from bottom to top.
            int dtype = stype + v3.getSize() +
                v4.getSize();

            result = new OperandInstruction(
                63, stype << 4 | dtype);

            //---------------------------------
            // Change the stack
            //---------------------------------
            ConverterContext ctx = context;
            OperandStack s = stack;
            StackEntry v1_ =
                s.pop();
            StackEntry v2_ =
                s.pop();
            StackEntry v3_ =
                s.pop();
            StackEntry v4_ =
                s.pop();
            StackEntry v1_new = (StackEntry)
                v1_.clone();
            v1_new.setContext(ctx);
            StackEntry v2_new = (StackEntry)
                v2_.clone();
            v2_new.setContext(ctx);
            if( v1_.getType() == 1 ||
                v1_.getType() == 2) {
                ConverterContext sctx =
                    (v1_.getOrigin() == null) ? v1_.getContext() :
                    v1_.getOrigin();
                v1_new.setOrigin(sctx);
            }
            if( v2_.getType() == 1 ||
                v2_.getType() == 2) {
                ConverterContext sctx =
                    (v2_.getOrigin() == null) ? v2_.getContext() :
                    v2_.getOrigin();
                v2_new.setOrigin(sctx);
            }
            s.push(v2_new);
            s.push(v1_new);
            s.push(v4_);
            s.push(v3_);
            s.push(v2_);
            s.push(v1_);
            break; }

        case 95: {
            StackEntry v1 =
                stack.peek(1);
            StackEntry v2 =
                stack.peek(2);
            // The top entry's size goes in the high half and the second entry's size in the low
            // half of operand form 64; two size 1 entries give 17.
            int stype = v1.getSize();
            int dtype = v2.getSize();
            result = new OperandInstruction(
                64, stype << 4 | dtype);

            //---------------------------------
            // Change the stack
            //---------------------------------

            ConverterContext ctx = context;
            OperandStack s = stack;
            StackEntry v1_ =
                s.pop();
            StackEntry v2_ =
                s.pop();
            // No clones are made, so both entries keep their contexts and origins; pushing v1 then
            // v2 leaves v2 on top.
            s.push(v1_);
            s.push(v2_);
            break; }
        // Any opcode outside the handled set is an internal error.
        default:
            throw new ConverterFatalError();
        }
        return result;
    }
}
