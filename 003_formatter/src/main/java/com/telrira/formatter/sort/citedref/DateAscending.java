/*
 * Orders cited references by publication year (including any disambiguating suffix) from earliest
 * to latest, after force-ordered references and before citation order.
 */
package com.telrira.formatter.sort.citedref;

import com.telrira.formatter.CitedReference;
import com.telrira.formatter.sort.collate.ValueCollator;

/**
 * Sorts by date ascending; ties broken by the order in which references are cited.
 */
public class DateAscending extends CitedReferenceComparator
{
    @Override
    public int compare(CitedReference citedRef1, CitedReference citedRef2)
    {
        int compare = compareForceOrder(citedRef1, citedRef2);
        if (compare == 0)
        {
            // A null reference gets a null key and so sorts before one with a year.
            compare = ValueCollator.compareWithCollator(citedRef1.getReference(), citedRef2.getReference(),
                ValueCollator.PUBYEAR);
        }
        if (compare == 0)
        {
            // The base compare repeats the force-order check and then subtracts citation orders,
            // so references with the same year keep their cited sequence.
            compare = super.compare(citedRef1, citedRef2);
        }
        return compare;
    }
}
