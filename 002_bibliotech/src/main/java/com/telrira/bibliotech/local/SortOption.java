/*
 * Maps each sort choice to an SQL ORDER BY clause that callers append to a query; both methods
 * return the same clause for each constant.
 */
package com.telrira.bibliotech.local;

public enum SortOption {
    PRIMARY_AUTHOR,
    COLLATED_AUTHOR,
    PUB_YEAR,
    PRIMARY_TITLE,
    COLLATED_TITLE;

    public String toTestQueryString() {
	switch (this) {
	case PRIMARY_AUTHOR:
	    return "order by primary_author";
	case COLLATED_AUTHOR:
	    return "order by collated_primary_author";
	case PUB_YEAR:
	    return "order by pub_year";
	case PRIMARY_TITLE:
	    // Title sort applies lower() so that letter case does not decide the order, unlike the
	    // collated columns, which are used as stored.
	    return "order by lower(primary_title)";
	case COLLATED_TITLE:
	    return "order by collated_primary_title";
	}
	// The compiler does not treat the switch as exhaustive, so a return is needed here; it falls
	// back to the collated title.
	return "order by collated_primary_title";
    }

    public String toQueryString() {
	switch (this) {
	case PRIMARY_AUTHOR:
	    return "order by primary_author";
	case COLLATED_AUTHOR:
	    return "order by collated_primary_author";
	case PUB_YEAR:
	    return "order by pub_year";
	case PRIMARY_TITLE:
	    return "order by lower(primary_title)";
	case COLLATED_TITLE:
	    return "order by collated_primary_title";
	}
	return "order by collated_primary_title";
    }
}
