package com.sun.javacard.packager;

import com.sun.javacard.cli.Tool;

/**
 * CLI implementation of the packager tool.
 * 
 */
public class Main extends Tool {

    /**
     * Entry point of the tool
     * 
     * @param args -
     *            command line arguments
     */
    public static void main(String[] args) {
        // Runs in non-invoked mode, the same as execute(String[]). The result becomes the process
        // exit status, so this method ends the JVM; callers that must keep running should use
        // execute or invokePackager instead.
        System.exit(execute(args, false));
    }

    /**
     * Executes the tool
     * 
     * @param args -
     *            command line arguments
     * @return -
     *         the return code of the tool, 1 if an exception occurred
     */
    public static int execute(String[] args) {
        // Passes invoked as false, so it behaves like main except that the code is returned rather
        // than used to exit the JVM.
        return execute(args, false);
    }

    /**
     * Executes the packager tool
     * 
     * @param argv -
     *            commnad line arguments as supplied by the user
     * @param invoked =
     *            whether the tool is invoked programmatically
     * @return -
     *         the return code of the tool, 1 if an exception occurred
     */
    public static int execute(String[] argv, boolean invoked) {
        // This starting value is always replaced, either by runTool's result or by 1 in the catch
        // block. A Throwable that is not an Exception, such as an Error, is not caught and reaches
        // the caller.
        int rc = 0;
        // A new instance is built on every call, so the constructor registers the sub-commands
        // again for each run.
        Main tool = new Main();
        try {
            // runTool is inherited from Tool. Its return value is passed through unchanged, so a
            // non-zero code that it returns without throwing is also reported as is.
            rc = tool.runTool(argv, invoked);
        } catch (Exception e) {
            // Only the localized message is printed, not the stack trace. If the exception has no
            // message, the concatenation prints the text "null". println adds its own line end
            // after the two explicit newlines.
            System.err.println(e.getLocalizedMessage() + "\n\n");
            // Every Exception maps to the same code 1, so callers cannot tell failure kinds apart
            // by the return value alone.
            rc = 1;
        }

        return rc;
    }

    /**
     * Runs the tool in invoked mode
     * 
     * @param args -
     *            command line arguments
     * @return true if the tool returned 0
     */
    public static boolean invokePackager(String[] args) {
        // Runs with invoked set to true and reduces the code to a boolean. For example, a run that
        // returns 0 gives true. A thrown Exception gives rc 1 and so false, and any other non-zero
        // code also gives false.
        return (execute(args, true) == 0);
    }

    /**
     * Constructs the main entry point of the tool
     */
    public Main() {

        // Java requires the super call to come first, so the base Tool is built with this resource
        // path before any sub-command is registered.
        super("com/sun/javacard/packager/messages");

        // registering the sub commands supported by the tool
        registerSubCommand("create", CreateCommand.class);

        // Each registration pairs the word a user types with the class that handles it, given as a
        // Class object rather than an instance.
        registerSubCommand("validate", ValidateCommand.class);

        registerSubCommand("sign", SignCommand.class);

        registerSubCommand("copyright", CopyrightCommand.class);

        // help is registered last, after the four working sub-commands, for five registrations in
        // all.
        registerSubCommand("help", HelpCommand.class);

    }

    /**
     * English Copyright Statement
     */
    public static final String COPYRIGHT_IN_ENGLISH = "" +
            "Copyright (c) 2009 Example Vendor Corp., " +
            "1 Example Way, Sampletown, Example State 00000, U.S.A. " +
            "All rights reserved." +
            "Example Vendor Corp. has intellectual property rights relating " +
            "to technology embodied in the product that is described in this " +
            "document. In particular, and without limitation, " +
            "these intellectual property rights may include one or more of the " +
            "U.S. patents listed at http://www.vendor.example/patents and one or " +
            "more additional patents or pending patent applications in the " +
            "U.S. and in other countries." +
            "THIS PRODUCT CONTAINS CONFIDENTIAL INFORMATION AND " +
            "TRADE SECRETS OF EXAMPLE VENDOR CORP. " +
            "USE, DISCLOSURE OR " +
            "REPRODUCTION IS PROHIBITED WITHOUT THE PRIOR EXPRESS " +
            "WRITTEN PERMISSION OF EXAMPLE VENDOR CORP." +
            "U.S. Government Rights - Commercial software.  Government users " +
            "are subject to the Example Vendor Corp. " +
            "standard license " +
            "agreement and applicable provisions of the FAR and its " +
            "supplements.  Use is subject to license terms.  " +
            "This distribution may " +
            "include materials developed by third parties." +
            " " +
            "Example Vendor," +
            "  " +
            "Example Vendor," +
            "  " +
            "the Example Vendor logo," +
            "  " +
            "Java," +
            "  " +
            "Solaris and" +
            "  " +
            "Java Card " +
            " are " +
            "trademarks or registered trademarks of Example Vendor Corp. " +
            "in the U.S. and other countries." +
            "This product is covered and controlled by U.S." +
            " " +
            "Export " +
            "Control laws and may be subject to the export or import laws " +
            "in other countries. " +
            " Nuclear, " +
            "missile, chemical biological weapons or " +
            "nuclear maritime end uses or end users, " +
            "whether direct " +
            "or indirect, are strictly prohibited. " +
            "Export " +
            "or reexport to countries subject to " +
            "U.S." +
            " " +
            "embargo or to entities identified on U.S. " +
            "export exclusion lists, including, but not limited to, " +
            "the denied " +
            "persons and specially designated nationals lists is strictly " +
            "prohibited.";

    /**
     * French Copyright Statement
     */
    public static final String COPYRIGHT_IN_FRENCH = "" +
            "Copyright (c) 2009 Example Vendor Corp., 1 Example Way, Sampletown, Example State 00000, Etats-Unis." +
            " Tous droits r\u00ef\u00bf\u00bdserv\u00ef\u00bf\u00bds. " +
            "Example Vendor Corp. " +
            "d\u00ef\u00bf\u00bdtient les droits de propri\u00ef\u00bf\u00bdt\u00ef\u00bf\u00bd " + "intellectuelle relatifs \u00ef\u00bf\u00bd la technologie incorpor\u00ef\u00bf\u00bde dans le produit " + "qui est d\u00ef\u00bf\u00bdcrit dans ce document. En particulier, " + "et ce sans limitation, ces droits de propri\u00ef\u00bf\u00bdt\u00ef\u00bf\u00bd " +
            "intellectuelle peuvent inclure un ou plusieurs des brevets " +
            "am\u00ef\u00bf\u00bdricains " +
            "list\u00ef\u00bf\u00bds \u00ef\u00bf\u00bd l'adresse http://www.vendor.example/patents " + "et un ou plusieurs des brevets suppl\u00ef\u00bf\u00bdmentaires " + "ou des applications de brevet en attente aux Etats - Unis et dans les autres pays." +
            " " +
            "CE PRODUIT CONTIENT DES INFORMATIONS CONFIDENTIELLES ET " +
            "DES SECRETS COMMERCIAUX DE EXAMPLE VENDOR CORP. " +
            "SON UTILISATION, " +
            "SA DIVULGATION ET SA REPRODUCTION SONT INTERDITES SANS L " +
            "AUTORISATION EXPRESSE, ECRITE ET PREALABLE DE EXAMPLE VENDOR CORP." +
            " Droits du gouvernement des " +
            " " +
            "\u00ef\u00bf\u00bdtats-Unis \u00ef\u00bf\u00bd logiciel commercial." +
            "Les droits des " +
            "utilisateur du gouvernement des " +
            "\u00ef\u00bf\u00bdtats-Unis sont soumis aux termes de la licence " +
            "standard Example Vendor et aux conditions appliqu\u00ef\u00bf\u00bdes " + "de la FAR et de ces compl\u00ef\u00bf\u00bdments. " +
            "L'utilisation est " +
            "soumise aux termes de la Licence. " +
            "Cette distribution peut " +
            "inclure des " +
            " \u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdments d\u00ef\u00bf\u00bdvelopp\u00ef\u00bf\u00bds par des tiers." +
            " " +
            "Example Vendor," +
            "  " +
            "Example Vendor," +
            "  " +
            "le logo Example Vendor," +
            "  " +
            "Java," +
            "  " +
            "Solaris et" +
            "  " +
            "Java Card " +
            " " +
            "sont des marques de fabrique ou des marques d\u00ef\u00bf\u00bdpos\u00ef\u00bf\u00bdes de Example Vendor Corp. " +
            "aux Etats-Unis et dans d'autres pays. " +
            "Ce produit est soumis \u00ef\u00bf\u00bd " +
            "la l\u00ef\u00bf\u00bdgislation am\u00ef\u00bf\u00bdricaine en mati\u00ef\u00bf\u00bdre de contr\u00ef\u00bf\u00bdle des exportations " +
            "et peut \u00ef\u00bf\u00bdtre soumis \u00ef\u00bf\u00bd la r\u00ef\u00bf\u00bdglementation en vigueur " +
            "dans d'autres pays dans le domaine des exportations et importations." +
            " " +
            "Les utilisations finales, ou utilisateurs finaux, pour des " +
            "armes nucl\u00ef\u00bf\u00bdaires, des missiles, des armes biologiques et " +
            "chimiques ou du nucl\u00ef\u00bf\u00bdaire maritime, directement ou indirectement, " +
            "sont strictement interdites. " +
            "Les exportations ou r\u00ef\u00bf\u00bdexportations vers les pays " +
            "sous embargo am\u00ef\u00bf\u00bdricain, ou vers des entit\u00ef\u00bf\u00bds " +
            "figurant sur les listes d'exclusion d'exportation am\u00ef\u00bf\u00bdricaines, " +
            "y compris, mais de mani\u00ef\u00bf\u00bdre non exhaustive, la " +
            "liste de personnes qui font objet d'un ordre de ne pas " +
            "participer, d'une fa\u00ef\u00bf\u00bdon directe ou indirecte, aux exportations des produits " +
            "ou des services qui sont r\u00ef\u00bf\u00bdgis  par la l\u00ef\u00bf\u00bdgislation am\u00ef\u00bf\u00bdricaine " +
            "en mati\u00ef\u00bf\u00bdre de contr\u00ef\u00bf\u00bdle des exportations et la liste de " +
            "ressortissants sp\u00ef\u00bf\u00bdcifiquement d\u00ef\u00bf\u00bdsign\u00ef\u00bf\u00bds, sont rigoureusement interdites.";

}
