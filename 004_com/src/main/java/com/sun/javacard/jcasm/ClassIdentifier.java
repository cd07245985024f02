/*
 * Names a class by a package identifier plus a class token. The package identifier is copied on
 * construction and on every get, so callers never share it, and equality and hashing combine both
 * parts.
 */
package com.sun.javacard.jcasm;

public class ClassIdentifier {

  protected PackageIdentifier packageIdentifier;
  protected int classToken;

  public ClassIdentifier(PackageIdentifier pid, int classToken) {
    packageIdentifier
        = new PackageIdentifier(pid.getAid(), pid.getMajorVersion(), pid.getMinorVersion());
    this.classToken = classToken;
  }

  public PackageIdentifier getPackageIdentifier() {
    return new PackageIdentifier(packageIdentifier.getAid(), packageIdentifier.getMajorVersion(),
        packageIdentifier.getMinorVersion());
  }

  public int getClassToken() {
    return classToken;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ClassIdentifier)) {
      return false;
    }
    ClassIdentifier cid = (ClassIdentifier) obj;
    // Equal only when both the package identifiers and the class tokens match.
    if (!packageIdentifier.equals(cid.packageIdentifier) || cid.classToken != classToken) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // Adds the token to the package hash, so equal identifiers always hash alike.
    int hash = packageIdentifier.hashCode();
    hash += classToken;
    return hash;
  }

  public String toString() {
    return packageIdentifier + " " + classToken;
  }
}
