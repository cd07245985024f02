/*
 * Converts several packages into one bundle by creating one Converter per package profile and
 * running them through four numbered passes that share one export manager. After the passes it
 * optionally builds an extended debug component, writes the CAP file, deletes requested output
 * files, optionally signs the CAP file and prints error and warning totals. Pass 1 and pass 3 walk
 * the packages in profile order, and pass 2 walks every class of every package after one global
 * sort. AIDs are filled in for packages that lack one, and applet AIDs are checked, between pass 3
 * and pass 4. The _converters array and the capGenError flag are shared between the methods, so
 * convert must call generateJCA before anything reads _converters.
 */
package com.sun.javacard.converter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.converter.converters.PackageConverter;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.debugcomponent.ExtendedDebugComponent;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.cap.ExtendedCapGenWrapper;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.offcardverifier.Verifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public class ExtendedConverterHarness {

    /**
     * Supplies the package profiles, bundle profile and output and signing options;
     * generateAIDsForPrivatePackages writes generated package AIDs back into it.
     */
    private ExtendedConversionProfile conversion_profile;

    /**
     * Entry i belongs to packageConvProfiles[i]; null until generateJCA fills it.
     */
    private Converter[] _converters = null;

    /**
     * Set only when CAP generation throws; cleanup then deletes export and JCA files, and convert
     * throws at the very end after the totals are printed.
     */
    private boolean capGenError = false;

    ExtendedConverterHarness(ExtendedConversionProfile profile) {
        this.conversion_profile = profile;
    }

    public void convert() throws Exception {

        if (!conversion_profile.nobanner) {
            /*
             * print version and copyright banner
             */
            Notifier.out(ToolsVersion.getToolName(1)
                    + ToolsVersion.getVersion(1));
            Notifier.out(ToolsVersion.getCopyrightBanner());
        }

        // Prints the platform only in verbose mode when no target platform was given explicitly.
        if (Notifier.getVerboseFlag() && !Verifier.isTargetPlatformSpecified()) {
            Notifier.out(String.format("Target platform version [%s]",
                    Verifier.getTargetPlatform()));
        }

        // generateJCA has already reported the failure, so convert returns without throwing.
        if (!generateJCA()) {
            return;
        }

        /*
         * Initialize the debug component
         */
        if (conversion_profile.debug) {
            // Collects the packages after all four passes so the debug data reflects final
            // conversion results.
            JcPackage[] jcPackages = new JcPackage[_converters.length];
            for (int i = 0; i < _converters.length; i++) {
                jcPackages[i] = _converters[i].getJcPakcage();
            }
            outputDebugComponent(jcPackages);
        }

        /*
         * update cap file generation
         */
        try {

            /*
             * Cap file generation
             */
            if ((conversion_profile.output & 1) != 0) {
                // Bit 0 of output selects CAP generation: output 3 generates it, output 2 does
                // not.
                ExtendedCapGenWrapper.generateCAPFile(conversion_profile, _converters);
            }

        } catch (Exception e) {
            // The exception is swallowed so that cleanup and the summary still run; it resurfaces
            // as a ConverterException at the end.
            capGenError = true;
        }

        /*
         * cleanup any files we were asked to
         */

        if (!cleanup()) {
            // cleanup returns false when a file it tried to delete could not be deleted.
            Notifier.warning("warning.12", "Output files");
        }

        if (conversion_profile.sign) {

            // The CAP file to sign is found by the bundle name inside the profile's full output
            // path.
            String cap_file_name = Names
                    .getCAPFileName(conversion_profile.bundleProfile.bundle_name);
            File output_file = new File(conversion_profile.getFullOutputPath(),
                    cap_file_name);
            String[] argv = { "sign", "-K", conversion_profile.keystore, "-A",
                    conversion_profile.alias, "-P", conversion_profile.passkey, "-S",
                    conversion_profile.storepass, output_file.toString() };
            // A false return from the packager aborts convert before the totals are printed.
            boolean signed = com.sun.javacard.util.sign.Main.invokePackager(argv);
            if (!signed) {
                throw new ConverterException();
            }
        }

        // Totals add the Notifier counts to the counts kept in Globals.
        Object[] arguments = {
                String.valueOf(Notifier.getErrorCount() + Globals.getErrors()),
                String.valueOf(Notifier.getWarningCount() + Globals.getWarnings()) };
        Notifier.out("out.1", arguments);

        if (capGenError) {
            throw new ConverterException();
        }
    }

    /**
     * Returns true only when all four passes, the applet-kind check and the AID checks succeed;
     * any failure is reported here and yields false.
     */
    private boolean generateJCA() {

        try {

            /*
             * First CREATE phase
             */

            ArrayList<JClassFile> list = new ArrayList<JClassFile>();
            // Maps a class name to the index of its converter, so pass 2 can route each sorted
            // class back to its package; a repeated name keeps only the last index.
            HashMap<String, Integer> classPackageConveters = new HashMap<String, Integer>();
            // Maps a class name to its position in its package's class array, which pass 2
            // receives as the class index.
            HashMap<String, Integer> classIndexes = new HashMap<String, Integer>();
            BundleExportGenerator exportGen = new BundleExportGenerator();

            // Both arrays are sized to the number of package profiles and indexed alike.
            _converters = new Converter[conversion_profile.packageConvProfiles.length];
            conversion_profile.initialExportFileManagers = new ExportFileManager[conversion_profile.packageConvProfiles.length];

            for (int i = 0; i < _converters.length; i++) {
                _converters[i] = new Converter(conversion_profile.packageConvProfiles[i],
                        null);
                conversion_profile.initialExportFileManagers[i] = _converters[i]
                        .getExportFileManager();
                // Pass 1 for one package; its export manager is registered with exportGen before
                // the next package is converted.
                _converters[i].convert(1,
                        exportGen.getExportManager(), 0);
                exportGen.addPackageExportManager(_converters[i],
                        conversion_profile.packageConvProfiles[i]);

                JClassFile[] tempArr = _converters[i].getPackageConverter()
                        .getJavaPackage().getClasses();
                for (int j = 0; j < tempArr.length; j++) {
                    list.add(tempArr[j]);
                    classPackageConveters.put(tempArr[j].getClassName(), i);
                    classIndexes.put(tempArr[j].getClassName(), j);
                }
            }

            /*
             * Second CLASS phase
             */

            JClassFile[] java_classes = new JClassFile[list.size()];
            list.toArray(java_classes);

            // Sorting the combined list makes pass 2 follow the order defined by sortClasses
            // across package boundaries instead of per-package order.
            PackageConverter.sortClasses(java_classes);

            for (JClassFile jclass : java_classes) {
                String name = jclass.getClassName();
                // Pass 2 converts a single class, and the package's export file is refreshed after
                // each class.
                _converters[classPackageConveters.get(name)].convert(
                        2, exportGen.getExportManager(),
                        classIndexes.get(name));
                exportGen.updateExportFile(_converters[classPackageConveters.get(name)],
                        conversion_profile.packageConvProfiles[classPackageConveters
                                .get(name)]);
            }

            // track multi-selectable applet support vs. normal applet support
            // across all the input packages
            int multiSelectableApplets = 0;
            int normalApplets = 0;

            /*
             * Third FINAL phase
             */
            for (int i = 0; i < _converters.length; i++) {

                // Pass 3 runs per package after every class has finished pass 2, followed by
                // another export file update.
                _converters[i].convert(3,
                        exportGen.getExportManager(), 0);

                exportGen.updateExportFile(_converters[i],
                        conversion_profile.packageConvProfiles[i]);

                // One package can raise both counters if it holds both kinds of applets.
                if (_converters[i].getPackageConverter().hasMultiSelectableApplets) {
                    multiSelectableApplets++;
                }
                if (_converters[i].getPackageConverter().hasNonMultiSelectableApplets) {
                    normalApplets++;
                }

            }

            // Check if there are mix of multi-selectable applets and normal applets
            if (multiSelectableApplets > 0 && normalApplets > 0) {
                Notifier.error("subset.67");
                throw new ConversionException();
            }

            /*
             * CREATE AIDs for private packages
             */
            generateAIDsForPrivatePackages(exportGen.getExportManager());

            checkBundleAppletsAidConsistency();

            for (int i = 0; i < _converters.length; i++) {
                _converters[i].convert(4,
                        exportGen.getExportManager(), 0);
            }

        } catch (ConverterException ce) {
            Object[] arguments = { String.valueOf(Notifier.getErrorCount()),
                    String.valueOf(Notifier.getWarningCount()) };
            Notifier.out("out.1", arguments);
            return false;
        } catch (ConverterInternalError cie) {
            Notifier.error("error.1");
            Notifier.logStackTrace(cie);
            return false;
        } catch (Exception e) {
            Notifier.error("error.1");
            Notifier.logStackTrace(e);
            return false;
        }

        return true;
    }

    /**
     * Requires a bundle AID of at least 5 bytes, and requires each applet AID to differ from the
     * bundle AID, to share its first five bytes and to be unique across all packages; the first
     * violation throws.
     */
    private void checkBundleAppletsAidConsistency() throws Exception {

        // check the aids of all the applets in the Bundle
        byte[] bAID = conversion_profile.bundleProfile.aid;
        if (bAID == null || bAID.length < 5) {
            Notifier.error("other.2");
            throw new ConverterException();
        } else {
            // The first five bytes of an AID form its RID; for a bundle AID A0 00 00 00 62 01, an
            // applet AID starting A0 00 00 00 62 passes and one starting A0 00 00 00 63 fails.
            byte[] bRID = { bAID[0], bAID[1], bAID[2], bAID[3], bAID[4] };
            HashSet<String> seenAids = new HashSet<String>();
            for (int j = 0; j < conversion_profile.packageConvProfiles.length; j++) {
                for (int i = 0; i < conversion_profile.packageConvProfiles[j].applets_profile.length; i++) {
                    byte[] aAID = conversion_profile.packageConvProfiles[j].applets_profile[i].aid;
                    byte[] aRID = { aAID[0], aAID[1], aAID[2], aAID[3], aAID[4] };
                    if (Arrays.equals(bAID, aAID)) {
                        Notifier.error("binary.53");
                        throw new ConverterException();
                    }
                    if (!Arrays.equals(bRID, aRID)) {
                        Notifier.error("binary.52");
                        throw new ConverterException();
                    }
                    // The colon-separated hex form serves as the set key because byte arrays
                    // compare by identity in a HashSet.
                    String aidHex = Strings.toHexString(aAID, ":");
                    if (seenAids.contains(aidHex)) {
                        Object[] args = { aidHex };
                        Notifier.error("binary.56", args);
                        throw new ConverterException();
                    } else {
                        seenAids.add(aidHex);
                    }
                }

            }
        }
    }

    /**
     * Gathers every AID already in use, namely the given package AIDs, all applet AIDs and the
     * AIDs of export files for packages outside this bundle. It then gives each package without an
     * AID a random unused one and stores it in the profile, the converted package and the matching
     * export file.
     */
    private void generateAIDsForPrivatePackages(ExportFileManager export_file_manager) {
        /*
         * Code to generate AIDs for all private packages
         */
        HashSet<String> packageNames = new HashSet<String>();
        HashSet<String> usedAids = new HashSet<String>();

        for (int j = 0; j < conversion_profile.packageConvProfiles.length; j++) {
            packageNames.add(conversion_profile.packageConvProfiles[j].package_profile.package_name);

            // add the package aid and applet aids
            byte[] pAID = conversion_profile.packageConvProfiles[j].package_profile.aid;
            if (pAID != null) {
                String pkgHex = Strings.toHexString(pAID, ":");
                usedAids.add(pkgHex);
            }
            for (int i = 0; i < conversion_profile.packageConvProfiles[j].applets_profile.length; i++) {
                byte[] aAID = conversion_profile.packageConvProfiles[j].applets_profile[i].aid;
                String appletHex = Strings.toHexString(aAID, ":");
                usedAids.add(appletHex);
            }
        }

        EfExportFile[] exportFiles = export_file_manager.getExportFiles();
        for (int k = 0; k < exportFiles.length; k++) {
            // Export files of the bundle's own packages are skipped, because their AIDs come from
            // the profiles gathered above.
            if (packageNames.contains(exportFiles[k].getPackageName())) {
                continue;
            }
            byte[] expId = exportFiles[k].getAID();
            String expFileHex = Strings.toHexString(expId, ":");
            usedAids.add(expFileHex);
        }

        // now create that additional aid needed for the packages that do not have
        // specified aid
        Random rand = new Random();
        for (int j = 0; j < conversion_profile.packageConvProfiles.length; j++) {

            if (conversion_profile.packageConvProfiles[j].package_profile.aid == null) {
                // create an aid that the package doesn't have and not conflict with
                // other apps
                conversion_profile.packageConvProfiles[j].package_profile.aid = generateRandomAID(
                        rand, usedAids);
                // set the aid on the converted package
                _converters[j].getJcPakcage().setAID(
                        conversion_profile.packageConvProfiles[j].package_profile.aid);

                // set the AID for the corresponding export file used by each package
                EfExportFile[] exportFilesForPkg = export_file_manager.getExportFiles();
                // Only the first export file whose package name matches receives the new AID.
                for (int k = 0; k < exportFilesForPkg.length; k++) {
                    if (exportFilesForPkg[k]
                            .getPackageName()
                            .equals(conversion_profile.packageConvProfiles[j].package_profile.package_name)) {
                        exportFilesForPkg[k].setAID(conversion_profile.packageConvProfiles[j].package_profile.aid);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Draws 16 random bytes and redraws until their hex form is absent from excluded; the result
     * is not added to excluded.
     */
    private byte[] generateRandomAID(Random rand, HashSet<String> excluded) {

        byte[] aid = new byte[16];
        // create a new random AID
        rand.nextBytes(aid);
        // check if the new AID is already in the exclusion set, if so, create a new aid
        // again
        while (excluded.contains(Strings.toHexString(aid, ":"))) {
            rand.nextBytes(aid);
        }

        return aid;
    }

    private void outputDebugComponent(JcPackage[] jcPackages) throws Exception {
        // Clears the plain debug component and any earlier output before installing the extended
        // component and storing its serialized bytes.
        Globals.setDebugComp(null);
        Globals.setOutputDebugData(null);
        Globals.setExtDebugComp(new ExtendedDebugComponent(jcPackages));
        Globals.setOutputDebugData(Globals.getExtDebugComp().toByteArray());
    }

    /**
     * Walks every package profile and returns false if any existing file it tried to delete was
     * not deleted.
     */
    private boolean cleanup() {
        boolean ret = true;

        for (int i = 0; i < conversion_profile.packageConvProfiles.length; i++) {
            // do we need to delete the output export file?
            if (capGenError) {
                // After a CAP failure the package's export file is removed and deleteJCA is
                // forced, so the JCA file goes too.
                File thisExpFile = new File(
                        conversion_profile.packageConvProfiles[i].getFullOutputPath(),
                        Names.getExportFileName(conversion_profile.packageConvProfiles[i].package_profile.package_name));

                if (thisExpFile.exists()) {
                    ret = ret && thisExpFile.delete();
                }
                conversion_profile.packageConvProfiles[i].deleteJCA = true;
            }

            // do we need to delete the JCA file ?
            if (conversion_profile.packageConvProfiles[i].deleteJCA) {
                String jca_file_name = Names
                        .getJcaFileName(conversion_profile.packageConvProfiles[i].package_profile.package_name);
                File jca_file = new File(
                        conversion_profile.packageConvProfiles[i].getFullOutputPath(),
                        jca_file_name);
                if (jca_file.exists()) {
                    ret = ret && jca_file.delete();
                }
            }

        }

        return ret;
    }

}
