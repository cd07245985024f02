package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.Tool;

public class Main extends Tool {

    // Standard copy right notice
    public static final String COPYRIGHT_IN_ENGLISH =
            "Copyright (c) 2009 Example Corp., 100 Example Road, Springfield, State 00000, U.S.A. " +
            "All rights reserved." +
            "Example Corp. has intellectual property rights relating to technology embodied in the product " +
            "that is described in this document. In particular, and without limitation, these intellectual property rights may " +
            "include one or more of the U.S. patents listed at http://www.corp.example/patents and one or more additional patents or " +
            "pending patent applications in the U.S. and in other countries." + 
            "THIS PRODUCT CONTAINS CONFIDENTIAL INFORMATION AND TRADE SECRETS OF EXAMPLE CORP. " +
            "USE, DISCLOSURE OR REPRODUCTION IS PROHIBITED WITHOUT THE PRIOR EXPRESS WRITTEN " +
            "PERMISSION OF EXAMPLE CORP." +
            "U.S. Government Rights - Commercial software.  Government users are subject to the Example Corp. " +
            "standard license agreement and applicable provisions of the FAR and its supplements.  Use is " +
            "subject to license terms.  " + 
            "This distribution may include materials developed by third parties. " +
            "Example,  Example Corp,  the Example logo,  Java,  Solaris and  Java Card  are trademarks or " +
            "registered trademarks of Example Corp. in the U.S. and other countries." + 
            "This product is covered and controlled by U.S. Export Control laws and may be subject to " +
            "the export or import laws in other countries.  Nuclear, missile, chemical biological weapons or nuclear " +
            "maritime end uses or end users, whether direct or indirect, are strictly prohibited. Export or reexport " +
            "to countries subject to U.S. embargo or to entities identified on U.S. export exclusion lists, including, " +
            "but not limited to, the denied persons and specially designated nationals lists is strictly prohibited.";

    // Standard Copy Right Notice
    public static final String COPYRIGHT_IN_FRENCH =
            "Copyright (c) 2009 Example Corp., 100 Example Road, Springfield, State 00000, Etats-Unis. " +
            "Tous droits r\u00e9serv\u00e9s. " +
            "Example Corp. d\u00e9tient les droits de propri\u00e9t\u00e9 intellectuelle relatifs \u00e0 la technologie " +
            "incorpor\u00e9e dans le produit qui est d\u00e9crit dans ce document. En particulier, et ce sans limitation, ces " +
            "droits de propri\u00e9t\u00e9 intellectuelle peuvent inclure un ou plusieurs des brevets am\u00e9ricains list\u00e9s " +
            "\u00e0 l'adresse http://www.corp.example/patents et un ou plusieurs des brevets suppl\u00e9mentaires ou des " +
            "applications de brevet en attente aux Etats - Unis et dans les autres pays. " +
            "CE PRODUIT CONTIENT DES INFORMATIONS CONFIDENTIELLES ET DES SECRETS COMMERCIAUX DE EXAMPLE CORP. " +
            "SON UTILISATION, SA DIVULGATION ET SA REPRODUCTION SONT INTERDITES SANS L AUTORISATION EXPRESSE, " +
            "ECRITE ET PREALABLE DE EXAMPLE CORP. " +
            "Droits du gouvernement des  \u00C9tats-Unis \u2013 logiciel commercial." +
            "Les droits des utilisateur du gouvernement des \u00C9tats-Unis sont soumis aux termes de la licence standard " +
            "Example Corp et aux conditions appliqu\u00E9es de la FAR et de ces compl\u00E9ments. " +
            "L'utilisation est soumise aux termes de la Licence. " +
            "Cette distribution peut inclure des  \u00E9l\u00E9ments d\u00E9velopp\u00E9s par des tiers. " +
            "Example,  Example Corp,  le logo Example,  Java,  Solaris et  Java Card  sont des marques de fabrique ou des marques d\u00E9pos\u00E9es " +
            "de Example Corp. aux Etats-Unis et dans d'autres pays. " +
            "Ce produit est soumis \u00E0 la l\u00E9gislation am\u00E9ricaine en mati\u00E8re de contr\u00F4le des exportations et " +
            "peut \u00EAtre soumis \u00E0 la r\u00E8glementation en vigueur dans d'autres pays dans le domaine des exportations et importations. " + 
            "Les utilisations finales, ou utilisateurs finaux, pour des armes nucl\u00E9aires, des missiles, des armes biologiques et " +
            "chimiques ou du nucl\u00E9aire maritime, directement ou indirectement, sont strictement interdites. Les exportations " +
            "ou r\u00E9exportations vers les pays sous embargo am\u00E9ricain, ou vers des entit\u00E9s figurant sur les listes d'exclusion " +
            "d'exportation am\u00E9ricaines, y compris, mais de mani\u00E8re non exhaustive, la liste de personnes qui font objet d'un " +
            "ordre de ne pas participer, d'une fa\u00E7on directe ou indirecte, aux exportations des produits " +
            "ou des services qui sont r\u00E9gis  " +
            "par la l\u00E9gislation am\u00E9ricaine en mati\u00E8re de contr\u00F4le des exportations " +
            "et la liste de ressortissants sp\u00E9cifiquement d\u00E9sign\u00E9s, sont rigoureusement interdites.";


    /**
     * Returns the tool's own result, or 1 when anything it throws escapes. The caller can
     * therefore always use the value as a process exit status.
     */
    public static int execute(String[] args) {
        // A fresh instance per call, so the constructor's sub-command registrations are in place
        // before runTool sees any arguments.
        Main javacardInstaller = new Main();
        int retval = 0;
        try {
            // runTool is inherited from Tool, and its return value passes through unchanged; for
            // example, a sub-command's 4089 status could arrive here as-is.
            retval = javacardInstaller.runTool(args);
        } 
        catch (Exception ex) {
            // Only the localized message is printed, not the stack trace. The two newlines leave a
            // blank gap after it on standard error.
            System.err.println(ex.getLocalizedMessage() + "\n\n");
            // Any failure collapses to the single code 1, whatever the exception type was.
            retval = 1;
        }
        return retval;
    }


    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The process exits with the code from execute, so 0 means success to a calling shell.
        System.exit(execute(args));
    }


    /** Creates a new instance of Main */
    public Main() {
        // Hands Tool the resource path for the installer's messages; this must happen before any
        // sub-command is registered or run.
        super("com/sun/javacard/offcardinstaller/messages");
        // Each registration binds a command-line word to the class that implements it. An argument
        // such as "load" is therefore expected to select LoadCommand.
        registerSubCommand("load", LoadCommand.class);
        registerSubCommand("create", CreateCommand.class);
        registerSubCommand("delete", DeleteCommand.class);
        registerSubCommand("unload", UnloadCommand.class);
        registerSubCommand("list", ListCommand.class);
        registerSubCommand("help", HelpCommand.class);
        // Seven names are registered in all; a word not among them is not mapped to any class
        // here.
        registerSubCommand("copyright", CopyrightCommand.class);
    }

}
