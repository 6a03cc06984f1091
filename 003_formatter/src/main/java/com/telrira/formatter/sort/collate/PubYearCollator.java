package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;

/**
 * Collates by publication year, including the disambiguating suffix (e.g., 2005b) when one is set.
 */
public class PubYearCollator extends ValueCollator
{

    @Override
    protected String createToken(Reference ref)
    {
        String token = ref.getFieldValue(Field.PUB_YEAR);
        // Appending the suffix puts "2005a" before "2005b" within the same year.
        if (ref.isYearDisambiguateSuffixSet())
        {
            token = token + ref.getYearDisambiguateSuffix();
        }
        return token;
    }

}
