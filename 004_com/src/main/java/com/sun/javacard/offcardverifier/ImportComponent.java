package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfConstant_Package;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

/**
 * Reads the import component of a CAP file and resolves each imported package against the export
 * files loaded with readExportFile().
 */
public class ImportComponent extends Safeptr {
 
  // Import component
  //   u1 count
  //   PackageInfo packages[]
 
  // PackageInfo structure
  //   u1 minor version
  //   u1 major version
  //   u1 AID length
  //   u1 AID[AID length]
 

  // Packages imported by the CAP file being verified.
  public
  Vector<ExportFile> importedPackages;
 
  // Bit set of imported packages that have been referenced in the body
  // of the CAP file; null until initialize() has been called.
  private
  BitSet referencedImportedPackages;
 
  // Number of packages listed in the import component.  tokenForPackage()
  // may append further packages to importedPackages, so this can differ
  // from importedPackages.size().
  private
  int numImportedPackages;
 
  // Vector that contains all the export files read by readExportFile().
  // It consists of ExportFile objects in no particular order.
  private
  static
  Vector<ExportFile> exportFiles = new Vector();


  ImportComponent(byte[] iray) {
    // superclass constructor:
    super(iray, "Import");
  }
 
  int count() {return u1(0);}
  PackageInfo packageInfo() {
    return new PackageInfo(offset(1));
  }
 
  void verify() {
    if (Verifier.verbose >= 2) Messages.println("ImportComponent.100");
    int cnt = count();
    // At most 128 imported packages are accepted; a larger count is rejected before any entry is
    // read.
    if (cnt > 128)
      throw new VerifierError("ImportComponent.1", cnt);
    importedPackages = new Vector(cnt);
    numImportedPackages = 0;
    PackageInfo pi = packageInfo(); 
    for (int i = 0; i < cnt; i++) {
      if (!AID.isValid(pi))
        throw new VerifierError("ImportComponent.2", AID.pretty(pi));
      // A package may not import itself, so an entry carrying the CAP file's own AID is rejected.
      if (AID.same(pi, Cap.headerComp.thisPackage()))
        throw new VerifierError("ImportComponent.2", AID.pretty(pi));
      ExportFile ef = findExportByAid(pi);
      if (ef == null)
        throw new VerifierError("ImportComponent.3", AID.pretty(pi));
      EfConstant_Package p = ef.thisPackage();
      // Major versions must match exactly, while the import may name an older minor version. For
      // example, an import of 1.2 is satisfied by an export file of 1.3 but not by 1.1 or 2.2.
      if (pi.majorVersion() != p.majorVersion
          || pi.minorVersion() > p.minorVersion)
        throw new VerifierError("ImportComponent.4", ef.thisName(),
                                AID.pretty(pi),
                                pi.majorVersion(), pi.minorVersion(),
                                p.majorVersion, p.minorVersion);
      // import/export version match
      if (Verifier.verbose >= 2) {
        if (pi.minorVersion() == p.minorVersion)
          Messages.println("ImportComponent.101", ef.thisName(),
                           AID.pretty(pi), pi.majorVersion(),
                           pi.minorVersion());
        else
          Messages.println("ImportComponent.102", ef.thisName(),
                           AID.pretty(pi), pi.majorVersion(),
                           pi.minorVersion(),
                           p.majorVersion,
                           p.minorVersion);
        Messages.println("ImportComponent.103", ef.file);
      }
      importedPackages.add(ef);
      numImportedPackages++;
      pi.next();
    }
    // Every byte of the component must be consumed by the counted entries; trailing data is an
    // error.
    if (!pi.atComponentEnd())
      throw new VerifierError("ImportComponent.5");
  }

  /**
   * Returns the import entry of the package of the given export file (same AID), or null if this
   * CAP file does not import it.
   */
  PackageInfo getPackageInfoForImportedPackage(ExportFile ef) {
    PackageInfo pi = packageInfo();
    for (int i = 0; i < count(); i++) {
      if (AID.same(pi, ef.thisPackage().AID))
        return new PackageInfo(pi);
      pi.next();
    }
    return null;
  }

  /**
   * Only indices of packages listed in the component are accepted, not ones appended later by
   * tokenForPackage(); anything else yields null.
   */
  ExportFile importPackage(int packageNdx) {
    if (packageNdx >= 0 && packageNdx < numImportedPackages) {
      if (referencedImportedPackages != null) {
        referencedImportedPackages.set(packageNdx);
      }
      return importedPackages.get(packageNdx);
    } 
    else return null;
  }
     
  public ExportFile exportfileForPackageToken(int tok) {
    // Resolves the imports lazily if verify() has not run yet. The token is not range-checked
    // here, so an out-of-range token makes Vector.get throw.
    if (importedPackages == null) verify();
    if (referencedImportedPackages != null) {
      referencedImportedPackages.set(tok);
    }

    return importedPackages.get(tok);
  }

  /**
   * Returns the import token for a package name. A name not imported but present among the loaded
   * export files is appended past numImportedPackages and gets the next index. That appended entry
   * is not marked as referenced.
   */
  int tokenForPackage(String nm) {
    for (int ii = 0; ii < importedPackages.size(); ii++) {
      if (nm.equals(importedPackages.get(ii).thisName())) {
        if (referencedImportedPackages != null) {
          referencedImportedPackages.set(ii);
        }
        return ii;
      }
    }
    // no such package imported by this CAP file; check whether it
    // is among the export files passed as input to the verifier:
    ExportFile ef = findExportByName(nm);
    if (ef == null)
      throw new VerifierError("ImportComponent.6", nm);
    importedPackages.add(ef);
    return importedPackages.size()-1;
  }

  void initialize() {
    // Sized from count(), and only bits below numImportedPackages are checked later.
    referencedImportedPackages = new BitSet(count());
  }
  
  void checkUnreferencedPackages() {
    // Must run after initialize(); otherwise the bit set is null and this throws.
    for (int ii = 0; ii < numImportedPackages; ii++) {
      if (!referencedImportedPackages.get(ii)) {
        VerifierError.warning("ImportComponent.105",
                              importedPackages.get(ii).thisName());
      }
    }
  }
  
  
  
  /***************************************************************
   * The following two methods build the list exportFiles (static field).
   ***************************************************************/

  /**
   * Reset exportFiles to empty. 
   */
  
  static
  void resetExportFileList() {
    exportFiles = new Vector();
  }
  
  /**
   * Read the given export file, verify it and enter it in the static
   * vector exportFiles.
   * @param fileObj the export file to load 
   */
  
  public
  static
  void readExportFile(File fileObj) {
    ExportFile ef = ExportFile.readFromFile(fileObj);  
    ef.verify();
    // The file is verified before it is added, so one that fails verification never enters the
    // list.
    exportFiles.add(ef);
    if (Verifier.verbose >= 2) {
      Messages.println("ImportComponent.104", fileObj, ef.thisName(),
                       ef.thisPackage().majorVersion,
                       ef.thisPackage().minorVersion);
    }
  }
  
  /***************************************************************
   * The following methods are used to find an export file in the static list
   * exportFiles.
   ***************************************************************/

  static
  ExportFile findExportByAid(PackageInfo pi) {
    // Two loaded export files with the same AID make the lookup ambiguous, so this throws instead
    // of picking one.
    ExportFile retval = null;
    for (ExportFile ef : exportFiles)
      {
        if (AID.same(pi, ef.thisPackage().AID))
          {
            if (retval == null)
              {
                retval = ef;
              }
            else
              {
                throw new VerifierError("ImportComponent.7", 
                                        retval.file, 
                                        ef.file);
              }
          }
      }
    return retval;
  }

  /**
   * Look for an export file with the aid and version of the given package
   * information in the static list exportFiles.
   * @param pi The package information  
   */
  
  public 
  static
  ExportFile findExportByAidAndVersion(PackageInfo pi) {
    int minor;
    int major;
    
    AID.pretty(pi);
    pi.majorVersion();
    pi.minorVersion();
    
    for (ExportFile ef : exportFiles) {
      EfConstant_Package p = ef.thisPackage();
      major = pi.majorVersion();
      minor = pi.minorVersion();
      
      // Unlike findExportByAid, this needs an exact minor-version match as well, and returns the
      // first match without checking for duplicates.
      if (AID.same(pi, p.AID)
          && (pi.majorVersion() == p.majorVersion)
          && (pi.minorVersion() == p.minorVersion))
        {
          return ef;
        }
    }

    /* return null if there is no matching export file */
    return null;
  }
 
  
  
  
  static 
  Vector<ExportFile> findAllExportByAid(PackageInfo aid)
  {
    // Returns every export file with the AID, possibly an empty vector; versions are not compared.
    Vector<ExportFile> retval = new Vector(4);
    for (ExportFile ef : exportFiles)
      {
        if (AID.same(aid, ef.thisPackage().AID))
          {
            retval.add(ef);
          }
      }
    return retval;
  }

  /**
   * Look for an export file with the given package name in the static list
   * exportFiles.
   */
  
  public
  static
  ExportFile findExportByName(String nm) {
    // Returns the first export file with that name in load order.
    for (ExportFile ef : exportFiles) {
      if (nm.equals(ef.thisName()))
        return ef;
    }
    return null;
  }
   
  public
  static
  ExportFile findExportByFileName(String nm) {
    for (ExportFile ef : exportFiles) {
      String fileName = ef.file;
      if (nm.equals(ef.file))
	{
	  return ef;
	}
    }
    return null;
  }
  
}
