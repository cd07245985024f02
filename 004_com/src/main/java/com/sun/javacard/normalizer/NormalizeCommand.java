/*
 * Implements the normalize subcommand: it reads the in, out, exportpath and exportfile options,
 * checks that the input and each export location exist, collects the export files, and builds a
 * ClassicCAPFile from the input file, that list and the output path. Each failed check throws an
 * Exception carrying a localized message.
 */
package com.sun.javacard.normalizer;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.components.ClassicCAPFile;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import org.apache.commons.cli.Option;

public class NormalizeCommand extends SubCommand {

    private File inFile;
    /**
     * Filled by execute: first the export files found under each -p directory, then each -f file
     * in command-line order.
     */
    Vector<File> exportFiles;

    public NormalizeCommand() {
        super("normalize");
    }

    @Override
    public void setup() {
        addOption(new CommandOption("i", "in"));
        addOption(new CommandOption("p", "exportpath"));
        addOption(new CommandOption("f", "exportfile"));
        addOption(new CommandOption("o", "out"));
    }

    @Override
    public int execute() throws Exception {
        String inFilePath = null, outFilePath = ".";
        Vector exportPaths = new Vector();
        Vector exportFilepaths = new Vector();

        for (Option option : optionsArray) {
            // The upper-cased long name selects the OptionNames constant; for example, exportpath
            // becomes EXPORTPATH. A long name with no matching constant makes valueOf throw
            // IllegalArgumentException.
            OptionNames optionName = OptionNames.valueOf(option.getLongOpt().toUpperCase());
            switch (optionName) {
                case IN:
                    inFilePath = option.getValue();
                    break;
                // A repeated -o or -i keeps only its last value, while -p and -f values
                // accumulate.
                case OUT:
                    outFilePath = option.getValue();
                    break;
                case EXPORTPATH:
                    exportPaths.addElement(option.getValue());
                    break;
                case EXPORTFILE:
                    exportFilepaths.addElement(option.getValue());
                    break;
            }
        }

        // Input file path
        if (inFilePath == null) {
            throw new Exception(getResourceString("normalize.error.0"));
        }
        inFile = new File(inFilePath);
        // A missing -i and a path that does not exist both report the same normalize.error.0
        // message.
        if (!inFile.exists()) {
            throw new Exception(getResourceString("normalize.error.0"));
        }

        // export paths
        exportFiles = new Vector<File>();
        for (Object obj : exportPaths) {
            String path = (String) obj;
            File exportDir = new File(path);
            if (!exportDir.exists()) {
                throw new Exception(getFormattedResourceString("normalize.error.3", path));
            }
            // A path that exists but is a plain file is rejected here with normalize.error.1, even
            // if it is an .exp file.
            if (!exportDir.isDirectory()) {
                throw new Exception(getFormattedResourceString("normalize.error.1", path));
            }
            populateExportFiles(exportFiles, exportDir);
        }

        // export files
        for (Object obj : exportFilepaths) {
            String path = (String) obj;
            File exportFile = new File(path);
            // Named export files only need to exist; unlike files found in directories, their
            // extension is not checked.
            if (!exportFile.exists()) {
                throw new Exception(getResourceString("normalize.error.2"));
            }
            exportFiles.addElement(exportFile);
        }

        // The constructed object is not kept; the method reaches the return of 0 only if
        // construction completes without throwing.
        new ClassicCAPFile(inFile, exportFiles, outFilePath);
        
        return 0; // success
    }

    /**
     * Populates a specified vector of files with all export files under the
     * given file, directly or indirectly.
     *
     * @param result the vector to be populated
     * @param base the base file, can be a directory or a file
     */
    private void populateExportFiles(Vector<File> result, File base) {
        if (base.isFile()) {
            if (base.getName().endsWith(".exp")) {
                result.addElement(base);
            }
            return;
        }
        // The filter passes subdirectories and .exp files. For a directory holding x.exp, y.txt
        // and sub/z.exp, the recursion adds x.exp and z.exp, in the order listFiles returns them.
        File[] children = base.listFiles(new FileFilter() {

            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".exp");
            }
        });
        for (File file : children) {
            populateExportFiles(result, file);
        }
    }
}
