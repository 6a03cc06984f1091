package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;

/**
 * Collates by the periodical name concatenated with the periodical abbreviation, skipping leading stoplist words.
 */
public class PeriodicalCollator extends TitleCollator
{

    @Override
    protected String createToken(Reference ref)
    {
        // Null fields become empty before concatenating, so either part may be missing; the
        // combined text then skips leading stoplist words.
        String periodical = ref.getFieldValueNoNull(Field.PERIODICAL) + ref.getFieldValueNoNull(Field.PERIODICAL_ABBREV);
        return buildToken(periodical);
    }

}
