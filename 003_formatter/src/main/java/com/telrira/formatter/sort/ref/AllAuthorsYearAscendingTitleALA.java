/*
 * Sorts by the ALL_AUTHORS_OR_TITLE collator key, then PUBYEAR, then TITLE. Each later key runs
 * only after the earlier ones compare equal.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class AllAuthorsYearAscendingTitleALA implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.ALL_AUTHORS_OR_TITLE);
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.PUBYEAR);
        }
        // This is the final tie-breaker. It runs only when both the ALL_AUTHORS_OR_TITLE key and
        // PUBYEAR returned zero.
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.TITLE);
        }
        return comparison;
    }
}
