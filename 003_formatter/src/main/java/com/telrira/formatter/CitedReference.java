/*
 * Holds one reference inside a citation, together with its switches and the formatting state for
 * this citation: order, repeat status, consecutive-source flag, skipped fields and replacement
 * text, or an error message in place of a reference. The switch queries let callers ask whether a
 * switch kind is present, present without an argument, or what its argument is. toString builds a
 * compact text form from the reference id and the switches.
 */
package com.telrira.formatter;

import com.telrira.formatter.text.FormattedText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CitedReference {

    private int citationOrder;
    
    private Reference reference;

    private List<CitedReferenceSwitch> switches;
    
    private RepeatStatus repeatStatus;
    
    private boolean consecutiveSource;
    
    /**
     * Every constructor path starts this as an empty EnumSet, so addSkippedField never meets null;
     * the getter hands out this same live set.
     */
    private Set<Field> skippedFields = EnumSet.noneOf(Field.class);
    
    private FormattedText repeatReplaceText;
    
    private String errorMessage;
    
    public CitedReference() {
    }

    /**
     * Leaves reference null, which makes Citation.isMissingReference report true for the enclosing
     * citation.
     */
    public CitedReference(String errorMessage) {
        this.errorMessage = errorMessage;
        this.switches = new ArrayList<CitedReferenceSwitch>();
    }      
    
    public CitedReference(Reference reference) {
        this.reference = reference;
        this.switches = new ArrayList<CitedReferenceSwitch>();
    }
    
    public CitedReference(Reference reference, List<CitedReferenceSwitch> switches) {
        this.reference = reference;
        this.switches = switches;
    }
    
    /**
     * Arrays.asList gives a fixed-size list backed by the passed array, unlike the empty ArrayList
     * that the other constructors create.
     */
    public CitedReference(Reference reference, CitedReferenceSwitch... switches) {
        this.reference = reference;
        this.switches = Arrays.asList(switches);
    }
    
    public int getCitationOrder() {
        return citationOrder;
    }

    public void setCitationOrder(int citationOrder) {
        this.citationOrder = citationOrder;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    /**
     * A null list and an empty list both give false.
     */
    public boolean hasSwitch() {
        return getSwitches() != null && !getSwitches().isEmpty();
    }
    
    /**
     * True on the first switch of that kind, whatever its argument; a null list gives false.
     */
    public boolean hasSwitch(CitationSwitch citationSwitch) {
        boolean found = false;
        if (getSwitches() != null) {
            for (CitedReferenceSwitch citedReferenceSwitch : getSwitches()) {
                if (citedReferenceSwitch.getSwitch() == citationSwitch) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Scans every switch and is true when any occurrence of the kind has a null or empty argument,
     * even if an earlier occurrence carries one.
     */
    public boolean hasSwitchAndNoArgument(CitationSwitch citationSwitch) {
        boolean found = false;
        for (CitedReferenceSwitch citedReferenceSwitch : getSwitches()) {
            if (citedReferenceSwitch.getSwitch() == citationSwitch && StringUtils.isEmpty(citedReferenceSwitch.getArgument())) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Looks only at the first switch of the kind. For the switches /p then /pSee,
     * getSwitchAgrument(PRECEDING_TEXT) is null, so this is false while hasSwitchAndNoArgument is
     * true.
     */
    public boolean hasSwitchAgrument(CitationSwitch citationSwitch) {
        return StringUtils.isNotEmpty(getSwitchAgrument(citationSwitch));
    }
    
    /**
     * Returns null both when the kind is absent and when its first occurrence has no argument.
     */
    public String getSwitchAgrument(CitationSwitch citationSwitch) {
        String argument = null;
        for (CitedReferenceSwitch citedReferenceSwitch : getSwitches()) {
            if (citedReferenceSwitch.getSwitch() == citationSwitch) {
                argument = citedReferenceSwitch.getArgument();
                break;
            }
        }
        return argument;
    }

    public List<CitedReferenceSwitch> getSwitches() {
        return switches;
    }

    public void setSwitches(List<CitedReferenceSwitch> switches) {
        this.switches = switches;
    }

    public RepeatStatus getRepeatStatus() {
        return repeatStatus;
    }

    public void setRepeatStatus(RepeatStatus repeatStatus) {
        this.repeatStatus = repeatStatus;
    }

    public boolean isConsecutiveSource() {
        return consecutiveSource;
    }

    public void setConsecutiveSource(boolean consecutiveSource) {
        this.consecutiveSource = consecutiveSource;
    }

    public Set<Field> getSkippedFields() {
        return skippedFields;
    }
    
    public void addSkippedField(Field field) {
        skippedFields.add(field);
    }
    
    public FormattedText getRepeatReplaceText() {
        return repeatReplaceText;
    }

    public void setRepeatReplaceText(FormattedText repeatReplaceText) {
        this.repeatReplaceText = repeatReplaceText;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Appends the reference id and then the text form of each switch in list order, so an id
     * printing as 12 with SUPPRESS_YEAR and SPECIFIC_PAGE "5" gives "12/y/s5".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(reference.getId());
        for (CitedReferenceSwitch crs : switches) {
            sb.append(crs);
        }
        return sb.toString();
    }
}
