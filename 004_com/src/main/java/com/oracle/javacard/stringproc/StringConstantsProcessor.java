package com.oracle.javacard.stringproc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import lorvozo.annotations.StringDef;
import lorvozo.annotations.StringPool;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 *  StringConstantsProcessor is an annotation processor capable of processing
 *  <code>lorvozo.annotations.StringPool</code> annotation (which is typically
 *  applied to a class or interface type). The result of annotation processing
 *  is a Java source file containing a Java class, which when compiled, will 
 *  generate a compiled class file containing byte array encoded string constants.
 *  The byte array containing the string constant can be initialized to a 
 *  constant array or from a library reference class.
 *  
 *  <p>
 *  String constants are encoded as UTF-8 byte arrays.
 *  
 *  <p>
 *  When a class is annotated with <code>@StringPool</code> annotation without a
 *  pool name, a source file with a Java class named <code>&lt;annotated class&gt;$$Strings</code>
 *  is generated in the same package as the annotated class; otherwise the class
 *  carries the given pool name. The generated class is final.
 *  
 *  <p>
 *  When the <code>export</code> attribute of <code>@StringPool</code> is set, the
 *  generated class is declared as <code>public final</code> and has <code>public</code>
 *  instance fields that are initialized in its constructor.
 *  
 *  <h3>External Libraries:</h3>
 *    String constants can be initialized from the String constants defined in a 
 *  JavaCard library. An instance of each referenced library class is created to
 *  load its string constants.
 *  
 *  <pre>
 *     &#64;StringPool({
 *     	 &#64;StringDef(name="LibMessage", reference="com.sun.javacard.sample.libRef.LibApp.LibMessage")
 *     })
 *     class App {
 *     }
 *  </pre>
 */
@SupportedAnnotationTypes({"lorvozo.annotations.StringPool", "lorvozo.annotations.StringDef" })
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class StringConstantsProcessor extends AbstractProcessor{

	private ResourceBundle resourceBundle = ResourceBundle.getBundle(getClass().getPackage().getName()+".messages");
	/**
	 * StringConstantsProcessor is declared to process {@link lorvozo.annotations.StringPool} & {@link lorvozo.annotations.StringDef} 
	 * annotations typically applied to source Java classes.
	 */
	@Override
	public boolean process(Set<? extends TypeElement> annotations,	RoundEnvironment roundEnv) {

		//print copy right boilerplate
		processingEnv.getMessager().printMessage(Diagnostic.Kind.OTHER, StringConstantsProcessor.getCopyrightBanner());

		String msg; //reuse temporary String variable
		boolean onError = false;

		//Gather elements that are annotated with @StringPool
		for(Element e : roundEnv.getElementsAnnotatedWith(lorvozo.annotations.StringPool.class)){
			msg = MessageFormat.format(resourceBundle.getString("annotations.processing"), e.getSimpleName());
			processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, msg);
			String poolName = e.getAnnotation(StringPool.class).name();

			//Check for malformed name.
			if(!poolName.equals("") && !isJavaIdentifier(poolName)){
				msg = MessageFormat.format(resourceBundle.getString("name.malformed"), poolName);
				processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg, e);
				onError = true;
				continue;
			}
			boolean export = e.getAnnotation(StringPool.class).export();

			// Without a pool name the generated class is nested-named after the annotated type, so
			// a pool on Foo yields Foo$$Strings; with a name it sits beside the annotated type in
			// its package, so the package of the annotated type is used.
			String package_class = poolName.equals("") ? ((TypeElement)e).getQualifiedName() + "$$Strings" : 
				processingEnv.getElementUtils().getPackageOf(e).getQualifiedName() + "." + poolName;
			String class_name = poolName.equals("") ? ((TypeElement)e).getSimpleName() + "$$Strings" : poolName;
			
			Set<String> names = new HashSet<String>();
			Map<String, String> imports = new HashMap<String, String>();

			//Check for illegal {name, value} tuple; value and reference can not both be non-empty at the
			//same time. If value is specified, then it is the constant String. If value is not specified 
			//instead the library String constant is referenced using a fully qualified reference to the 
			//external library class String constant.
			int seq = 0;  
			StringDef[] values = e.getAnnotation(StringPool.class).value();
			
			for(int i = 0; i < values.length; i++){
				String name = values[i].name();
				//Check for malformed constant name
				if(name.equals("") || !isJavaIdentifier(name)){
					msg = MessageFormat.format(resourceBundle.getString("name.malformed"), name, e);
					processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg);
					onError = true;
					continue;
				} else if(names.contains(name)){
					msg = MessageFormat.format(resourceBundle.getString("name.duplicate"), name, e);
					processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg);
					onError = true;
					continue;
				} else {
					names.add(name);
				}
				
				String reference = values[i].reference();
				if(!reference.equals("")){
				 if(!isQualifiedJavaIdentifier(reference)){
					msg = MessageFormat.format(resourceBundle.getString("reference.malformed"), reference);
					processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg);
					onError = true;
					continue;
				 } else {
					 String value = values[i].value();
					 if(!value.equals("")){
						msg = MessageFormat.format(resourceBundle.getString("reference.unexpected"), reference, value);
						processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg); 
						onError = true;
					    continue;
					 }
					 String[] components = getComponents(reference);
					 // A qualified identifier without a dot has no class part, so it cannot name a
					 // library constant.
					 if(components.length == 0) {
						 msg = MessageFormat.format(resourceBundle.getString("reference.malformed"), reference);
						 processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg); 
						 onError = true;
						 continue;
					 } else {
					    // components[0] is the class part of the reference and components[1] the
					    // field, e.g. a.b.Lib.Msg splits into "a.b.Lib" and "Msg".
					    if(!imports.containsKey(components[0])){
						  //local instance name for the referenced library class
					      imports.put(components[0], "__x" + seq++);
					    } 
					}
				 }
				}
			}

			// onError is never reset, so once any pool fails, every later pool in the round also
			// stops here and no more sources are written.
			if(onError){
				msg = MessageFormat.format(resourceBundle.getString("annotations.error"), e.getSimpleName());
				processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, msg);
				return false;  //we have encountered errors
			} else {
				try {
					JavaFileObject f = processingEnv.getFiler().createSourceFile(package_class);
					msg = MessageFormat.format(resourceBundle.getString("class.creating"), f.toUri());
					processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, msg);
					Writer w = f.openWriter();
					PrintWriter pw = new PrintWriter(w);
					try {
						pw.println("package " + processingEnv.getElementUtils().getPackageOf(e).getQualifiedName() + ";");
						pw.println();
						if(!export) {
							pw.println("final class " + class_name + " {");
						} else {
							pw.println("public final class " + class_name + " {");
						}
						pw.println();
						String encoding = "UTF-8";
						if(!export) {
							StringDef[] values1 = e.getAnnotation(StringPool.class).value();
							for(int i = 0; i < values1.length; i++){
								String reference = values1[i].reference();
								String name = values1[i].name();
								String value = values1[i].value();
								if(!reference.equals("")){
									// Referenced constants are left unset until importLibConstants
									// runs, so they stay null until it is called.
									pw.println("    static byte[] " + name + ";");
								} else {
									pw.println("    static final byte[] " + name + " = new byte[] " + printByteArrayInit(value, encoding) + ";");
								}
							}
							pw.println();
							if(!imports.isEmpty()){
								// Only emitted when some reference exists; a pool with only
								// literal values gets no import method.
								pw.println("    static void importLibConstants() {");
								for(Map.Entry<String, String> entry : imports.entrySet()){
									pw.println("        " + entry.getKey() + " " + entry.getValue() + " = new " + entry.getKey() + "();");
								}
								for(int i = 0; i < values1.length; i++){
									String reference = values1[i].reference();
									String name = values1[i].name();
									String value = values1[i].value();
									if(!reference.equals("")){
										String[] components = getComponents(reference);
										if(components.length != 0) {
											String instanceName = imports.get(components[0]);
											pw.println("        " + name + " = " + instanceName + "." + components[1] + ";");
										}
									}
								}
								pw.println("    }");
							}
						} else {
							StringDef[] values1 = e.getAnnotation(StringPool.class).value();
							for(int i = 0; i < values1.length; i++){
								String reference = values1[i].reference();
								String name = values1[i].name();
								String value = values1[i].value();
								if(!reference.equals("")){
									pw.println("    public byte[] " + name + ";");
								} else {
									pw.println("    public final byte[] " + name + " = new byte[] " + printByteArrayInit(value, encoding) + ";");
								}
							}
							pw.println();
							// In export mode, library constants are loaded per instance in the
							// constructor instead of by a static method.
							pw.println("    public " + class_name + "() {");
							if(!imports.isEmpty()){
								for(Map.Entry<String, String> entry : imports.entrySet()){
									pw.println("        " + entry.getKey() + " " + entry.getValue() + " = new " + entry.getKey() + "();");
								}
							}
							for(int i = 0; i < values1.length; i++){
								String reference = values1[i].reference();
								String name = values1[i].name();
								if(!reference.equals("")){
									String[] components = getComponents(reference);
									if(components.length != 0) {
										String instanceName = imports.get(components[0]);
										pw.println("        " + name + " = " + instanceName + "." + components[1] + ";");
									}
								}
							}
							pw.println("    }");
						}

						pw.println("}");
						pw.flush();
					} finally {
						// Closing the PrintWriter also closes w; the second close covers a failure
						// before pw takes ownership.
						pw.close();
						w.close();
					}
				} catch (IOException x) {
					// An I/O failure is reported as an error but does not stop later pools or
					// change the return value.
					msg = MessageFormat.format(resourceBundle.getString("io.error"), x.toString());
					processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg);
				}
			}
		}

		// Returning true claims the annotations so no other processor handles them this round.
		return true;
	}

	//Convert string into byte array code for the given encoding
	private String printByteArrayInit(String name, String encoding) throws UnsupportedEncodingException {
		StringBuilder buf = new StringBuilder();
		buf.append('{');
		// An empty value gives the initializer "{}", an empty array; the trailing ", " after the
		// last byte is legal in a Java array initializer.
		for(byte b : name.getBytes(encoding)){
			if(b < 0) {
				buf.append("(byte)");
			}
			// Each byte is written as unsigned hex; a negative byte such as -61 becomes
			// (byte)0xc3, because 0xc3 alone is an int literal of 195 that does not fit a byte.
			buf.append("0x").append(Integer.toString(b & 0xff, 16));
			buf.append(", ");
		}
		buf.append('}');
		return buf.toString();
	}

	// Splits at the last dot into class and member; returns an empty array when there is no dot.
	private String[] getComponents(String qName) {
		int i = qName.lastIndexOf('.');
		if(i >= 0){
			return new String[] {qName.substring(0, i), qName.substring(i+1)};
		} else {
			return new String[0];
		}
	}

	// Requires a non-empty name; an empty string throws StringIndexOutOfBoundsException.
	private boolean isJavaIdentifier(String name){
		if(!Character.isJavaIdentifierStart(name.charAt(0)))
			return false;
		for(int i = 1; i < name.length(); i++){
			if(!Character.isJavaIdentifierPart(name.charAt(i)))
				return false;
		}
		return true;
	}

	private boolean isQualifiedJavaIdentifier(String name){
		// Each dot-separated segment must start with an identifier start character; a dot at the
		// end, or an empty segment, is rejected.
		for(int i = 0; i < name.length(); ){
			if(!Character.isJavaIdentifierStart(name.charAt(i++))){
				return false;
			}		
			for(; i < name.length(); i++){
				// i+1 must be in range so a trailing dot fails instead of ending the loop as
				// valid.
				if(name.charAt(i) == '.'){
					if(i+1 < name.length()){
						i++; //skip '.'
						break; //continue outer loop
					} else {
						return false; //. at the end!
					}
				}
				if(!Character.isJavaIdentifierPart(name.charAt(i)))
					return false;
			}       
		}
		return true;
	}

	public static String getCopyrightBanner(){
		return "    Copyright (c) 1998, 2024, Example Corp and/or its affiliates. All rights reserved.\n    \n    ";
	}
}
