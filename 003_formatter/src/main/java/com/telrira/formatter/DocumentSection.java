/*
 * Picks the output section for a citation from its location.
 */
package com.telrira.formatter;

public enum DocumentSection {

    CITATION,
    FOOTNOTE,
    REFLIST;
    
    public static DocumentSection select(Citation citation) {
        return select(citation.getLocation());
    }
    
    /**
     * Only BODY maps to CITATION; FOOTNOTE and null both map to FOOTNOTE, and this never returns
     * REFLIST.
     */
    public static DocumentSection select(CitationLocation citationLocation) {
        DocumentSection section = null;
        if (citationLocation == CitationLocation.BODY) {
            section = CITATION;
        } else {
            section = FOOTNOTE;
        }
        return section;
    }
    
}
