/*
 * Holds formatting options as a map from uppercased option name to raw string value, filled from
 * XML elements by xmlInit, and turns them into typed values on request. Each getter reads the key
 * named by a constant and falls back to a caller-supplied default or a fixed default when the key
 * is missing or empty. Enum-valued options are uppercased and resolved by constant name, so an
 * unknown name throws instead of falling back.
 */
package com.telrira.formatter;

import com.telrira.formatter.outputstyle.ListSort;
import com.telrira.formatter.outputstyle.ListSortCategory;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class Options extends HashMap<String, String> {

    public static final String LINE_SPACING = "LINE_SPACING";
    public static final String NUMBERING = "NUMBERING";
    public static final String LIST_SORT_CATEGORY = "LIST_SORT_CATEGORY";
    public static final String INDENT = "INDENT";
    public static final String MARGIN_LEFT = "MARGIN_LEFT";
    public static final String MARGIN_RIGHT = "MARGIN_RIGHT";
    public static final String MARGIN_TOP = "MARGIN_TOP";
    public static final String MARGIN_BOTTOM = "MARGIN_BOTTOM";
    public static final String MARGIN_UNIT = "MARGIN_UNIT";
    public static final String BASE_BIB_DIR = "BASE_BIB_DIR";

    /**
     * NumberUtils.toFloat returns the default when the value is missing or not a number, so "1.5"
     * gives 1.5 and "wide" gives the int default widened to float.
     */
    public float getLineSpacing(int defaultValue) {
        String value = get(LINE_SPACING);
        return NumberUtils.toFloat(value, defaultValue);
    }

    /**
     * An explicit NUMBERING value wins; otherwise isNumbered picks INTEGER or NONE. The null check
     * only matters when the value is empty, since valueOf never returns null.
     */
    public Numbering getNumbering(boolean isNumbered) {
        Numbering numbering = null;
        String value = get(NUMBERING);
        if (StringUtils.isNotEmpty(value)) {
            numbering = Numbering.valueOf(value.toUpperCase());
        }
        if (numbering == null) {
            if (isNumbered) {
                numbering = Numbering.INTEGER;
            } else {
                numbering = Numbering.NONE;
            }
        }
        return numbering;
    }

    /**
     * The default sort is kept only when its category equals the configured LIST_SORT_CATEGORY;
     * otherwise that category's own default sort is used. Without a configured category the
     * default is returned unchanged, even if it is null.
     */
    public ListSort getListSort(ListSort defaultListSort) {
        ListSort sort = null;
        String categoryName = get(LIST_SORT_CATEGORY);
        if (StringUtils.isEmpty(categoryName)) {
            sort = defaultListSort;
        } else {
            ListSortCategory category = ListSortCategory.valueOf(categoryName.toUpperCase());
            if (defaultListSort == null) {
                // use default sort for category
                sort = category.getDefaultSort();
            } else if (defaultListSort.getCategory() == category) {
                sort = defaultListSort;
            } else {
                // differing categories
                sort = category.getDefaultSort();
            }
        }
        return sort;
    }

    public Indent getIndent(Indent defaultIndent) {
        String indentName = get(INDENT);
        Indent indent = null;
        if (StringUtils.isEmpty(indentName)) {
            indent = defaultIndent;
        } else {
            indent = Indent.valueOf(indentName.toUpperCase());
        }
        return indent;
    }

    /**
     * Missing or unparsable margins become 0 through NumberUtils.toFloat. The unit is set only
     * when MARGIN_UNIT is present, so otherwise whatever Margins starts with stays.
     */
    public Margins getMargins() {
        Margins margins = new Margins();
        margins.setLeft(NumberUtils.toFloat(get(MARGIN_LEFT)));
        margins.setRight(NumberUtils.toFloat(get(MARGIN_RIGHT)));
        margins.setTop(NumberUtils.toFloat(get(MARGIN_TOP)));
        margins.setBottom(NumberUtils.toFloat(get(MARGIN_BOTTOM)));
        String unit = get(MARGIN_UNIT);
        if (StringUtils.isNotEmpty(unit)) {
            margins.setUnit(CSSUnit.valueOf(unit.toUpperCase()));
        }
        return margins;

    }

    public TextDirection getBaseBibliographyDirection() {
        String dirString = get(BASE_BIB_DIR);
        TextDirection direction = TextDirection.convert(dirString);
        return direction;
    }

    /**
     * Names are uppercased so they match the key constants, and values are stored as given. A
     * later element with the same name replaces an earlier one.
     */
    public void xmlInit(List<Element> xmlOptions) {
        for (Element xml : xmlOptions) {
            put(xml.getAttributeValue("name").toUpperCase(), xml.getAttributeValue("value"));
        }
    }
}
