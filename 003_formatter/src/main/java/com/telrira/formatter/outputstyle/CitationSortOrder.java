/*
 * Lists the citation sort orders, three of them bound to a Comparator class for CitedReference,
 * and creates a new comparator on request. valueOf(int) maps a stored integer back to the constant
 * at that declaration position.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.CitedReference;
import com.telrira.formatter.sort.citedref.AuthorDateAscending;
import com.telrira.formatter.sort.citedref.DateAscending;
import com.telrira.formatter.sort.citedref.DateDescending;

import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum CitationSortOrder {
    
    CITATION_ORDER, 
    AUTHOR_DATE_ASCENDING(AuthorDateAscending.class), 
    DATE_ASCENDING(DateAscending.class), 
    DATE_DESCENDING(DateDescending.class) 
    ;

    private static final Log log = LogFactory.getLog(CitationSortOrder.class);
    /**
     * Null for CITATION_ORDER, which uses the no-argument constructor; each of the other three
     * stores its class.
     */
    private Class<? extends Comparator<CitedReference>> comparatorClass;

    private CitationSortOrder() {
    }

    private CitationSortOrder(Class<? extends Comparator<CitedReference>> comparatorClass) {
        this.comparatorClass = comparatorClass;
    }

    /**
     * Builds a new comparator on each call through reflection, which needs an accessible
     * no-argument constructor. It returns null both for CITATION_ORDER and when instantiation
     * fails, which is logged, so callers cannot tell the two cases apart from the result alone.
     */
    public Comparator<CitedReference> getComparator() {
        if (comparatorClass == null) {
            return null;
        } else {
            try {
                Comparator<CitedReference> comparator = comparatorClass.newInstance();
                return comparator;
            } catch (Exception e) {
                log.error("Unable to create comparator instance, returning null. - " + e, e);
                return null;
            }
        }
    }

    /**
     * Example: 2 returns DATE_ASCENDING, while 4 or -1 throws IllegalArgumentException. The
     * built-in valueOf(String) still looks constants up by name.
     */
    public static CitationSortOrder valueOf(int ordinal) {
        for (CitationSortOrder e : values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
    }

}
