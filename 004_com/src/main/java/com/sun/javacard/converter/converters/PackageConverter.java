/*
 * Converts one Java package, given as class files plus a conversion profile, into a JcPackage. The
 * constructor fixes package-wide settings: the AID and versions, int support, whether bytecode is
 * converted, and the previous export file when one is supplied. convert then checks the AID and
 * builds applet records. It orders the classes and hands each one to InterfaceConverter or
 * ClassConverter, passing this object, which exposes these settings, the constant pool and the
 * export file manager through getters. Afterwards it runs upgrade checks against the export file,
 * assigns class tokens, checks applet selectability and finally indexes the shared constant pool.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.converter.AppletProfile;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcAppletInfo;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstantPool;

import java.lang.reflect.Modifier;
import java.util.Arrays;

public class PackageConverter {

    private JPackage                  java_package;
    private ExportFileManager         export_file_manager;
    private JcPackage                 jc_package;

    private boolean                   int_support             = false;
    private boolean                   this_exp_provided       = false;
    private boolean                   convert_bc              = false;
    /**
     * One constant pool for the whole package, attached to jc_package in the constructor and
     * indexed only at the end of convert.
     */
    private JcConstantPool            jc_cp;
    private ConversionProfile         conversion_profile;

    public PackageConverter(JPackage              java_package, 
                            ConversionProfile      conversion_profile,
                            ExportFileManager      export_file_manager)
        throws Exception {

	    this.java_package          = java_package;
	    this.jc_package            = new JcPackage(java_package);	
	    this.jc_cp                 = new JcConstantPool();
	    this.jc_package.setConstantPool(jc_cp);
	    
	    this.jc_package.setAID(conversion_profile.package_profile.aid);	
	    this.jc_package.setPackageMajorVersion(conversion_profile.package_profile.major_version);
	    this.jc_package.setPackageMinorVersion(conversion_profile.package_profile.minor_version);

	    this.conversion_profile   = conversion_profile;
	    this.export_file_manager   = export_file_manager;
	    this.int_support           = conversion_profile.int_supported;
	    this.this_exp_provided      = conversion_profile.this_exp_provided;
	    
	    // convert_bc is false only when the profile's output is 2, and true for every other value.
	    if (conversion_profile.output == 2)
	        convert_bc = false;
	    else
	        convert_bc = true;
	    // The export file is looked up only when this_exp_provided is set; checkAID and the
	    // upgrade checks in convert run only under the same flag and read it without a null check.
	    if ( this_exp_provided )
	        jc_package.setEfExportFile(export_file_manager.getExportFile(java_package.getPackageName()));	    
	    else
	        jc_package.setEfExportFile(null);
    }

    public JPackage getJavaPackage() 
    { return java_package; }

    public JcPackage getJcPackage() 
    { return jc_package; }

    public JcConstantPool getJcConstantPool()
    { return jc_cp; }

    public ExportFileManager getExportFileManager()
    { return export_file_manager; }

    public boolean isIntSupported()
    { return int_support; }

    public boolean isThisExpProvided()
    { return this_exp_provided; }

    public boolean convertByteCode()
    { return convert_bc; }

    /**
     * Sets the flag on the package directly; convert reads it back after every class is converted
     * and issues warning.0 when it is set.
     */
    public void setIntFlag(boolean flag) {
        jc_package.setIntFlag(flag);
    }

    public JcPackage convert()
        throws Exception {

	    //verify the AIDs of this package and the export file to be identical before conversion
	    if ( isThisExpProvided() )
	        checkAID();

	    try {
	        // constructAppletInfos reads applets_profile.length, so the profile's applet array
	        // must be non-null at this point.
	        JcAppletInfo[] applet_infos = constructAppletInfos();
	        jc_package.setAppletInfos(applet_infos);

	        if ( applet_infos.length    >    0 )
	        	getJcPackage().setAppletFlag(true);

	        JClassFile[] java_classes = java_package.getClasses(); 			 

	        // Sorted in place before the result array is sized, so jc_classes[i] corresponds to
	        // the sorted java_classes[i].
	        sortClasses(java_classes);
	    
	        JcClass[] jc_classes = new JcClass[java_classes.length];

	        // The array is attached before it is filled, so during the loop the entries not yet
	        // converted are null; getJcClass skips null entries, so a lookup of an unconverted
	        // class just returns null.
	        jc_package.setClasses(jc_classes);

	        for (int i=0; i<java_classes.length; i++) {

		        JClassFile java_class = java_classes[i];

		        Notifier.progress("progress.2",
				                  java_class.getClassName().replace('/','.'));
		    
		        String java_class_package = 
		        Names.getPackageName(java_class.getClassName());
            
		        // Every class must belong to the package being converted. Names are compared in
		        // slash-separated form and turned into dotted form only for the message.
		        if ( !java_class_package.equals(java_package.getPackageName())  ) {

		            Notifier.error("conversion.1",
					               new Object[]{Names.getClassName(java_class.getClassName(),'/'),
						           java_package.getPackageName().replace('/','.')});
		            throw new ConverterException();
		        }

		        JcClass jc_class = null;
            
		        if ( Modifier.isInterface(java_class.getAccessFlags()) )
		            jc_class = new InterfaceConverter(java_class, this).convert();
		        else
		            jc_class = new ClassConverter(java_class, this).convert();

		        jc_classes[i]      = jc_class;
	    
	        }
	    
	        if ( jc_package.getIntFlag() )
	            Notifier.warning("warning.0");	
	    
            //if an upgrade is being done
	        if (this_exp_provided) {
	            detectRemovedAPIClasses();
	            detectAddedAPIClasses();
	            checkClassFlags();
	        }

	        // Runs only after every class is converted, since it reads each class's API status and
	        // export entry.
	        assignClassTokens(jc_classes);

	        checkForMultiSelectableApplets(); 

	        // Constant pool indexing comes last, after every class converter and every check has
	        // run.
	        jc_cp.setIndex();
	    
	    }

        catch (ConverterException e) {
            throw e;
	    }

        return jc_package;
    }

    /*to detect added classes and to check if their flags have been set correctly*/

    private void detectAddedAPIClasses() throws Exception 
    {

        // Only API elements are checked. In strict mode (packageUpgrade false) each must already
        // have an export entry (binary.40), and a class that is final or abstract in the export
        // file must stay so (binary.41, binary.42). With packageUpgrade set, new API classes are
        // accepted and flag changes are left to checkClassFlags.
        JcClass[]  cur_jc_classes = jc_package.getClasses();
        EfClass[] prev_ef_classes = jc_package.getEfExportFile().getClasses();
        
        for (int i=0; i<cur_jc_classes.length; i++) 
        {
        
            JcClass jc = cur_jc_classes[i];

            if ( jc.isAPIElement(jc_package) ) 
            {

                if ( conversion_profile.debug ) {}

                EfClass efClass = jc.getEfClass();
                
                if ( conversion_profile.debug && efClass == null ) {}
                
                //if a strict upgrade is being done and there is no
                //corresponding API class in the export file
                //then it is a upgrade compliance problem
                
                if ( !conversion_profile.packageUpgrade && efClass == null) {
                
                    Notifier.error("binary.40", 
                                new Object[]{jc.getClassName().replace('/', '.')});
                    throw new ConversionException();
                }
                
                //if a strict upgrade is being done and there is an API class 
                //in the export file, then the class flags cannot be changed.
                
                if ( !conversion_profile.packageUpgrade && efClass != null) {
                    
                    if ( efClass.isFinal() && !jc.isFinal() ) {
                    
                        Notifier.error("binary.41", 
                                            new Object[]{jc.getClassName().replace('/', '.')});
                        throw new ConversionException();
                    }
                    
                    if ( efClass.isAbstract() && !jc.isAbstract() ) {
                    
                        Notifier.error("binary.42", 
                                            new Object[]{jc.getClassName().replace('/', '.')});
                        throw new ConversionException();
                    }
                }
            }

        }      
        
    }
    

    /*to detect removed classes */
    
    private void detectRemovedAPIClasses() throws Exception {


        if ( conversion_profile.debug ) {}

        // Walks the previous export file. Each class named there must still exist in the converted
        // package, matched by name (binary.43), and must still be an API element (binary.44), so
        // an upgrade may add classes but not drop or hide exported ones.
        JcClass [] cur_jc_classes = jc_package.getClasses();

        EfClass [] prev_ef_classes = jc_package.getEfExportFile().getClasses();

        for (int i=0; i<prev_ef_classes.length; i++) 
        {
            EfClass ec = prev_ef_classes[i];

            if ( conversion_profile.debug ) {}

            JcClass jc = jc_package.getClass(ec.getClassName());

            if ( conversion_profile.debug && jc == null ) {}

            if ( jc == null ) {

                Notifier.error("binary.43", new Object[]{ec.getClassName().replace('/', '.')});
                throw new ConversionException();

            }

            if ( !jc.isAPIElement(jc_package) ) {

                Notifier.error("binary.44", new Object[]{ec.getClassName().replace('/', '.')});
                throw new ConversionException();

            }

        }

    }


    /*Method to check for Multiselectable classes */

    private void checkForMultiSelectableApplets() throws Exception {

        // A null applet profile array means there are no applets to compare.
        if ( conversion_profile.applets_profile == null ) return;

        boolean multi_selectable_exists = false;
        boolean single_selectable_exists = false;

        for (int j=0; j<conversion_profile.applets_profile.length; j++) {

            // Install classes not found among the converted classes are skipped and count toward
            // neither kind.
            JcClass jcClass =
            getJcClass(conversion_profile.applets_profile[j].install_class);

            if (jcClass != null) {

                if ( jcClass.isMultiSelectable() )
        	    multi_selectable_exists = true;
                else
        	    single_selectable_exists = true;
            }
        }

        // The package may hold only multi-selectable applets or only single-selectable ones; any
        // mix fails with subset.58.
        if ( multi_selectable_exists && single_selectable_exists ) {

            Notifier.error("subset.58");	
            throw new ConversionException();
        }
    }

    private void checkClassFlags() throws Exception
    {

        if ( conversion_profile.debug ) {}

        // Applies to every class with an export entry, whatever packageUpgrade is. A class may not
        // become final (binary.45) or abstract (binary.46) if it was not, and may not switch
        // between class and interface in either direction (binary.47, binary.48). Combined with
        // detectAddedAPIClasses, strict mode requires final and abstract to match the export file
        // exactly.
        JcClass[] cur_jc_classes = jc_package.getClasses();

        for (int i=0; i<cur_jc_classes.length; i++) {

            if ( cur_jc_classes[i].getEfClass() != null) 
            {

                JcClass jc = cur_jc_classes[i];
                EfClass efClass = jc.getEfClass();

                if ( !efClass.isFinal() && jc.isFinal() )
                {

                    Notifier.error("binary.45", new Object[]{efClass.getClassName().replace('/', '.')});
                    throw new ConversionException();

                }

                if ( !efClass.isAbstract() && jc.isAbstract() ) {

                    Notifier.error("binary.46", new Object[]{efClass.getClassName().replace('/', '.')});
                    throw new ConversionException();

                }

                if ( !efClass.isInterfaceType() && jc.isInterfaceType() ){

                    Notifier.error("binary.47", new Object[]{efClass.getClassName().replace('/', '.')});
                    throw new ConversionException();

                }

                if ( efClass.isInterfaceType() && !jc.isInterfaceType() ){

                    Notifier.error("binary.48", new Object[]{efClass.getClassName().replace('/', '.')});
                    throw new ConversionException();

                }

            }

        }

    }

    private JcAppletInfo[] constructAppletInfos() {

        AppletProfile[] applet_profiles = conversion_profile.applets_profile;
        // One JcAppletInfo per applet profile, in profile order, pairing the install class name
        // with the applet AID.
        JcAppletInfo[] info = new JcAppletInfo[applet_profiles.length];

        for (int i=0; i<applet_profiles.length; i++) {

            info[i] = new JcAppletInfo(applet_profiles[i].install_class,
                                       applet_profiles[i].aid);
        }
        return info;
    }
    

    /*
     * Method to assign class tokens:
     *  • API classes with an export file entry keep the token from the export file.
     *  • Remaining API classes, then remaining public classes, get tokens
     *    assigned sequentially after the greatest existing token.
     *  • 255 marks a class without a token.
     */
    
    private void assignClassTokens(JcClass[] jc_classes) {

        // Example: if the exported API classes carry tokens 0 and 2, highest_token ends as 3. A
        // new API class then gets 3 and a public non-API class gets 4, while classes that are
        // neither keep 255.
        int highest_token = 0;

        for (int i=0; i<jc_classes.length; i++) {

    	    JcClass jc = jc_classes[i];

            // Every class starts at 255 so the later passes can tell which ones still need a
            // token.
            jc.setClassToken(255);

            if (jc.isAPIElement(jc_package) && jc.getEfClass() != null) {

                int token = jc.getEfClass().getClassToken();
                jc.setClassToken(token);

                // Keeps highest_token one above the largest exported token seen, whatever order
                // those classes come in.
                if (token >= highest_token)
                   highest_token = token + 1; 
            }

        }

        for (int i=0; i<jc_classes.length; i++) {

            JcClass jc = jc_classes[i];

            if (jc.getClassToken() == 255  &&  jc.isAPIElement(jc_package)) {

               // New tokens go out in array order, which after sortClasses lists interfaces first.
               jc.setClassToken(highest_token);
               highest_token++;
            }
        }

        for (int i=0; i<jc_classes.length; i++) {

            JcClass  jc = jc_classes[i];

            // Any API element already holds a token by now, so this pass numbers only the
            // remaining public classes, after all API classes.
            if (jc.getClassToken() == 255  &&  jc.isPublic()) {
                jc.setClassToken(highest_token);
                highest_token++;
            }
        }
    }
    

    /*
     * Method to sort the classes: interfaces are moved to the top, then
     * superclasses and superinterfaces are moved in front of the classes
     * that extend them.
     */
    
    private void sortClasses(JClassFile[] java_classes) {

        String[] interfaces;

        // Next front slot reserved for an interface during the first pass.
        int i_index = 0;

        for (int i = 0; i<java_classes.length; i++) {

            JClassFile jcf = java_classes[i];

            // Example: C1 I1 C2 I2 becomes I1 C1 C2 I2, then I1 I2 C2 C1; interfaces keep their
            // relative order but classes may not.
            if ( Modifier.isInterface(jcf.getAccessFlags()) ) {

                if (i > i_index) {

                    java_classes[i] = java_classes[i_index];
                    java_classes[i_index] = jcf;

                }
                i_index++;
            }
        }

        // Second pass: whenever an entry's supertype sits later in the array, swapClass moves it
        // into position i. Decrementing i re-examines that position, so the supertype's own
        // supertypes also move in front of it.
        mainloop:
        for (int i=0; i<java_classes.length; i++) {

            JClassFile jcf = java_classes[i];

            if ( Modifier.isInterface(jcf.getAccessFlags()) ) {

                // For an interface, only the first superinterface found later is moved before
                // position i is re-examined; the remaining ones are reached on later visits to
                // that position.
                interfaces = jcf.getInterfaceNames();

                for (int j=0 ; j<interfaces.length; j++) {

                    boolean found = swapClass(i, interfaces[j]);

                    if (found) {

                        i--;
                        continue mainloop;
                    }
                }

            }

            else {

                String super_name = jcf.getSuperClassName();

                // A null superclass name is skipped, and a superclass outside the package is not
                // found by swapClass, leaving the order unchanged.
                if (super_name != null) {

                    boolean found = swapClass(i, super_name);
                    if (found) i--;
                }

            }

        }
    }
    
    /**
     * Searches only positions after i in the array returned by java_package.getClasses(). A match
     * is exchanged with position i and true is returned; a name found only earlier or not at all
     * gives false, so entries before i never move.
     */
    private boolean swapClass(int i, String class_name) {

        boolean found = false;

	    JClassFile[] classes = java_package.getClasses();

        mainloop:
	    for (int k=i+1; k<classes.length; k++) {

            JClassFile ci = classes[k];

	        if ( ci.getClassName().equals(class_name) ) {

	            found = true;
	            classes[k] = classes[i];
	            classes[i] = ci;
	            break mainloop;
	        }

        }
	    return found;
    }

    /**
     * Linear search by exact class name. Returns null when the package, its class array or a match
     * is missing, and skips null entries and null names.
     */
    public JcClass getJcClass (String className) {

        if ( jc_package == null ) return null;

        JcClass[] classes = jc_package.getClasses();

        if ( classes == null ) return null;

        for ( JcClass jc : classes) {

            if (jc != null) {

                String name = jc.getClassName();

                if ( name != null ) {

                    if (name.equals(className)) return jc;
                }

            }

        }

        return null;
        
    }
    
    public ConversionProfile getConversionProfile() {

	    return conversion_profile;
    }


    
    //checks the AID of the package to be the same as the one in the export file
    
    private void checkAID() throws Exception 
    {
        //check with the packageProfile.aid and getJcPackage().getEfExportFile().getAID()
        
        byte[] conv_aid  = getConversionProfile().package_profile.aid;
        // Arrays.equals also treats two null arrays as equal. On a mismatch the message shows the
        // export file AID first and the profile AID second, as colon-separated hex.
        byte[] export_aid = getJcPackage().getEfExportFile().getAID();
        if ( Arrays.equals(conv_aid, export_aid) )
            return;
        else
        {
            Notifier.error("binary.49", new Object[]{Strings.toHexString(export_aid, ":"), Strings.toHexString(conv_aid, ":")});
            throw new ConversionException();
        }

    }

}
