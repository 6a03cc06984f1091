/*
 * Tells whether a citation sits in the body text or in a footnote.
 */
package com.telrira.formatter;

public enum CitationLocation {
    BODY,
    FOOTNOTE
}
