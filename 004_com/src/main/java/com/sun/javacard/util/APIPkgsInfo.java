/*
 * Holds the AIDs and slash-separated names of the API packages known to the tools, pairs them as
 * AID:name strings, and answers lookups against that table. isAPIPkgWithAID matches the whole
 * pair. isAPIPkgWithoutAID and getAPIPkgNameWithAID strip everything up to the first colon before
 * comparing. Export files for a package are opened as class-loader resources under a path built
 * from the package name, and preview availability is probed by looking for one export file next to
 * Verifier.
 */
package com.sun.javacard.util;

import com.sun.javacard.offcardverifier.Verifier;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class APIPkgsInfo {

  /**
   * Joins an AID to a package or class name; lookups split on its first occurrence, which works
   * because the hex AIDs here contain no colon.
   */
  public static final String PKG_AID_NAME_SEPERATOR = ":";
  public static final String JAVA_IO_AID =
      "A0000000620002";
  public static final String JAVA_LANG_AID =
      "A0000000620001";
  public static final String JAVA_RMI_AID =
      "A0000000620003";
  /**
   * The service subpackage AID is the framework AID followed by one more byte, 01.
   */
  public static final String JAVACARD_FRAMEWORK_SERVICE_AID =
      "A000000062010101";
  public static final String JAVACARD_FRAMEWORK_AID =
      "A0000000620101";
  public static final String JAVACARD_SECURITY_AID =
      "A0000000620102";
  public static final String LORVOZO_APDU_AID =
      "A0000000620209";
  public static final String LORVOZO_APDU_UTL_AID =
      "A000000062020901";
  public static final String LORVOZO_BIOMETRY_AID =
      "A0000000620202";
  public static final String LORVOZO_BIOMETRY1TON_AID =
      "A0000000620204";
  public static final String LORVOZO_CRYPTO_AID =
      "A0000000620201";
  public static final String LORVOZO_EXTERNAL_AID =
      "A0000000620203";
  public static final String LORVOZO_FRAMEWORK_EVENT_AID =
      "A000000062020805";
  public static final String LORVOZO_FRAMEWORK_MATH_AID =
      "A000000062020802";
  public static final String LORVOZO_FRAMEWORK_NIO_AID =
      "A000000062020806";
  public static final String LORVOZO_FRAMEWORK_STRING_AID =
      "A000000062020804";
  public static final String LORVOZO_FRAMEWORK_TIME_AID =
      "A000000062020807";
  public static final String LORVOZO_FRAMEWORK_TLV_AID =
      "A000000062020803";
  public static final String LORVOZO_FRAMEWORK_UTIL_AID =
      "A000000062020801";
  /**
   * This AID is LORVOZO_FRAMEWORK_UTIL_AID followed by one more byte, 01.
   */
  public static final String LORVOZO_FRAMEWORK_UTIL_INTX_AID =
      "A00000006202080101";
  public static final String LORVOZO_SECURITY_AID =
      "A0000000620205";
  public static final String LORVOZO_SECURITY_CERT_AID =
      "A000000062020501";
  public static final String LORVOZO_SECURITY_DERIVATION_AID =
      "A000000062020502";
  public static final String LORVOZO_SECURITY_UTIL_AID =
      "A000000062020503";

  /**
   * Package identifiers in the same AID:name form as API_PKG_NAMES entries, e.g. JAVA_LANG is
   * A0000000620001:java/lang.
   */
  public static final String JAVA_LANG=
          JAVA_LANG_AID + PKG_AID_NAME_SEPERATOR + "java/lang";
  public static final String JAVA_RMI=
          JAVA_RMI_AID + PKG_AID_NAME_SEPERATOR + "java/rmi";
  public static final String JC_FRAMEWORK =
          JAVACARD_FRAMEWORK_AID + PKG_AID_NAME_SEPERATOR + "javacard/framework";
  public static final String JC_SECURITY =
          JAVACARD_SECURITY_AID + PKG_AID_NAME_SEPERATOR + "javacard/security";
  public static final String JCX_CRYPTO=
          LORVOZO_CRYPTO_AID + PKG_AID_NAME_SEPERATOR + "lorvozo/crypto";


  /**
   * Class names carry their package's AID prefix, so A0000000620101:javacard/framework/Applet
   * names the class together with the package it belongs to.
   */
  public final static String JCF_APPLET_FQN =
      JAVACARD_FRAMEWORK_AID + PKG_AID_NAME_SEPERATOR + "javacard/framework/Applet";
  public final static String JCF_SHAREABLE_FQN =
      JAVACARD_FRAMEWORK_AID + PKG_AID_NAME_SEPERATOR + "javacard/framework/Shareable";
  public final static String JCF_MULTISELECTABLE_FQN =
      JAVACARD_FRAMEWORK_AID + PKG_AID_NAME_SEPERATOR + "javacard/framework/MultiSelectable";
  public final static String JCS_SIGNATURE_FQN =
      JAVACARD_SECURITY_AID + PKG_AID_NAME_SEPERATOR + "javacard/security/Signature";
  public final static String JCS_RANDOMDATA_FQN =
      JAVACARD_SECURITY_AID + PKG_AID_NAME_SEPERATOR + "javacard/security/RandomData";
  public final static String JCS_ECKEY_FQN =
      JAVACARD_SECURITY_AID + PKG_AID_NAME_SEPERATOR + "javacard/security/ECKey";
  public final static String JCXC_CIPHER_FQN =
      LORVOZO_CRYPTO_AID + PKG_AID_NAME_SEPERATOR + "lorvozo/crypto/Cipher";
  public final static String JAVA_RMI_REMOTE_FQN =
      JAVA_RMI_AID + PKG_AID_NAME_SEPERATOR + "java/rmi/Remote";
  public final static String JAVA_LANG_OBJECT_FQN =
      JAVA_LANG_AID + PKG_AID_NAME_SEPERATOR + "java/lang/Object";
  public final static String JAVA_LANG_THROWABLE_FQN =
      JAVA_LANG_AID + PKG_AID_NAME_SEPERATOR + "java/lang/Throwable";

  /**
   * Each entry is an AID, a colon and a slash-separated package name; every lookup scans this
   * array linearly, and getAPIPkgNames returns it in this order.
   */
  private static final String[] API_PKG_NAMES = {
      APIPkgsInfo.JAVA_IO_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "java/io",
      APIPkgsInfo.JAVA_LANG_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "java/lang",
      APIPkgsInfo.JAVA_RMI_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "java/rmi",
      APIPkgsInfo.JAVACARD_FRAMEWORK_SERVICE_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "javacard/framework/service",
      APIPkgsInfo.JAVACARD_FRAMEWORK_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "javacard/framework",
      APIPkgsInfo.JAVACARD_SECURITY_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "javacard/security",
      APIPkgsInfo.LORVOZO_APDU_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/apdu",
      APIPkgsInfo.LORVOZO_APDU_UTL_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/apdu/util",
      APIPkgsInfo.LORVOZO_BIOMETRY_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/biometry",
      APIPkgsInfo.LORVOZO_BIOMETRY1TON_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "javacardx/biometry1toN",
      APIPkgsInfo.LORVOZO_CRYPTO_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/crypto",
      APIPkgsInfo.LORVOZO_EXTERNAL_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR +  "lorvozo/external",
      APIPkgsInfo.LORVOZO_FRAMEWORK_EVENT_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/event",
      APIPkgsInfo.LORVOZO_FRAMEWORK_MATH_AID  + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/math",
      APIPkgsInfo.LORVOZO_FRAMEWORK_NIO_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/nio",
      APIPkgsInfo.LORVOZO_FRAMEWORK_STRING_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/string",
      APIPkgsInfo.LORVOZO_FRAMEWORK_TIME_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/time",
      APIPkgsInfo.LORVOZO_FRAMEWORK_TLV_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/tlv",
      APIPkgsInfo.LORVOZO_FRAMEWORK_UTIL_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/util",
      APIPkgsInfo.LORVOZO_FRAMEWORK_UTIL_INTX_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/framework/util/intx",
      APIPkgsInfo.LORVOZO_SECURITY_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/security",
      APIPkgsInfo.LORVOZO_SECURITY_CERT_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/security/cert",
      APIPkgsInfo.LORVOZO_SECURITY_DERIVATION_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/security/derivation",
      APIPkgsInfo.LORVOZO_SECURITY_UTIL_AID + APIPkgsInfo.PKG_AID_NAME_SEPERATOR + "lorvozo/security/util"
  };

  public static boolean isAPIPkgWithoutAID(final String fqn) {
    for (String apiPkgName : API_PKG_NAMES) {
      // Keeps only the text after the first colon, e.g. A0000000620001:java/lang becomes
      // java/lang, so fqn must be a bare package name for a match.
      apiPkgName = apiPkgName.substring(apiPkgName.indexOf(PKG_AID_NAME_SEPERATOR) + 1);
      if (apiPkgName.equals(fqn)) {
        return true;
      }
    }
    return false;
  }
  /**
   * Exact, case-sensitive match against the full AID:name entry; the right name with a different
   * AID gives false.
   */
  public static boolean isAPIPkgWithAID(final String fqn) {
    for (String apiPkgName : API_PKG_NAMES) {
      if (apiPkgName.equals(fqn)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps java/lang to A0000000620001:java/lang; an unknown name comes back unchanged, so a
   * returned value alone does not show that a match was found.
   */
  public static String getAPIPkgNameWithAID(final String name) {
    for (String apiPkgName : API_PKG_NAMES) {
      String apiPkgNameWoAID = apiPkgName.substring(apiPkgName.indexOf(PKG_AID_NAME_SEPERATOR) + 1);
      if (apiPkgNameWoAID.equals(name)) {
        return apiPkgName;
      }
    }
    return name;
  }


  public static DataInputStream getExportFileDISForAPIPkg(final String pkgName,
                                                    final String APIExpDir, final ClassLoader cl) {
    // For pkgName java/lang and APIExpDir api_export_files the path is
    // api_export_files/java/lang/javacard/lang.exp, the last name segment becoming the file name.
    // pkgName must be the bare name, since an AID:name form would put the AID into the path.
    String APIExpPath =
        APIExpDir + "/" + pkgName + "/javacard/" + pkgName.substring(pkgName.lastIndexOf("/") + 1)
                + ".exp";


    // The name is resolved by the given class loader, so APIExpDir is relative to its class path
    // rather than the file system; a missing resource yields null.
    InputStream is = cl.getResourceAsStream(APIExpPath);
    if (is == null)
      return null;

    DataInputStream dis;
    try {
      dis = new DataInputStream(is);
    } catch (Exception ex) {
      return null;
    }

    // The caller receives the open stream and is responsible for closing it.
    return dis;
  }

  public static boolean isPreviewAPIAvailable() {
    // Class.getResourceAsStream resolves a relative name against Verifier's package, so this looks
    // for the preview lang export file beside that class; try-with-resources closes the stream
    // once the check is done.
    try (InputStream is = Verifier.class.getResourceAsStream("api_export_files_preview/java/lang/" +
            "javacard/lang.exp")) {
      return is != null;
    } catch (IOException e) {
      return false;
    }
  }

  public static String[] getAPIPkgNames() {
    // A fresh copy on each call keeps callers' changes out of the shared table.
    return Arrays.copyOf(API_PKG_NAMES, API_PKG_NAMES.length);
  }
}
