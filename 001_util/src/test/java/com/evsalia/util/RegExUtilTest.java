/*
 * Checks that stripMatches removes opening and closing tags while keeping the text and spaces
 * around them.
 */
package com.evsalia.util;

import java.util.regex.Pattern;

import junit.framework.TestCase;

public class RegExUtilTest extends TestCase
{
    public void testStripMatches()
    {
        // Matches "<", an optional "/", a run of letters, digits, hyphens or underscores, then
        // ">".
        Pattern TAG_REGEX = Pattern.compile("<\\/?[a-zA-Z0-9\\-_]*>");
        String value = "test <b>value1</b> <A2>value2</A2>";
        assertEquals("test value1 value2", RegExUtil.stripMatches(value, TAG_REGEX));
    }
}
