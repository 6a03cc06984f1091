/*
 * Orders by FIRST_AUTHOR, then by primary-author count, then by the reverse collator comparison of
 * PUBYEAR. Each step applies only if the previous ones tied.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class FirstAuthorNumberOfAuthorsYearDescending implements
		Comparator<Reference> {

	public int compare(Reference ref1, Reference ref2) {
		int comparison = ValueCollator.compareWithCollator(ref1, ref2,
				ValueCollator.FIRST_AUTHOR);
		if (comparison == 0) {
			int size1 = ref1.getFieldValuesSize(Field.AUTHORS_PRIMARY);
			int size2 = ref2.getFieldValuesSize(Field.AUTHORS_PRIMARY);
			// This counts the values in the AUTHORS_PRIMARY field. A reference with 2 authors
			// sorts before one with 4 when their first-author keys are equal.
			comparison = new Integer(size1).compareTo(new Integer(size2));
		}
		if (comparison == 0) {
			comparison = ValueCollator.compareReverseWithCollator(ref1, ref2,
					ValueCollator.PUBYEAR);
		}
		return comparison;
	}
}
