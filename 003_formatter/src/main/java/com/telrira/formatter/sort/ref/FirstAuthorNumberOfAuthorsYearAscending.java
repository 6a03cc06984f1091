/*
 * Orders by FIRST_AUTHOR, then by the number of primary-author values each reference holds, then
 * by PUBYEAR. Later keys run only when earlier ones compare equal.
 */
package com.telrira.formatter.sort.ref;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.Comparator;

public class FirstAuthorNumberOfAuthorsYearAscending implements
		Comparator<Reference> {

	public int compare(Reference ref1, Reference ref2) {
		int comparison = ValueCollator.compareWithCollator(ref1, ref2,
				ValueCollator.FIRST_AUTHOR);
		if (comparison == 0) {
			int size1 = ref1.getFieldValuesSize(Field.AUTHORS_PRIMARY);
			int size2 = ref2.getFieldValuesSize(Field.AUTHORS_PRIMARY);
			// Fewer authors sort first. With the same first author, a reference with 1 author
			// precedes one with 3, because comparing Integer 1 to 3 gives a negative result.
			comparison = new Integer(size1).compareTo(new Integer(size2));
		}
		if (comparison == 0) {
			comparison = ValueCollator.compareWithCollator(ref1, ref2,
					ValueCollator.PUBYEAR);
		}
		return comparison;
	}
}
