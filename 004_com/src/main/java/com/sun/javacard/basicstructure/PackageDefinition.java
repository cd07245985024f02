package com.sun.javacard.basicstructure;

/**
 * Basic definition about <code>Package</code>.
 *
 */
public class PackageDefinition {
  /*
   * This is the most fundamental parts of a package definition.
   */
  
  protected /*@ nullable @*/ String package_name;
  /**
   * Stored as given by setAID and handed out as the same array by getAID, so callers can change
   * it.
   */
  protected byte[] aid;
  protected int token = 0xff;
  
  protected byte package_minor_version;
  protected byte package_major_version;
  
  public PackageDefinition() {
    super();
  }

  /**
   * Copies the basic package information of another definition.
   * @param other
   */
  public PackageDefinition(/*@ non_null @*/PackageDefinition other) {
    this.package_name = other.package_name;
    // The AID array is shared with the source, not duplicated, and remoteFlag is not copied.
    this.aid = other.aid;
    this.token = other.token;
    this.package_minor_version = other.package_minor_version;
    this.package_major_version = other.package_major_version;
  }
  


  /*@ pure @*/public String getPackageName() {
    return package_name;
  }

  public void setPackageName(String package_name) {
    this.package_name = package_name;
  }

  /*@ pure @*/public byte[] getAID() {
    return this.aid;
  }

  public void setAID(byte[] aid) {
    this.aid = aid;
  }

  /*@ pure @*/public int getPackageToken() {
    return token;
  }

  public void setPackageToken(int token) {
    this.token = token;
  }
  
  public byte getPackageMinorVersion() {
    return this.package_minor_version;
  }
  
  public void setPackageMinorVersion(byte minorVersion) {
    this.package_minor_version = minorVersion;
  }
  
  public byte getPackageMajorVersion() {
    return this.package_major_version;
  }
  
  public void setPackageMajorVersion(byte majorVersion) {
    this.package_major_version = majorVersion;
  }
  
  /**
   * Flag indicating if a package is remote or not.
   */
  private boolean remoteFlag;
  
  public void setRemote(boolean remote) {
    this.remoteFlag = remote;
  }
  
  public boolean isRemote() {
    return remoteFlag;
  }
  
}
