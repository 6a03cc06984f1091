/*
 * Builds a collation token from the primary authors after the first, for use as a tiebreak once
 * first authors match.
 */
package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Collates the second through last authors.
 */
public class OtherAuthorsCollator extends ValueCollator
{
    @Override
    protected String createToken(Reference ref)
    {
        @SuppressWarnings("unchecked")
        List<String> authors = ref.getFieldValues(Field.AUTHORS_PRIMARY);
        // Stays empty when there are no authors or only one, so all such references tie on this
        // token.
        String otherAuthors = "";
        if (authors != null && authors.size() > 1)
        {
            // For authors A, B and C this keeps B and C, giving "B|C" before the 512-character
            // cut.
            authors = authors.subList(1, authors.size());
            otherAuthors = StringUtils.left(StringUtils.join(authors, "|"), 512);
        }
        String token = otherAuthors;
        return token;
    }
}
