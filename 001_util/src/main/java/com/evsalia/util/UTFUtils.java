package com.evsalia.util;

import org.apache.commons.lang.StringUtils;

public class UTFUtils
{
    /**
     * Gets the length of the full string in UTF-8 bytes
     * @param value String which byte length is to be determined
     * @return The length of the given string in UTF-8 bytes
     */
    public static int utfLength(String value)
    {
        // Null or empty input gives 0.
        int length = 0;
        if ( StringUtils.isNotEmpty(value) )
        {
            int count = value.codePointCount(0, value.length());
            for (int i=0; i<count; i++)
            {
                // The loop index counts code points, so it is mapped to a char offset; a surrogate
                // pair counts once.
                int c = value.codePointAt(value.offsetByCodePoints(0, i));
                length += utfLength(c);
            }
        }
        return length;
    }

    /**
     * Gets the number of UTF-8 bytes needed to encode the given code point
     */
    public static int utfLength(int c)
    {
        int length = 0;
        // Example: 'A' (0x41) gives 1, 0xE9 gives 2, 0x20AC gives 3 and 0x1F600 gives 4.
        if (c < 0x80 )
        {
            length = 1;
        }
        else if ( c >= 0x10000 )
        {
            // Only code points from 0x10000 up, which take a surrogate pair in Java, need four
            // bytes.
            length = 4;
        }
        else if ( c >= 0x800 )
        {
            length = 3;
        }
        else
        {
            length = 2;
        }
        return length;
    }
}
