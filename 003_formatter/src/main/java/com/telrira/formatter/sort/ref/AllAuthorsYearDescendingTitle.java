/*
 * Orders by ALL_AUTHORS, then by the reverse collator comparison of PUBYEAR, then by TITLE. It
 * falls through to the next key only on a zero result.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class AllAuthorsYearDescendingTitle implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.ALL_AUTHORS);
        if (comparison == 0) {
            // Only the year goes through compareReverseWithCollator. The author and title steps
            // use the forward call.
            comparison = ValueCollator.compareReverseWithCollator(ref1, ref2, ValueCollator.PUBYEAR);
        }
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.TITLE);
        }
        return comparison;
    }
}
