package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfAttribute;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfConstantValueAttribute;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcMethod;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

/** This is a common base class for class converter and 
 *  interface converter.
 */
abstract class BaseClassInterfaceConverter{

  /** The java class.
   */
  JClassFile java_class;

  /** The jc class.
   */
  JcClass jc_class;
  
  /** The package converter
   */
  PackageConverter p_converter;

    /**
     * The export file may be absent; then the jc-class has no export class, and every check below
     * that needs one returns early.
     */
    BaseClassInterfaceConverter(JClassFile java_class,
				PackageConverter p_converter){
	/**
	 * Set my converter and java-class.
	 */
	this.java_class = java_class;

	this.p_converter = p_converter;

	/**
	 * The jc-class is initially the same.
	 */
	jc_class = new JcClass(java_class);

	/**
	 * Bind the export class with the jc-class.
	 */
	if( p_converter.getJcPackage().getEfExportFile() != null)
	  jc_class.setEfClass(
			      p_converter.getJcPackage().getEfExportFile()
			      .getClass(java_class.getClassName()));
    }

  /**
   * Provides a reference to the class being converted.
   */
  public JcClass getJcClass(){
    return jc_class;
  }

  /**
   * Provides a reference to the java-class.
   */
  public JClassFile getJavaClass(){
    return java_class;
  }

  /**
   * Provides a reference to the local package converter.
   */
  public PackageConverter getPackageConverter(){
    return p_converter;
  }

  /**
   * Determines the public superinterfaces of the given class.
   * The superinterfaces are available in the export file.
   * The method assumes that all interfaces from the same package as this
   * class are also available for subclasses.
   * The method also assumes that all public interfaces in the same
   * package are known by their export file.
   * @throws Exception if no class file could be found, or if no export
   *                   file or export class could be found.
   */
  protected String[] determinePublicSuperInterfaces()
    throws Exception{
    /**
     * Get all interfaces.
     */
    String interfaces[] = jc_class.getSuperInterfaces();

    Vector p_interfaces = new Vector(15);

    /**
     * Compute the package name of this class.
     */
    String this_packagename = Names.getPackageName(java_class.getClassName());

    /**
     * Add only the public interfaces to the list.
     */
    for(String interface_name : interfaces){

      // A same-package interface is judged by its own access flags; one from another package
      // counts as public only if an export file lists it.
      if(Names.getPackageName(interface_name).equals(this_packagename)){

	/**
	 * Determine if the interface is public.
	 */
	JcClass jc_class = p_converter.getJcClass(interface_name);

	// A same-package interface has to be known to the package converter; if it is missing,
	// conversion stops.
	if( jc_class == null) throw new ConversionException();

	if(Modifier.isPublic(jc_class.getAccessFlags()))
	  p_interfaces.addElement(interface_name);
      }
      else{
	/**
	 * In this case, determine the interface from the export file.
	 */
	if(getExportClass(interface_name) == null)
	  throw new ConversionException();
	else
	  p_interfaces.addElement(interface_name);
      }
    }

    // An empty array comes back when no interface qualifies.
    String[] result = new String[p_interfaces.size()];

    p_interfaces.copyInto(result);

    return result;
  }

  /**
   * Determines whether a class is shareable, according to the
   * list of implemented interfaces.
   */
  protected boolean determineShareableType(){
    // Checks only the direct public superinterfaces stored on the jc-class, so these must be set
    // before this is called.
    for(String interface_name : jc_class.getPublicSuperInterfaces())
      if(interface_name.equals("javacard/framework/Shareable"))
	return true;

    /**
     * Additionally, Shareable itself counts as a shareable type.
     */
    if( java_class.getClassName().equals("javacard/framework/Shareable"))
	return true;

    return false;
  }

  /**
   * Primitive helper method to add all interface names into a vector.
   * No double entries.
   */
  protected void addInterfaces(Vector<String> vector,
			       String[] names){
    for(String name : names)
      addInterface(vector, name);
  }

  /**
   * Add a single interface name to the vector.
   */
  protected void addInterface(Vector<String> vector,
			      String name){
    // A linear scan keeps first-insertion order and drops duplicates, at a cost of O(n) per add.
    for(int i = 0; i < vector.size(); i++){
      if(vector.elementAt(i).equals(name)) return;
    }
    vector.addElement(name);
  }

  /**
   * Checks all fields and methods for using the int type.
   * If they occur, and if the converter is not set to convert the int
   * inter 16 bit values, an exception is thrown.
   * If the converter is set to convert the ints, a warning is issued.
   */
  protected void intTypeCheck()
    throws Exception{
    /**
     * check all the fields.
     */
    for(JField field : java_class.getFields()){
      final String desc = field.getFieldDescriptor();
      // Only int and int[] are matched; a long or a multi-dimensional int array is not caught
      // here.
      if(desc.equals("I") || desc.equals("[I")){
	if(! p_converter.isIntSupported()){
	  Notifier.error("int.1", new Object[]{java_class.getClassName()
					       .replace('/', '.'),
					       field.getFieldName()});
	  throw new ConversionException();
	}
	else{
	  Notifier.progress("warning.1", new Object[]{java_class.getClassName()
						      .replace('/', '.'), 
						      field.getFieldName()});
	  // Sets the package-wide flag that some int was accepted; conversion goes on.
	  p_converter.setIntFlag(true);
	}
      }
    }

    /**
     * Check the methods.
     */
    for(JMethod method : java_class.getMethods()){

      /**
       * Check the parameters.
       */
      final String desc = method.getMethodDescriptor();
      // Every parameter is checked, so a method with two int parameters reports the warning twice.
      for(String pdesc : MethodDescriptor.getParamDescriptors(desc)){
	if(pdesc.equals("I") || pdesc.equals("[I")){
	  if(! p_converter.isIntSupported()){
	    Notifier.error("int.2", new Object[]{java_class.getClassName()
						 .replace('/', '.'), 
						 method.getMethodName()});
	    throw new ConversionException();
	  }
	  else{
	    Notifier.progress("warning.2", new Object[]{java_class.getClassName()
							.replace('/', '.'), 
							method.getMethodName()});
	    p_converter.setIntFlag(true);
	  }
	}
      }

      /**
       * Check the return descriptor.
       */
      String return_desc = MethodDescriptor.getReturnDescriptor(desc);
      if(return_desc.equals("I") || return_desc.equals("[I")){
	if(!p_converter.isIntSupported()){
	  Notifier.error("int.3", new Object[]{java_class.getClassName()
					       .replace('/', '.'), 
					       method.getMethodName()});
	  throw new ConversionException();
	}
	else{
	  Notifier.progress("warning.3", new Object[]{java_class.getClassName()
						      .replace('/', '.'), 
						      method.getMethodName()});
	  p_converter.setIntFlag(true);
	}
      }
    }
    
  }

  /**
   * Helper method:
   * get a class from the export file manager.
   */
  protected EfClass getExportClass(String cls_name)
    throws Exception{
    return p_converter.getExportFileManager().getClass(cls_name);
  }

  /**
   * Helper method:
   * try to get the export class for the given class name,
   * but return null if it isn't available instead of throwing
   * an exception.
   */
  protected EfClass getExportClassIfAvailable(String cls_name){
    return p_converter.getExportFileManager().getClassIfAvailable(cls_name);
  }

  /**
   * Helper method:
   * retrieve a jc-class by name, possibly from another package of
   * the jc-filemanager.
   * Return null if no class of that name could be found.
   */
  protected JcClass getJcClass(String cls_name){
    return p_converter.getJcClass(cls_name);
  }

  /**
   * Detect API fields that have been deleted.
   * @throws ConversionException.
   */
  protected void detectRemovedAPIFields()
    throws Exception {
    /**
     * Cannot match this class with the export file.
     */
    if(getJcClass().getEfClass() == null)
      return;

    /**
     * Current class is not a part of the current package API.
     */
    if(!getJcClass().isAPIElement(getPackageConverter().getJcPackage()))
      return;

    /**
     * Examine each field.
     */
    EfField[] ef_fields = getJcClass().getEfClass().getFields();
    // Walks the old API from the export file: each field it lists must still exist with the same
    // name and descriptor and still be API-visible.
    for(int i = 0; i < ef_fields.length; i++){
      EfField ef_field = ef_fields[i];

      /**
       * Find the matching field.
       */
      JcField jc_field = getJcClass().getField(ef_field.getFieldName(), 
					       ef_field.getFieldDescriptor());

      /**
       * If not found, or found but not an API-element,
       * then an API field has been removed.
       */
      if(jc_field == null || 
	 !jc_field.isAPIElement(getJcClass(), 
				getPackageConverter().getJcPackage())){

	Notifier.error("binary.3", new Object[]{ef_field.getFieldName()});
	throw new ConversionException();
      }
    }
  }


  /**
   * Check the static and final flags of fields that occur in the next version
   * and in the export file.
   */
  protected void checkFieldFlags()
    throws Exception{
    /**
     * Cannot match this class with the export file.
     */
    if(getJcClass().getEfClass() == null)
      return;

    /**
     * Current class is not a part of the current package API.
     * The check doesn't apply then.
     */
    if(!getJcClass().isAPIElement(getPackageConverter().getJcPackage()))
      return;

    /**
     * Examine each field.
     */
    for(int i = 0; i < getJcClass().getFields().length; i++){

      // Fields without an export counterpart are skipped here; detectAddedAPIFields handles them.
      JcField field = getJcClass().getFields()[i];
      if(field.getEfField() != null){

	/**
	 * Both fields are available. Check flags.
	 */

	EfField efield = field.getEfField();

	/**
	 * Check: static.
	 */
	if(efield.isStatic() && !field.isStatic()){
	  Notifier.error("binary.4", new Object[]{field.getFieldName(), 
						  getJcClass()
						  .getClassName()
						  .replace('/', '.')});
	  throw new ConversionException();
	}

	// A change in staticness either way breaks binary compatibility, so both directions are
	// rejected.
	if(!efield.isStatic() && field.isStatic()){
	  Notifier.error("binary.5", new Object[]{field.getFieldName(),
						  getJcClass()
						  .getClassName()
						  .replace('/', '.')});
	  throw new ConversionException();
	}

	/**
	 * Check: public/protected.
	 */
	if(efield.isPublic() && field.isProtected()){
	  Notifier.error("binary.6", new Object[]{field.getFieldName(),
						  getJcClass()
						  .getClassName()
						  .replace('/', '.')});
	  throw new ConversionException();
	}

	/**
	 * Check: final.
	 */
	if((!efield.isFinal() && field.isFinal())){
	  Notifier.error("binary.7", new Object[]{field.getFieldName(),
						  getJcClass()
						  .getClassName()
						  .replace('/', '.')});
	  throw new ConversionException();
	}

	/**
	 * Check: static final.
	 */
	if(efield.isFinal() && 
	   (!field.isFinal() && field.isStatic())){
	  Notifier.error("binary.8", new Object[]{field.getFieldName(),
						  getJcClass()
						  .getClassName()
						  .replace('/', '.')});
	  throw new ConversionException();
	}
      }
    }
  }

  /**
   * Check the static, abstract, and final flags of methods 
   * that occur in the next version and in the export file.
   */
  protected void checkMethodFlags()
    throws Exception{
    /**
     * Cannot match this class with the export file.
     */
    if(getJcClass().getEfClass() == null)
      return;

    /**
     * Current class is not a part of the current package API.
     * The check doesn't apply then.
     */
    if(!getJcClass().isAPIElement(getPackageConverter().getJcPackage()))
      return;

    /**
     * Examine each method.
     */
    for(int i = 0; i < getJcClass().getMethods().length; i++){

      JcMethod method = getJcClass().getMethods()[i];
      if(method.getEfMethod() != null){

	/**
	 * Both methods are available. Check flags.
	 */

	EfMethod emethod = method.getEfMethod();

	/**
	 * Check: static.
	 */
	if(emethod.isStatic() && !method.isStatic()){
	  Notifier.error("binary.9", new Object[]{method.getMethodName(),
						  getJcClass()
						  .getClassName()
						  .replace('/', '.')});
	  throw new ConversionException();
	}

	if(!emethod.isStatic() && method.isStatic()){
	  Notifier.error("binary.10", new Object[]{method.getMethodName(),
						   getJcClass()
						   .getClassName()
						   .replace('/', '.')});
	  throw new ConversionException();
	}

	/**
	 * Check: public/protected.
	 */
	if(emethod.isPublic() && method.isProtected()){
	  Notifier.error("binary.11", new Object[]{method.getMethodName(),
						   getJcClass()
						   .getClassName()
						   .replace('/', '.')});
	  throw new ConversionException();
	}

	/**
	 * Check: final.
	 */
	EfClass e_class = getJcClass().getEfClass();
	// A method may become final when the exported class was already final, because then no
	// subclass could override it.
	if((!emethod.isFinal() && method.isFinal()) &&
	   !(e_class.isFinal())){
	  Notifier.error("binary.12", new Object[]{method.getMethodName(),
						   getJcClass()
						   .getClassName()
						   .replace('/', '.')});
	  throw new ConversionException();
	}

	/**
	 * Check: abstract.
	 */
	if(!emethod.isAbstract() && method.isAbstract()){
	  Notifier.error("binary.13", new Object[]{method.getMethodName(),
						   getJcClass()
						   .getClassName()
						   .replace('/', '.')});
	  throw new ConversionException();
	}
      }
    }
  }

  /**
   * Detect API fields that have been added and are unknown to 
   * the export file.
   * @throws ConversionException.
   */
  protected void detectAddedAPIFields()
    throws Exception {
    /**
     * Cannot match this class with the export file.
     */
    if(getJcClass().getEfClass() == null)
      return;

    /**
     * Current class is not a part of the current package API.
     */
    if(!getJcClass().isAPIElement(getPackageConverter().getJcPackage()))
      return;

    /**
     * Determine, if there are reference fields defined in the class.
     * In this case, new fields of primitive type may not be added
     * after the fact.
     */
    boolean has_ref_fields = getJcClass().getEfClass().hasReferenceAPIField();

    /**
     * Examine each field.
     */
    for(int i = 0; i < getJcClass().getFields().length; i++){
      JcField field = getJcClass().getFields()[i];

      if(field.isAPIElement(getJcClass(), 
			    getPackageConverter().getJcPackage())){
	
	/**
	 * jc_field is an api element.
	 * It cannot be a static or instance field of a subclass, since
	 * then its class would not be the same as jc_class.
	 */ 
	if(field.getEfField() == null){

	  // Without a package upgrade, no API field may be added at all.
	  if(!getPackageConverter().getConversionProfile().packageUpgrade){
	    /**
	     * New fields are only allowed during a package upgrade.
	     */
	    Notifier.error("binary.14", new Object[]{field.getFieldName(),
						     getJcClass()
						     .getClassName()
						     .replace('/', '.')});
	    throw new ConversionException();
	  }
	  else{
	    if(has_ref_fields && !field.isReferenceType()){
	      Notifier.error("binary.15", new Object[]{field.getFieldName(),
						       getJcClass()
						       .getClassName()
						       .replace('/', '.')});
	      throw new ConversionException();
	    }
	  }
	}
	else{
	  /**
	   * It is a known field.
	   */
	  if(!getPackageConverter().getConversionProfile().packageUpgrade){
	    // Outside an upgrade, protected-to-public widening and dropping final are also rejected;
	    // during an upgrade both are allowed.
	    if(((field.getEfField().isProtected() &&
		field.isPublic())))
	      {
		Notifier.error("binary.16", new Object[]{field.getFieldName()
							 ,
							 getJcClass()
							 .getClassName()
							 .replace('/', '.')});
		throw new ConversionException();
	      }

	    if(field.getEfField().isFinal() &&
	       !field.isFinal()){
	      Notifier.error("binary.17", new Object[]{field.getFieldName()
						       ,
						       getJcClass()
						       .getClassName()
						       .replace('/', '.')});
	      throw new ConversionException();
	    }
	  }
	}
      }
    }
  }

  /**
   * Walk through the fields of jc_class
   * and check, whether they have a field already listed in the
   * export file.
   * If they have, use that field's token value for the new field.
   * If they do not have one, assign the token 255.
   */
  protected void assignKnownFieldTokens(){
    /**
     * Walk through all fields...
     */
    JcField[] fields = getJcClass().getFields();
    for(int i = 0; i < fields.length; i++){
      // Known fields keep their exported token so earlier clients still resolve them; 255 marks a
      // token not yet assigned.
      if(fields[i].getEfField() != null)
	/**
	 * ...and if they were already known, inherit the token number.
	 */
	fields[i].setFieldToken(fields[i].getEfField().getFieldToken());
      else
	/**
	 * ...otherwise assign token 255 (unknown).
	 */
	fields[i].setFieldToken(255);
    }
  }

  /**
   * Reorder the fields array so that fields with lower tokens
   * occur at the beginning. 
   * Field token values of 255 imply that their order is unspecified.
   *
   */
  protected void presortFieldsByTokens(){
    JcField[] fields = getJcClass().getFields();

    /**
     * Bubblesort.
     */
    /* As long as elements were swappen... */
    boolean swapped = true;
    // Bubble sort is stable, so unknown-token fields keep their relative order at the end. Fields
    // 3,255,1 become 1,3,255.
    while(swapped){
      swapped = false;

      /* Walk through the field tokens. */
      for(int i = 0; i < (fields.length - 1); i++){

	/**
	 * If the two elements of the current field array are out
	 * of order, than swap them.
	 */
	
	/* Do not sort static fields above non-static fields */
	if(!fields[i].isStatic() && fields[i + 1].isStatic())
	  continue;
	
	/* If both field-tokens are known, and field tokens out of order. */
	if((fields[i].getFieldToken() > fields[i + 1].getFieldToken() &&
	    fields[i].getFieldToken() != 255 &&
	    fields[i + 1].getFieldToken() != 255)

	   /* If field token unknown (255) and field token known. */
	   
	   || (fields[i].getFieldToken() == 255 &&
	       fields[i + 1].getFieldToken() != 255)
	   ){
	  JcField temp = fields[i];
	  fields[i] = fields[i + 1];
	  fields[i + 1] = temp;
	  swapped = true;
	}
      }
    }
  }

  /**
   * Check if the constant values of static final fields that are present
   * in the export file are unchanged.
   */
  protected void checkFieldValues() throws Exception{
    /**
     * Cannot match this class with the export file.
     */
    if(getJcClass().getEfClass() == null)
      return;

    /**
     * Ignore non-api elements.
     */
    if(!getJcClass().isAPIElement(getPackageConverter().getJcPackage()))
      return;

    /**
     * Walk through all fields of this class.
     */
    JcField[] fields = getJcClass().getFields();
    for(int i = 0; i < fields.length; i++)
      /**
       * Check those that are public, static, and final.
       */
      if(fields[i].isPublic() && fields[i].isStatic() && fields[i].isFinal()){
	/**
	 * The field must have a previous incarnation in the export file.
	 */
	if(fields[i].getEfField() != null){
	  JcField jc_field = fields[i];
	  EfAttribute ef_attr = fields[i].getEfField().getAttribute();
	  // A constant with no recorded value is reported, like a field whose export entry lacks a
	  // constant value attribute.
	  int[] values = fields[i].getValue();
	  if(values.length == 0){
	    Notifier.error("binary.18", new Object[]{jc_field.getFieldName(),
						     getJcClass()
						     .getClassName()
						     .replace('/', '.')});
	    throw new ConversionException();
	  }
	  if(ef_attr instanceof EfConstantValueAttribute){
	    if(ef_attr == null){
	      Notifier.error("binary.19", new Object[]{jc_field.getFieldName(),
						       getJcClass()
						       .getClassName()
						       .replace('/', '.')});
	      throw new ConversionException();
	    }

	    // Only the first element is compared against the exported constant value.
	    if(values[0] != ((EfConstantValueAttribute)ef_attr).getValue()){
	      Notifier.error("binary.20", new Object[]{jc_field.getFieldName(),
						       getJcClass()
						       .getClassName()
						       .replace('/', '.')
						       ,
						       "" + ((EfConstantValueAttribute)ef_attr).getValue(), values[0] + ""});
	      throw new ConversionException();
	    }
	  }
	  else{
	    Notifier.error("binary.18", new Object[]{jc_field.getFieldName(),
						     getJcClass()
						     .getClassName()
						     .replace('/', '.')});
	    throw new ConversionException();
	  }
	}
      }
  }

  /**
   * Detect public superinterfaces listed in the export file that
   * are no longer declared by this class.
   */
  protected void detectRemovedPublicSuperinterfaces()
    throws Exception
  {
    /* Examine only api elements. */
    if(getJcClass().getEfClass() == null)
      return;

    /* Do not check object and the like. */
    if(! getJcClass().isAPIElement(getPackageConverter().getJcPackage()))
      return;

    EfClass e_class = getJcClass().getEfClass();
    JcClass jc_class = getJcClass();

    /* Construct two vectors of publicly declared interfaces. */
    Vector ef_si_vector = new Vector(Arrays.asList(e_class.getInterfaceNames()));
    // Comparison is by name only; the order of interfaces does not matter.
    Vector jc_si_vector = new Vector(Arrays.asList(jc_class.getPublicSuperInterfaces()));
    
    // If the nextversion contains all interfaces of the current version, then return.
    if(jc_si_vector.containsAll(ef_si_vector))
      return;
    
    // otherwise a removed interface has been found.
    // Do a simple set-operation and check if the result is empty.
    ef_si_vector.removeAll(jc_si_vector);
    
    // The result should be empty, if all interfaces are okay.
    if(!ef_si_vector.isEmpty()){
      Notifier.error("binary.21", new Object[]
		 {ef_si_vector.toString().replace('/', '.'),
		  jc_class.getClassName().replace('/', '.')});
      throw new ConversionException();
    }
  }

  /**
   * Detect public superinterfaces declared by this class that are
   * not listed in the export file.
   */
  protected void detectAddedPublicSuperinterfaces()
    throws Exception
  {
    /* Examine only api elements. */
    if(getJcClass().getEfClass() == null)
      return;

    /* Do not check object and the like. */
    if(! getJcClass().isAPIElement(getPackageConverter().getJcPackage()))
      return;

    EfClass e_class = getJcClass().getEfClass();
    JcClass jc_class = getJcClass();

    /* Construct two vectors of publicly declared interfaces. */
    Vector ef_si_vector = new Vector(Arrays.asList(e_class.getInterfaceNames()));
    // This is the mirror of the removal check: any interface missing from the export file is
    // reported.
    Vector jc_si_vector = new Vector(Arrays.asList(jc_class.getPublicSuperInterfaces()));
    
    // If the export file contains all interfaces of the next version, then return.
    if(ef_si_vector.containsAll(jc_si_vector))
      return;
    
    // otherwise a new interface has been found.
    // Do a simple set-operation and check if the result is empty.
    jc_si_vector.removeAll(ef_si_vector);
    
    // The result should be empty, if all interfaces are okay.
    if(!jc_si_vector.isEmpty()){
      Notifier.error("binary.37", new Object[]
		 {jc_si_vector.toString().replace('/', '.'),
		  jc_class.getClassName().replace('/', '.')});
      throw new ConversionException();
    }
  }
}
