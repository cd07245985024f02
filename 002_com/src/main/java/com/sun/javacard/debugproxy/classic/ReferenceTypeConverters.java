/*
 * Builds the proxy's handlers for the reference-type command set (2) and the class-object command
 * set (17), answering IDE requests from the class debug information in proxy.state().classes().
 * Most handlers answer from that parsed class data alone. The static-field value handler is the
 * exception: it chains requests to the VM, and only for fields whose value is not already stored.
 * Field IDs carry the class ID in the upper 32 bits plus a running index. Class-object IDs are
 * class IDs with CLASS_OBJECT_FLAG set, and the command-17 handler strips that flag again.
 * getTypeTag turns type signatures into the one-byte tags written into value and request data.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ChainPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassInfoPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classic.handlers.FixedDataHandler;
import com.sun.javacard.debugproxy.classic.handlers.UnsupportedOperationHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferenceTypeConverters {
	/**
	 * Top bit ORed onto a class ID to form its class-object ID, and cleared again when such an ID
	 * is resolved; class ID 0x12 gives object ID 0x80000012.
	 */
	public static final int CLASS_OBJECT_FLAG = 0x80000000;
	
	/** returns the JDWP Type Tag given the JDWP Signature of the type (obtained by getClassSignature in ClassDebugInfo)
	 */
	static byte getTypeTag(String type) {
		
		// Arrays are tested first so that a signature such as "[B" yields 91 rather than the byte
		// tag. String is matched exactly before the general "L" prefix, which would otherwise
		// catch it. Each tag is a character code: '[' is 91, 'B' 66, 's' 115 for String.
		if (type.startsWith("["))
			return 91;
		else if (type.equals("B"))
			return 66;
		else if (type.equals("Ljava/lang/String;"))
			return 115;
		else if (type.startsWith("L"))
			return 76;
		else if (type.equals("I"))
			return 73;
		else if (type.equals("S"))
			return 83;
		else if (type.equals("V"))
			return 86;
		else if (type.equals("Z"))
			return 90;
		/* The following are not JVM type signatures but JDWP tags
		 * (thread, thread group, class loader)
		 */ 
		else if (type.equals("t"))
			return 116;
		else if (type.equals("g"))
			return 103;
		else if (type.equals("c"))
			return 99;
		else {
			// Unhandled signatures such as "J" are logged and still answered with a tag, 86, so
			// callers always receive a byte.
			Logger.getAnonymousLogger().severe(
					"Unsupported type: " + type);
			// fall back to the void tag
			return 86;
		}
	}

	
	/**
	 * Each addConverter call binds a command set and command number to a handler; in the
	 * ClassInfoPacketHandler entries, handleClass receives the requested ID cid together with its
	 * ClassDebugInfo.
	 */
	static void registerReferenceTypeConverters(final ClassicProxyProtocol proxy) {		
		proxy.addConverter(2, 
				1, new ClassInfoPacketHandler("Signature") {

					public void handleClass(DataInputStream fromIde,
							DataOutputStream toIdePacket, int cid,
							ClassDebugInfo classFile) throws Exception {
						
						EncodingUtils.writeString(toIdePacket,
								cid == -0x20 ? // hack around the lack of threadgroup 
										"Lkvm_threadgroup;" 
											: classFile.getClassSignature());
					}
					
				});

				proxy.addConverter(2, 
						2, 
						new FixedDataHandler(0));

				proxy.addConverter(2, 
						3, new ClassInfoPacketHandler("Modifiers") {

					public void handleClass(DataInputStream fromIde,
							DataOutputStream toIdePacket, int cid,
							ClassDebugInfo classFile) throws Exception {
						// keep only the low 11 bits of the raw access flags
						// returned by the VM
						final int accessFlags = classFile.getRawAccessFlags()
								& 0x7ff;

						// With raw flags 0x1821 the reply is 0x021, since bits 0x800 and above are
						// dropped.
						toIdePacket.writeInt(accessFlags);
					}
					
				});

				proxy.addConverter(2, 
						4, 
						new ClassInfoPacketHandler("field") {
					// A class with no debug info gets an empty field list (count 0) instead of an
					// error, and the method returns true after writing it.
					@Override
					public boolean processNullClass(
							DataInputStream fromIde,
							DataOutputStream toIde, int cid)
							throws Exception {
						Log.LOGN(3, "field_cmd: cf == null");

						toIde.writeInt(0); // 0 fields
						return true;
					}	
					public void handleClass(DataInputStream fromIde, 
							DataOutputStream toIdePacket,
							int cid, ClassDebugInfo classFile) throws Exception {
						List<FieldDebugInfo> fiList = classFile
								.getAllFieldInfo();

						// Field IDs put the class ID in the upper 32 bits and a running index
						// below it, in getAllFieldInfo order; class 0x5 gives 0x500000000,
						// 0x500000001 and so on. The static-values handler resolves these same IDs
						// through findFieldInfoByIndex.
						long fieldID = (long) classFile.getClassID() << 32;
						Log.LOGN(5, "field class id is "
								+ Integer.toHexString(classFile.getClassID())
								+ " fieldid is " + Long.toHexString(fieldID));
						toIdePacket.writeInt(fiList.size());
						for (FieldDebugInfo fi : fiList) {
							if (fi == null)
								throw new Exception("fieldinfo null");
							Log.LOGN(5, "Field: id = " + Long.toHexString(fieldID));
							toIdePacket.writeLong(fieldID++);
							Log.LOGN(5, "Field: name = " + fi.getName());
							EncodingUtils.writeString(toIdePacket, fi.getName());
							Log.LOGN(5, "Field: sig = " + fi.getType());
							EncodingUtils.writeString(toIdePacket, fi
									.getType()); // signature
							Log.LOGN(5, "Field: flags = " + fi.getAccessFlags());
							toIdePacket.writeInt(fi.getAccessFlags()); // access
																		// flags
						}
					}

				});

				proxy.addConverter(2, 
						5,
						new ClassInfoPacketHandler("method") {
					// Same empty-list reply as the field handler, here reporting zero methods.
					@Override
					public boolean processNullClass(
							DataInputStream fromIde,
							DataOutputStream toIde, int cid)
							throws Exception {
						Log.LOGN(3, "methods_cmd: cf == null or cf == arrayclass");
						toIde.writeInt(0);
						return true;
					}	
					public void handleClass(DataInputStream fromIde, DataOutputStream toIdePacket,
							int cid, ClassDebugInfo classFile) throws Exception {
						List<MethodDebugInfo> miList = classFile.getAllMethodInfo();
						Log.LOGN(5, "Methods: " + miList.size() + " methods");
						toIdePacket.writeInt(miList.size());
						for (MethodDebugInfo mi : miList) {
							if (mi == null)
								throw new Exception("methodinfo null");
							Log.LOGN(5, "Method: id = " + Integer.toHexString(mi.getID()));
							// Method IDs are the 32-bit values taken from MethodDebugInfo, unlike
							// the composed 64-bit field IDs above.
							toIdePacket.writeInt(mi.getID()); // method id
							Log.LOGN(5, "Method: name = " + mi.getName());
							EncodingUtils.writeString(toIdePacket, mi.getName()); // name
							
							// writes the raw signature (without drilling down into the custom encoding of classes)
							// otherwise the default package def will be added to any def-package class references
							Log.LOGN(5, "Method: sig = " + mi.getSignatureRaw());
							EncodingUtils.writeString(toIdePacket, mi
									.getSignatureRaw()); // signature
							Log.LOGN(5, "Method: flags = " + mi.getAccessFlags());
							toIdePacket.writeInt(mi.getAccessFlags()); // access
																		// flags
						}
					}
				});

				// Final primitive fields are answered from their stored contents, while all others
				// are fetched from the VM in chunks with GET_STATIC_FIELD. The chain keeps its
				// state in state.args under "fields", "class" and "current-field".
				proxy.addConverter(2, 
						6, new ChainPacketHandler(
								VMPacketHandler.CommandCode.GET_STATIC_FIELD, 50) {
							// A field counts as final primitive when access flag 0x10 is set and
							// its signature starts with neither "[" nor "L"; a final "I" field
							// qualifies, a final "[B" field does not.
							boolean isFinalPrimitiveField(FieldDebugInfo fieldDebugInfo) {
								boolean isFinal = (fieldDebugInfo.getAccessFlags() & 0x10) != 0;
								boolean isReference = fieldDebugInfo.getType().startsWith("[")
										|| fieldDebugInfo.getType().startsWith("L");
								return isFinal && (!isReference);
							}

							// Resolves each field ID in request order and fails with error 25 on
							// an unknown one; the return value is how many of these fields must
							// come from the VM.
							int loadFieldArray(DataInputStream fromIde, int numFields,
									List<FieldDebugInfo> fieldArray) throws IOException {
								int nonFinalPrimitiveCount = 0;

								for (int field = 0; field < numFields; ++field) {
									long fieldID = fromIde.readLong();
									FieldDebugInfo fieldDebugInfo = proxy.state().classes()
											.findFieldInfoByIndex(fieldID);
									if (fieldDebugInfo == null)
										throw new InvalidRequestException(25);
									if (!isFinalPrimitiveField(fieldDebugInfo))
										++nonFinalPrimitiveCount;
									fieldArray.add(fieldDebugInfo);
								}

								return nonFinalPrimitiveCount;
							}

							// Copies the field count into the reply before resolving the class,
							// then returns the VM-bound count. That count matches how handleChunk
							// counts chunkSize: only fields actually sent.
							protected int startChain(HandlerState state) throws Exception {
								List<FieldDebugInfo> fieldArray = new ArrayList<FieldDebugInfo>();
								int cid = state.in.readInt();
								int numFields = EncodingUtils.copyInt(state.in, state.out);

								ClassDebugInfo cl = proxy.state().classes().getClassByID(cid);
								// An unknown class ID fails with error 21.
								if (cl == null)
									throw new InvalidRequestException(21);
								state.args.put("fields", fieldArray);
								state.args.put("class", cl);
								state.args.put("current-field", 0);
								return loadFieldArray(state.in, numFields, fieldArray);
							}

							protected void handleChunk(boolean isHead, HandlerState state,
									DataOutputStream toVm, int chunkSize) throws Exception {
								ClassDebugInfo cl = (ClassDebugInfo) state.args.get("class");
								List<FieldDebugInfo> fields = (List<FieldDebugInfo>) state.args
										.get("fields");
								// Local copy only: current-field is advanced by
								// handleResponseChunk, so each request chunk and its response walk
								// the same fields from the same start.
								int currentField = getInt(state.args, "current-field");

								// Request layout: a package ID byte, a count byte, then per field
								// a tag byte and a 16-bit index taken from getContents.
								toVm.writeByte((byte) cl.getPackageID());
								toVm.writeByte((byte) chunkSize);

								// Final primitives are skipped without being counted; with fields
								// [final I, S, S] and chunkSize 2, the loop reads three entries
								// and sends two.
								for (int sentFields = 0; sentFields < chunkSize;) {
									FieldDebugInfo fieldDebugInfo = fields.get(currentField++);
									// copy everything except final primitive
									// types to the VM
									if (!isFinalPrimitiveField(fieldDebugInfo)) {
										String staticFieldType = fieldDebugInfo.getType();
										toVm.writeByte(getTypeTag(staticFieldType));
										int staticFieldIndex = fieldDebugInfo.getContents();
										toVm.writeShort((short) staticFieldIndex);
										Log.LOGN(3, "staticFieldIndex: " + staticFieldIndex);
										sentFields++;
									}
								}
							}

							protected void handleResponseChunk(boolean isHead,
									HandlerState state, final int chunkSize, DataInputStream in,
									final int length) throws Exception {
								final ArrayList<FieldDebugInfo> fields = (ArrayList<FieldDebugInfo>) state.args
										.get("fields");
								final int currentField = getInt(state.args, "current-field");
								int i = currentField;
								// this is how many non-final fields the VM
								// returned
								final int numFieldsInRequest = in.readByte();
								// Stops once the VM's count is used up, so final primitives after
								// the last VM-supplied field wait for the next chunk or for
								// finishChain. For [final I, S, final B] with count 1, it writes
								// the I, reads S from the VM and leaves current-field at 2.
								for (int j = 0; i < fields.size()
										&& j < numFieldsInRequest; ++i) {
									// We must iterate over the fields in order
									// to get the correct data types
									FieldDebugInfo fieldDebugInfo = fields.get(i);
									if (isFinalPrimitiveField(fieldDebugInfo)) {
										writeFinalPrimitiveField(fieldDebugInfo, state.out);
									} else {
										final byte type = in.readByte();
										ObjectReferenceConverters.writeTaggedValue(in,
												state.out, type, (short) 25);
										j++; // only increment if we write
												// something
									}
								}
								// Storing the position here is what moves the next handleChunk
								// forward.
								state.args.put("current-field", i);
							}

							protected void finishChain(HandlerState state, int totalLength)
									throws Exception {
								// write the remaining final primitive fields;
								// any other field left over is an error
								ArrayList<FieldDebugInfo> fields = (ArrayList<FieldDebugInfo>) state.args
										.get("fields");
								// Any non-final field still left here never received a value from
								// the VM, and is reported as error 25.
								for (int i = getInt(state.args, "current-field"); i < fields.size(); ++i) {
									FieldDebugInfo fieldDebugInfo = fields.get(i);
									if (isFinalPrimitiveField(fieldDebugInfo)) {
										writeFinalPrimitiveField(fieldDebugInfo, state.out);
									} else {
										throw new InvalidRequestException(25);
									}
								}
							}

							// Writes the field's tag and stored contents straight into the reply,
							// with no VM round trip.
							private void writeFinalPrimitiveField(FieldDebugInfo fieldDebugInfo,
									DataOutputStream out) throws IOException {
								final byte type = getTypeTag(fieldDebugInfo.getType());
								ObjectReferenceConverters.writeTaggedValue(fieldDebugInfo
										.getContents(), out, type,
										(short) 25);
							}
						});

			    proxy.addConverter(2, 
			    		7, new ClassInfoPacketHandler("Source File") {

					@Override
					public void handleClass(DataInputStream fromIde,
							DataOutputStream toIdePacket, int cid,
							ClassDebugInfo classFile) throws Exception {
						// A class without a source file name yields error 101 rather than an empty
						// string.
						String sfName = classFile.getSourceFileName();
						if (sfName != null) {
							Log.LOGN(3, "Returning from attribute: " + sfName);
							
							EncodingUtils.writeString(toIdePacket, sfName);
						} else
							throw new InvalidRequestException(101);
					}

				});

				proxy.addConverter(2, 
						8,
						new ClassInfoPacketHandler("Nested Types") {

							@Override
							public void handleClass(DataInputStream fromIde,
									DataOutputStream toIdePacket, int cid,
									ClassDebugInfo classFile) throws Exception {
								Log.LOGN(3, "Nested Types: class " + classFile.getClassName());
								Collection<ClassDebugInfo> classes = proxy.state()
										.classes().getClasses();
								// need to ensure we don't treat two classes
								// where one class name is a prefix of the
								// second.
								// Those separated with a "$" only are nested types.
								String className = classFile.getClassName();
								ArrayList<ClassDebugInfo> nestedTypes = new ArrayList<ClassDebugInfo>();
								// Only direct members match: for class "a/B", "a/B$C" matches
								// while "a/B$C$D" and "a/BC" do not. Pattern.quote stops
								// characters in the name from acting as regex syntax.
								Pattern pattern = Pattern.compile("^" + Pattern.quote(className)
										+ "\\$[^\\$]*$");

								for (ClassDebugInfo aClass : classes) {
									Matcher matcher = pattern
											.matcher(aClass.getClassName());

									// Classes whose JDWP type tag is 3 are left out even when
									// their names match.
									if (matcher.matches()
											&& aClass.getJDWPTypeTag() != 3) {
										Log.LOGN(3, "Nested Type found: " + aClass.getClassName());
										nestedTypes.add(aClass);
									}
								}

								// Each entry is the type tag byte followed by the 32-bit class ID.
								toIdePacket.writeInt(nestedTypes.size());
								for (ClassDebugInfo nestedType : nestedTypes) {
									toIdePacket.writeByte(nestedType.getJDWPTypeTag());
									toIdePacket.writeInt(nestedType.getClassID());
								}
							}

						});

				proxy.addConverter(2, 
						9, 
						new FixedDataHandler(2));
				
				proxy.addConverter(2, 
						10, 
						new ClassInfoPacketHandler("Interfaces") {

							@Override
							public void handleClass(DataInputStream fromIde,
										DataOutputStream toIdePacket, int cid,
										ClassDebugInfo classFile) throws Exception {
								List<String> iList = classFile.getAllInterfaces();
								
								Log.LOGN(3, "Interfaces: class " + classFile.getClassName() + " " + iList.size()
										+ " interfaces");

								toIdePacket.writeInt(iList.size());
								for (String className : iList) {
									
									Log.LOGN(3, "interfaces: classname: " + className);
									if (className == null)
										throw new Exception("interface name null");
									// Interface names are converted to JNI signatures for lookup,
									// and an interface with no known class is reported as ID 0.
									// The classFile parameter is reassigned here, so after the
									// first pass it no longer names the queried class.
									String jniSignature = VMClassPool.getJNISignature(className);
									classFile = proxy.state().classes().getClassBySignature(jniSignature);
									if (classFile == null)
										toIdePacket.writeInt(0);
									else
										toIdePacket.writeInt(classFile.getClassID());
								}
							}

				});
				
				proxy.addConverter(2, 
						11, 
						new ClassInfoPacketHandler("ClassObject") {

					@Override
					public void handleClass(DataInputStream fromIde,
							DataOutputStream toIdePacket, int cid,
							ClassDebugInfo classFile) throws Exception {
						// Class ID 0x12 yields 0x80000012; the command-17 handler clears the flag
						// again.
						final int classObjectID = classFile.getClassID() | CLASS_OBJECT_FLAG;
						toIdePacket.writeInt(classObjectID);
					}
				});

				// Command 12 is answered through UnsupportedOperationHandler with code 99.
				proxy.addConverter(2, 
						12,
						new UnsupportedOperationHandler(
						(short) 99));
	}

	/**
	 * Resolves a class-object ID back to its class and replies with the class's type tag and plain
	 * ID, using local class data only.
	 */
	static void registerClassObjectReferenceConverters(
			final ClassicProxyProtocol proxy) {
		proxy.addConverter(17, 
				1,
				new ClassicPacketHandlerImpl(VMPacketHandler.CommandCode.NONE) {

					@Override
					public DeliveryType handleRequest(HandlerState state,
							DataOutputStream toVm) throws Exception {
						int classID = state.in.readInt();
						// Clearing the flag lets 0x80000012 and 0x12 both resolve to class 0x12;
						// the reply carries the plain ID.
						classID &= ~CLASS_OBJECT_FLAG;
						ClassDebugInfo cl = proxy.state().classes()
								.getClassByID(classID);
						if (cl == null) {
							throw new InvalidRequestException(20);
						} else {
							state.out.writeByte(cl.getJDWPTypeTag());
							state.out.writeInt(classID);
						}
						// NONE: the reply is complete and nothing goes to the VM.
						return DeliveryType.NONE;
					}

				});
	}

}
