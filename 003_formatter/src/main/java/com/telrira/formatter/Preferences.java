/*
 * Keeps one Preferences object per thread, stored with set, read with current and cleared with
 * remove. On a thread where nothing was set, current returns null.
 */
package com.telrira.formatter;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;
import com.evsalia.util.CollationUtils;

/**
 * Stores thread-local preferences: the locale and its collator.
 */
public class Preferences {

    private static ThreadLocal<Preferences> threadLocal = new ThreadLocal<>();

    private ULocale locale;
    private Collator collator;

    public ULocale getLocale() {
        return locale;
    }

    public void setLocale(ULocale locale) {
        this.locale = locale;
    }

    /**
     * The collator is built from the locale on first use and then cached. A later setLocale does
     * not change it unless setCollator replaces or clears it.
     */
    public Collator getCollator() {
        if (collator == null) {
            collator = CollationUtils.collator(locale);
        }
        return collator;
    }

    public void setCollator(Collator collator) {
        this.collator = collator;
    }

    public static Preferences current() {
        return threadLocal.get();
    }

    public static void set(Preferences preferences) {
        threadLocal.set(preferences);
    }

    public static void remove() {
        threadLocal.remove();
    }
}
