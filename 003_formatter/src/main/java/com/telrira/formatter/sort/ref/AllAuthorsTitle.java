/*
 * Orders references by the ALL_AUTHORS collator key and, only when that returns zero, by the TITLE
 * key, so title decides just between references with equal author keys.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class AllAuthorsTitle implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.ALL_AUTHORS);
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.TITLE);
        }
        return comparison;
    }
}
