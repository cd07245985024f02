package com.sun.javacard.normalizer;

import com.sun.javacard.cli.Tool;

import java.util.Arrays;

/**
 * The Main class for Java Card Normalizer.
 */
public class Main extends Tool {

    /**
     * Legal notice text kept as a single literal; nothing in this class reads it.
     */
    public static final String COPYRIGHT_IN_ENGLISH = "Copyright (c) 2009 Acme Widgets, Inc., 123 Sample Street, Anytown, State 00000, U.S.A. All rights reserved.Acme Widgets, Inc. has intellectual property rights relating to technology embodied in the product that is described in this document. In particular, and without limitation, these intellectual property rights may include one or more of the U.S. patents listed at http://www.acme.example/patents and one or more additional patents or pending patent applications in the U.S. and in other countries.THIS PRODUCT CONTAINS CONFIDENTIAL INFORMATION AND TRADE SECRETS OF ACME WIDGETS, INC. USE, DISCLOSURE OR REPRODUCTION IS PROHIBITED WITHOUT THE PRIOR EXPRESS WRITTEN PERMISSION OF ACME WIDGETS, INC.U.S. Government Rights - Commercial software.  Government users are subject to the Acme Widgets, Inc. standard license agreement and applicable provisions of the FAR and its supplements.  Use is subject to license terms.  This distribution may include materials developed by third parties. Acme,  Acme Widgets,  the Acme logo,  Java,  Solaris and  Java Card  are trademarks or registered trademarks of Acme Widgets, Inc. in the U.S. and other countries.This product is covered and controlled by U.S. Export Control laws and may be subject to the export or import laws in other countries.  Nuclear, missile, chemical biological weapons or nuclear maritime end uses or end users, whether direct or indirect, are strictly prohibited. Export or reexport to countries subject to U.S. embargo or to entities identified on U.S. export exclusion lists, including, but not limited to, the denied persons and specially designated nationals lists is strictly prohibited.";
    public static final String COPYRIGHT_IN_FRENCH = "Copyright (c) 2009 Acme Widgets, Inc., 123 Sample Street, Anytown, State 00000, Etats-Unis. Tous droits r\u00ef\u00bf\u00bdserv\u00ef\u00bf\u00bds. Acme Widgets, Inc. d\u00ef\u00bf\u00bdtient les droits de propri\u00ef\u00bf\u00bdt\u00ef\u00bf\u00bd intellectuelle relatifs \u00ef\u00bf\u00bd la technologie incorpor\u00ef\u00bf\u00bde dans le produit qui est d\u00ef\u00bf\u00bdcrit dans ce document. En particulier, et ce sans limitation, ces droits de propri\u00ef\u00bf\u00bdt\u00ef\u00bf\u00bd intellectuelle peuvent inclure un ou plusieurs des brevets am\u00ef\u00bf\u00bdricains list\u00ef\u00bf\u00bds \u00ef\u00bf\u00bd l'adresse http://www.acme.example/patents et un ou plusieurs des brevets suppl\u00ef\u00bf\u00bdmentaires ou des applications de brevet en attente aux Etats - Unis et dans les autres pays. CE PRODUIT CONTIENT DES INFORMATIONS CONFIDENTIELLES ET DES SECRETS COMMERCIAUX DE ACME WIDGETS, INC. SON UTILISATION, SA DIVULGATION ET SA REPRODUCTION SONT INTERDITES SANS L AUTORISATION EXPRESSE, ECRITE ET PREALABLE DE ACME WIDGETS, INC. Droits du gouvernement des  \u00ef\u00bf\u00bdtats-Unis \u00ef\u00bf\u00bd logiciel commercial.Les droits des utilisateur du gouvernement des \u00ef\u00bf\u00bdtats-Unis sont soumis aux termes de la licence standard Acme Widgets et aux conditions appliqu\u00ef\u00bf\u00bdes de la FAR et de ces compl\u00ef\u00bf\u00bdments. L'utilisation est soumise aux termes de la Licence. Cette distribution peut inclure des  \u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdments d\u00ef\u00bf\u00bdvelopp\u00ef\u00bf\u00bds par des tiers. Acme,  Acme Widgets,  le logo Acme,  Java,  Solaris et  Java Card  sont des marques de fabrique ou des marques d\u00ef\u00bf\u00bdpos\u00ef\u00bf\u00bdes de Acme Widgets, Inc. aux Etats-Unis et dans d'autres pays. Ce produit est soumis \u00ef\u00bf\u00bd la l\u00ef\u00bf\u00bdgislation am\u00ef\u00bf\u00bdricaine en mati\u00ef\u00bf\u00bdre de contr\u00ef\u00bf\u00bdle des exportations et peut \u00ef\u00bf\u00bdtre soumis \u00ef\u00bf\u00bd la r\u00ef\u00bf\u00bdglementation en vigueur dans d'autres pays dans le domaine des exportations et importations. Les utilisations finales, ou utilisateurs finaux, pour des armes nucl\u00ef\u00bf\u00bdaires, des missiles, des armes biologiques et chimiques ou du nucl\u00ef\u00bf\u00bdaire maritime, directement ou indirectement, sont strictement interdites. Les exportations ou r\u00ef\u00bf\u00bdexportations vers les pays sous embargo am\u00ef\u00bf\u00bdricain, ou vers des entit\u00ef\u00bf\u00bds figurant sur les listes d'exclusion d'exportation am\u00ef\u00bf\u00bdricaines, y compris, mais de mani\u00ef\u00bf\u00bdre non exhaustive, la liste de personnes qui font objet d'un ordre de ne pas participer, d'une fa\u00ef\u00bf\u00bdon directe ou indirecte, aux exportations des produits ou des services qui sont r\u00ef\u00bf\u00bdgis  par la l\u00ef\u00bf\u00bdgislation am\u00ef\u00bf\u00bdricaine en mati\u00ef\u00bf\u00bdre de contr\u00ef\u00bf\u00bdle des exportations et la liste de ressortissants sp\u00ef\u00bf\u00bdcifiquement d\u00ef\u00bf\u00bdsign\u00ef\u00bf\u00bds, sont rigoureusement interdites.";
    /**
     * Main method for Java Card Normalizer.
     *
     * @return status
     */
    public static int execute(String args[]) {
        // Same as execute(args, false): runs the tool with the second runTool flag cleared.
        return execute(args, false);
    }
    /**
     * Runs one command line and returns its status. Example: {"diagnose", "normalize", "-i",
     * "a.cap"} sets diagnoseMode and dispatches {"normalize", "-i", "a.cap"}, while {"help"} is
     * passed on unchanged. The isCamelCommand flag is only forwarded to runTool.
     */
    public static int execute(String args[], boolean isCamelCommand) {
        //JCN will just return a status code. It should never call System.exit()
        int status = -1;
        boolean diagnoseMode = false;
        //If the first command is "diagnose"
        if (args.length > 0 && args[0].equals("diagnose")) {
            // Only the first word is checked, so a diagnose appearing later is passed to runTool
            // as an ordinary argument; the args.length test keeps an empty array from being
            // indexed.
            diagnoseMode = true;
            //Remove"diagnose" command
            args = Arrays.copyOfRange(args, 1, args.length);
        }

        // A new Main is created on every call, so no instance is reused between runs.
        Main main = new Main();
        try {
            status = main.runTool(args, isCamelCommand);
        } catch (Exception ex) {
            // The message is followed by two blank lines; without diagnose, this is the only
            // output about the failure.
            System.err.println(ex.getLocalizedMessage() + "\n\n");
            if (diagnoseMode) {
                ex.printStackTrace();
            }
            // Every caught Exception maps to status 1, whatever its type.
            status = 1;
        }
        return status;
    }

    /**
     * constructor.
     */
    public Main() {
        // Passes the message resource path to Tool before any subcommand is registered.
        super("com/sun/javacard/normalizer/messages");
        
        // Each word registered here is also listed in HelpCommand's SUB_COMMANDS, so a new
        // subcommand also needs an entry there before help will describe it.
        registerSubCommand("normalize", NormalizeCommand.class);
        registerSubCommand("copyright", CopyrightCommand.class);
        registerSubCommand("help", HelpCommand.class);
    }

    /** Main method - exits with the tool's status */
    public static void main(String[] args) {
        // Unlike execute, this ends the JVM with the returned status, for example 1 after an
        // exception.
        System.exit(execute(args, false));
    }
}
