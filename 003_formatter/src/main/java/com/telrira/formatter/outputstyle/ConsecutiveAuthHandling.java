/*
 * Lists three ways of handling consecutive authors and turns a stored integer into the constant at
 * that declaration position, throwing for others.
 */
package com.telrira.formatter.outputstyle;

public enum ConsecutiveAuthHandling {
    NOT_SPECIAL, OMIT_AUTHORS, REPLACE_WITH_TEXT;

    public static ConsecutiveAuthHandling valueOf(int ordinal) {
        for (ConsecutiveAuthHandling e : values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum found for ordinal: "
                + ordinal);
    }

}
