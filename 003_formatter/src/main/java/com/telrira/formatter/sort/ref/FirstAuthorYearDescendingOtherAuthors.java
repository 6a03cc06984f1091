/*
 * Orders by FIRST_AUTHOR, then by the reverse collator comparison of PUBYEAR, then by
 * OTHER_AUTHORS. Each key is used only when the keys before it return zero.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class FirstAuthorYearDescendingOtherAuthors implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.FIRST_AUTHOR);
        if (comparison == 0) {
            // The reverse call is used for the year alone. The co-author step below still uses the
            // forward comparison.
            comparison = ValueCollator.compareReverseWithCollator(ref1, ref2, ValueCollator.PUBYEAR);
        }
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.OTHER_AUTHORS);
        }
        return comparison;
    }
}
