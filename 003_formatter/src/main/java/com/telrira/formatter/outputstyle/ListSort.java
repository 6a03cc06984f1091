/*
 * Lists the sort orders a reference list can use, each pairing a ListSortCategory with a
 * Comparator over references. valueOf(int) turns a stored integer code into a constant by matching
 * it to the declaration position, so the constants must keep their order and new ones must go at
 * the end. Each comparator is created once when the enum loads and is shared by every user of that
 * constant.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.Reference;
import com.telrira.formatter.sort.ref.AllAuthorsTitle;
import com.telrira.formatter.sort.ref.AllAuthorsTitleMLA;
import com.telrira.formatter.sort.ref.AllAuthorsYearAscendingTitle;
import com.telrira.formatter.sort.ref.AllAuthorsYearAscendingTitleALA;
import com.telrira.formatter.sort.ref.AllAuthorsYearDescendingTitle;
import com.telrira.formatter.sort.ref.FirstAuthorNumberOfAuthorsYearAscending;
import com.telrira.formatter.sort.ref.FirstAuthorNumberOfAuthorsYearDescending;
import com.telrira.formatter.sort.ref.FirstAuthorYearAscendingOtherAuthors;
import com.telrira.formatter.sort.ref.FirstAuthorYearDescendingOtherAuthors;
import com.telrira.formatter.sort.ref.PeriodicalYearDescending;
import com.telrira.formatter.sort.ref.ReferenceId;
import com.telrira.formatter.sort.ref.ReferenceTypeComparator;
import com.telrira.formatter.sort.ref.TitleYearDescending;
import com.telrira.formatter.sort.ref.YearAscendingTitle;
import com.telrira.formatter.sort.ref.YearDescendingAuthor;
import com.telrira.formatter.sort.ref.YearDescendingPeriodical;
import com.telrira.formatter.sort.ref.YearDescendingTitle;

import java.util.Comparator;

public enum ListSort {
	/**
	 * The only constant with no comparator, so getComparator returns null here and any caller that
	 * sorts must handle that.
	 */
	CITATION_ORDER(ListSortCategory.CITATION_ORDER, null),
	ALL_AUTHORS_YEAR_DESCENDING_TITLE(ListSortCategory.AUTHOR_NAME, new AllAuthorsYearDescendingTitle()),
	ALL_AUTHORS_TITLE(ListSortCategory.AUTHOR_NAME, new AllAuthorsTitle()),
	FIRST_AUTHOR_YEAR_DESCENDING_OTHER_AUTHORS(ListSortCategory.AUTHOR_NAME,
			new FirstAuthorYearDescendingOtherAuthors()),
	FIRST_AUTHOR_NUMBER_OF_AUTHORS_YEAR_DESCENDING(ListSortCategory.AUTHOR_NAME,
			new FirstAuthorNumberOfAuthorsYearDescending()),
	ALL_AUTHORS_YEAR_ASCENDING_TITLE(ListSortCategory.AUTHOR_NAME, new AllAuthorsYearAscendingTitle()),
	ALL_AUTHORS_TITLE_MLA(ListSortCategory.AUTHOR_NAME, new AllAuthorsTitleMLA()),
	TITLE_YEAR_DESCENDING(ListSortCategory.REFERENCE_TITLE, new TitleYearDescending()),
	PERIODICAL_YEAR_DESCENDING(ListSortCategory.PERIODICAL_NAME, new PeriodicalYearDescending()),
	YEAR_DESCENDING_AUTHOR(ListSortCategory.REFERENCE_DATE, new YearDescendingAuthor()),
	YEAR_DESCENDING_TITLE(ListSortCategory.REFERENCE_DATE, new YearDescendingTitle()),
	YEAR_DESCENDING_PERIODICAL(ListSortCategory.REFERENCE_DATE, new YearDescendingPeriodical()),
	YEAR_ASCENDING_TITLE(ListSortCategory.REFERENCE_DATE, new YearAscendingTitle()),
	REFERENCE_ID(ListSortCategory.REFERENCE_ID, new ReferenceId()),
	ALL_AUTHORS_YEAR_ASCENDING_TITLE_APA(ListSortCategory.AUTHOR_NAME, new AllAuthorsYearAscendingTitleALA()),
	FIRST_AUTHOR_YEAR_ASCENDING_OTHER_AUTHORS(ListSortCategory.AUTHOR_NAME,
			new FirstAuthorYearAscendingOtherAuthors()),
	FIRST_AUTHOR_NUMBER_OF_AUTHORS_YEAR_ASCENDING(ListSortCategory.AUTHOR_NAME,
			new FirstAuthorNumberOfAuthorsYearAscending()),
	REFERENCE_TYPE(ListSortCategory.REFERENCE_TYPE, new ReferenceTypeComparator());

	/**
	 * Both are fixed per constant at declaration and never change afterwards.
	 */
	private ListSortCategory category;
	private Comparator<Reference> comparator;

	private ListSort(ListSortCategory category, Comparator<Reference> comparator) {
		this.category = category;
		this.comparator = comparator;
	}

	public ListSortCategory getCategory() {
		return category;
	}

	public Comparator<Reference> getComparator() {
		return comparator;
	}

	/**
	 * Loops over values() comparing ordinals. Example: code 2 gives ALL_AUTHORS_TITLE, and any
	 * code outside 0 to 17 throws IllegalArgumentException.
	 */
	public static ListSort valueOf(int ordinal) {
		for (ListSort e : values()) {
			if (e.ordinal() == ordinal)
				return e;
		}
		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}
}
