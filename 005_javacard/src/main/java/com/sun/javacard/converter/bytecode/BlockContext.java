package com.sun.javacard.converter.bytecode;

import com.sun.javacard.classfile3.ClassFile;
import com.sun.javacard.classfile.MethodInfo;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Converts the byte codes of a single Java method and builds its
 * <code>cap</code> method representation.
 */
public final class BlockContext {

	/** Java method being converted. */
	private MethodInfo classInfo;

	/** Data structure for the method and its bytecodes. */
	private com.sun.javacard.cap.MethodInfo methodInfo;

	/** Class file which contains this method. */
	private ClassLinker context;

	/** Data structure which contains the shared conversion state. */
	private PackageLinker settings;

	/** Beginning of the linked list of byte codes. */
	private ConverterContext head;

	/** Data structure which can track the data flow through the byte codes. */
	private FrameState frameTable;

	/** Local variable entries computed by the frame table. */
	private com.sun.javacard.cap.MemberInfo[] fields;

	/** Exception handler table for this method. */
	private com.sun.javacard.cap.ExceptionHandler[] methods;

	/** Number of local variable slots used by the parameters and this. */
	private int paramSlots;

	/** Number of local variables. */
	private int maxLocals;

	/**
	 * Construct a <code>BlockContext</code> for the specified Java method.
	 *
	 * @param classInfo a java method
	 * @param context parent context
	 * @param settings shared conversion state
	 */
	public BlockContext(MethodInfo classInfo, ClassLinker context, PackageLinker settings) {
		this.classInfo = classInfo;
		this.context = context;
		this.settings = settings;
		methodInfo = new com.sun.javacard.cap.MethodInfo(classInfo);
		if (context.getClassData().getMethodTable() != null) {
			methodInfo.setSourceMethod(context.getClassData().getMethodTable().lookup(classInfo.getName(), classInfo.getDescriptor()));
		}
	}

	/**
	 * Return the head of the linked list of compiled byte codes.
	 *
	 */
	public final ConverterContext getHead() {
		return head;
	}

	/**
	 * Return true if the settings request a verified binary.
	 */
	public final boolean hasStackMap() {
		return settings.isVerifyBinary();
	}

	/**
	 * Return the constant pool held by the settings.
	 *
	 */
	public final com.sun.javacard.constpool.ConstantPool getFrameSet() {
		return settings.getLinker();
	}

	/**
	 * Return the Java class name.
	 *
	 */
	public final String getClassName() {
		return context.getClassFile().getName();
	}

	/**
	 * Return the Java method name.
	 *
	 */
	public final String getThisName() {
		return classInfo.getName();
	}

	/**
	 * Return this class in Converter representation.
	 *
	 */
	public final ClassLinker getContext() {
		return context;
	}

	/**
	 * Return global Linker state.
	 *
	 */
	public final PackageLinker getSettings() {
		return settings;
	}

	/**
	 * Return this Java method.
	 *
	 */
	public final MethodInfo getClassInfo() {
		return classInfo;
	}

	/**
	 * Iterate through this method's byte codes and
	 * convert them into the converted byte codes.
	 *
	 * @throws ConverterException flagged error condition
	 */
	public final com.sun.javacard.cap.MethodInfo buildMethodInfo()
	throws ConverterException {
		// check the classes named in the descriptor of this method
		if (((classInfo.isPublic()) || (classInfo.isProtected())) &&
				(context.getClassFile().isPublic())) {
			// The descriptor is scanned for class names: each "L" starts a name that ends at the
			// next ";". For example, "(Ljava/lang/Object;[S)V" yields "java/lang/Object".
			Vector interfaces = new Vector();
			String descriptorVisitor = classInfo.getDescriptor();
			int intStart = -1;
			int intEnd = -1;
			while ((intStart = descriptorVisitor.indexOf("L")) != -1) {
				intEnd = descriptorVisitor.indexOf(";", intStart);
				if (intStart == -1) {
					break;
				}
				String interfaceName = descriptorVisitor.substring(intStart + 1, intEnd);
				// Only the text after the ";" is kept, so the next search starts past the name
				// just taken, and any "L" inside that name is skipped.
				descriptorVisitor = descriptorVisitor.substring(intEnd + 1);
				interfaces.add(interfaceName);
			}
			com.sun.javacard.classfile3.ClassFileSet classSet = settings.getClassFile();
			for (int i = 0; i < interfaces.size(); i++) {
				String interfaceName = interfaces.elementAt(i).toString();
				ClassFile interfaceFile;
				// Only names found in the class set are checked; a name that is not found is not
				// reported here.
				if (((interfaceFile = classSet.findClass(interfaceName)) != null) &&
						(!interfaceFile.isPublic())) {
					String[] args = {
						classInfo.getName(),
								getClassName().replace('/', '.'),
								interfaceName.replace('/', '.'),
					};
					// A public or protected method of a public class may not name a non-public
					// class in its descriptor; conversion stops.
					Log.reportError("subset.55", args);
					throw new ConverterUsageException();
				}
			}
		}
		getThisName();
		// nothing more to do unless full linking is requested
		if (!settings.isFullLink()) {
			return methodInfo;
		}
		com.sun.javacard.instruction.Instruction startInsn;
		// A method without instructions gets empty handler and parameter tables, but it still
		// needs its parameter slot count.
		if ((startInsn = classInfo.getFirstInstruction()) == null) {
			methods = new com.sun.javacard.cap.ExceptionHandler[0];
			methodInfo.setHandlers(methods);
			fields = new com.sun.javacard.cap.MemberInfo[0];
			methodInfo.setParameters(fields);
			for (int i = 0; i < fields.length; i++) {
				if ("I".equals(fields[i].getType())) {
					settings.getClassPool().buildInterfaceTables(true);
				}
			}
			computeParamSlots();
			return methodInfo;
		}
		com.sun.javacard.classfile.attribute.LocalVariableTableAttribute localVariable;
		localVariable = classInfo.getCodeAttribute().getLocalVariableTable();
		// choose a frame state implementation
		if ((!settings.isVerifyBinary()) &&
				(localVariable == null)) {
			// no binary verification and no debug information
			frameTable = new DescriptorFrameState(this);
		} else if ((settings.isVerifyBinary()) &&
				(localVariable == null)) {
			// binary verification but no debug information
			frameTable = new VerifiedFrameState(this);
		} else if ((!settings.isVerifyBinary()) &&
				(localVariable != null)) {
			// no binary verification but debug information
			frameTable = new CodeFrameState(this);
		} else if ((settings.isVerifyBinary()) &&
				(localVariable != null)) {
			// binary verification and debug information
			frameTable = new VerifiedCodeFrameState(this);
		} else {
			// no frame state implementation
			throw new ConverterUsageException();
		}
		// The fields must be set before markJumpTargets, which walks them in debug mode.
		fields = frameTable.computeFrame();
		methodInfo.setParameters(fields);
		for (int i = 0; i < fields.length; i++) {
			// Entries may be null or have no type, so both are checked before comparing. Any local
			// of type "I" turns on interface tables.
			if ((fields[i] != null) &&
					(fields[i].getType() != null) &&
					("I".equals(fields[i].getType()))) {
				settings.getClassPool().buildInterfaceTables(true);
			}
		}
		// builds a doubly linked list by copying the java instructions
		buildNodeList(startInsn);
		// This needs the node list from the line above, because offsets are resolved by walking
		// from head.
		markJumpTargets();
		ExceptionHandlerBuilder tableDelegator = new ExceptionHandlerBuilder(this);
		methods = tableDelegator.build();
		methodInfo.setHandlers(methods);
		boolean exceptionIsStable = false;
		// start with no items on the stack
		head.mergeStackMap(new OperandStack());
		// This is a fixed-point loop. Passes repeat until a whole pass converts no node.
		// Converting a node clears its merged flag, and merging into a successor can set that
		// successor's flag again.
		while (!exceptionIsStable) {
			// assume convergence until a node is converted again
			exceptionIsStable = true;
			// loop over all the byte codes
			ConverterContext converterContext = head;
			while (converterContext != null) {
				try {
					// Handler entries (done flag) never receive a stack from their predecessors.
					// They get one kind 10 entry with no node, and rethrowing from such an entry
					// is a fatal error.
					if ((converterContext.isDone()) &&
							(converterContext.getStackMap() == null)) {
						OperandStack handler = new OperandStack();
						handler.pushNew(10, null);
						converterContext.mergeStackMap(handler);
					}
					if (converterContext.isMerged()) {
						exceptionIsStable = false;
						converterContext.restoreStackMap();
						converterContext.getInstruction();
						// convert the java instruction
						InstructionTranslator convertor = InstructionTranslator.create(converterContext, this);
						try {
							converterContext.mergeStackMap(convertor.convert());
						} catch (ReplacementException ae) {
							// The exception supplies the compiled code, so no stack map is merged
							// from convert. A branch node is inserted only if one is requested,
							// the parent exists, and neither this node nor its parent is already
							// compiled to opcode 94.
							converterContext.setCompiled(ae.getReplacement());
							if ((ae.needsBranch()) &&
									(converterContext.getCompiled().getOpcode() != 94) &&
									(
											(converterContext.getParent() != null) &&
											(converterContext.getParent().getCompiled() != null) &&
											(converterContext.getParent().getCompiled().getOpcode() != 94)
											)) {
								insertBranchBefore(converterContext);
							}
						}
						OperandStack opStack = converterContext.getStackMap();
						// Depth 3 is set on a node named by an unflagged PayloadException. Its top
						// entry, unless already of kind 3, is widened. Either the compiled opcode
						// is rewritten by the fixed pairs below, or a SimpleInsn(92) is placed
						// after the compiled instruction. Then consumeTop makes the entry two
						// cells wide.
						if (converterContext.getDepth() == 3) {
							StackEntry topEntry;
							if ((topEntry = opStack.peekEntry(1)).getKind() != 3) {
								com.sun.javacard.cap.bytecode.Attribute lastInsn;
								if ((lastInsn = converterContext.getCompiled()) == null) {
									// With no compiled code, only kinds 1 and 2 can be widened;
									// any other kind is an internal error.
									if ((topEntry.getKind() == 2) ||
											(topEntry.getKind() == 1)) {
										converterContext.setCompiled(new com.sun.javacard.bytecode.SimpleInsn(92));
									} else {
										throw new ConverterFatalError();
									}
								} else {
									switch (lastInsn.getOpcode()) {
									case 2: {
										lastInsn.setOpcode(9);
										break;
									}
									case 3: {
										lastInsn.setOpcode(10);
										break;
									}
									case 4: {
										lastInsn.setOpcode(11);
										break;
									}
									case 5: {
										lastInsn.setOpcode(12);
										break;
									}
									case 6: {
										lastInsn.setOpcode(13);
										break;
									}
									case 7: {
										lastInsn.setOpcode(14);
										break;
									}
									case 8: {
										lastInsn.setOpcode(15);
										break;
									}
									case 16: {
										lastInsn.setOpcode(18);
										break;
									}
									case 17: {
										lastInsn.setOpcode(19);
										break;
									}
									default: {
										com.sun.javacard.cap.bytecode.Attribute pop2Insn = new com.sun.javacard.bytecode.SimpleInsn(92);
										if (lastInsn == null) {
											converterContext.setCompiled(pop2Insn);
										} else {
											lastInsn.setNext(pop2Insn);
											pop2Insn.setPrevious(lastInsn);
										}
									}
									}
								}
								opStack.consumeTop(1);
							}
						}
						// Successors get copies only after the widening above, so they see the top
						// entry as kind 3. If this throws, the flags below stay unchanged and the
						// node remains merged.
						copyStackToSuccessors(converterContext);
						propagateLineNumber(converterContext);
						int actualOffset;
						com.sun.javacard.cap.bytecode.Attribute startAtInsn;
						// Nodes that were never numbered (index -1) keep whatever offset their
						// compiled code already has.
						if (((actualOffset = converterContext.getIndex()) != -1) &&
								((startAtInsn = converterContext.getCompiled()) != null)) {
							startAtInsn.setOffset(actualOffset);
						}
						converterContext.setMerged(false);
						// The checked flag lets spanRange and findStartOf find this node again
						// when it must be reconverted.
						converterContext.setChecked(true);
					}
					converterContext = converterContext.getNext();
				} catch (PayloadException payload) {
					// A flagged payload inserts a branch after the payload node. It then re-marks
					// the checked nodes between the raising node and the payload node, and resumes
					// where the backward walk stopped. An unflagged payload marks the payload node
					// for depth 3 handling and resumes at that node.
					ConverterContext local = converterContext;
					converterContext = payload.payload;
					if (payload.flagged) {
						insertBranchAfter(converterContext);
						converterContext.setMerged(true);
						converterContext = spanRange(local, converterContext);
					} else {
						converterContext.setDepth(3);
						converterContext.setMerged(true);
						InstructionTranslator convertor;
						// With a max stack of 0, a local load whose slot type is neither known nor
						// forced is forced to "I". Then every checked node is re-marked and
						// conversion restarts from the first node.
						if ((frameTable.getMaxStack() == 0) &&
								((convertor = InstructionTranslator.create(converterContext, this)) instanceof LocalLoadCompiler)) {
							int localIndex = ((LocalLoadCompiler) convertor).getLocalIndex();
							if ((!frameTable.getSlot(localIndex).isTypeKnown()) &&
									(!frameTable.getSlot(localIndex).isTypeForced())) {
								frameTable.setType(localIndex, "I");
								frameTable.getSlot((localIndex)).setTypeForced(true);
								frameTable.updateOffsets(localIndex);
								converterContext = findStartOf(converterContext);
								converterContext.setMerged(true);
							}
						}
					}
				} catch (CodedException coded) {
					// The node that raised this was merged, so exceptionIsStable is already false
					// and another pass follows, starting from the first node.
					converterContext.setMerged(true);
					frameTable.updateOffsets(coded.getCode());
					converterContext = findStartOf(converterContext);
				}
			}
		}
		// Linking waits until the loop ends, because compiled code can still be replaced on any
		// pass.
		com.sun.javacard.cap.bytecode.Attribute linkedAtInsn = linkCodeChain();
		methodInfo.setCode(linkedAtInsn);
		computeParamSlots();
		// Without binary verification, the local count comes from the class file. With it, the
		// count is the frame table's max stack plus its word count.
		if (!settings.isVerifyBinary()) {
			com.sun.javacard.classfile.attribute.CodeAttribute localBinary;
			if ((localBinary = classInfo.getCodeAttribute()) == null) {
				maxLocals = 0;
			} else {
				maxLocals = localBinary.getMaxLocals();
			}
		} else {
			maxLocals = (frameTable.getMaxStack() + frameTable.getWordCount());
		}
		// account for paramSlots
		if (maxLocals != 0) {
			maxLocals -= paramSlots;
		}
		methodInfo.setTokenIndex(maxLocals);
		// The stack maps are final only after the loop, so the max stack is computed last.
		computeMaxStack();
		return methodInfo;
	}

	/**
	 * Marks checked nodes for another conversion pass, walking backwards from
	 * <code>head</code> until <code>tail</code> or the start of the list, and
	 * forwards from <code>head</code> until <code>tail</code> or the end of the list.
	 *
	 * @param head the node where both walks begin
	 * @param tail the node where the walks may end
	 * @return the node where the backward walk stopped
	 */
	private static ConverterContext spanRange(ConverterContext head, ConverterContext tail) {
		// left keeps the start node for the forward walk; head is reused for the backward walk.
		ConverterContext left = head;
		// walk from the middle towards the beginning and update flags
		head.setMerged(true);
		// The start node is always reset, even if it was never checked.
		head.reset();
		while ((head.getParent() != null) &&
				(head != tail)) {
			if (head.isChecked()) {
				head.setMerged(true);
				head.reset();
			}
			head = head.getParent();
		}
		// The node where the backward walk stopped only has its stack map cleared, not reset. It
		// is returned so the main loop resumes there.
		if (head.isChecked()) {
			head.setMerged(true);
			head.clearStackMap();
		}
		// walk from the middle towards the end and update flags
		while (left.getNext() != null) {
			if (left.isChecked()) {
				left.setMerged(true);
				left.reset();
			}
			if (left == tail) {
				break;
			}
			left = left.getNext();
		}
		if (left.isChecked()) {
			left.setMerged(true);
			left.reset();
		}
		return head;
	}

	/**
	 * Marks every checked node of the list for another conversion pass.
	 *
	 * @param tail a node of the list
	 * @return the first node of the list
	 */
	private static ConverterContext findStartOf(ConverterContext tail) {
		// Unlike spanRange, this only sets merged flags, in both directions, and leaves stack maps
		// in place. It returns the first node, so the caller restarts from the head.
		ConverterContext center = tail;
		// walk from the middle towards the beginning and update conversion flags
		while (tail.getParent() != null) {
			if (tail.isChecked()) {
				tail.setMerged(true);
			}
			tail = tail.getParent();
		}
		if (tail.isChecked()) {
			tail.setMerged(true);
		}
		// walk from the middle towards the end and update conversion flags
		while (center.getNext() != null) {
			if (center.isChecked()) {
				center.setMerged(true);
			}
			center = center.getNext();
		}
		if (center.isChecked()) {
			center.setMerged(true);
		}
		return tail;
	}

	/**
	 * Convert the Java byte code to a linked list of converter context.
	 *
	 * @param code beginning of Java byte code
	 */
	private void buildNodeList(com.sun.javacard.instruction.Instruction code) {
		// One node per Java instruction, in the same order, with parent and next links. code must
		// not be null.
		head = new ConverterContext(code);
		ConverterContext vertex = head;
		while (code.getNext() != null) {
			code = code.getNext();
			ConverterContext graph = new ConverterContext(code);
			// update parents and children
			vertex.setNext(graph);
			graph.setParent(vertex);
			vertex = graph;
		}
	}

	/**
	 * Marks jump targets, links nodes to their successors and numbers the marked nodes.
	 *
	 */
	private void markJumpTargets() {
		ConverterContext converterContext;
		// mark the method entry, the exception ranges and their handlers
		head.setReady(true);
		converterContext = head;
		com.sun.javacard.classfile.attribute.CodeAttribute attribute;
		com.sun.javacard.classfile.attribute.ExceptionTableEntry exceptionTable[] = (attribute = classInfo.getCodeAttribute()).getExceptionTable();
		for (int i = 0; i < exceptionTable.length; i++) {
			ConverterContext startNode;
			// Exception table pcs are absolute, so the base offset is 0. A pc with no instruction
			// is a fatal error.
			startNode = findNodeByOffset(0, exceptionTable[i].getStartPc());
			startNode.setReady(true);
			ConverterContext endNode;
			endNode = findNodeByOffset(0, exceptionTable[i].getEndPc());
			endNode.setReady(true);
			ConverterContext handlerNode;
			handlerNode = findNodeByOffset(0, exceptionTable[i].getHandlerPc());
			// handler entry
			handlerNode.setReady(true);
			// The done flag keeps copyStackToSuccessors from merging into handler entries.
			handlerNode.setDone(true);
		}
		converterContext = head;
		while (converterContext != null) {
			// swing on the instruction type
			com.sun.javacard.instruction.Instruction instruction;
			if ((instruction = converterContext.getInstruction()) instanceof com.sun.javacard.instruction.SipushInstruction) {
				ConverterContext current = converterContext;
				int jmpOffset = ((com.sun.javacard.instruction.SipushInstruction) (instruction = current.getInstruction())).getBranchOffset();
				// The target is the instruction offset plus the relative branch offset; for
				// example, offset 10 with branch offset -4 gives 6.
				ConverterContext landingPad = findNodeByOffset(instruction.getOffset(), jmpOffset);
				landingPad.setReady(true);
				current.addChild(landingPad);
				if ((converterContext = current.getNext()) != null) {
					converterContext.setReady(true);
					// fall-through successor unless control is always transferred
					if (!isControlTransfer(instruction)) {
						current.addChild(converterContext);
					}
					// a jsr also continues at the next instruction
					if (instruction.getSlot() == 168) {
						current.addChild(converterContext);
					}
				}
			} else if (instruction instanceof com.sun.javacard.instruction.WideJumpInstruction) {
				ConverterContext current = converterContext;
				int relocAddress = ((com.sun.javacard.instruction.WideJumpInstruction) (instruction = current.getInstruction())).getBranchOffset();
				ConverterContext landingPad = findNodeByOffset(instruction.getOffset(), relocAddress);
				landingPad.setReady(true);
				current.addChild(landingPad);
				if ((converterContext = current.getNext()) != null) {
					converterContext.setReady(true);
					current.addChild(converterContext);
				}
			} else if (
					(instruction instanceof com.sun.javacard.instruction.TableSwitchInstruction) ||
					(instruction instanceof com.sun.javacard.instruction.LookupSwitchInstruction)
			) {
				// For a switch, the next node only becomes ready. The default target and every
				// case target become children.
				ConverterContext invoke = converterContext;
				if ((converterContext = invoke.getNext()) != null) {
					converterContext.setReady(true);
				}
				int off;
				if ((instruction = invoke.getInstruction()) instanceof com.sun.javacard.instruction.TableSwitchInstruction) {
					off = ((com.sun.javacard.instruction.TableSwitchInstruction) instruction).getDefaultOffset();
				} else {
					off = ((com.sun.javacard.instruction.LookupSwitchInstruction) instruction).getDefaultOffset();
				}
				ConverterContext jumpTarget;
				if ((jumpTarget = findNodeByOffset(instruction.getOffset(), off)) != null) {
					jumpTarget.setReady(true);
					invoke.addChild(jumpTarget);
				}
				int[] targets;
				if ((instruction instanceof com.sun.javacard.instruction.TableSwitchInstruction)) {
					targets = ((com.sun.javacard.instruction.TableSwitchInstruction) instruction).getJumpOffsets();
				} else {
					targets = ((com.sun.javacard.instruction.LookupSwitchInstruction) instruction).getJumpOffsets();
				}
				for (int i = 0; i < targets.length; i++) {
					if ((jumpTarget = findNodeByOffset(instruction.getOffset(), targets[i])) != null) {
						jumpTarget.setReady(true);
						invoke.addChild(jumpTarget);
					}
				}
			} else {
				ConverterContext current = converterContext;
				// After a control transfer the next node starts a new block but is not a child.
				// Other instructions fall through to the next node.
				if (isControlTransfer(instruction)) {
					if ((converterContext = current.getNext()) != null) {
						converterContext.setReady(true);
					}
				} else if ((converterContext = current.getNext()) != null) {
					current.addChild(converterContext);
				}
			}
		}
		// walk looking for subroutines
		converterContext = head;
		while (converterContext != null) {
			// For each jsr, the node found by findSourceLoad gets the instruction after the jsr as
			// a child. A jsr as the last instruction is a fatal error.
			if (converterContext.getInstruction().getSlot() == 168) {
				ConverterContext child = converterContext.findSourceLoad();
				ConverterContext next;
				if ((next = converterContext.getNext()) == null) {
					throw new ConverterFatalError();
				}
				if (child != null) {
					child.addChild(next);
				}
			}
			converterContext = converterContext.getNext();
		}
		// In debug mode, local variable entries are chained by getNext. getIndex is the start
		// offset, and adding getAccessFlags gives the end. For example, 4 and 12 give 16. Both
		// ends are made ready so they get indexes.
		if (settings.getConfig().debug) {
			for (int i = 0; i < fields.length; i++) {
				com.sun.javacard.cap.MemberInfo info = fields[i];
				for (com.sun.javacard.cap.MemberInfo mI = info; mI != null; mI = mI.getNext()) {
					com.sun.javacard.cap.MemberInfo base;
					int relocAddress = (base = mI).getIndex();
					int pos = base.getAccessFlags() + relocAddress;
					converterContext = head;
					while (converterContext != null) {
						if (relocAddress == converterContext.getInstruction().getOffset()) {
							converterContext.setReady(true);
							break;
						}
						converterContext = converterContext.getNext();
					}
					converterContext = head;
					while (converterContext != null) {
						if (pos == converterContext.getInstruction().getOffset()) {
							converterContext.setReady(true);
							break;
						}
						converterContext = converterContext.getNext();
					}
				}
			}
		}
		// yet another walk to generate offsets
		int i = 0;
		converterContext = head;
		while (converterContext != null) {
			if (converterContext.isReady()) {
				converterContext.setIndex(i++);
			}
			converterContext = converterContext.getNext();
		}
		if (settings.getConfig().debug) {
			// Debug entries are rewritten from bytecode offsets to node indexes. An end with no
			// instruction at its offset becomes -1.
			for (i = 0; i < fields.length; i++) {
				com.sun.javacard.cap.MemberInfo info = fields[i];
				for (com.sun.javacard.cap.MemberInfo mI = info; mI != null; mI = mI.getNext()) {
					com.sun.javacard.cap.MemberInfo base;
					int startIndex = -1;
					int endIndex = -1;
					int relocAddress = (base = mI).getIndex();
					int pos = base.getAccessFlags() + relocAddress;
					converterContext = head;
					while (converterContext != null) {
						if (relocAddress == converterContext.getInstruction().getOffset()) {
							startIndex = converterContext.getIndex();
							break;
						}
						converterContext = converterContext.getNext();
					}
					converterContext = head;
					while (converterContext != null) {
						if (pos == converterContext.getInstruction().getOffset()) {
							endIndex = converterContext.getIndex();
							break;
						}
						converterContext = converterContext.getNext();
					}
					base.setOffset(startIndex);
					base.setLength(endIndex);
				}
			}
		}
	}

	/**
	 * Helper retrieves a converter context by bytecode offset.
	 *
	 * @param offset base offset
	 * @param jmpOffset relative offset to target
	 * @return jump target
	 */
	private ConverterContext findNodeByOffset(int offset, int jmpOffset) {
		// This is a linear search from head. It never returns null: no match is a fatal error.
		int x = offset + jmpOffset;
		ConverterContext u = head;
		while (u != null) {
			if (u.getInstruction().getOffset() == x) {
				return u;
			}
			u = u.getNext();
		}
		throw new ConverterFatalError();
	}

	/**
	 * Get the frame table.
	 *
	 */
	public final FrameState getFrameTable() {
		return frameTable;
	}

	/**
	 * Count the number of stack word spaces for parameters.
	 *
	 */
	private void computeParamSlots() {
		paramSlots = com.sun.javacard.classfile2.CardUtils.argumentSlots(methodInfo.getDescriptor());
		int flags;
		// Non-static methods need one more slot for this. The count is stored through
		// setDescriptorIndex.
		if (!Modifier.isStatic(flags = methodInfo.getAccessFlags())) {
			paramSlots++;
		}
		methodInfo.setDescriptorIndex(paramSlots);
	}

	/**
	 * Count the number of stack word spaces.
	 *
	 * @throws ConverterUsageException flagged error condition
	 */
	private void computeMaxStack()
	throws ConverterUsageException {
		// The maximum of all stack map depths; values above 255 are rejected.
		int maxSeen = 0;
		ConverterContext converterContext = head;
		while (converterContext != null) {
			OperandStack context;
			if (((context = converterContext.getStackMap()) != null) &&
					(maxSeen < context.getMaxDepth())) {
				maxSeen = context.getMaxDepth();
			}
			converterContext = converterContext.getNext();
		}
		if (maxSeen > 255) {
			String[] args = {
				classInfo.getName(),
						getClassName().replace('/', '.')
			};
			Log.reportError("subset.56", args);
			throw new ConverterUsageException();
		}
		methodInfo.setNameIndex(maxSeen);
	}

	/**
	 * Check if an instruction transfers control.
	 *
	 * @param instruction A Java instruction
	 * @return true if this instruction alters control flow
	 */
	private static boolean isControlTransfer(com.sun.javacard.instruction.Instruction instruction) {
		int opcode = instruction.getSlot();
		switch (opcode) {
		case (167):
		// 168 counts as a transfer so that its fall-through is added separately in
		// markJumpTargets.
		case (168):
		case (169):
		case (172):
		case (176):
		case (177):
		case (191): {
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Merges a copy of this node's stack map into each successor that is
	 * not a handler entry.
	 *
	 * @param context converter context for this vertex
	 * @throws PayloadException flagged error condition
	 */
	private static void copyStackToSuccessors(ConverterContext context)
	throws PayloadException {
		ConverterContext[] children = context.getChildren();
		OperandStack current = context.getStackMap();
		// Each child gets its own clone, so pushes and pops on one map do not reach another.
		for (int i = 0; i < children.length; i++) {
			if (!children[i].isDone()) {
				try {
					// after a jsr the following instruction gets the stack without its top entry
					if ((context.getInstruction().getSlot() == 168) &&
							((context.getNext().getInstruction().getOffset()) ==
							(children[i].getInstruction().getOffset())) &&
							(children.length > 1)
							) {
						OperandStack popped;
						(popped = (OperandStack) (current).clone()).pop();
						children[i].mergeStackMap(popped);
					} else {
						children[i].mergeStackMap((OperandStack) (current).clone());
					}
				} catch (PayloadException payload) {
					// On a failed merge, the child's parent is marked for depth 3 handling, unless
					// it is this node or the payload node. The exception then goes on to the main
					// loop.
					ConverterContext parent = children[i].getParent();
					int cur = context.getInstruction().getOffset();
					int in = payload.payload.getInstruction().getOffset();
					int target;
					if (parent != null) {
						target = parent.getInstruction().getOffset();
					} else {
						target = -1;
					}
					if ((parent != null) &&
							(cur != in) &&
							(cur != target)
							) {
						parent.setDepth(3);
						parent.setMerged(true);
					}
					throw payload;
				}
			}
		}
	}

	/**
	 * Ensure that all byte codes generated from a single java byte code
	 * get line number information.
	 *
	 * @param converterContext static analysis state for this vertex of the call graph
	 */
	private static void propagateLineNumber(ConverterContext converterContext) {
		com.sun.javacard.instruction.Instruction instruction;
		// The Java instruction's label is copied onto every compiled instruction it produced.
		int lineNumber = (instruction = converterContext.getInstruction()).getLabel();
		com.sun.javacard.cap.bytecode.Attribute code = converterContext.getCompiled();
		while (code != null) {
			code.setLabel(lineNumber);
			code = code.getNext();
		}
	}

	/**
	 * Sets up the linked list of attributes for output.
	 *
	 * @return output attribute for serialization
	 */
	private com.sun.javacard.cap.bytecode.Attribute linkCodeChain() {
		ConverterContext converterContext;
		com.sun.javacard.cap.bytecode.Attribute code = null;
		com.sun.javacard.cap.bytecode.Attribute last = null;
		com.sun.javacard.cap.bytecode.Attribute headInsn = null;
		// loop through and link all the attributes
		converterContext = this.head;
		while (converterContext != null) {
			if ((code = converterContext.getCompiled()) != null) {
				// A compiled node that is not ready takes the index of the nearest ready earlier
				// node. The search only passes over nodes without compiled code.
				if (!converterContext.isReady()) {
					ConverterContext tracer = converterContext.getParent();
					while (tracer.getCompiled() == null) {
						if (tracer.isReady()) {
							code.setOffset(tracer.getIndex());
							break;
						}
						tracer = tracer.getParent();
					}
				}
				if (headInsn == null) {
					headInsn = code;
				} else {
					last.setNext(code);
					code.setPrevious(last);
				}
				last = code;
				// A node can compile to a chain, so last moves to its end before the next node is
				// linked.
				while (last.getNext() != null) {
					last = last.getNext();
				}
			}
			converterContext = converterContext.getNext();
		}
		return headInsn;
	}

	/**
	 * Inserts a node compiled to opcode 94 before the given node.
	 *
	 * @param left node that gets the new node as its parent
	 */
	private static void insertBranchBefore(ConverterContext left) {
		// left must have a parent. The new node goes between them in both the list links and the
		// child edges.
		ConverterContext parent = left.getParent();
		com.sun.javacard.instruction.SimpleInstruction instruction;
		instruction = new com.sun.javacard.instruction.SimpleInstruction(null, 0, 147);
		ConverterContext branching;
		(branching = new ConverterContext(instruction)).setCompiled(new com.sun.javacard.bytecode.SimpleInsn(94));
		branching.setNext(left);
		branching.setParent(parent);
		parent.setNext(branching);
		left.setParent(branching);
		parent.replaceChild(left, branching);
		branching.addChild(left);
	}

	/**
	 * Inserts a node compiled to opcode 94 after the given node.
	 *
	 * @param parent node that gets the new node as its next node
	 */
	private static void insertBranchAfter(ConverterContext parent) {
		// parent must have a next node; the new node goes between them in both the list links and
		// the child edges.
		ConverterContext right = parent.getNext();
		com.sun.javacard.instruction.SimpleInstruction instruction;
		instruction = new com.sun.javacard.instruction.SimpleInstruction(null, 0, 147);
		ConverterContext branching;
		(branching = new ConverterContext(instruction)).setCompiled(new com.sun.javacard.bytecode.SimpleInsn(94));
		branching.setNext(right);
		branching.setParent(parent);
		right.setParent(branching);
		parent.setNext(branching);
		parent.replaceChild(right, branching);
		branching.addChild(right);
	}
}
