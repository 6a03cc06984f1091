package com.telrira.formatter.outputstyle;


/**
 * Broad categories a reference list can be ordered by; each maps to one concrete ListSort.
 */
public enum ListSortCategory {	
	AUTHOR_NAME,    
	CITATION_ORDER,
	REFERENCE_TITLE,
	REFERENCE_DATE,
	PERIODICAL_NAME,
	REFERENCE_TYPE,
	REFERENCE_ID;
	
	/**
	 * Returns the list sort that corresponds to this category.
	 */
	public ListSort getDefaultSort() {

		// Stays null only if a new constant is added without a case below, so callers would then
		// get null.
		ListSort sort = null;

		switch (this) {

		/**
		 * If ordering by how it appears in the document, then the rough equivalent is the
		 * first citation order.
		 */
		case CITATION_ORDER:
			sort = ListSort.CITATION_ORDER;
			break;
		case AUTHOR_NAME:
			sort = ListSort.ALL_AUTHORS_YEAR_DESCENDING_TITLE;
			break;
		case REFERENCE_TITLE:
			sort = ListSort.TITLE_YEAR_DESCENDING;
			break;
		case REFERENCE_DATE:
			sort = ListSort.YEAR_DESCENDING_AUTHOR;
			break;
		case PERIODICAL_NAME:
			sort = ListSort.PERIODICAL_YEAR_DESCENDING;
			break;
		case REFERENCE_TYPE:
			sort = ListSort.REFERENCE_TYPE;
			break;
		case REFERENCE_ID:
			sort = ListSort.REFERENCE_ID;
			break;
		}

		return sort;

	}
	
}
