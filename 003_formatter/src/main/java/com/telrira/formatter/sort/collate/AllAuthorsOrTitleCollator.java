package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;

import org.apache.commons.lang.StringUtils;

/**
 * Collates using all primary authors, falling back to the title when there are none.
 */
public class AllAuthorsOrTitleCollator extends ValueCollator
{
    @Override
    protected String createToken(Reference ref)
    {
        String allAuthors = StringUtils.join(ref.getFieldValues(Field.AUTHORS_PRIMARY), "|");
        String token = StringUtils.left(allAuthors, 512);
        // Empty means no primary authors or only empty names, so the title decides the order.
        if (StringUtils.isEmpty(token))
        {
            token = TITLE.createToken(ref);
        }
        return token;
    }
}
