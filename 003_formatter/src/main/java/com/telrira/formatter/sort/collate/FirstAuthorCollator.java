/*
 * Builds a collation token from the first primary author value only.
 */
package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;

import org.apache.commons.lang.StringUtils;

/** 
 * Collates using the first author.
 */
public class FirstAuthorCollator extends ValueCollator
{

    @Override
    protected String createToken(Reference ref)
    {
        // Cut to at most 512 characters; StringUtils.left keeps a null value null.
        String token = StringUtils.left(ref.getFieldValue(Field.AUTHORS_PRIMARY), 512);
        return token;
    }

}
