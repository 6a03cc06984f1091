/*
 * Names the forms of a note for a reference that is repeated but not consecutive, with a lookup
 * from a stored ordinal to its constant.
 */
package com.telrira.formatter.outputstyle;

/**
 * Used for Repeated Ref Not Consecutive Note
 */
public enum RepeatedRefNotConsecutive
{
    NONE,
    SHOW_AUTHOR_CITED_PAGES,
    SHOW_AUTHOR_TITLE_CITED_PAGES;

    /**
     * Matches on declaration order, so reordering the constants changes what stored numbers mean;
     * 2 gives SHOW_AUTHOR_TITLE_CITED_PAGES.
     */
    public static RepeatedRefNotConsecutive valueOf(int ordinal)
    {
        for (RepeatedRefNotConsecutive e : values())
            if (e.ordinal() == ordinal)
                return e;

        throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
    }
}
