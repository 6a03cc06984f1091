/*
 * Names three citation placements and turns a stored integer into the constant at that declaration
 * position, throwing for any other number.
 */
package com.telrira.formatter.outputstyle;

public enum CitationStyle {
    INTEXT_ONLY, FOOTNOTE_ONLY, INTEXT_AND_FOOTNOTE;

    public static CitationStyle valueOf(int ordinal) {
        for (CitationStyle e : values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum found for ordinal: "
                + ordinal);
    }

}
