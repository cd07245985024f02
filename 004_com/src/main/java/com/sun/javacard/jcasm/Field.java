/*
 * Models a class field: modifier flags in java.lang.reflect.Modifier form, a required type
 * descriptor, and an optional field identifier and static initializer. size derives the field's
 * storage in bytes from the descriptor. isExportCompCandidate picks out static fields that are
 * public or protected.
 */
package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;

public final class Field extends Member {

  private FieldIdentifier fieldIdentifier;
  private JCClass parentClass;
  private FieldDescriptor descriptor;
  private StaticFieldInitializer initializer;

  public Field(JCClass parentClass, int attributes, FieldDescriptor descriptor, String name,
      StaticFieldInitializer init, int line) {
    super(attributes, name, line, 0);
    if (descriptor == null) {
      throw new NullPointerException();
    }
    this.parentClass = parentClass;
    this.descriptor = descriptor;
    this.initializer = init;
  }

  public Field(JCClass parentClass, int attributes, FieldDescriptor descriptor, String name,
      FieldIdentifier fieldIdentifier, StaticFieldInitializer init, int line) {
    this(parentClass, attributes, descriptor, name, init, line);
    this.fieldIdentifier = fieldIdentifier;
  }

  public FieldIdentifier getFieldIdentifier() {
    return fieldIdentifier;
  }

  public JCClass getParentClass() {
    return parentClass;
  }

  public FieldDescriptor getDescriptor() {
    return descriptor;
  }

  public StaticFieldInitializer getFieldInitializer() {
    return initializer;
  }

  public boolean isExportCompCandidate() {
    // A private static field or a public instance field both give false.
    if (Modifier.isStatic(attributes)
        && (Modifier.isPublic(attributes) || Modifier.isProtected(attributes))) {
      return true;
    }
    return false;
  }

  public int size() {
    int size = 0;
    if (!descriptor.isPrimitive()) {
      size = 2;
    } else {
      String descString = descriptor.getDescriptorString();
      if (descString.equals("B") || descString.equals("Z")) {
        size = 1;
      } else if (descString.equals("S")) {
        size = 2;
      } else if (descString.equals("I")) {
        size = 4;
      } else {
        assert (false) : descString;
      }
    }
    return size;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    // The output is the modifiers, the descriptor and the name, then the identifier in angle
    // brackets when one is set.
    sb.append(Modifier.toString(attributes));
    sb.append(" " + descriptor + " " + name);
    if (fieldIdentifier != null) {
      sb.append(" <" + fieldIdentifier + ">");
    }
    return sb.toString();
  }
}
