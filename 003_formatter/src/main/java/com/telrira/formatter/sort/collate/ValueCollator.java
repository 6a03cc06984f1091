package com.telrira.formatter.sort.collate;

import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;
import com.telrira.formatter.Preferences;
import com.telrira.formatter.Reference;
import com.evsalia.util.RegExUtil;

import java.util.regex.Pattern;

/**
 * Reference collator -- compares reference property values using a collator.<br>
 * <br>
 * Used to compare properties from Reference objects that have non-English text. Note: if special Unicode characters are used,
 * e.g., Chinese, special handling may be required.<br>
 * <br>
 * Subclasses of this class create a token and this class obtains and caches the collation key.<br>
 * <br>
 * New comparison types can be added by adding a new subclass and constant and overriding createToken().
 */
public abstract class ValueCollator
{
    /**
     * These constants can be used in two ways:
     * <ul>
     * <li>to compare two values: ValueCollator.compareWithCollator(ref1, ref2, FIRST_AUTHOR)
     * <li>to obtain a key for a value: TITLE.getKey(ref)
     * </ul>
     */
    public static final FirstAuthorCollator FIRST_AUTHOR = new FirstAuthorCollator();

    public static final AllAuthorsCollator ALL_AUTHORS = new AllAuthorsCollator();

    public static final AllAuthorsOrTitleCollator ALL_AUTHORS_OR_TITLE = new AllAuthorsOrTitleCollator();

    public static final OtherAuthorsCollator OTHER_AUTHORS = new OtherAuthorsCollator();

    public static final PubYearCollator PUBYEAR = new PubYearCollator();

    public static final TitleCollator TITLE = new TitleCollator();

    public static final PeriodicalCollator PERIODICAL = new PeriodicalCollator();

    public static final RefTypeCollator REF_TYPE = new RefTypeCollator();

    private static final Pattern TAG_REGEX = Pattern.compile("<\\/?[a-zA-Z0-9\\-_]*>");

    /** Gets the collation key, creating and caching it on the reference if needed. */
    public CollationKey getKey(Reference ref)
    {
        // A null reference yields a null key, which compareKeys orders first.
        CollationKey collationKey = null;

        if (ref != null)
        {
            // Keys are cached per collator instance on the reference, so changing the collator
            // preference or the reference fields afterwards leaves stale keys in place.
            if (ref.hasCollationKey(this))
            {
                collationKey = ref.getCollationKey(this);
            }
            else
            {
                collationKey = createKey(ref);
                ref.putCollationKey(this, collationKey);
            }
        }

        return collationKey;
    }

    /**
     * Compare two references with a reference comparable.
     * 
     * @return 0 if both keys are null, -1 if the first key is null, or 1 if the second key is null.
     */
    public static int compareWithCollator(Reference ref1, Reference ref2, ValueCollator collator)
    {
        CollationKey key1 = collator.getKey(ref1);
        CollationKey key2 = collator.getKey(ref2);
        return compareKeys(key1, key2);
    }

    /** Compare two references with a reference comparable in reverse order. */
    public static int compareReverseWithCollator(Reference ref1, Reference ref2, ValueCollator collator)
    {
        return compareWithCollator(ref2, ref1, collator);
    }

    /**
     * Compare two collation keys.
     * 
     * @return 0 if both keys are null, -1 if the first key is null, or 1 if the second key is null.
     */
    public static int compareKeys(CollationKey key1, CollationKey key2)
    {
        // Null keys sort before non-null ones, keeping ordering consistent when a reference is
        // missing.
        int compare = 0;
        if (key1 == null && key2 == null)
        {
            compare = 0;
        }
        else if (key1 == null)
        {
            compare = -1;
        }
        else if (key2 == null)
        {
            compare = 1;
        }
        else
        {
            compare = key1.compareTo(key2);
        }
        return compare;
    }

    /**
     * Method to obtain the key token for the reference passed.
     */
    protected abstract String createToken(Reference ref);

    /**
     * Method to create collation key, with markup tags stripped from the token.
     */
    protected CollationKey createKey(Reference ref)
    {
        Collator collator = Preferences.current().getCollator();
        String token = createToken(ref);
        // Markup tags such as "<i>" or "</b>" are removed so formatting does not affect order;
        // attributes inside tags are not matched by the pattern.
        token = RegExUtil.stripMatches(token, TAG_REGEX);
        // The collator comes from the current preferences, so keys created under different locales
        // must not be compared.
        final CollationKey key = collator.getCollationKey(token);
        return key;
    }
}
