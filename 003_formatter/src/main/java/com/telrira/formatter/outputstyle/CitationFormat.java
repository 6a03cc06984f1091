/*
 * Stores citation options read from XML: surrounding texts, a separator, a font style, whether
 * numbers and number ranges are used, a sort order, special handling and a list of RefFormat
 * entries. xmlInit builds the whole object from a JDOM element. getIncludesField and toString both
 * iterate refFormats, so xmlInit or setRefFormats must run before them. The getIncludes helpers
 * report whether any RefFormat names a given Field, and always answer false when numbers are used.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.Field;
import com.telrira.formatter.FontStyle;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class CitationFormat {

    private String precedingText;
    private String followingText;
    private String citSeparator;
    private FontStyle fontStyle;
    private boolean usesNumbers;
    private boolean usesNumberRanges;
    private String numberRangeSeparator;
    private CitationSortOrder sortOrder;
    private SpecialCiteHandling specialCiteHandling;
    private List<RefFormat> refFormats;

    public String getPrecedingText() {
        return precedingText;
    }

    public void setPrecedingText(String precedingText) {
        this.precedingText = precedingText;
    }

    public String getFollowingText() {
        return followingText;
    }

    public void setFollowingText(String followingText) {
        this.followingText = followingText;
    }

    public String getCitSeparator() {
        return citSeparator;
    }

    public void setCitSeparator(String citSeparator) {
        this.citSeparator = citSeparator;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public boolean getUsesNumbers() {
        return usesNumbers;
    }

    public void setUsesNumbers(boolean usesNumbers) {
        this.usesNumbers = usesNumbers;
    }

    public boolean getUsesNumberRanges() {
        return usesNumberRanges;
    }

    public void setUsesNumberRanges(boolean usesNumberRanges) {
        this.usesNumberRanges = usesNumberRanges;
    }

    public String getNumberRangeSeparator() {
        return numberRangeSeparator;
    }

    public void setNumberRangeSeparator(String numberRangeSeparator) {
        this.numberRangeSeparator = numberRangeSeparator;
    }

    /**
     * True for every order except CITATION_ORDER; a sortOrder that is still null also gives true,
     * since null differs from CITATION_ORDER.
     */
    public boolean isSorted() {
        return sortOrder != CitationSortOrder.CITATION_ORDER;
    }

    public CitationSortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(CitationSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SpecialCiteHandling getSpecialCiteHandling() {
        return specialCiteHandling;
    }

    public void setSpecialCiteHandling(SpecialCiteHandling specialCiteHandling) {
        this.specialCiteHandling = specialCiteHandling;
    }

    public List<RefFormat> getRefFormats() {
        return refFormats;
    }

    public void setRefFormats(List<RefFormat> refFormats) {
        this.refFormats = refFormats;
    }

    /**
     * This and the two getters that follow pass a fixed Field constant to getIncludesField.
     */
    public boolean getIncludesAuthor() {
        return getIncludesField(Field.AUTHORS_PRIMARY);
    }

    public boolean getIncludesYear() {
        return getIncludesField(Field.PUB_YEAR);
    }

    public boolean getIncludesPagination() {
        return getIncludesField(Field.START_PAGES);
    }

    /**
     * When numbers are used, returns false without looking at refFormats. Otherwise it scans each
     * RefFormat's field formats and reports true if any holds the same Field. The break ends only
     * the inner loop, so the outer loop still visits the remaining entries, which cannot undo a
     * true result. An empty list gives false, and a null list throws NullPointerException.
     */
    public boolean getIncludesField(Field field) {
        if (getUsesNumbers()) {
            return false;
        } else {
            boolean includes = false;
            for (RefFormat refFormat : refFormats) {
                for (FieldFormat fieldFormat : refFormat.getFieldFormats()) {
                    if (fieldFormat.getField() == field) {
                        includes = true;
                        break;
                    }
                }
            }
            return includes;
        }
    }

    /**
     * Reads the scalar options first, then replaces refFormats with a new list, so earlier entries
     * are dropped. Example: with no SortOrder element, toInt(null) gives 0, which is
     * CITATION_ORDER, so isSorted returns false. An out-of-range SortOrder or SpecialCiteHandling
     * number makes valueOf throw before the list is replaced.
     */
    public void xmlInit(Element xml) throws Exception {
        precedingText = xml.getChildText("PrecedingText");
        followingText = xml.getChildText("FollowingText");
        citSeparator = xml.getChildText("CitSeparator");
        // A new FontStyle is always made, and whatever getChild returns, null included, is passed
        // straight to its xmlInit.
        fontStyle = new FontStyle();
        fontStyle.xmlInit(xml.getChild("FontStyle"));
        usesNumbers = BooleanUtils.toBoolean(xml.getChildText("UsesNumbers"));
        usesNumberRanges = BooleanUtils.toBoolean(xml.getChildText("UsesNumberRanges"));
        numberRangeSeparator = xml.getChildText("NumberRangeSeparator");
        sortOrder = CitationSortOrder.valueOf(NumberUtils.toInt(xml.getChildText("SortOrder")));
        specialCiteHandling = SpecialCiteHandling.valueOf(NumberUtils.toInt(xml.getChildText("SpecialCiteHandling")));
        // The list is installed through the setter before it is filled; because the field holds
        // the same object, the entries added in the loop are visible through getRefFormats.
        ArrayList<RefFormat> refFormats = new ArrayList<RefFormat>();
        setRefFormats(refFormats);
        for (Element child : XMLUtil.getElementList(xml, "Refformat")) {
            RefFormat refFormat = new RefFormat();
            refFormat.xmlInit(child);
            refFormats.add(refFormat);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Fields get two tabs and the closing brace one; each RefFormat is printed with
        // toString(2) after three tabs.
        String indentString = StringUtils.repeat("\t", 2);
        sb.append("{\n")
            .append(indentString).append("precedingText: ").append(precedingText).append('\n')
            .append(indentString).append("followingText: ").append(followingText).append('\n')
            .append(indentString).append("citSeparator: ").append(citSeparator).append('\n')
            .append(indentString).append("fontStyle: ").append(fontStyle).append('\n')
            .append(indentString).append("usesNumbers: ").append(usesNumbers).append('\n')
            .append(indentString).append("usesNumberRanges: ").append(usesNumberRanges).append('\n')
            .append(indentString).append("numberRangeSeparator: ").append(numberRangeSeparator).append('\n')
            .append(indentString).append("sortOrder: ").append(sortOrder).append('\n')
            .append(indentString).append("specialCiteHandling: ").append(specialCiteHandling).append('\n')
            .append(indentString).append("refFormats: [\n");
        // first keeps the separator off the initial entry, so the comma and newline appear only
        // between items; an empty list prints brackets around a blank line.
        boolean first = true;
        for (RefFormat refFormat : refFormats) {
            if (first) {
                first = false;
            } else {
                sb.append(",\n");
            }
            sb.append(indentString).append('\t').append(refFormat.toString(2));
        }
        sb.append('\n').append(indentString).append("]\n")
            .append(StringUtils.repeat("\t", 1)).append('}');
        return sb.toString();
    }
}
