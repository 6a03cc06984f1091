/*
 * Names the special in-text citation handling modes, with a lookup from a stored ordinal to its
 * constant.
 */
package com.telrira.formatter.outputstyle;

/**
 * Used for Special In-text Citation Handling Note
 */
public enum SpecialCiteHandling
{
    NONE,
    APA;

    /**
     * 0 gives NONE and 1 gives APA; any other value throws IllegalArgumentException.
     */
    public static SpecialCiteHandling valueOf(int ordinal)
    {
        for (SpecialCiteHandling e : values())
            if (e.ordinal() == ordinal)
                return e;

        throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
    }
}
