/*
 * Builds a collation token from every primary author, so references are compared on the full
 * author list.
 */
package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;

import org.apache.commons.lang.StringUtils;

/**
 * Collates using all primary authors.
 */
public class AllAuthorsCollator extends ValueCollator
{
    @Override
    protected String createToken(Reference ref)
    {
        // For authors Smith and Jones this gives "Smith|Jones"; the token is then cut to its first
        // 512 characters.
        String allAuthors = StringUtils.join(ref.getFieldValues(Field.AUTHORS_PRIMARY), "|");
        String token = StringUtils.left(allAuthors, 512);
        return token;
    }
}
