/*
 * Pairs a CitationSwitch with an optional text argument and renders the pair as a slash, the
 * switch code and then the argument.
 */
package com.telrira.formatter;

public class CitedReferenceSwitch {

    private CitationSwitch citationSwitch;
    private String argument;
    
    public CitedReferenceSwitch() {
    }
    
    public CitedReferenceSwitch(CitationSwitch citationSwitch) {
        this.citationSwitch = citationSwitch;
    }
      
    public CitedReferenceSwitch(CitationSwitch citationSwitch, String argument) {
        this.citationSwitch = citationSwitch;
        this.argument = argument;
    }

    public CitationSwitch getSwitch() {
        return citationSwitch;
    }
    
    public String getArgument() {
        return argument;
    }
    
    /**
     * A null argument is left out, so SPECIFIC_PAGE with "12" prints "/s12" and HIDE alone prints
     * "/h".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('/').append(this.citationSwitch.getCode());
        if (this.argument != null) {
            sb.append(this.argument);
        }
        return sb.toString();
    }    
}
