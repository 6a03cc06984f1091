/*
 * Holds one citation: an ordered list of cited references, where the citation sits, its text
 * direction and whether other text goes with it. Constructors either take a ready list or wrap
 * bare references. isMissingReference checks the list for entries without a reference, and
 * toString renders the whole citation inside double braces.
 */
package com.telrira.formatter;

import java.util.ArrayList;
import java.util.List;

public class Citation {

    private List<CitedReference> citedReferences;
    
    private CitationLocation location;
    
    private TextDirection direction;
    
    private boolean hasOtherText;
    
    public Citation() {
    }

    /**
     * Defaults hasOtherText to false; the given list is stored by reference, so later changes to
     * it show through getCitedReferences.
     */
    public Citation(List<CitedReference> citedReferences, CitationLocation location) {
        this(citedReferences, location, false);
    }
    
    public Citation(List<CitedReference> citedReferences, CitationLocation location, boolean hasOtherText) {
        this.citedReferences = citedReferences;
        this.location = location;
        this.hasOtherText = hasOtherText;
    }
    
    public Citation(CitationLocation location, Reference... refs) {
        this(location, false, refs);
    }
    
    /**
     * Wraps each reference in a CitedReference with an empty, growable switch list; a null array
     * leaves an empty list rather than null. No constructor sets direction, so it stays null until
     * setDirection is called.
     */
    public Citation(CitationLocation location, boolean hasOtherText, Reference... refs) {
        this.location = location;
        this.hasOtherText = hasOtherText;
        this.citedReferences = new ArrayList<CitedReference>();
        if (refs != null) {
            for (Reference ref : refs) {
                this.citedReferences.add(new CitedReference(ref));
            }
        }
    }
    
    public List<CitedReference> getCitedReferences() {
        return citedReferences;
    }

    public void setCitedReferences(List<CitedReference> citedReferences) {
        this.citedReferences = citedReferences;
    }

    public CitationLocation getLocation() {
        return location;
    }

    public void setLocation(CitationLocation location) {
        this.location = location;
    }

    public TextDirection getDirection() {
        return direction;
    }

    public void setDirection(TextDirection direction) {
        this.direction = direction;
    }

    public boolean hasOtherText() {
        return hasOtherText;
    }

    public void setHasOtherText(boolean hasOtherText) {
        this.hasOtherText = hasOtherText;
    }

    /**
     * Stops at the first entry whose reference is null; an empty list gives false.
     */
    public boolean isMissingReference() {
        boolean missing = false;
        for (CitedReference citedReference : citedReferences) {
            if (citedReference.getReference() == null) {
                missing = true;
                break;
            }
        }
        return missing;
    }
    
    /**
     * Joins the entries' own text with "; " and then wraps the result in braces, so two entries A
     * and B give "{{A; B}}" and an empty list gives "{{}}".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (CitedReference citedReference : citedReferences) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(citedReference);
        }
        sb.insert(0, "{{");
        sb.append("}}");
        return sb.toString();
    }
    
}
