/*
 * Orders references by the reverse collator comparison of PUBYEAR. When years compare equal, it
 * falls back to the forward PERIODICAL key.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class YearDescendingPeriodical implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareReverseWithCollator(ref1, ref2, ValueCollator.PUBYEAR);
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.PERIODICAL);
        }
        return comparison;
    }
}
