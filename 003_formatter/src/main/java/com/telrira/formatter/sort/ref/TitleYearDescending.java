/*
 * Orders references by the TITLE collator key. Only references whose titles compare equal are then
 * ordered by the reverse collator comparison of PUBYEAR.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class TitleYearDescending implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        int comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.TITLE);
        if (comparison == 0) {
            comparison = ValueCollator.compareReverseWithCollator(ref1, ref2, ValueCollator.PUBYEAR);
        }
        return comparison;
    }
}
