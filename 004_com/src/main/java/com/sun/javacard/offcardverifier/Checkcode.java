/*
 * Verifies one method's bytecode before it is run, failing with a VerifierError on the first rule
 * broken. typecheck reads the method header, checks the parameter count against the method's type,
 * and decodes the bytecode into an array indexed by byte offset. It then runs staticCheck over
 * each instruction and checkExnHandlers over the method's handler entries. staticCheck checks
 * operand indices, branch targets, constant pool tags and access rights against the shared Cap
 * components. checkExnHandlers attaches handler chains to the covered instructions, and only after
 * that is AbstrInterp.simulate run for type checking.
 */
package com.sun.javacard.offcardverifier;

/**
Bytecode and static type verifier.
**/
class Checkcode {

  /**
  Bytecode and static type verifier.
  @param cdesc the descriptor of the current class.
  @param mdesc the descriptor of the current method.
  @param minfo the method_info structure of the current method.
  */
  static void typecheck(ClassDescriptor cdesc, MethodDescriptor mdesc,
			MethodInfo minfo) {
    // Bit 0x8 of the method_info flags selects the header layout, and in both layouts maxLocals
    // counts the parameters plus the extra locals.
    int maxStack, numParams, maxLocals;
    Safeptr startCode;
    if ((minfo.flags() & 0x8) == 0) {
      // compact method header
      maxStack = minfo.maxStackCompact();
      numParams = minfo.numArgsCompact();
      maxLocals = numParams + minfo.maxLocalsCompact();
      startCode = minfo.bytecodeCompact();
    }
    else {
      // extended method header
      maxStack = minfo.maxStackExtended();
      numParams = minfo.numArgsExtended();
      maxLocals = numParams + minfo.maxLocalsExtended();
      startCode = minfo.bytecodeExtended();
    }
    int codeLen = mdesc.bytecodeCount();
    int firstExnHandler = mdesc.exnHandlerIndex();
    int numExnHandler = mdesc.exnHandlerCount();
    int flags = mdesc.flags();
    // The method's declared argument and result types come from its type descriptor, and
    // staticCheck and the simulation rely on them later.
    TypeMethod mty = TypeMethod.parseCap(Cap.typeDescr.at(mdesc.type()));
    {
      // work out number of actual parameters
      int numArgs = mty.args.length;
      // For an instance method the receiver takes a slot, so two declared args with flag 0x8 clear
      // give numArgs 3, and that must equal the header's parameter count.
      if ((flags & 8) == 0) numArgs++; // method not static -- this
      if (numParams != numArgs)
        throw new VerifierError("Checkcode.1");
    }
    // Local slots are addressed with one-byte indices, so more than 255 slots is rejected before
    // any index is checked against maxLocals.
    if (maxLocals > 255)
      throw new VerifierError("Checkcode.41");
    // Slot n of instrs holds the instruction starting at byte offset n, and offsets that fall
    // inside an instruction hold null, so the branch and handler checks can test instruction
    // boundaries with a null test.
    Instr[] instrs = Instr.instrsBetween(startCode, codeLen);
    // The static checks and handler attachment must finish before simulate, because the simulation
    // walks these instructions and their handler chains.
    staticCheck(cdesc, instrs, maxLocals, mty, flags);
    checkExnHandlers(Cap.extended ? mdesc.methodBlock() : 0,
      startCode, instrs, firstExnHandler, numExnHandler);
    TypeClass tySelf;
    // Static methods have no receiver, so tySelf is null for them, while the current class is
    // still passed separately as the last argument of simulate.
    if ((flags & 8) == 0) tySelf = new TypeClass(cdesc.thisClass());
    else tySelf = null;
    boolean isInit = (flags & 0x80) != 0;
    if (Verifier.printTrace)
      System.out.println("** Verifying method "+minfo.toString());
    AbstrInterp.simulate(instrs, maxStack, maxLocals, mty,
      tySelf, isInit, new TypeClass(cdesc.thisClass()));
  }

  /**
   * Walks the instructions by byte offset, checking each opcode's operands without tracking types,
   * and records int usage in Cap.headerComp along the way.
   */
  private static void staticCheck(ClassDescriptor thisClass, Instr[] instrs,
				  int maxLocals, TypeMethod methodType,
  				  int methodFlags) {
    int pc, kind;
    for (pc = 0; pc < instrs.length;) {
      try {
	Instr i = instrs[pc];
        // Any opcode marked in instrInt makes the component header record that ints are used.
        if (Instr.instrInt[i.opcode]) Cap.headerComp.useInts();
	// Check index arguments:
	switch(i.opcode) {
	default: break;
	// single-slot local variable index
	case 21:
	case 22:
	case 24:
	case 25:
	case 26:
	case 27:
	case 28:
	case 29:
	case 30:
	case 31:
	case 40:
	case 41:
	case 43:
	case 44:
	case 45:
	case 46:
	case 47:
	case 48:
	case 49:
	case 50:
	case 89:
	case 114:
	case 150:
	  // A one-slot index must lie in 0..maxLocals-1.
	  if (i.arg >= maxLocals)
	    throw new VerifierError("Checkcode.3",i.arg);
	  break;
	// two-slot local variable index
	case 23:
	case 32:
	case 33:
	case 34:
	case 35:
	case 42:
	case 51:
	case 52:
	case 53:
	case 54:
	case 90:
	case 151:
	  // Two-slot access needs both arg and arg+1 in range, so with maxLocals 5 an index of 4 fails
	  // because 5 >= 5.
	  if (i.arg+1 >= maxLocals)
	    throw new VerifierError("Checkcode.4",i.arg);
	  break;
	case 63:
	  {
	    int m = i.arg, n = i.arg2;
	    // With int support mMax is 4, so m=2 accepts n=0 or n in 2..6, and m=2,n=7 fails; without
	    // int support m must be 1 or 2.
	    int mMax = Cap.headerComp.supportInts ? 4 : 2;
	    if (!(m >= 1 && m <= mMax && (n == 0 || n >= m && n <= m+mMax)))
	      throw new VerifierError("Checkcode.5",m,n);
	    break;
	  }
	case 64:
	  {
	    int m = i.arg, n = i.arg2;
	    // Both operands must be 1, or with int support 1 or 2.
	    int mnMax = Cap.headerComp.supportInts ? 2 : 1;
	    if (!(m >= 1 && m <= mnMax && n >= 1 && n <= mnMax))
	      throw new VerifierError("Checkcode.6",m,n);
	    break;
	  }
	// branches
	case 96:
	case 97:
	case 98:
	case 99:
	case 100:
	case 101:
	case 102:
	case 103:
	case 104:
	case 105:
	case 106:
	case 107:
	case 108:
	case 109:
	case 110:
	case 111:
	case 112:
	case 113:
	case 152:
	case 153:
	case 154:
	case 155:
	case 156:
	case 157:
	case 158:
	case 159:
	case 160:
	case 161:
	case 162:
	case 163:
	case 164:
	case 165:
	case 166:
	case 167:
	case 168:
	  checkBranchTarget(instrs, pc, i.arg);
	  break;
	case 115:
	case 116: {
	  InstrTableSwitch it = (InstrTableSwitch)i;
	  // The range must be non-empty and have fewer than 65536 entries, so low 0 with high 65535
	  // passes but high 65536 fails.
	  if (it.high < it.low || it.high - it.low >= 0x10000)
	    throw new VerifierError("Checkcode.7");
	  checkBranchTarget(instrs, pc, it.dfl);
	  for (int offset : it.offsets)
	    checkBranchTarget(instrs, pc, offset);
	  break;
	}
	case 117:
	case 118: {
	  InstrLookupSwitch il = (InstrLookupSwitch)i;
	  if (il.ncases >= 0x10000)
	    throw new VerifierError("Checkcode.8");
	  checkBranchTarget(instrs, pc, il.dfl);
	  for (int n = 0; n < il.ncases; n++)
	    checkBranchTarget(instrs, pc, il.offsets[n]);
	  // Keys must rise strictly, so keys 1,3,3 fail at n=2.
	  for (int n = 1; n < il.ncases; n++)
	    if (il.keys[n-1] >= il.keys[n])
	      throw new VerifierError("Checkcode.37");
	  break;
	}
	case 119:
	  // Each return opcode among 119 to 122 is matched against the declared result type: a class
	  // or array for 119, short, byte or boolean for 120, int for 121 and void for 122.
	  if (!(methodType.res instanceof TypeClass) &&
	      !(methodType.res instanceof TypeArray))
	    throw new VerifierError("Checkcode.9",methodType.res);
	  break;
	case 120:
	  if (!(methodType.res.equals(Type.Short)) &&
	      !(methodType.res.equals(Type.Byte)) &&
	      !(methodType.res.equals(Type.Boolean)))
	    throw new VerifierError("Checkcode.10",methodType.res);
	  break;
	case 121:
	  if (!(methodType.res.equals(Type.Int)))
	    throw new VerifierError("Checkcode.11",methodType.res);
	  break;
	case 122:
	  if (!(methodType.res.equals(Type.Void)))
	    throw new VerifierError("Checkcode.12",methodType.res);
	  break;
	// static field access
	case 123:
	case 124:
	case 125:
	case 126:
	case 127:
	case 128:
	case 129:
	case 130:
	  {
	    int idx = i.arg;
	    // The low two bits pick the value kind passed to staticCheckFieldref, so 126 gives 3 and
	    // 127 wraps back to 0, making 127 to 130 the writing forms.
	    kind = (i.opcode - 123) & 3;
  	    // Static field access needs a constant pool entry with tag 5, while instance field access
  	    // further down needs tag 2.
  	    if (checkCpoolIndex(idx) != 5)
	      throw new VerifierError("Checkcode.22");
	    staticCheckFieldref(idx, kind);
	    checkAccessStaticField(thisClass, idx,
	      i.opcode == 127 || i.opcode == 128 || i.opcode == 129 || i.opcode == 130);
	    break;
	  }
	// instance field access
	case 131:
	case 132:
	case 133:
	case 134:
	case 135:
	case 136:
	case 137:
	case 138:
	  {
	    int idx = i.arg;
	    kind = (i.opcode - 131) & 3;
  	    if (checkCpoolIndex(idx) != 2)
	      throw new VerifierError("Checkcode.23");
	    staticCheckFieldref(idx, kind);
	    checkAccessInstanceField(thisClass, idx,
	      i.opcode == 135 || i.opcode == 136 || i.opcode == 137 || i.opcode == 138);
	    break;
	  }
	case 139:
  	  // Opcode 139 needs tag 3, and 141 further down needs tag 6.
  	  if (checkCpoolIndex(i.arg) != 3)
	    throw new VerifierError("Checkcode.13");
	  checkAccessVirtualMethod(thisClass, i.arg);
	  break;
	case 140:
	  // Opcode 140 accepts either tag 4, checked as a call on the current class, or tag 7, checked
	  // like a static call.
	  switch (checkCpoolIndex(i.arg)) {
	  case 4:
	    checkAccessSuperMethod(thisClass, i.arg);
	    break;
	  case 7:
	    checkAccessStaticMethod(thisClass, i.arg);
	    break;
	  default:
	    throw new VerifierError("Checkcode.14");
	  }
	  break;
	case 141:
  	  if (checkCpoolIndex(i.arg) != 6)
	    throw new VerifierError("Checkcode.15");
	  checkAccessStaticMethod(thisClass, i.arg);
	  break;
	case 142:
	  if (checkCpoolIndex(i.arg) != 1)
	    throw new VerifierError("Checkcode.16");
	  checkAccessClassref(thisClass, i.arg);
	  break;
	case 143:
	case 145:
	  if (checkCpoolIndex(i.arg) != 1)
	    throw new VerifierError("Checkcode.17");
	  checkAccessClassref(thisClass, i.arg);
	  break;
	case 144:
	  {
	    int kind2 = i.arg;
	    // Only 10 to 13 are valid here, and 13 also counts as int usage.
	    if (kind2 < 10 || kind2 > 13)
	      throw new VerifierError("Checkcode.18",kind2);
	    if (kind2 == 13) Cap.headerComp.useInts();
	    break;
	  }
	case 148:
	case 149:
	  {
	    int kind2 = i.arg;
	    if (!(kind2 == 0 || kind2 >= 10 && kind2 <= 14))
	      throw new VerifierError("Checkcode.19");
	    // Kinds 0 and 14 take a class reference in arg2, while kinds 10 to 13 require arg2 to be
	    // zero.
	    if (kind2 == 0 || kind2 == 14) {
	      if (checkCpoolIndex(i.arg2) != 1)
	        throw new VerifierError("Checkcode.20");
	      checkAccessClassref(thisClass, i.arg2);
	    }
	    else
	      if (i.arg2 != 0)
	        throw new VerifierError("Checkcode.21");
	    if (kind2 == 13) Cap.headerComp.useInts();
	    break;
	  }
	// wide instance field access
	case 169:
	case 170:
	case 171:
	case 172:
	case 177:
	case 178:
	case 179:
	case 180:
	  {
	    int idx = i.arg;
	    kind = (i.opcode - 169) & 3;
  	    if (checkCpoolIndex(idx) != 2)
	      throw new VerifierError("Checkcode.24");
	    staticCheckFieldref(idx, kind);
	    checkAccessInstanceField(thisClass, idx,
	      i.opcode == 177 || i.opcode == 178 || i.opcode == 179 || i.opcode == 180);
	    break;
	  }
	// field access on this, only allowed in non-static methods
	case 173:
	case 174:
	case 175:
	case 176:
	case 181:
	case 182:
	case 183:
	case 184:
	  {
	    // Flag 0x8 marks a static method, which has no receiver for these opcodes to use.
	    if ((methodFlags & 0x8) != 0)
	      throw new VerifierError("Checkcode.40");
	    int idx = i.arg;
	    kind = (i.opcode - 173) & 3;
  	    if (checkCpoolIndex(idx) != 2)
	      throw new VerifierError("Checkcode.26");
	    staticCheckFieldref(idx, kind);
	    checkAccessInstanceField(thisClass, idx,
	      i.opcode == 181 || i.opcode == 182 || i.opcode == 183 || i.opcode == 184);
	    break;
	  }
	}
	// Advancing by the instruction length lands pc on the next non-null slot of instrs.
	pc = pc + i.length();
      }
      catch (VerifierError e) {
	// Errors from every check, helpers included, are rethrown with the failing pc attached.
	throw new VerifierError("Checkcode.27",pc,e.getMessage());
      }
    }
    // The loop stops once pc reaches or passes the end, so any value other than an exact match
    // means the last instruction runs past the code.
    if (pc != instrs.length)
      throw new VerifierError("Checkcode.28");
  }

  /**
   * Checks each handler entry of the method and prepends an ExnHandler to every instruction in its
   * range, so for each instruction the handler processed last heads the chain.
   */
  private static void checkExnHandlers(int blockIndex, Safeptr startCode, Instr[] instrs,
				       int firstExnHandler, int numExnHandlers) {
    for (int i = 0; i < numExnHandlers; i++) {
      ExnHandlerInfo exn = Cap.methodComp.exceptionHandler(blockIndex, firstExnHandler+i);
      Safeptr startPc = Cap.methodComp.methodCode(exn.startOffset());
      checkExnTarget(instrs, startCode, startPc);
      Safeptr endPc =  Cap.methodComp.methodCode(exn.endOffset());
      // special case: end of exception handler is last code address (probably out of range)
      if (endPc.ofs != startCode.ofs + instrs.length)
	checkExnTarget(instrs, startCode, endPc);
      Safeptr handlerPc = Cap.methodComp.methodCode(exn.handlerOffset());
      checkExnTarget(instrs, startCode, handlerPc);
      int hdlrType = exn.catchType();
      if (hdlrType == 0) {
	// Catch type 0 catches Classref.throwable, and it is rejected when entry 0 of the constant
	// pool is itself a class reference to a Throwable subclass.
	if (checkCpoolIndex(0) == 1 &&
	  Classref.isSubclass(Cap.constantPoolComp.entry(0).classRef(),
  	                      Classref.throwable)) {
	  throw new VerifierError("Checkcode.43",firstExnHandler+i);
	}
      }
      else {
	if (checkCpoolIndex(hdlrType) != 1)
	  throw new VerifierError("Checkcode.29",hdlrType,exn);
	if (!Classref.isSubclass(Cap.constantPoolComp.entry(hdlrType).classRef(),
				Classref.throwable))
	  throw new VerifierError("Checkcode.38",firstExnHandler+i);
      }
      int hdlrClass = hdlrType != 0 ? Cap.constantPoolComp.entry(hdlrType).classRef()
				    : Classref.throwable;
      // The range is half-open from start to end, and offsets are rebased on startCode to index
      // instrs, so null slots inside multi-byte instructions are skipped.
      for (int j = startPc.ofs; j < endPc.ofs; j++) {
	Instr instr = instrs[j-startCode.ofs];
	if (instr != null)
	  instr.handler = new ExnHandler(handlerPc.ofs-startCode.ofs, hdlrClass, instr.handler);
      }
    }
  }

  /**
   * displ is relative to the branching instruction, so pc 10 with displ -4 targets offset 6, which
   * must start an instruction.
   */
  private static void checkBranchTarget(Instr[] instrs, int pc, int displ) {
    int target = pc+displ;
    if (!(target >= 0 && target < instrs.length && instrs[target] != null))
      throw new VerifierError("Checkcode.30",target,pc);
  }

  /**
   * Handler offsets are absolute in the method component, so they are rebased on the method's
   * first bytecode before the bounds test.
   */
  private static void checkExnTarget(Instr[] instrs, Safeptr startCode, Safeptr pc) {
    int target = pc.ofs-startCode.ofs;
    if (!(target >= 0 && target < instrs.length && instrs[target] != null))
      throw new VerifierError("Checkcode.31",target);
  }

  /**
   * Rejects indices at or beyond the pool count and returns the entry's tag for the caller to
   * compare.
   */
  private static int checkCpoolIndex(int idx) {
    if (idx >= Cap.constantPoolComp.count())
      throw new VerifierError("Checkcode.32",idx);
    return Cap.constantPoolComp.entry(idx).tag();
  }

  private static void staticCheckFieldref(int idx, int kind) {
    Safeptr typ = Cap.typeDescr.at(Cap.typeDescr.constantPoolType(idx));
    // The third nibble of the field's type descriptor holds the type code matched against the
    // access kind.
    int t = typ.nibble(2);
    switch (kind) {
    case 0:     // reference or array
      if (t == 6 || t >= 10 && t <= 14) return;
      break;
    case 1:     // boolean or byte
      if (t == 2 || t == 3) return;
      break;
    case 2:     // short
      if (t == 4) return;
      break;
    case 3:     // int
      if (t == 5) return;
      break;
    default: break;
    }
    throw new VerifierError("Checkcode.33");
  }

  // ---------------------------------------------------------------------------
  // access checks

  private static void canAccess(int flags, int user, int provider) {
    // The flags are tested in the order public, private, protected, then package; a private member
    // is reachable only from the same class, and protected and package members of non-external
    // classes are always reachable.
    if ((flags & 0x1) != 0) // PUBLIC access
      return;
    else if ((flags & 0x2) != 0) { // PRIVATE access
      if (user == provider)
        return;
      else
	throw new VerifierError("Checkcode.34",provider,user);
    }
    else if ((flags & 0x4) != 0) { // PROTECTED access
      if (!Classref.isExternal(provider))
	return;
      if (Classref.isSubclass(user, provider))
	return;
      else
	throw new VerifierError("Checkcode.35",provider,user);
    }
    else {
      // PACKAGE access
      if (!Classref.isExternal(provider))
	return;
      else
	throw new VerifierError("Checkcode.36",provider,user);
    }
  }

  private static void checkAccessClassref(ClassDescriptor user, int idx) {
    int provider = Cap.constantPoolComp.entry(idx).classRef();
    int flags = Classref.checkAndGetAccessFlags(provider);
    // Only the public bit is kept, so a class reference that is not public falls to the package
    // rule and passes only when the provider is not external.
    canAccess(flags & 0x1, user.thisClass(), provider);
 }

  private static void checkAccessInstanceField(ClassDescriptor user, int idx, boolean write) {
    ConstantPoolEntry entry = Cap.constantPoolComp.entry(idx);
    int provider = entry.classRefVirtualRef();
    FieldTypeAndFlags ftyf = Fieldref.findByToken(provider, entry.tokenVirtualRef(),false);
    canAccess(ftyf.flags, user.thisClass(), provider);
    // A write to a field with flag 0x10 set is allowed only from the class that declares it, after
    // the normal access check.
    if (write && ((ftyf.flags & 0x10) != 0) && user.thisClass() != provider)
      throw new VerifierError("Checkcode.42");
  }

  private static void checkAccessVirtualMethod(ClassDescriptor user, int idx) {
    ConstantPoolEntry entry = Cap.constantPoolComp.entry(idx);
    int provider = entry.classRefVirtualRef();
    MethodTypeAndFlags mtyf = Methodref.findByToken(provider, entry.tokenVirtualRef(), false);
    canAccess(mtyf.flags, user.thisClass(), provider);
}

  private static void checkAccessSuperMethod(ClassDescriptor user, int idx) {
    ConstantPoolEntry entry = Cap.constantPoolComp.entry(idx);
    int provider = entry.classRefVirtualRef();
    // The call must name the current class before the method lookup runs.
    if (!(provider == user.thisClass()))
      throw new VerifierError("Checkcode.44");
    MethodTypeAndFlags mtyf = Methodref.findByToken(provider, entry.tokenVirtualRef(), false);
    canAccess(mtyf.flags, user.thisClass(), provider);
  }

  private static void checkAccessStaticField(ClassDescriptor user, int idx, boolean write) {
    ConstantPoolEntry entry = Cap.constantPoolComp.entry(idx);
    int provider, flags;
    // External entries are resolved by class and token, while internal ones go through the field's
    // descriptor to find the owning class and flags.
    if (entry.isExternalStaticRef()) {
      provider = entry.classStaticRef();
      FieldTypeAndFlags ftyf = Fieldref.findByToken(provider, entry.tokenStaticRef(), true);
      flags = ftyf.flags;
    }
    else {
      ClassAndFieldDescriptor cf = Fieldref.findDescr(entry.internalStaticRef());
      provider = cf.classDescr.thisClass();
      flags = cf.fieldDescr.flags();
    }
    canAccess(flags, user.thisClass(), provider);
    // Unlike instance fields, a static field with flag 0x10 set cannot be written from any class,
    // the declaring class included.
    if (write && ((flags & 0x10) != 0))
      throw new VerifierError("Checkcode.39");
  }

  private static void checkAccessStaticMethod(ClassDescriptor user, int idx) {
    ConstantPoolEntry entry = Cap.constantPoolComp.entry(idx);
    int provider, flags;
    if (entry.isExternalStaticRef()) {
      provider = entry.classStaticRef();
      MethodTypeAndFlags mtyf = Methodref.findByToken(provider, entry.tokenStaticRef(), true);
      flags = mtyf.flags;
    }
    else {
      ClassAndMethodDescriptor cm = Methodref.findDescr(entry.internalStaticRef());
      provider = cm.classDescr.thisClass();
      flags = cm.methodDescr.flags();
    }
    canAccess(flags, user.thisClass(), provider);
  }
}
