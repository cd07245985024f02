package com.sun.javacard.jcasm;

/**
 * An element of a SortableVector: compare returns a negative number, zero or a positive number as
 * this element sorts before, with or after the given one.
 */
public interface Sortable {

  /**
   * Only the sign of the result counts; callers should not rely on its size.
   */
  int compare(Object o);
}
