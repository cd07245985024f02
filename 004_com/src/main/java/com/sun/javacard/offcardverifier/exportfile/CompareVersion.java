package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

/**
 * CompareVersion class checks two export files for revision compliance.
 */
public class CompareVersion {


//-----------
// check
//-----------

  /* Compare ef1 and ef2
     The export files should 
      + be of the same package
      + have the same major version
      + fulfill the general requirement for Export files
  */
  public static void compare(ExportFile ef1, ExportFile ef2) {
    // Package names are checked first so a mismatch fails before versions are inspected.
    comparePackageNames(ef1, ef2);
    findNewer(ef1,ef2);
    // Equal minor versions mean no revision, so the files must match exactly instead of being
    // checked for compatibility.
    if (sameVersion) { // no revision
      VerifierError.generalMessage("MainRev.6");
      ef1.checkEquality(ef2);
    } else { // compare the older export file against the newer one
      old.compareTo(latest);
    }
  }

  /**
   * Held in static fields written by findNewer; compare must call findNewer before reading them,
   * and the class is not reentrant.
   */
  private static boolean sameVersion = false;

  private static ExportFile latest;

  private static ExportFile old;


  /* Make sure the names of the packages in ef1 and ef2 are the same */
  public static void comparePackageNames(ExportFile ef1, ExportFile ef2) {
    if (!ef1.thisNameWithoutAID().equals(ef2.thisNameWithoutAID())) {
      throw new VerifierError("RevisionError.40", 
			      ef1.thisNameWithoutAID(),
			      ef2.thisNameWithoutAID());
    }
  }

  /* Require equal major versions, warn if the minor versions differ by more
     than 1, and determine which export file is the newer one */
  private static void findNewer(ExportFile ef1, ExportFile ef2) {
    int major1 = 0;
    int major2 = 0;
    int minor1 = 0;
    int minor2 = 0;

    // this is in the constant pool
    major1 = ((EfConstant_Package) ef1.constantPool[ef1.thisPackage]).majorVersion;
    // Both versions come from the package constant referenced by thisPackage in each constant
    // pool.
    major2 = ((EfConstant_Package) ef2.constantPool[ef2.thisPackage]).majorVersion;

    if (major1 != major2) {
      throw new VerifierError("MajorVersion.1");
    }

    minor1 = ((EfConstant_Package) ef1.constantPool[ef1.thisPackage]).minorVersion;
    minor2 = ((EfConstant_Package) ef2.constantPool[ef2.thisPackage]).minorVersion;
    int diff = minor1 - minor2;
    // A gap of more than one minor version only warns, e.g. 1.2 against 1.4 gives diff -2.
    if ((diff > 1) || (diff < -1)) {
      VerifierError.warning("RevisionWarning.1");
    }

    // Once set, sameVersion is never reset here, so a later compare in the same run keeps it true.
    if (minor1 == minor2) {
      sameVersion = true;
    }

    // On equal minors ef1 is treated as latest, though only checkEquality is used then.
    if (minor1 >= minor2) { 
      // ef1 is the newer one (or the same version)
      latest = ef1;
      old = ef2;
    } else { 
      // ef2 is the newer one
      latest = ef2;
      old = ef1;
    }
  }
}
