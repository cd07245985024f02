/*
 * Describes a field type either by a descriptor string or by a class identifier, along with array
 * and primitive flags. The type can later be resolved to a JCClass to read its relocated address.
 */
package com.sun.javacard.jcasm;

public class FieldDescriptor {

  protected String descriptor;
  protected ClassIdentifier classIdentifier;
  protected boolean isArray;
  protected boolean isPrimitive;
  /**
   * Null until resolveType is called, and getTypeRelocAddr needs it set.
   */
  private JCClass resolvedType = null;

  public FieldDescriptor(String descriptor, boolean isPrimitive, boolean isArray) {
    this.descriptor = descriptor;
    this.isArray = isArray;
    this.isPrimitive = isPrimitive;
  }

  public FieldDescriptor(ClassIdentifier classIdentifier, boolean isArray) {
    this.classIdentifier = classIdentifier;
    this.isArray = isArray;
    this.isPrimitive = false;
  }

  public void resolveType(JCClass type) {
    resolvedType = type;
  }

  public int getTypeRelocAddr() {
    return resolvedType.getRelocAddr();
  }

  public boolean isPrimitive() {
    return isPrimitive;
  }

  public boolean isArray() {
    return isArray;
  }

  public ClassIdentifier getClassIdentifier() {
    return classIdentifier;
  }

  public String getDescriptorString() {
    return descriptor;
  }

  /**
   * Equal when the descriptor strings match, or else when the class identifiers match; the array
   * and primitive flags are not compared.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor fd = (FieldDescriptor) obj;
    if (descriptor != null && descriptor.equals(fd.descriptor)) {
      return true;
    }
    if (classIdentifier != null && classIdentifier.equals(fd.classIdentifier)) {
      return true;
    }
    return false;
  }

  public int hashCode() {
    // Hashes the same field that equals checks first.
    if (descriptor != null) {
      return descriptor.hashCode();
    } else {
      return classIdentifier.hashCode();
    }
  }

  public String toString() {
    if (descriptor != null) {
      return descriptor;
    } else {
      // A class-based type prints as its identifier in angle brackets.
      return "<" + classIdentifier.toString() + ">";
    }
  }
}
