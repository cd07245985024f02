/*
 * Reads a JSON configuration file and turns it into an ExtendedConversionProfile for the
 * converter. parse() opens the file and takes its "inputConfig" object. It validates the bundle
 * AID and version, settles the target platform and reads the global options. It then builds one
 * ConversionProfile per package entry and one StaticResourceProfile per resource entry. Before
 * each read, lastKey and the one-based index counters are updated, so the catch blocks can name
 * the failing key and array entry. Relative paths are resolved against the directory of the
 * configuration file, which is cached in absConfPath and shared by both path helpers.
 */
package com.sun.javacard.converter;

import com.oracle.json.Json;
import com.oracle.json.JsonArray;
import com.oracle.json.JsonException;
import com.oracle.json.JsonObject;
import com.oracle.json.stream.JsonParsingException;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.offcardverifier.Verifier;
import com.sun.javacard.util.APIPkgsInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Parser for the JSON input configuration files.
 */
public class JSONParser {
  /**
   * Path of the configuration file as given. It is used to open the file, to derive the base
   * directory for relative paths, and in error messages.
   */
  private String fileName;

  // flags the CAP-only generation mode (packages are read from JCA input files)
  private boolean capGenMode = false;

  /**
   * Directory that holds the configuration file. It is computed on first need by
   * getWithAbsConfPath or parseRelativeExportPaths and reused afterwards.
   */
  private String absConfPath = null;

  // the next values are used for error generation
  private String lastKey;
  /**
   * One-based position of the package entry being read, so zero means "not inside inputPackages".
   * Error messages subtract one to report a zero-based index.
   */
  private int lastPackageIndex = 0;
  /**
   * One-based position of the static resource entry being read. It is checked first in every error
   * branch, so a resource failure outranks any package context.
   */
  private int lastResourceIndex = 0;
  /**
   * One-based position of the applet inside the current package. It is reset to zero for each
   * package so that a later failure in package fields is not blamed on an applet.
   */
  private int lastAppletIndex = 0;

  // static attributes used to create error messages for bad JSON key types
  private static final String KEY_ROOT_CONF = "inputConfig";

  private static final String KEY_BUNDLE_AID = "CAP_AID";
  private static final String KEY_BUNDLE_NAME = "CAP_name";
  private static final String KEY_BUNDLE_VERSION = "CAP_version";
  private static final String KEY_EXPORT_PATH = "exportPath";
  private static final String KEY_OUTPUT_DIR = "outputDir";

  private static final String KEY_VERBOSE = "verbose";
  private static final String KEY_NO_VERIFY = "noverify";
  private static final String KEY_DEBUG = "debug";
  private static final String KEY_NO_WARN = "nowarn";
  private static final String KEY_NO_BANNER = "nobanner";
  private static final String KEY_USE_CAP_COMPONENTS = "useCapComponents";

  private static final String KEY_OUT_CAP = "CAP";
  private static final String KEY_OUT_JCA = "JCA";
  private static final String KEY_OUT_EXP = "CAP";

  private static final String KEY_PACKAGES = "inputPackages";
  private static final String KEY_PACKAGE_NAME = "PackageName";
  private static final String KEY_PACKAGE_AID = "PackageAID";
  private static final String KEY_PACKAGE_VERSION = "version";
  private static final String KEY_EXPORTMAP = "exportmap";
  private static final String KEY_CLASS_ROOT = "baseDir";
  private static final String KEY_PUBLIC = "public";

  private static final String KEY_APPLETS = "applets";
  private static final String KEY_APPLET_AID = "ClassAID";
  private static final String KEY_APPLET_CLASS = "ClassName";

  private static final String KEY_INTEGER_SUPPORT = "integer";

  private static final String KEY_STATIC_RESOURCES = "staticResources";
  private static final String KEY_STATIC_RESOURCE_PATH = "file";
  private static final String KEY_STATIC_RESOURCE_ID = "id";

  private static final String KEY_SIGN = "sign";
  private static final String KEY_KEYSTORE = "keystore";
  private static final String KEY_STOREPASS = "storepass";
  private static final String KEY_ALIAS = "alias";
  private static final String KEY_PASSKEY = "passkey";

  private static final String KEY_JCAINPUTFILE = "jcainputfile";

  private static final String KEY_TARGET = "target";
  private static final String KEY_ENABLE_PREVIEW = "enablePreview";

  /**
   * Maps a key name to the JSON type label shown when a value has the wrong type. It is consulted
   * only in the ClassCastException branch of parse(). Keys are bare names, so a name used both at
   * root and in packages, such as outputDir, shares one entry.
   */
  private static HashMap<String, String> fieldTypes = new HashMap<String, String>() {
    {
      put(KEY_ROOT_CONF, "OBJECT");

      put(KEY_BUNDLE_AID, "STRING");
      put(KEY_BUNDLE_NAME, "STRING");
      put(KEY_BUNDLE_VERSION, "STRING");
      put(KEY_EXPORT_PATH, "STRING");
      put(KEY_OUTPUT_DIR, "STRING");

      put(KEY_VERBOSE, "BOOLEAN");
      put(KEY_NO_VERIFY, "BOOLEAN");
      put(KEY_DEBUG, "BOOLEAN");
      put(KEY_NO_WARN, "BOOLEAN");
      put(KEY_NO_BANNER, "BOOLEAN");
      put(KEY_USE_CAP_COMPONENTS, "BOOLEAN");

      put(KEY_OUT_CAP, "BOOLEAN");
      put(KEY_OUT_JCA, "BOOLEAN");
      put(KEY_OUT_CAP, "BOOLEAN");

      put(KEY_PACKAGES, "OBJECT ARRAY");
      put(KEY_PACKAGE_NAME, "STRING");
      put(KEY_PACKAGE_AID, "STRING");
      put(KEY_PACKAGE_VERSION, "STRING");
      put(KEY_EXPORTMAP, "BOOLEAN");
      put(KEY_CLASS_ROOT, "STRING");
      put(KEY_PUBLIC, "BOOLEAN");

      put(KEY_APPLETS, "OBJECT ARRAY");
      put(KEY_APPLET_AID, "STRING");
      put(KEY_APPLET_CLASS, "STRING");

      put(KEY_INTEGER_SUPPORT, "BOOLEAN");

      put(KEY_STATIC_RESOURCES, "OBJECT ARRAY");
      put(KEY_STATIC_RESOURCE_PATH, "STRING");
      put(KEY_STATIC_RESOURCE_ID, "INTEGER");

      put(KEY_SIGN, "OBJECT");
      put(KEY_KEYSTORE, "STRING");
      put(KEY_STOREPASS, "STRING");
      put(KEY_ALIAS, "STRING");
      put(KEY_PASSKEY, "STRING");

      put(KEY_JCAINPUTFILE, "STRING");

      put(KEY_TARGET, "STRING");

      put(KEY_ENABLE_PREVIEW, "BOOLEAN");
    }
  };

  /**
   * With capGen set, each package entry supplies only a jcainputfile, and the root-level options
   * for export path, flags, signing, integer support and CAP output are skipped.
   */
  public JSONParser(String fileName, boolean capGen) {
    this.fileName = fileName;
    this.capGenMode = capGen;
  }

  public ExtendedConversionProfile parse() throws InvalidArgsException {
    try {
      ExtendedConversionProfile profile = new ExtendedConversionProfile();
      // lastKey is assigned before every read so that whichever exception escapes, the catch
      // blocks know which key was being processed.
      lastKey = KEY_ROOT_CONF;
      JsonObject configuration = Json.createReader(new FileInputStream(new File(this.fileName))).readObject()
          .getJsonObject(lastKey);
      lastKey = KEY_BUNDLE_AID;
      // getString without a default fails on a missing key, and a value of another JSON type
      // raises ClassCastException, which the catch below turns into a type error naming lastKey.
      String bundleAid = configuration.getString(lastKey);
      profile.bundleProfile = new BundleProfile();
      byte aid[] = null;
      try {
        // The AID text is split on ':' into bytes. Each part becomes one byte, so a value with
        // five parts yields the smallest accepted AID.
        aid = Strings.toByteArray(bundleAid, ":");
      } catch (Exception ee) {
        Notifier.error("profile.4", bundleAid);
        throw new InvalidArgsException();
      }
      // AIDs must be 5 to 16 bytes long. A value with 4 or 17 parts is rejected with profile.1;
      // text that cannot be converted was already rejected with profile.4.
      if (aid.length < 5 || aid.length > 16) {
        Notifier.error("profile.1", bundleAid);
        throw new InvalidArgsException();
      }
      profile.bundleProfile.aid = aid;

      lastKey = KEY_BUNDLE_VERSION;
      String bversion = configuration.getString(lastKey);
      byte bversions[] = null;
      try {
        // The version is split on '.', so "1.2" gives major 1 and minor 2, while "1" or "1.2.3"
        // fail the two-part check below.
        bversions = Strings.toByteArray(bversion, ".");
      } catch (Exception e) {
        Notifier.error("profile.16", bversion);
        throw new InvalidArgsException();
      }
      if (bversions.length != 2) {
        Notifier.error("profile.16", bversion);
        throw new InvalidArgsException();
      }
      profile.bundleProfile.major_version = bversions[0];
      profile.bundleProfile.minor_version = bversions[1];

      // check and configure enablePreview/target options
      lastKey = KEY_ENABLE_PREVIEW;
      String target = null;
      String latestTarget = Verifier.getLatestPlatform();
      // Preview handling applies only when enablePreview is present and true. A false or absent
      // value leaves target null for the release path below.
      if (configuration.containsKey(lastKey) && configuration.getBoolean(lastKey)) {
        // If enablePreview is set and target is set, target should be
        // equal to the latest platform, else error
        if (configuration.containsKey(KEY_TARGET) && !configuration.getString(KEY_TARGET).equals(latestTarget)) {
          Notifier.error("profile.34", new Object[] { configuration.getString(KEY_TARGET), lastKey, latestTarget });
          throw new InvalidArgsException();
        }
        // enablePreview=true, but no preview version exists.
        if (!APIPkgsInfo.isPreviewAPIAvailable()) {
          Notifier.error("profile.36");
          throw new InvalidArgsException();
        }
        // The effective target becomes the preview platform, which makes the warning below fire.
        target = Verifier.getPreviewPlatform();
      }

      // Any platform that doesn't have preview API support is processed here
      // (release platforms)
      if (target == null) { // If preview API support is false
        lastKey = KEY_TARGET;
        // Without preview, an absent target defaults to the latest platform.
        target = configuration.getString(lastKey, latestTarget);
      }
      // The API export directory for the chosen target is copied into every package profile inside
      // the loop below.
      String APIExpDir = OptionParser.verifyTargetPlatform(target, true);

      // If the requested target is not accepted by the verifier, the verifier is set to the latest
      // platform instead.
      if (!Verifier.verifyTargetPlatform(target)) {
        Verifier.verifyTargetPlatform(Verifier.getLatestPlatform());
      }
      if (Verifier.getTargetPlatform().equals(Verifier.getPreviewPlatform())) {
        // warn that the preview platform is targeted
        Notifier.warning("profile.35");
      }

      lastKey = KEY_BUNDLE_NAME;
      profile.bundleProfile.bundle_name = configuration.getString(lastKey, "capfile");

      lastKey = KEY_OUTPUT_DIR;
      // Passing null as the default means an absent outputDir resolves to the configuration file's
      // own directory.
      profile.output_dir = getWithAbsConfPath(configuration, lastKey, null);

      lastKey = KEY_DEBUG;
      profile.debug = configuration.getBoolean(lastKey, false);

      if (!capGenMode) {
        lastKey = KEY_EXPORT_PATH;
        // If exportPath is absent, the JVM class path is used. Either way it is split on the
        // platform path separator, and relative entries are then made absolute in place.
        profile.export_path = Strings.toStrings(configuration.getString(lastKey, System.getProperty("java.class.path")),
            File.pathSeparator);
        parseRelativeExportPaths(profile);

        lastKey = KEY_VERBOSE;
        Notifier.setVerboseFlag(configuration.getBoolean(lastKey, false));

        lastKey = KEY_NO_VERIFY;
        profile.noVerify = configuration.getBoolean(lastKey, false);

        lastKey = KEY_NO_WARN;
        Notifier.setNoWarningFlag(configuration.getBoolean(lastKey, false));

        lastKey = KEY_NO_BANNER;
        profile.nobanner = configuration.getBoolean(lastKey, false);

        lastKey = KEY_USE_CAP_COMPONENTS;
        profile.useCapComponents = configuration.getBoolean(lastKey, false);

        lastKey = KEY_INTEGER_SUPPORT;
        profile.int_supported = configuration.getBoolean(lastKey, false);

        // The sign object is optional, but once present all four keys inside it are required.
        if (configuration.containsKey(KEY_SIGN)) {
          lastKey = KEY_SIGN;
          JsonObject signer = configuration.getJsonObject(lastKey);
          profile.sign = true;

          lastKey = KEY_KEYSTORE;
          profile.keystore = signer.getString(lastKey);
          lastKey = KEY_STOREPASS;
          profile.storepass = signer.getString(lastKey);
          lastKey = KEY_ALIAS;
          profile.alias = signer.getString(lastKey);
          lastKey = KEY_PASSKEY;
          profile.passkey = signer.getString(lastKey);
        }
        // Bit 1 of output is the bundle-level CAP flag, set unless CAP is explicitly false.
        // Packages later add bit 4 for JCA and bit 2 for their own CAP. In CAP-only mode, bit 1 is
        // never set here.
        if (configuration.getBoolean(KEY_OUT_CAP, true))
          profile.output |= 1;
      }

      lastKey = KEY_PACKAGES;
      JsonArray packages = configuration.getJsonArray(lastKey);
      // A missing or empty package list reports the same message as malformed JSON.
      if (packages == null || packages.isEmpty()) {
        Notifier.error("profile.15", fileName);
        throw new InvalidArgsException();
      }
      profile.packageConvProfiles = new ConversionProfile[packages.size()];

      int indexP = 0;
      for (JsonObject pkg : packages.getValuesAs(JsonObject.class)) {
        // The counter is incremented before any key is read, so errors in the first package report
        // index 0.
        lastPackageIndex++;
        lastAppletIndex = 0;
        ConversionProfile cp = new ConversionProfile();
        cp.APIExpDir = APIExpDir;
        cp.package_profile = new PackageProfile();
        if (capGenMode) {
          // just the CAP gen mode: retrieve only the jcaFilePath
          lastKey = KEY_JCAINPUTFILE;
          // jcainputfile is read twice. The first read enforces presence and string type; the
          // second resolves a relative value against the configuration directory, using the first
          // read as its default.
          cp.package_profile.jcaFilePath = pkg.getString(lastKey);
          cp.package_profile.jcaFilePath = getWithAbsConfPath(pkg, lastKey, cp.package_profile.jcaFilePath);
          File jcaF = new File(cp.package_profile.jcaFilePath);
          // The resolved path must exist and must not be a directory, otherwise profile.28 is
          // reported.
          if (!jcaF.exists() || jcaF.isDirectory()) {
            Notifier.error("profile.28", cp.package_profile.jcaFilePath);
            throw new InvalidArgsException();
          }
        } else {
          lastKey = KEY_PACKAGE_NAME;
          // Dotted names become slash form, for example "com.acme.wallet" becomes
          // "com/acme/wallet".
          cp.package_profile.package_name = pkg.getString(lastKey).replace('.', '/');

          lastKey = KEY_PUBLIC;
          // Packages are public unless stated otherwise, and only public packages must carry a
          // PackageAID.
          cp.publicPackage = pkg.getBoolean(lastKey, true);

          lastKey = KEY_EXPORTMAP;
          cp.this_exp_provided = pkg.getBoolean(lastKey, false);

          if (cp.publicPackage) {
            lastKey = KEY_PACKAGE_AID;
            String pkgAid = pkg.getString(lastKey);
            byte byteAid[] = null;
            try {
              byteAid = Strings.toByteArray(pkgAid, ":");
            } catch (Exception ee) {
              Notifier.error("profile.4", pkgAid);
              throw new InvalidArgsException();
            }
            if (byteAid.length < 5 || byteAid.length > 16) {
              Notifier.error("profile.1", pkgAid);
              throw new InvalidArgsException();
            }
            cp.package_profile.aid = byteAid;
          }

          // A version is required when the package is public or when an export map is supplied.
          // Otherwise the version fields are left unset.
          if (cp.publicPackage || cp.this_exp_provided) {
            lastKey = KEY_PACKAGE_VERSION;
            String version = pkg.getString(lastKey);
            byte versions[] = null;
            try {
              versions = Strings.toByteArray(version, ".");
            } catch (Exception e) {
              Notifier.error("profile.2", version);
              throw new InvalidArgsException();
            }
            if (versions.length != 2) {
              Notifier.error("profile.2", version);
              throw new InvalidArgsException();
            }
            cp.package_profile.major_version = versions[0];
            cp.package_profile.minor_version = versions[1];
          }

          lastKey = KEY_CLASS_ROOT;
          // An absent baseDir defaults to the configuration directory.
          cp.class_root = getWithAbsConfPath(pkg, lastKey, null);

          lastKey = KEY_OUTPUT_DIR;
          // An absent package outputDir falls back to class_root, which is already absolute, so it
          // is returned unchanged.
          cp.output_dir = getWithAbsConfPath(pkg, lastKey, cp.class_root);

          // The package output starts from the bundle bits and then adds its own. With every flag
          // left at its default outside CAP-only mode, the result is 1 | 4 | 2 = 7.
          cp.output = profile.output;

          lastKey = KEY_OUT_JCA;
          if (pkg.getBoolean(lastKey, true)) {
            cp.output |= 4;
            cp.deleteJCA = false;
          }

          lastKey = KEY_OUT_CAP;
          if (pkg.getBoolean(lastKey, true))
            cp.output |= 2;

          // These settings are copied from the bundle level. export_path is the same array object,
          // not a separate copy.
          cp.export_path = profile.export_path;
          cp.debug = profile.debug;
          cp.int_supported = profile.int_supported;
          cp.noVerify = profile.noVerify;

          lastKey = KEY_APPLETS;
          JsonArray applets = pkg.getJsonArray(lastKey);
          // Applets are optional. When the key is absent or the array is empty, applets_profile is
          // not assigned.
          if (applets != null && !applets.isEmpty()) {
            cp.applets_profile = new AppletProfile[applets.size()];

            int indexA = 0;
            lastAppletIndex = 0;
            for (JsonObject applet : applets.getValuesAs(JsonObject.class)) {
              lastAppletIndex++;
              AppletProfile ap = new AppletProfile();
              lastKey = KEY_APPLET_CLASS;
              // ClassName is read before ClassAID, so an entry missing both reports ClassName.
              ap.install_class = applet.getString(lastKey).replace('.', '/');
              lastKey = KEY_APPLET_AID;
              String appAid = applet.getString(lastKey);
              byte byteAppAid[] = null;
              try {
                byteAppAid = Strings.toByteArray(appAid, ":");
              } catch (Exception ee) {
                Notifier.error("profile.4", appAid);
                throw new InvalidArgsException();
              }
              if (byteAppAid.length < 5 || byteAppAid.length > 16) {
                Notifier.error("profile.1", appAid);
                throw new InvalidArgsException();
              }
              ap.aid = byteAppAid;
              cp.applets_profile[indexA] = ap;
              indexA++;
            }
          }
        }
        // In CAP-only mode, the stored profile carries only APIExpDir and jcaFilePath.
        profile.packageConvProfiles[indexP] = cp;
        indexP++;
      }
      // Both counters are cleared before resources are read so that resource errors are not
      // reported with the last package or applet index.
      lastAppletIndex = 0;
      lastPackageIndex = 0;
      // optional static resources
      lastKey = KEY_STATIC_RESOURCES;
      // Static resources are read in both modes.
      JsonArray resources = configuration.getJsonArray(lastKey);
      if (resources != null && !resources.isEmpty()) {
        profile.staticResourceProfiles = new StaticResourceProfile[resources.size()];
        int indexS = 0;
        for (JsonObject res : resources.getValuesAs(JsonObject.class)) {
          lastResourceIndex++;
          StaticResourceProfile sp = new StaticResourceProfile();
          lastKey = KEY_STATIC_RESOURCE_PATH;
          sp.resourcePath = res.getString(lastKey);
          // Like jcainputfile, the file path is resolved against the configuration directory and
          // must name an existing regular file.
          sp.resourcePath = getWithAbsConfPath(res, lastKey, sp.resourcePath);
          File resF = new File(sp.resourcePath);
          if (!resF.exists() || resF.isDirectory()) {
            Notifier.error("profile.18", sp.resourcePath);
            throw new InvalidArgsException();
          }
          lastKey = KEY_STATIC_RESOURCE_ID;
          // The id must be a JSON number; a string there reaches the ClassCastException branch.
          sp.id = res.getInt(lastKey);
          profile.staticResourceProfiles[indexS] = sp;
          indexS++;
        }
      }
      // Package reordering happens only after every package profile has been filled in.
      profile.reorderPackages();
      return profile;
    } catch (FileNotFoundException e) {
      Notifier.error("converter.0", fileName);
      throw new InvalidArgsException();
    } catch (JsonParsingException e) {
      Notifier.error("profile.15", fileName);
      throw new InvalidArgsException();
    } catch (JsonException e) {
      Notifier.error("profile.17", fileName);
      throw new InvalidArgsException();
    } catch (ClassCastException e) {
      // The message uses the innermost context. For a bad type in the second applet of the third
      // package, the counters are 2 and 3 and the message reports 1 and 2.
      if (lastResourceIndex > 0)
        Notifier.error("profile.26", new Object[] { lastKey, (lastResourceIndex - 1), fieldTypes.get(lastKey) });
      else if (lastAppletIndex > 0)
        Notifier.error("profile.24",
            new Object[] { lastKey, (lastAppletIndex - 1), (lastPackageIndex - 1), fieldTypes.get(lastKey) });
      else if (lastPackageIndex > 0)
        Notifier.error("profile.22", new Object[] { lastKey, (lastPackageIndex - 1), fieldTypes.get(lastKey) });
      else
        Notifier.error("profile.19", new Object[] { lastKey, fieldTypes.get(lastKey) });
      throw new InvalidArgsException();
    } catch (Exception e) {
      // invalid key
      if (lastResourceIndex > 0)
        Notifier.error("profile.27", new Object[] { lastKey, (lastResourceIndex - 1) });
      else if (lastAppletIndex > 0)
        Notifier.error("profile.25", new Object[] { lastKey, (lastAppletIndex - 1), (lastPackageIndex - 1) });
      else if (lastPackageIndex > 0)
        Notifier.error("profile.23", new Object[] { lastKey, (lastPackageIndex - 1) });
      else
        Notifier.error("profile.20", lastKey);
      throw new InvalidArgsException();
    }
  }

  /**
   * Returns the key's string value, or def, or the configuration directory when def is null. A
   * relative result is prefixed with that directory, so "out" beside /work/app/conf.json becomes
   * /work/app/out. Any failure goes through exitWithError, which always throws.
   */
  private String getWithAbsConfPath(JsonObject obj, String key, String def) throws InvalidArgsException {
    try {
      if (absConfPath == null) {
        absConfPath = new File(this.fileName).getAbsolutePath();
        // The absolute path always contains a separator, so this cut leaves the parent directory.
        absConfPath = absConfPath.substring(0, absConfPath.lastIndexOf(File.separator));
      }
      String path = obj.getString(key, def != null ? def : absConfPath);
      if (!Paths.get(path).isAbsolute())
        return (absConfPath + File.separator + path);
      else
        return path;
    } catch (RuntimeException e) {
      exitWithError();
    } catch (Exception e) {
      exitWithError();
    }
    return null;
  }

  /**
   * Reports a path error in the innermost of three contexts: resource, then package, then root.
   * There is no applet branch, because no path is read inside applets.
   */
  private void exitWithError() throws InvalidArgsException {
    if (lastResourceIndex > 0)
      Notifier.error("profile.32", new Object[] { lastKey, (lastResourceIndex - 1) });
    else if (lastPackageIndex > 0)
      Notifier.error("profile.31", new Object[] { lastKey, (lastPackageIndex - 1) });
    else
      Notifier.error("profile.30", lastKey);
    throw new InvalidArgsException();
  }

  /**
   * Rewrites each relative export path entry in place as configuration directory + separator +
   * entry, leaving absolute entries untouched.
   */
  private void parseRelativeExportPaths(ExtendedConversionProfile profile) throws InvalidArgsException {
    String current;
    try {
      for (int i = 0; i < profile.export_path.length; i++) {
        current = profile.export_path[i];
        if (!Paths.get(current).isAbsolute()) {
          if (absConfPath == null) {
            absConfPath = new File(this.fileName).getAbsolutePath();
            absConfPath = absConfPath.substring(0, absConfPath.lastIndexOf(File.separator));
          }
          profile.export_path[i] = (absConfPath + File.separator + current);
        }
      }
    } catch (RuntimeException e) {
      Notifier.error("profile.29");
      throw new InvalidArgsException();
    } catch (Exception e) {
      Notifier.error("profile.29");
      throw new InvalidArgsException();
    }
  }

  /**
   * Prints the JSON schema of the used JSON input file in the standard output.
   */
  public static void printJSONDef() {
    // Streams the JSONSchema.json resource, looked up next to this class, line by line to
    // Notifier.out. Any failure, including an unavailable resource, ends the output without a
    // message.
    Scanner input = null;
    try {
      input = new Scanner(JSONParser.class.getResourceAsStream("JSONSchema.json"), StandardCharsets.UTF_8.name());
      while (input.hasNextLine())
        Notifier.out(input.nextLine());
    } catch (RuntimeException e) {
    } catch (Exception e) {
    } finally {
      // Closing the Scanner also closes the resource stream it wraps.
      if (input != null)
        input.close();
    }
  }
}
