/*
 * Orders cited references by publication year from latest to earliest, keeping force-ordered
 * references first and citation order as the final tiebreak.
 */
package com.telrira.formatter.sort.citedref;

import com.telrira.formatter.CitedReference;
import com.telrira.formatter.sort.collate.ValueCollator;

/**
 * Sorts by date descending; ties broken by the order in which references are cited.
 */
public class DateDescending extends CitedReferenceComparator
{
    @Override
    public int compare(CitedReference citedRef1, CitedReference citedRef2)
    {
        int compare = compareForceOrder(citedRef1, citedRef2);
        if (compare == 0)
        {
            // The references are swapped before keys are compared, so 2005 sorts ahead of 1999 and
            // a null reference sorts last; the force order step is not reversed.
            compare = ValueCollator.compareReverseWithCollator(citedRef1.getReference(), citedRef2.getReference(),
                ValueCollator.PUBYEAR);
        }
        if (compare == 0)
        {
            compare = super.compare(citedRef1, citedRef2);
        }
        return compare;
    }
}
