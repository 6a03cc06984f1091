/*
 * Orders references by id, numerically when both ids parse to positive integers and by plain
 * string order otherwise.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;

import java.util.Comparator;

import org.apache.commons.lang.math.NumberUtils;

public class ReferenceId implements Comparator<Reference> {
    
    public int compare(Reference ref1, Reference ref2) {
        int comparison = 0;
        int value1 = NumberUtils.toInt(ref1.getId());
        int value2 = NumberUtils.toInt(ref2.getId());
        // NumberUtils.toInt returns 0 for text that does not parse, so a non-numeric id fails this
        // test. For ids "9" and "10", 9 - 10 = -1 puts "9" first, whereas string order would put
        // "10" first.
        if (value1 > 0 && value2 > 0) {
            comparison = value1 - value2;
        } else { // Fall back to string comparison unless both ids are positive numbers
            comparison = ref1.getId().compareTo(ref2.getId());
        }
        return comparison;
    }
}
