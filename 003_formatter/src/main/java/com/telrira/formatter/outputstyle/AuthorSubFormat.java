/*
 * Holds three per-author settings, each chosen by an integer read from XML. AuthorFormat keeps one
 * instance for the first author and one for the others, fills them through xmlInit and duplicates
 * them through copy.
 */
package com.telrira.formatter.outputstyle;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class AuthorSubFormat {

    private NameOrderAndFormat nameOrderAndFormat;
    private InitialFormats initialFormats;
    private AuthorCase authorCase;

    public NameOrderAndFormat getNameOrderAndFormat() {
        return nameOrderAndFormat;
    }

    public void setNameOrderAndFormat(NameOrderAndFormat nameOrderAndFormat) {
        this.nameOrderAndFormat = nameOrderAndFormat;
    }

    public InitialFormats getInitialFormats() {
        return initialFormats;
    }

    public void setInitialFormats(InitialFormats initialFormats) {
        this.initialFormats = initialFormats;
    }

    public AuthorCase getCase() {
        return authorCase;
    }

    public void setCase(AuthorCase authorCase) {
        this.authorCase = authorCase;
    }

    /**
     * A missing or non-numeric child becomes 0 through NumberUtils.toInt and so asks each valueOf
     * for ordinal 0; for Case that is NO_CHANGE. A Case number outside 0 to 2 makes
     * AuthorCase.valueOf throw IllegalArgumentException, which ends the parse with only the
     * earlier fields assigned.
     */
    public void xmlInit(Element xml) {
        nameOrderAndFormat = NameOrderAndFormat.valueOf(NumberUtils.toInt(xml
                .getChildText("NameOrderAndFormat")));
        initialFormats = InitialFormats.valueOf(NumberUtils.toInt(xml
                .getChildText("InitialFormats")));
        authorCase = AuthorCase.valueOf(NumberUtils.toInt(xml
                .getChildText("Case")));
    }

    /**
     * Copies the three references into a new object, so later setter calls on either object do not
     * affect the other.
     */
    public AuthorSubFormat copy() {
        AuthorSubFormat copy = new AuthorSubFormat();
        copy.nameOrderAndFormat = this.nameOrderAndFormat;
        copy.initialFormats = this.initialFormats;
        copy.authorCase = this.authorCase;
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("nameOrderAndFormat=").append(nameOrderAndFormat)
                .append(", initialFormats=").append(initialFormats)
                .append(", case=").append(authorCase);
        return sb.toString();
    }

}
