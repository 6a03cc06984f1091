/*
 * Uses the reference type's label as the collation token.
 */
package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Reference;

/**
 * Collates by reference type.
 */
public class RefTypeCollator extends ValueCollator
{
    @Override
    protected String createToken(Reference ref)
    {
        String token = ref.getRefTypeLabel();
        return token;
    }

}
