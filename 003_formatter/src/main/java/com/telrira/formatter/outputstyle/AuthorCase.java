/*
 * Lists three case settings for author names and turns a stored integer into the constant at that
 * declaration position, rejecting any other number.
 */
package com.telrira.formatter.outputstyle;

public enum AuthorCase {
    NO_CHANGE, UPPERCASE_LAST_NAME, UPPERCASE_ENTIER_NAME;

    public static AuthorCase valueOf(int ordinal) {
        for (AuthorCase e : values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum found for ordinal: "
                + ordinal);
    }

}
