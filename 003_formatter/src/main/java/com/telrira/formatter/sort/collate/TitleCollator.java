package com.telrira.formatter.sort.collate;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Collates from the first non-stoplist word in the title.  When the title consists entirely of stoplist words, the
 * whole title is used.
 */
public class TitleCollator extends ValueCollator
{
    /**
     * Matched against single space-separated, lowercased words; elided forms like "l'" match only
     * when the article stands alone as a separate word.
     */
    private static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList("a", "an", "the", // English articles
        "el", "la", "los", "las", "lo", "un", "uno", "una", "unos", "unas", "de", "al", "del", // Spanish articles and prepositions
        "il", "i", "gli", "la", "le", "lo", "l'", "un", "un'", "uno", "una", // Italian articles
        "dei", "delle", "degli", "di", "della", "dell'", "al", "alle", "all'", "ed", // Italian prepositions and conjunction
        "le", "la", "les", "l'", "du", "des", "d'", // French articles
        "der", "die", "das", "des", "dem", "den", "ein", "eine", "eines", "einer", "einem" // German articles
        ));

    @Override
    protected String createToken(Reference ref)
    {
        String title = ref.getFieldValueNoNull(Field.TITLE_PRIMARY);
        return buildToken(title);
    }

    /** Creates a collation token from the provided value. */
    protected String buildToken(String value)
    {
        // Splitting only on single spaces means repeated spaces produce empty parts; those are not
        // stop words, so the first one ends the skipping.
        String[] titleParts = value.split(" ");
        int firstNonStop = 0;
        for (int i = 0; i < titleParts.length; i++)
        {
            final String part = titleParts[i];
            if (!STOP_WORDS.contains(part.toLowerCase()))
            {
                // If every word is a stop word, no break happens and firstNonStop stays 0, keeping
                // the whole title; "The A" stays "The A", while "The Cell" becomes "Cell".
                firstNonStop = i;
                break;
            }
        }
        final String token = StringUtils.join(ArrayUtils.subarray(titleParts, firstNonStop, titleParts.length), ' ');
        return token;
    }
}
