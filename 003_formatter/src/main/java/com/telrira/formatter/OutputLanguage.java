/*
 * Reads a language id as the first run of digits anywhere in a string, so "lang 12" gives 12.
 * Empty input, a string with no digits, or a digit run too long for an int all give UNKNOWN.
 */
package com.telrira.formatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class OutputLanguage {

    public static final int UNKNOWN = 0;
    
    private static final Pattern LANG_REGEX = Pattern.compile("(\\d+)");
    
    public static int parse(String value) {
        int languageId = UNKNOWN;
        if (StringUtils.isNotEmpty(value)) {
            Matcher matcher = LANG_REGEX.matcher(value);
            if (matcher.find()) {
                languageId = NumberUtils.toInt(matcher.group(1));
            }
        }
        return languageId;
    }
}
