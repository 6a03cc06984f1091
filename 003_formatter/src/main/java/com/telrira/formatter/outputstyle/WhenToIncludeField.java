/*
 * Names when a field goes into the output, with a lookup that turns a stored ordinal back into its
 * constant.
 */
package com.telrira.formatter.outputstyle;

/**
 * When a field is included in the output.
 */
public enum WhenToIncludeField
{
    ALYWAYS,
    ONLY_IF_PRINT,
    ONLY_IF_ELECTRONIC;

    /**
     * Matches by declaration position, so 2 gives ONLY_IF_ELECTRONIC and anything outside 0 to 2
     * throws.
     */
    public static WhenToIncludeField valueOf(int ordinal)
    {
        for (WhenToIncludeField e : values())
            if (e.ordinal() == ordinal)
                return e;

        throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
    }
}
