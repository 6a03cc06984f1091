/*
 * Single-letter switches that change how a cited reference is rendered, each keyed by the char
 * that CitedReferenceSwitch prints after a slash.
 */
package com.telrira.formatter;

public enum CitationSwitch {

    SUPPRESS_YEAR('y'),
    SUPPRESS_AUTHOR('a'),
    HIDE('h'),
    PRECEDING_TEXT('p'),
    FOLLOWING_TEXT('f'),
    SPECIFIC_PAGE('s'),
    FORCE_ORDER('o');
    
    private final char code;
    
    private CitationSwitch(char code) {
        this.code = code;
    }
    
    public char getCode() {
        return this.code;
    }
    
    /**
     * Reverse lookup by exact char match, so 's' gives SPECIFIC_PAGE while 'S' and unknown codes
     * throw IllegalArgumentException.
     */
    public static CitationSwitch valueOf(char code) {
        for (CitationSwitch e : values()) {
            if (e.getCode() == code) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum found for code: " + code);
    }
}
