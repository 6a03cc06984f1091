/*
 * Orders references by the reverse collator comparison of PUBYEAR. References whose years compare
 * equal are then ordered by the forward TITLE key.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class YearDescendingTitle implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareReverseWithCollator(ref1, ref2, ValueCollator.PUBYEAR);
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.TITLE);
        }
        return comparison;
    }
}
