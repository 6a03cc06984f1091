/*
 * Names the ways a repeated consecutive note can be rendered, with a lookup from a stored ordinal
 * back to its constant.
 */
package com.telrira.formatter.outputstyle;

/**
 * Used for Repeated Consecutive Note
 */
public enum RepeatedConsecutiveFormat
{
    NONE,
    REPLACE_DATA_WITH,
    OMIT;

    /**
     * Overloads the name-based valueOf, so the constants must keep their order: 1 gives
     * REPLACE_DATA_WITH, and -1 or 3 throws.
     */
    public static RepeatedConsecutiveFormat valueOf(int ordinal)
    {
        for (RepeatedConsecutiveFormat e : values())
            if (e.ordinal() == ordinal)
                return e;

        throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
    }
}
