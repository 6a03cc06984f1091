package com.telrira.formatter.sort.citedref;

import com.telrira.formatter.CitationSwitch;
import com.telrira.formatter.CitedReference;

import java.util.Comparator;

/**
 * Base comparator for sorting cited references.  Compares CitedReferences by the force order switch first, then by
 * citation order.
 */
public class CitedReferenceComparator implements Comparator<CitedReference>
{
    /** For two CitedReferences, compare by force order, breaking ties by citation order. */
    public int compare(CitedReference citedRef1, CitedReference citedRef2)
    {
        // Subtraction of citation orders assumes they are small non-negative ints; huge values
        // could overflow and flip the sign.
        int compare = compareForceOrder(citedRef1, citedRef2);
        if (compare == 0)
        {
            compare = citedRef1.getCitationOrder() - citedRef2.getCitationOrder();
        }
        return compare;
    }


    /**
     * When either CitedReference has the force order switch, the forced one comes first, and two forced ones keep
     * citation order; otherwise returns 0.
     */
    protected int compareForceOrder(CitedReference citedRef1, CitedReference citedRef2)
    {
        int compare = 0;
        // Whichever reference is cited earlier goes first when both are forced; a single forced
        // reference always sorts before an unforced one.
        if (citedRef1.getCitationOrder() <= citedRef2.getCitationOrder())
        {
            if (citedRef1.hasSwitch(CitationSwitch.FORCE_ORDER)
                && citedRef2.hasSwitch(CitationSwitch.FORCE_ORDER))
            {
                compare = -1;
            }
            else if (citedRef1.hasSwitch(CitationSwitch.FORCE_ORDER))
            {
                compare = -1;
            }
            else if (citedRef2.hasSwitch(CitationSwitch.FORCE_ORDER))
            {
                compare = 1;
            }
        }
        else
        {
            if (citedRef1.hasSwitch(CitationSwitch.FORCE_ORDER)
                && citedRef2.hasSwitch(CitationSwitch.FORCE_ORDER))
            {
                compare = 1;
            }
            else if (citedRef1.hasSwitch(CitationSwitch.FORCE_ORDER))
            {
                compare = -1;
            }
            else if (citedRef2.hasSwitch(CitationSwitch.FORCE_ORDER))
            {
                compare = 1;
            }
        }
        // Returns 0 only when neither reference is forced, letting subclasses apply their own
        // keys.
        return compare;
    }


    /** Reverse of compare. */
    protected int compareReverse(CitedReference citedRef1, CitedReference citedRef2)
    {
        return compare(citedRef2, citedRef1);
    }
}
