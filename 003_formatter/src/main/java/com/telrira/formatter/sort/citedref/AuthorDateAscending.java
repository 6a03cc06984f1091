/*
 * Orders cited references by first author, then publication year, then citation order, with
 * force-ordered references placed ahead of the others.
 */
package com.telrira.formatter.sort.citedref;

import com.telrira.formatter.CitedReference;
import com.telrira.formatter.sort.collate.ValueCollator;

/**
 * Sorts by Author and Date; ties broken by the order in which references are cited.
 */
public class AuthorDateAscending extends DateAscending
{
    @Override
    public int compare(CitedReference citedRef1, CitedReference citedRef2)
    {
        // A nonzero result here means at least one reference carries the force order switch and
        // overrides every later key.
        int compare = compareForceOrder(citedRef1, citedRef2);
        if (compare == 0)
        {
            compare = ValueCollator.compareWithCollator(citedRef1.getReference(), citedRef2.getReference(), ValueCollator.FIRST_AUTHOR);
        }
        if (compare == 0)
        {
            compare = ValueCollator.compareWithCollator(citedRef1.getReference(), citedRef2.getReference(), ValueCollator.PUBYEAR);
        }
        if (compare == 0)
        {
            // DateAscending.compare repeats the force-order and year checks, which have already
            // returned 0 here, so in effect this falls back to citation order.
            compare = super.compare(citedRef1, citedRef2);
        }
        return compare;
    }
}
