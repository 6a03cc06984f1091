/*
 * Sorts references by REF_TYPE first, then ALL_AUTHORS, then the reverse collator comparison of
 * PUBYEAR, then TITLE. Each step decides only pairs that tied on all earlier steps.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class ReferenceTypeComparator implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.REF_TYPE);
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.ALL_AUTHORS);
        }
        if (comparison == 0) {
            // Among references of the same type with equal author keys, the year is compared with
            // the reverse call. Title is consulted only if that also returns zero.
            comparison = ValueCollator.compareReverseWithCollator(ref1, ref2, ValueCollator.PUBYEAR);
        }
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.TITLE);
        }
        return comparison;
    }
}
