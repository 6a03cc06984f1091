/*
 * Indent styles for the reference list; valueOf(int) returns the constant with that ordinal and
 * throws IllegalArgumentException for any other number.
 */
package com.telrira.formatter;

public enum Indent {
  NO_INDENT,
  HANGING_INDENT,
  FIRST_LINE;

  public static Indent valueOf(int ordinal) {
    for (Indent e : Indent.values()) {
      if (e.ordinal() == ordinal) {
        return e;
      }
    }
    throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
  }
}
