package com.evsalia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class RegExUtil
{

    /**
     * Strips all the substrings that match the given pattern.
     * All matches are removed from the resulting string
     * @param value String to strip.
     * @param pattern Pattern whose matches are removed.
     * @return Input string with all matching substrings removed.
     */
    public static String stripMatches(String value, Pattern pattern)
    {
        // Null and empty input are returned as given, without running the matcher.
        if ( StringUtils.isEmpty(value) ) return value;
        StringBuilder sb = new StringBuilder();
        int prevEnd = 0;
        Matcher matcher = pattern.matcher(value);
        while ( matcher.find() )
        {
            // Keeps the unmatched stretch between the previous match end and this match start, so
            // a value with no match comes back whole.
            sb.append(value.subSequence(prevEnd, matcher.start()));
            prevEnd = matcher.end();
        }
        // Text after the last match is appended here; when the value ends with a match, prevEnd
        // equals the length and nothing more is added.
        if ( prevEnd < value.length() )
        {
            sb.append(value.subSequence(prevEnd, value.length()));
        }

        return sb.toString();
    }
}
