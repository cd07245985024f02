/*
 * Fills a ConversionProfile from the converter's arguments. parse chooses the source: when the
 * first argument is -config, the named file is split into tokens, with whitespace as separator and
 * double quotes grouping words, and those tokens go through the same command-line parser;
 * otherwise argv is parsed directly. Options set profile fields or Notifier flags, and a word
 * without a leading dash starts the package name, AID and version triple. checkOptions then fills
 * in defaults, lists the package's class files and rejects bad combinations. Errors print usage
 * and exit with status 1, while -help, -version and -V exit with 0.
 */
package com.sun.javacard.converter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.util.ClassFileNameFilter;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Option Parser
 */
public class OptionParser {

    /**
     * Raw arguments; nothing is read from them until parse() runs.
     */
    String argv[];
    /**
     * The profile is changed in place, so the caller reads the results from the same object after
     * parse() returns.
     */
    ConversionProfile cp;

    /**
     * Option names grouped by kind; the parse methods below compare option strings directly
     * instead of looking them up here.
     */
    public static String[] keys = { "-classdir",
                                    "-i",
                                    "-exportpath",
                                    "-exportmap",
                                    "-applet",
                                    "-d",
                                    "-out",
                                    "-V",
                                    "-version",
                                    "-v",
                                    "-verbose",
                                    "-help",
                                    "-nowarn",
                                    "-mask",
                                    "-debug",
                                    "-nobanner",
				    "-noverify",
                                    "-config"};

    public static String[] keysWithFileNameArgs = { "-classdir",
						    "-exportpath",
						    "-d",
						    "-config"
    };

    public static String[] keysWithNoArgs = { "-exportmap",
					      "-i", "-V", "-version",
					      "-v", "-verbose", "-help",
					      "-nowarn", "-mask", "-debug",
					      "-nobanner", "-noverify"
    };

    /**
     * These vectors are static, so they are shared by every OptionParser, and each constructor
     * call appends the array entries to them again.
     */
    public static Vector<String> keysV = new Vector<String>();

    public static Vector<String> keysWithFileNameArgsV = new Vector<String>();

    public static Vector<String> keysWithNoArgsV = new Vector<String>();

    public OptionParser(String[] a,ConversionProfile c) {

	argv = a;
	cp = c;
        for (String key : keys) {
            keysV.addElement(key);
        }

        for (String keysWithFileNameArg : keysWithFileNameArgs) {
            keysWithFileNameArgsV.addElement(keysWithFileNameArg);
        }

        for (String keysWithNoArg : keysWithNoArgs) {
            keysWithNoArgsV.addElement(keysWithNoArg);
        }
    }

    public void parse() {
	try {
	    // An empty or null argument list prints usage and exits with status 1.
	    if (argv == null || argv.length == 0) {
		usage();
		System.exit(1);
	    }

	    // -config is recognised only as the first argument; its file name is argv[1], and any
	    // arguments after it are not read.
	    if (argv[0].equals("-config")) {
		parseOptionsFromFile(argv);
	    }
	    else {
		parseOptionsFromCommandLine(argv);
	    }

	} catch (Exception e) {
	    usage();
	    System.exit(1);
	}

	// Runs after either source, so defaults and checks apply in the same way to file and
	// command-line options.
	checkOptions();
    }    
	
    /**
     ** This method will put all the parameters together which are separated by
     ** quotes in the original vector.
     **
     ** For example,
     **
     ** original: "-classdir" "/a/b c/d" f/g
     ** new: -classdir /a/b c/d f/g
     **/
    private Vector<String> putQuotedTogether(Vector<String> v) {

        // inQuotes is true after an element holding a quote opens a group and until the next such
        // element closes it; while it is set, each plain element is appended to the last entry
        // with a space.
        int size = v.size();
        int counter;
        boolean inQuotes = false;
        Vector<String> newV = new Vector<String>();
        for (counter = 0; counter < size; counter++) {
            String s = v.elementAt(counter);

            if (s.indexOf("\"") == -1) {
                if (inQuotes) {
                    newV.setElementAt //with a space in between
                            (newV.lastElement() + " " + s,
                            newV.indexOf(newV.lastElement()));
                } else {
                    newV.addElement(s);
                }
                continue;
            }

            // An element whose only quote is in the middle, such as a"b, is rejected with
            // profile.14 and the process exits.
            if (!(s.startsWith("\"")) && !(s.endsWith("\""))) {
                Notifier.error("profile.14", s);
                System.exit(1);
            }

            // The first quoted element opens a group, and the next quoted element closes it by
            // being appended to that group.
            if (!inQuotes) {
                inQuotes = true;
                newV.addElement(s);
            } else {
                inQuotes = false;
                newV.setElementAt //with a space in between
                        (newV.lastElement() + " " + s,
                        newV.indexOf(newV.lastElement()));
            }
        }
	
        // The second pass removes every double quote: StringTokenizer with the quote as delimiter
        // returns the pieces between quotes, which are joined, so "/a/b c/d" becomes /a/b c/d.
        for (counter = 0; counter < newV.size(); counter++) {
            if (newV.elementAt(counter).indexOf("\"") != -1) {
                StringTokenizer justDoIt =
                        new StringTokenizer
                        (newV.elementAt(counter),
                        "\"");
                String temp = "";
                while (justDoIt.hasMoreElements())
                    temp += justDoIt.nextToken();
                newV.setElementAt(temp, counter);
            }
        }
     
        return newV;
    }

    
    private void parseOptionsFromFile(String[] args) {

	String filename = args[1];

        Vector<String> tempV = new Vector<String>();

	// The first pass adds up the length of every line, plus one; no token can be longer than the
	// whole file, so buffers of this size never overflow.
	int totalSize = 1;
	try {
	    BufferedReader scanner = new BufferedReader(new FileReader(filename));
	    String s = scanner.readLine();
	    while (s != null) {
		totalSize += s.length();
		s = scanner.readLine();
	    }
	    scanner.close();

	    BufferedReader bufr = new BufferedReader(new FileReader(filename));
	    // True between an opening and a closing double quote.
	    boolean stringTokenToBeContinued = false;
	    char[] tempCharArray = new char[totalSize];
	    int pointerTempCharArray = 0;
	    String tempString = null;
	    s = bufr.readLine();
	    while (s != null) {
		char[] tempCharArray2 = s.toCharArray();
		int i = 0;
		int l = tempCharArray2.length;
		while (i < l) {
		    switch(tempCharArray2[i]) {
		    // Outside quotes a space ends the current token if it has any characters; inside
		    // quotes the space is kept.
		    case ' ':
			if (stringTokenToBeContinued) {
			    tempCharArray[pointerTempCharArray++] =
				tempCharArray2[i];
			} else if (pointerTempCharArray > 0) {
			    tempString = new String(tempCharArray, 0, pointerTempCharArray);
			    tempV.addElement(tempString);
			    tempCharArray = new char[totalSize];
			    pointerTempCharArray = 0;
			}
			break;
		    // Quote characters only toggle the state and are never copied, so "a b" gives the
		    // single token a b.
		    case '"':
			stringTokenToBeContinued = !stringTokenToBeContinued;
			break;
		    // Tab and form feed end a token outside quotes and are dropped inside quotes; readLine
		    // has already removed line terminators.
		    case '\n':
		    case '\r':
		    case '\t':
		    case '\f':
			if (!stringTokenToBeContinued && pointerTempCharArray > 0) {
			    tempString = new String(tempCharArray, 0, pointerTempCharArray);
			    tempV.addElement(tempString);
			    tempCharArray = new char[totalSize];
			    pointerTempCharArray = 0;
			}
			break;
		    default:
			tempCharArray[pointerTempCharArray++] =
			    tempCharArray2[i];
			break;
		    }
		    i++;
		}
		s = bufr.readLine();
		// The end of a line ends the token unless a quote is still open; in that case the token
		// goes on into the next line with nothing in between, so a line "a followed by a line b"
		// gives ab.
		if (!stringTokenToBeContinued && pointerTempCharArray > 0) {
		    tempString = new String(tempCharArray, 0, pointerTempCharArray);
		    tempV.addElement(tempString);
		    tempCharArray = new char[totalSize];
		    pointerTempCharArray = 0;
		}
	    }
	    // Keeps a token still open when the file ends, as happens when a closing quote is missing.
	    if (pointerTempCharArray > 0) {
		tempString = new String(tempCharArray, 0, pointerTempCharArray);
		tempV.addElement(tempString);
	    }
	}
	catch(FileNotFoundException e) {
	    // A config file that cannot be opened or read prints the message and usage, then exits
	    // with status 1.
	    Notifier.error("converter.0", filename);
	    usage();
	    System.exit(1);
	}
	catch(IOException e) {
	    Notifier.error("converter.1", filename);
	    usage();
	    System.exit(1);
	}

	String[] tempS = new String[tempV.size()];
	tempV.copyInto(tempS);

	// The tokens are parsed exactly like command-line arguments, so a config file may hold any
	// option accepted there.
	parseOptionsFromCommandLine(tempS);	
    }

    private void parseOptionsFromCommandLine(String[] args) {


	// Applets are collected here and copied into the profile after the loop.
	Vector<AppletProfile> applets = new Vector<AppletProfile>();

	byte[] aid = null;

	// An option that takes a value advances i itself with args[++i], so the loop's i++ then moves
	// past that value.
	for (int i = 0; i < args.length; i++) {

	    // conversion options

            // int support
	    if (args[i].equals("-i")) {
		cp.int_supported = true;
	    }
	    // indicate where class files are
	    else if (args[i].equals("-classdir")) {
		cp.class_root = args[++i];		
	    }
	    // indicate where export files (for linking) are
	    else if (args[i].equals("-exportpath")) {
		// The export path is split on the platform path separator into a list of directories.
		cp.export_path = Strings.toStrings(args[++i], File.pathSeparator);
	    }
	    else if (args[i].equals("-exportmap")) {
		cp.this_exp_provided = true;
	    }
	    // indicate the class name and AID of a javacard.framework.Applet
	    // subclass to be specified in the Install Component
	    else if (args[i].equals("-applet")) {
		// -applet takes two values: an AID whose bytes are separated by colons, then the applet
		// class name.
		AppletProfile ap = new AppletProfile();
		
		// add the argument to the applet vector
		aid = null;
		try {
		    aid =  Strings.toByteArray(args[++i],":");
		} catch (Exception e) {
		    
		    Notifier.error("profile.4", args[i]);
		    usage();
		    System.exit(1);
		}
		// The AID must be 5 to 16 bytes long; outside that range profile.1 is reported and the
		// process exits.
		if (aid.length > 16 || aid.length < 5) {
		    Notifier.error("profile.1", args[i]);
		    usage();
		    System.exit(1);
		}
		ap.aid =  aid;
		// Dots in the class name become slashes, so com.x.MyApplet is stored as com/x/MyApplet.
		ap.install_class = args[++i].replace('.','/');

		applets.addElement(ap);
	    }

	    // indicate destination of outputs
	    else if (args[i].equals("-out")) {
                // Consumes the following words while they are JCA, CAP, EXP or NORMALIZED_CAP,
                // setting output bits 4, 1 and 4, 2, and 8, 1 and 4 in that order; the first other
                // word ends the loop and is parsed in the next pass. For example, -out CAP EXP -d
                // out gives output 1|4|2 = 7, and then -d is handled.
                for(;;) {
                    // Stops once the last argument has been consumed; when -out itself is the last
                    // argument, args[i+1] throws and parse ends in usage and exit status 1.
                    if (i+1 == args.length && !args[i].equals("-out")) break;
                    if (args[i+1].equals("JCA")) {
                        // Asking for JCA also clears deleteJCA, so ConverterHarness.cleanup keeps
                        // the JCA file; CAP sets the JCA bit too but leaves deleteJCA as it is.
                        cp.output |= 4;
                        cp.deleteJCA = false;
                        i++;
                    } else if (args[i+1].equals("CAP")) {
                        cp.output |= 1;
                        cp.output |= 4;
                        i++;
                    } else if (args[i+1].equals("EXP")) {
                        cp.output |= 2;
                        i++;
                    } else if (args[i+1].equals("NORMALIZED_CAP")) {
			// This keeps any bits set by earlier words, so EXP given before
			// NORMALIZED_CAP is kept.
			cp.output |= 8;
                        cp.output |= 1;
                        cp.output |= 4;
                        i++;
                    } else {
                        break;
                    }
                }
            }
	    else if (args[i].equals("-d")) {
		cp.output_dir = args[++i];
	    }

	    //  output options
	    else if (args[i].equals("-verbose")) {
	        Notifier.setVerboseFlag(true);
	    }
	    else if (args[i].equals("-v")) {
	        Notifier.setVerboseFlag(true);
	    }
	    else if (args[i].equals("-noverify")) {
	        cp.noVerify = true;
	    }

	    else if (args[i].equals("-version")) {
		// Prints the banner and exits with status 0 at once, before any later argument or check is
		// looked at.
		Notifier.outPrintLn
		    (ToolsVersion.getToolName(1)+
		     ToolsVersion.getVersion(1));
		Notifier.outPrintLn(ToolsVersion.getCopyrightBanner());
		System.exit(0);
	    }
	    else if (args[i].equals("-V")) {
		Notifier.outPrintLn
		    (ToolsVersion.getToolName(1)+
		     ToolsVersion.getVersion(1));
		Notifier.outPrintLn(ToolsVersion.getCopyrightBanner());
		System.exit(0);
	    }
	    else if (args[i].equals("-help")) {
		usage();
		System.exit(0);
	    }

	    // debug info
	    else if (args[i].equals("-debug")) {
		cp.debug = true;
	    }

            // ROM mask image
            else if (args[i].equals("-mask")) {
                cp.mask = true;
            }
            
	    // suppress warnings
	    else if (args[i].equals("-nowarn")) {
		Notifier.setNoWarningFlag(true);
	    }
	   // hide banner
	    else if (args[i].equals("-nobanner")) {
		Notifier.setNoBannerFlag(true);
	    }

            // sign
            else if (args[i].equals("-sign")) {
               // The signing values are only stored here; ConverterHarness reads sign, keystore,
               // alias, passkey and storepass after the CAP file has been generated.
               cp.sign = true;
            }
            
            //keystore
            else if (args[i].equals("-keystore")) {
               cp.keystore = args[++i];
            }
            
            //storepass
            else if (args[i].equals("-storepass")) {
               cp.storepass = args[++i];
            }

            //alias
            else if (args[i].equals("-alias")) {
               cp.alias = args[++i];
            }

            //passkey
            else if (args[i].equals("-passkey")) {
               cp.passkey = args[++i];
            }

            //-inputcap -> while signing a file we can specify it explicitly
            else if (args[i].equals("-inputcap")) {
               cp.inputCapName = args[++i];
            }

            
	    // error
	    else if (args[i].startsWith("-")) {
		// Any other word starting with a dash is an unknown option.
		Notifier.error("profile.0", args[i]);
		usage();
		System.exit(1);
	    }
	    // last option -- package name, AID string and package version
	    else {
		// A word without a leading dash is the package name, and the next two arguments are its
		// AID and version; a later such word replaces this package profile.
		cp.package_profile = new PackageProfile();

		cp.package_profile.package_name =  args[i].replace('.','/');
		
		// figure out the AID
		aid = null;
		try {
		    aid =  Strings.toByteArray(args[++i],":");
		} catch (Exception e) {
		    Notifier.error("profile.4", args[i]);
		    usage();
		    System.exit(1);
		}
		// The package AID has the same 5 to 16 byte limit as an applet AID.
		if (aid.length < 5 || aid.length > 16) {
		    Notifier.error("profile.1", args[i]);
		    usage();
		    System.exit(1);
		}
		cp.package_profile.aid =  aid;
		
		// figure out the version
		byte[] version = null;
		try {
		    version =  Strings.toByteArray(args[++i],".");
		} catch (Exception e) {
		    Notifier.error("profile.2", args[i]);
		    usage();
		    System.exit(1);
		}
		// The version must give exactly two bytes, used as the major and then the minor version.
		if (version.length != 2) {
		    Notifier.error("profile.2", args[i]);
		    usage();
		    System.exit(1);
		}
		
		cp.package_profile.major_version = version[0];
		cp.package_profile.minor_version = version[1];
	    }		
	}

	// convert the applets vector
	cp.applets_profile = new AppletProfile[applets.size()];
	applets.copyInto(cp.applets_profile);
    }
	
    public static void usage() {
	// Prints the forty usage lines, keys allusage.0 through allusage.39.
	for (int i=0; i<40; i++) {
	    Notifier.out("allusage."+i);
	}
    }

    private void checkOptions() {

	try {
	    // No package name was given, so there is nothing to convert.
	    if (cp.package_profile == null) {
		usage();
		System.exit(1);
	    }

	    // convenience
	    if(cp.class_root == null) {
		// The class root gets its default before enumerateClasses, which needs it.
		cp.class_root = new String(System.getProperty("user.dir"));
	    }
	    enumerateClasses();
	    // With no -out, the CAP, EXP and JCA bits are all set (1|2|4 = 7); the NORMALIZED_CAP bit
	    // is not part of this default.
	    if (cp.output == 0) {
		cp.output |= 1;
		cp.output |= 2;
		cp.output |= 4;
	    }
	    // Outputs go to the class root unless -d was given.
	    if (cp.output_dir == null)
		cp.output_dir = cp.class_root;
	    
	    if (cp.export_path == null) {
		// The local cp shadows the field here, which is why the assignment goes through this.cp.
		String cp = System.getProperty("java.class.path");
		this.cp.export_path =  Strings.toStrings
		    (cp,File.pathSeparator);
	    }

	    if (cp.applets_profile == null) {
		cp.applets_profile = new AppletProfile[0];
	    }

	    // -mask cannot be used with the CAP bit; because the default output includes CAP, -mask
	    // needs an explicit -out without CAP or NORMALIZED_CAP, for example -out JCA EXP.
	    if(cp.mask && (cp.output&1)!=0) {
		Notifier.error("profile.7");
		System.exit(1);
	    }
	    
	} catch (Exception e) {
	    // Any exception during the checks or class listing prints usage and exits with status 1.
	    usage();
	    System.exit(1);
	}
	return;	
    }

    /**
     * Sets cp.classes to the package's class files under the class root, in sorted order.
     */
    private void enumerateClasses() {
	// Caution: Relying on classfiles being listed alphabetically
        // Corollary: And assuming that the classes in the package are numbered 
        // correctly. ie. a.class is 0, b.class is 1 and so on 
        String package_dir = cp.package_profile.package_name.replace('/',File.separatorChar);
	File class_root = new File(cp.class_root);
	if (!class_root.exists()) {
	    Notifier.error("profile.3", cp.class_root);
	    usage();
	    System.exit(1);
	}
	File package_root = new File(class_root, package_dir);
	if (!package_root.exists()) {
	    // On Windows, when the class root already ends in a backslash, the message joins the two
	    // paths without adding another one.
	    if (File.separatorChar == '\\' &&
		cp.class_root.endsWith("\\")) { 
		Notifier.error("profile.5",
			       cp.class_root+package_dir);
	    }
	    else { 
		Notifier.error("profile.5",
			       cp.class_root+File.separatorChar+package_dir);
	    }
	    usage();
	    System.exit(1);
	}

        /**
         * The classes in the package are not always listed alphabetically,
         * so sort the files explicitly.
         */
        String[] classFiles = package_root.list(new ClassFileNameFilter());
        // File.list returns null when the package path is not a directory or cannot be read.
        if(classFiles == null) {
	    Notifier.error("profile.6");
	    usage();
	    System.exit(1);
	}
        // The sort uses String natural order, which compares UTF-16 code units, so B.class comes
        // before a.class; each file's index in cp.classes follows that order.
        Arrays.sort(classFiles);
        cp.classes = new File[classFiles.length];
        for (int i=0; i<classFiles.length; i++) {
	    cp.classes[i] = new File(package_root, classFiles[i]);
	}
    }
}
