/*
 * Builds an argument list for a packager class and runs it in the same JVM through reflection,
 * using an isolated Ant class loader made from the task's classpath. Ant calls the setters from
 * the task attributes. The path-like setters resolve values that begin with "." against the
 * project base directory. execute checks that a command and a classpath are present and then calls
 * doIt. doIt rebuilds the arguments on the shared command line object, checks the values each
 * command needs, loads the class, and calls its static execute(String[]). A nonzero result or any
 * exception fails the build.
 */
package com.sun.javacard.ant.tasks;

import java.lang.reflect.Method;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.Path;

public class PackagerTask extends JavacardTaskBase {
    private String classname = "com.sun.javacard.packager.Main";
    /**
     * Fetched once when the task is constructed. execute reads its classpath, and doIt clears and
     * refills its Java arguments.
     */
    private CommandlineJava cmdj = getCommandLine();

    /**
     * Required. It is matched case-insensitively against create, validate and help and is always
     * the first argument; any other value is passed with at most -v after it.
     */
    protected String command;

    protected String jarFile;  
    protected String moduleFolderOrFile;
    protected String applicationType;
    protected String keystoreFile;
    protected String keystorePW;
    protected String privatekeyPW;
    /**
     * Only the value "yes", in any letter case, turns signing on; null or any other value leaves
     * it off.
     */
    protected String sign;
    protected String forced;
    protected String alias;

    protected Path classpath;	
    /**
     * Only "yes", in any case, adds -v, which is appended last for every command.
     */
    protected String verbose;
    /**
     * Read only by the help command, where it follows the command word.
     */
    protected String subCommand;
    
    public void setCommand(String command) {
        this.command = command;
    }
    
    public void setSubCommand(String subCommand) {
        this.subCommand = subCommand;
    }


    /**
     * A value starting with "." is resolved against the project base directory. For example,
     * "./mod" with base dir /work becomes /work/mod. Any other value is kept as given.
     */
    public void setModuleFolderOrFile(String moduleFolderOrFile) {
        if(moduleFolderOrFile.startsWith(".")){
        	//relative path
            this.moduleFolderOrFile = getProject().resolveFile(moduleFolderOrFile).getAbsolutePath();
        }
        else {
            this.moduleFolderOrFile = moduleFolderOrFile;        	
        }      
    }

    public void setAppType(String applicationType) {
        this.applicationType = applicationType;
    }


    /**
     * Uses the same rule as setModuleFolderOrFile, so "./out/app.jar" with base dir /work becomes
     * /work/out/app.jar.
     */
    public void setOutputJarFile(String jarFile) {
        if(jarFile.startsWith(".")){
        	//relative path
            this.jarFile = getProject().resolveFile(jarFile).getAbsolutePath();
        }
        else {
            this.jarFile = jarFile;        	
        }      
    }

    public void setKeystoreFile(String keystoreFile) {
        if(keystoreFile.startsWith(".")){
        	//relative path
            this.keystoreFile = getProject().resolveFile(keystoreFile).getAbsolutePath();
        }
        else {
            this.keystoreFile = keystoreFile;        	
        }          
    }

    public void setKeystorePass(String keystorePW) {
        this.keystorePW = keystorePW;
    }

    public void setPrivateKeyPass(String privatekeyPW) {
        this.privatekeyPW = privatekeyPW;
    }


    public void setSign(String sign) {
        this.sign = sign;
    }
    
    public void setForced(String forced) {
        this.forced = forced;
    }    
    
    public void setAlias(String alias) {
        this.alias = alias;
    }


	protected void doIt(String command) throws BuildException {
	
    	// Clearing first means a second call starts from an empty list, with no arguments left
    	// over from the previous run.
    	cmdj.clearJavaArgs();
    	cmdj.createArgument().setValue(command);
    	
    	
		// The resulting order is [--type T] module --out jar [--sign -K ks -S storepass -P passkey -A alias]
		// [--force]. Each required value is checked while the list is being built.
		if (command.equalsIgnoreCase("create")) {
			//check module.  application type doesn't matter
			if(moduleFolderOrFile == null){
				throw new BuildException(messages.getString("packager.noModuleFolderOrFile"));	  
			}
			// The type is optional; when it is set, its two arguments come before the module.
			if(applicationType != null){
				cmdj.createArgument().setValue("--type");
		    	cmdj.createArgument().setValue(applicationType);				
			}
			cmdj.createArgument().setValue(moduleFolderOrFile);
			
			//check out
			if(jarFile == null){
				throw new BuildException(messages.getString("packager.noOutputJarFile"));	
			}
			cmdj.createArgument().setValue("--out");
	    	cmdj.createArgument().setValue(jarFile);
			
	    	
			if(sign != null && sign.equalsIgnoreCase("yes")){
				cmdj.createArgument().setValue("--sign");
				
				//check keystore
				if(keystoreFile == null){
					// These checks run after --sign has been added, but the exception stops the
					// task before any arguments are used.
					throw new BuildException(messages.getString("packager.noKeystoreFile"));						
				}
				if(keystorePW == null){
					throw new BuildException(messages.getString("packager.noKeystorePassword"));						
				}
				if(privatekeyPW == null){
					throw new BuildException(messages.getString("packager.noPrivatekeyPassword"));						
				}
				cmdj.createArgument().setValue("-K");
		    	cmdj.createArgument().setValue(keystoreFile);	
		    	// The packager's -S is the keystore password (storepass), -P the key's (passkey).
		    	cmdj.createArgument().setValue("-S");
		    	cmdj.createArgument().setValue(keystorePW);	
		    	cmdj.createArgument().setValue("-P");
		    	cmdj.createArgument().setValue(privatekeyPW);		    	
			    	
				//check alias
				if(alias == null){
					throw new BuildException(messages.getString("packager.noAlias"));						
				}
				cmdj.createArgument().setValue("-A");
		    	cmdj.createArgument().setValue(alias);		    	
			    		
			}
			
			if(forced != null && forced.equalsIgnoreCase("yes")){
				cmdj.createArgument().setValue("--force");		
			}
			
		}
		
		// validate needs only the module; it takes no --out, signing or force options.
		if (command.equalsIgnoreCase("validate")) {
			//check module.  application type doesn't matter
			if(moduleFolderOrFile == null){
				throw new BuildException(messages.getString("packager.noModuleFolderOrFile"));	  
			}
			if(applicationType != null){
				cmdj.createArgument().setValue("--type");
		    	cmdj.createArgument().setValue(applicationType);				
			}
			cmdj.createArgument().setValue(moduleFolderOrFile);
			
		}
    	
		if (command.equalsIgnoreCase("help")) {
			if(subCommand != null) {
				cmdj.createArgument().setValue(subCommand);
			}
		}    	
		
		
		if(verbose != null && verbose.equalsIgnoreCase("yes")){
			cmdj.createArgument().setValue("-v");
		}
		
		  // For create with type T, module /work/mod, output /work/a.jar, no signing and forced
		  // set to yes, this gives create --type T /work/mod --out /work/a.jar --force.
		  String[] args = cmdj.getJavaCommand().getArguments();
	      // The array is wrapped so that invoke passes it as the single String[] parameter and
	      // does not spread it as varargs.
	      Object[] arguments = { args };
		  
	      AntClassLoader loader = getProject().createClassLoader(classpath);
	      
	      // The loader takes the Ant core loader as parent and searches the parent first. It adds
	      // the Java libraries, is isolated, and becomes the current thread's context loader
	      // before the class is loaded.
	      loader.setParent(getProject().getCoreLoader());      
	      loader.setParentFirst(true);
	      loader.addJavaLibraries();
	      loader.setIsolated(true);
	      loader.setThreadContextLoader();

	        
	        Class<?> target = null;
	        Method execute = null;

	        try {
	            loader.forceLoadClass(classname);
	            // Passing true runs the class's static initializers. Any exception here, including
	            // a missing class, becomes the loadPackagerError failure.
	            target = Class.forName(classname, true, loader);
	        } catch (Exception e) {
	        	throw new BuildException(messages.getString("packager.loadPackagerError"));	
	        }          

	        
	        try {
	            // Only a public method named execute that takes exactly one String[] is found.
	            execute = target.getMethod("execute", new Class[] { String[].class });
	        } catch (Exception e) {
	        	throw new BuildException(messages.getString("packager.noExecuteMethod"));	
	        }                

	        
	        try {
	            // Invoking with a null target requires execute to be static. Any failure inside it
	            // becomes the packagerError build failure, and so does a nonzero status it returns.
	            if ((Integer) execute.invoke(null, arguments) != 0) {
	                // This exception is caught by the handler below and replaced with one that has
	                // the same message.
	                throw new BuildException(messages.getString("packager.packagerError"));
	            }
	            return;
	        } catch (Exception e) {
	        	throw new BuildException(messages.getString("packager.packagerError"));	
	        }                
            
	}

	
	public void execute() throws BuildException {
		if(command == null){
			throw new BuildException(messages.getString("packager.noCommand"));					
		}
		
		// The classpath comes from the command line object, not from a task attribute, so a null
		// value means no classpath was configured there.
		classpath = cmdj.getClasspath();
		
		if(classpath == null){
			throw new BuildException(messages.getString("packager.noClassPath"));					
		}
		
        doIt(command);
	}



}
