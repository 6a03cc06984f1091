package com.telrira.formatter;

/**
 * Thrown when a document cannot be formatted.
 */
public class FormatterException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps only a message; no underlying cause is chained.
   */
  public FormatterException(String message) {
    super(message);
  }
}
