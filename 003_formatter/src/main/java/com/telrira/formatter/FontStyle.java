/*
 * Holds six on/off character styles for formatted text. They are filled either from an XML element
 * whose child elements name each style or, for small caps only, from a marker inside a field
 * comment. Calling xmlInit before extractCommentHacks lets the comment marker override the XML
 * small-caps value; the reverse order would let xmlInit overwrite it.
 */
package com.telrira.formatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom2.Element;

public class FontStyle {

    /**
     * Matches the literal "smallCaps=true" or "smallCaps=false", with case significant.
     */
    private static final Pattern SMALLCAPS_HACK = Pattern.compile("smallCaps=(true|false)");
    
    private boolean bold;
    
    private boolean underline;
    
    private boolean italic;
    
    private boolean superscript;
    
    private boolean subscript;
    
    private boolean smallCaps;
    
    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isSuperscript() {
        return superscript;
    }

    public void setSuperscript(boolean superscript) {
        this.superscript = superscript;
    }

    public boolean isSubscript() {
        return subscript;
    }

    public void setSubscript(boolean subscript) {
        this.subscript = subscript;
    }
    
    public boolean isSmallCaps() {
        return smallCaps;
    }
    
    public void setSmallCaps(boolean smallCaps) {
        this.smallCaps = smallCaps;
    }
    
    /**
     * A null element leaves every flag unchanged, but any other element overwrites all six. A
     * missing child gives null text, which BooleanUtils.toBoolean turns into false, while "true",
     * "yes" or "on" in any case give true.
     */
    public void xmlInit(Element xml) {
        if (xml == null) {
            return;
        }
        bold = BooleanUtils.toBoolean(xml.getChildText("bold"));
        underline = BooleanUtils.toBoolean(xml.getChildText("underline"));
        italic = BooleanUtils.toBoolean(xml.getChildText("italic"));
        superscript = BooleanUtils.toBoolean(xml.getChildText("superscript"));
        subscript = BooleanUtils.toBoolean(xml.getChildText("subscript"));
        smallCaps = BooleanUtils.toBoolean(xml.getChildText("smallCaps"));
    }
    
    /**
     * Only the first match counts and only smallCaps changes, so "x smallCaps=false" clears it and
     * a comment without the marker leaves it as it was.
     */
    public void extractCommentHacks(String fieldComments) {
        if (StringUtils.isEmpty(fieldComments)) {
            return;
        }
        Matcher matcher = SMALLCAPS_HACK.matcher(fieldComments);
        if (matcher.find()) {
            smallCaps = BooleanUtils.toBoolean(matcher.group(1));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("bold=").append(bold).append(", underline=").append(underline)
                .append(", italic=").append(italic).append(", superscript=")
                .append(superscript).append(", subscript=").append(subscript)
                .append(", smallCaps=").append(smallCaps);
        return sb.toString();
    }
    
}
