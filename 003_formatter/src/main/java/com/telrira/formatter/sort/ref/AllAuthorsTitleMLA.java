/*
 * Orders references by the plain text of the primary-author field and, when those strings are
 * equal, by the TITLE collator key.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class AllAuthorsTitleMLA implements Comparator<Reference> {

    public int compare(Reference ref1, Reference ref2) {
        String author1 = ref1.getFieldValueNoNull(Field.AUTHORS_PRIMARY);
        String author2 = ref2.getFieldValueNoNull(Field.AUTHORS_PRIMARY);
        // String.compareTo compares character codes rather than using a collator, so case counts:
        // "de Man" sorts after "Zola" because lowercase 'd' has a higher code than uppercase 'Z'.
        int comparison = author1.compareTo(author2);
        if (comparison == 0) {
            comparison = ValueCollator.compareWithCollator(ref1, ref2, ValueCollator.TITLE);
        }
        return comparison;
    }
}
