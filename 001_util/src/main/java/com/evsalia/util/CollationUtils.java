package com.evsalia.util;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.util.ULocale;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class CollationUtils
{
    private static ConcurrentHashMap<String, Collator> collatorCache = new ConcurrentHashMap<String, Collator>();

    public static ULocale locale(String localeId)
    {
        ULocale locale = null;
        if ( StringUtils.isEmpty(localeId) )
        {
            locale = ULocale.getDefault();
        }
        else
        {
            locale = new ULocale(localeId);
        }
        return locale;
    }

    public static Collator collator(String localeId)
    {
        return collator(locale(localeId));
    }

    public static Collator collator(ULocale locale)
    {
        String cacheKey = null;
        if ( null == locale )
        {
            cacheKey = String.valueOf(Thread.currentThread().getId());
        }
        else
        {
            cacheKey = locale.toString() + Thread.currentThread().getId();
        }
        Collator collator = collatorCache.get(cacheKey);
        if ( collator == null )
        {
            if ( locale == null )
            {
                collator = Collator.getInstance();
            }
            else
            {
                collator = Collator.getInstance(locale);
            }

            try
            {
                if ( locale != null && locale.getLanguage().equals("en") )
                {
                    String rules = ((RuleBasedCollator)collator).getRules();
                    // This adds rules telling the collator to ignore hyphens
                    // and apostrophes while sorting.
                    // '&' means 'reset sort position' and '=' means add weight
                    // at the same level. See also RuleBasedCollator API
                    // documentation.
                    collator = new RuleBasedCollator(rules + "&\u0000 = '' = '-'");
                }
                else if ( locale != null && locale.getLanguage().equals("fr") )
                {
                    ((RuleBasedCollator)collator).setFrenchCollation(true);
                }
                if ( locale != null && locale.getLanguage().equals("ja") )
                {
                    ( (RuleBasedCollator)collator ).setHiraganaQuaternary(true);
                    collator.setStrength(Collator.QUATERNARY);
                }
                else
                {
                    ( (RuleBasedCollator)collator ).setDecomposition(Collator.CANONICAL_DECOMPOSITION);
                    // Ignore case and compatibility
                    collator.setStrength(Collator.SECONDARY);
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            collatorCache.put(cacheKey, collator);
        }
        return collator;
    }

}
