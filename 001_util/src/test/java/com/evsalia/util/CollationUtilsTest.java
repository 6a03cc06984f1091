/*
 * Checks that a collator made with a null locale ranks words differing only in letter case as
 * equal.
 */
package com.evsalia.util;

import com.ibm.icu.util.ULocale;

import junit.framework.TestCase;

public class CollationUtilsTest extends TestCase
{
    public void testCollatorWithoutLocaleIgnoresCase()
    {
        assertEquals(0, CollationUtils.collator((ULocale)null).compare("yeast", "Yeast"));
    }
}
