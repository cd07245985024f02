package com.sun.javacard.jcasm;

/**
 * This class represents the external representation of a field, by
 * specifying a class identifier and a field token within that class.
 *
 */
public class FieldIdentifier {
  protected ClassIdentifier classIdentifier;
  protected int fieldToken;
  protected boolean isStatic;

  /**
   * Constructor.
   */
  public FieldIdentifier(ClassIdentifier classIdentifier, int fieldToken,
                         boolean isStatic) {
    this.classIdentifier = classIdentifier;
    this.fieldToken = fieldToken;
    this.isStatic = isStatic;
  }

  /**
   * Returns the classIdentifier for this field.
   */
  public ClassIdentifier getClassIdentifier() {
    return classIdentifier;
  }

  /**
   * Returns the field token for this class.
   */
  public int getFieldToken() {
    return fieldToken;
  }

  /**
   * Returns true if the given object is equal to this FieldIdentifier object.
   * We first test that the object is a FieldIdentifier, then we test
   * that the ClassIdentifiers match, then we test that the fieldTokens match,
   * and then finally, we test that the isStatic bits match.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof FieldIdentifier))
      return false;
    FieldIdentifier fid = (FieldIdentifier)obj;
    // isStatic takes part in equality but not in hashCode. Equal objects still hash alike.
    if (classIdentifier.equals(fid.classIdentifier) &&
        fid.fieldToken == fieldToken && fid.isStatic == isStatic)
      return true;
    return false;
  }

  /**
   * Returns the hash code of this object.
   */
  public int hashCode() {
    // The token is added to the class hash; for example, token 2 adds 2.
    return classIdentifier.hashCode() + fieldToken;
  }

  /**
   * Return the human readable form of this FieldIdentifier object.
   */
  public String toString() {
    // isStatic is not printed, so static and instance fields with the same token print alike.
    return classIdentifier + " " + fieldToken;
  }
}
