/*
 * Holds the formatting settings for one reference field and turns a reference's value for that
 * field into formatted text. xmlInit fills the settings from a jdom2 element, select picks the
 * settings for a given field out of a RefFormat, and format passes the reference, this object and
 * the context to the formatter chosen by the field, which can read the settings back through the
 * getters. The formatters are static, so one instance of each kind serves every FieldFormat and
 * every call. toString(int) renders the settings as indented text so they can nest inside a
 * parent's dump.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.Field;
import com.telrira.formatter.FontStyle;
import com.telrira.formatter.Reference;
import com.telrira.formatter.fieldformat.AuthorFieldFormatter;
import com.telrira.formatter.fieldformat.FieldFormatContext;
import com.telrira.formatter.fieldformat.FieldFormatter;
import com.telrira.formatter.fieldformat.KeywordFieldFormatter;
import com.telrira.formatter.fieldformat.LinkedVendorFieldFormatter;
import com.telrira.formatter.fieldformat.PagesFieldFormatter;
import com.telrira.formatter.fieldformat.PeriodicalFieldFormatter;
import com.telrira.formatter.fieldformat.TimestampFieldFormatter;
import com.telrira.formatter.fieldformat.TitleFieldFormatter;
import com.telrira.formatter.fieldformat.YearFieldFormatter;
import com.telrira.formatter.text.FormattedText;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

/**
 * Field Format describes how a reference field is formatted, e.g. capitalization of title, name style, etc.
 */
public class FieldFormat
{
	/**
	 * Fallback used by format for any field that no more specific branch matches; like the
	 * formatters below, it is created once when the class loads and shared by all instances.
	 */
	private static final FieldFormatter FIELD_FORMATTER = new FieldFormatter();
	private static final AuthorFieldFormatter AUTHOR_FORMATTER = new AuthorFieldFormatter();
	private static final TitleFieldFormatter TITLE_FORMATTER = new TitleFieldFormatter();
	private static final PeriodicalFieldFormatter PERIODICAL_FORMATTER = new PeriodicalFieldFormatter();
	private static final PagesFieldFormatter PAGES_FORMATTER = new PagesFieldFormatter();
	private static final KeywordFieldFormatter KEYWORD_FORMATTER = new KeywordFieldFormatter();
	private static final LinkedVendorFieldFormatter LINKED_VENDOR_FORMATTER = new LinkedVendorFieldFormatter();
	private static final YearFieldFormatter YEAR_FORMATTER = new YearFieldFormatter();
	private static final TimestampFieldFormatter TIMESTAMP_FORMATTER = new TimestampFieldFormatter();

	/**
	 * Both the key that select matches on and the value that picks the formatter in format.
	 */
	private Field field;
	private FontStyle fontStyle;
	private String precedingText;
	private String followingText;
	private boolean addSuffixIfNumeric;
	private String fieldComments;
	private WhenToIncludeField whenToIncludeField;
	/**
	 * These format objects, plus titleCase, pagesFormat and keywordSeperator, are set by xmlInit
	 * only when their own XML element exists, so each may be null.
	 */
	private AuthorFormat authorFormat;
	private PeriodicalFormat periodicalFormat;
	private RefCase titleCase;
	private PagesFormat pagesFormat;
	private String keywordSeperator;
	private LinkedVendorFormat linkedVendorFormat;

	/**
	 * Tests the field against the author set, then the title set, then single fields in turn, and
	 * the first match wins. Example: START_PAGES fails the first three tests and goes to
	 * PAGES_FORMATTER, while a field in none of the tests reaches FIELD_FORMATTER.
	 */
	public FormattedText format(Reference reference, FieldFormatContext context)
	{
		if (Field.AUTHORS_FIELDS.contains(field)) {
			return AUTHOR_FORMATTER.format(reference, this, context);
		} else if (Field.TITLE_FIELDS.contains(field)) {
			return TITLE_FORMATTER.format(reference, this, context);
		} else if (Field.PERIODICAL == field) {
			return PERIODICAL_FORMATTER.format(reference, this, context);
		} else if ((Field.START_PAGES == field) || (Field.OTHER_PAGES == field)) {
			return PAGES_FORMATTER.format(reference, this, context);
		} else if (Field.KEYWORDS == field) {
			return KEYWORD_FORMATTER.format(reference, this, context);
		} else if (Field.VENDOR == field) {
			return LINKED_VENDOR_FORMATTER.format(reference, this, context);
		} else if (Field.PUB_YEAR == field) {
			return YEAR_FORMATTER.format(reference, this, context);
		} else if ((Field.CREATED == field) || (Field.LAST_MODIFIED == field)) {
			return TIMESTAMP_FORMATTER.format(reference, this, context);
		} else {
			return FIELD_FORMATTER.format(reference, this, context);
		}
	}

	public Field getField()
	{
		return field;
	}

	public void setField(Field field)
	{
		this.field = field;
	}

	public FontStyle getFontStyle()
	{
		return fontStyle;
	}

	public void setFontStyle(FontStyle fontStyle)
	{
		this.fontStyle = fontStyle;
	}

	public String getPrecedingText()
	{
		return precedingText;
	}

	public void setPrecedingText(String precedingText)
	{
		this.precedingText = precedingText;
	}

	public String getFollowingText()
	{
		return followingText;
	}

	public void setFollowingText(String followingText)
	{
		this.followingText = followingText;
	}

	public boolean getAddSuffixIfNumeric()
	{
		return addSuffixIfNumeric;
	}

	public void setAddSuffixIfNumeric(boolean addSuffixIfNumeric)
	{
		this.addSuffixIfNumeric = addSuffixIfNumeric;
	}

	public String getFieldComments()
	{
		return fieldComments;
	}

	public void setFieldComments(String fieldComments)
	{
		this.fieldComments = fieldComments;
	}

	public WhenToIncludeField getWhenToIncludeField()
	{
		return whenToIncludeField;
	}

	public void setWhenToIncludeField(WhenToIncludeField whenToIncludeField)
	{
		this.whenToIncludeField = whenToIncludeField;
	}

	public AuthorFormat getAuthorFormat()
	{
		return authorFormat;
	}

	public void setAuthorFormat(AuthorFormat authorFormat)
	{
		this.authorFormat = authorFormat;
	}

	public PeriodicalFormat getPeriodicalFormat()
	{
		return periodicalFormat;
	}

	public void setPeriodicalFormat(PeriodicalFormat periodicalFormat)
	{
		this.periodicalFormat = periodicalFormat;
	}

	public RefCase getTitleCase()
	{
		return titleCase;
	}

	public void setTitleCase(RefCase titleCase)
	{
		this.titleCase = titleCase;
	}

	public PagesFormat getPagesFormat()
	{
		return pagesFormat;
	}

	public void setPagesFormat(PagesFormat pagesFormat)
	{
		this.pagesFormat = pagesFormat;
	}

	public String getKeywordSeperator()
	{
		return keywordSeperator;
	}

	public void setKeywordSeperator(String keywordSeperator)
	{
		this.keywordSeperator = keywordSeperator;
	}

	public LinkedVendorFormat getLinkedVendorFormat()
	{
		return linkedVendorFormat;
	}

	public void setLinkedVendorFormat(LinkedVendorFormat linkedVendorFormat)
	{
		this.linkedVendorFormat = linkedVendorFormat;
	}

	public void xmlInit(Element xml)
	{
		// A missing or non-numeric fieldNum attribute becomes 0 through NumberUtils.toInt, so it
		// is looked up as code 0.
		field = Field.valueOf(NumberUtils.toInt(xml.getAttributeValue("fieldNum")));
		// A new FontStyle is built on every call and filled from the FontStyle child.
		fontStyle = new FontStyle();
		fontStyle.xmlInit(xml.getChild("FontStyle"));
		precedingText = xml.getChildText("PrecedingText");
		followingText = xml.getChildText("FollowingText");
		// BooleanUtils.toBoolean gives false for a missing element and true for values such as
		// true, yes or on, ignoring case.
		addSuffixIfNumeric = BooleanUtils.toBoolean(xml.getChildText("AddSuffixIfNumeric"));
		// Comments are trimmed, while the preceding and following text keep their whitespace as
		// written.
		fieldComments = xml.getChildTextTrim("FieldComments");
		whenToIncludeField = WhenToIncludeField.valueOf(NumberUtils.toInt(xml.getChildText("WhenToIncludeField")));
		// Must come after fontStyle.xmlInit and after fieldComments is read above, because the
		// comment text is its argument.
		fontStyle.extractCommentHacks(fieldComments);

		// Each optional section below is parsed only when its element is present; otherwise the
		// field keeps its previous value, which is null on a fresh object.
		Element authorFormatXML = xml.getChild("AuthorFormat");
		if (authorFormatXML != null) {
			authorFormat = new AuthorFormat();
			authorFormat.xmlInit(authorFormatXML);
		}

		Element periodicalFormatXML = xml.getChild("PeriodicalFormat");
		if (periodicalFormatXML != null) {
			periodicalFormat = new PeriodicalFormat();
			periodicalFormat.xmlInit(periodicalFormatXML);
		}

		Element titleFormatXML = xml.getChild("TitleFormat");
		if (titleFormatXML != null) {
			// The case is stored as an integer code in a Case child; a missing child or
			// non-numeric text maps to code 0.
			titleCase = RefCase.valueOf(NumberUtils.toInt(titleFormatXML.getChildText("Case")));
		}

		Element pagesFormatXML = xml.getChild("PagesFormat");
		if (pagesFormatXML != null) {
			pagesFormat = PagesFormat.valueOf(NumberUtils.toInt(pagesFormatXML.getChildText("Format")));
		}

		Element keywordFormatXML = xml.getChild("KeywordFormat");
		if (keywordFormatXML != null) {
			keywordSeperator = keywordFormatXML.getChildText("Separator");
		}

		Element linkedVendorFormatXML = xml.getChild("LinkedVendorFormat");
		if (linkedVendorFormatXML != null) {
			linkedVendorFormat = new LinkedVendorFormat();
			linkedVendorFormat.xmlInit(linkedVendorFormatXML);
		}
	}

	@Override
	public String toString()
	{
		// Delegates with indent 0, so top-level entries get one tab.
		return toString(0);
	}

	/**
	 * Builds a brace-wrapped, multi-line dump with one name: value line per setting, each indented
	 * by indent + 1 tabs; for indent 1, every entry line and the closing brace start with two
	 * tabs.
	 */
	public String toString(int indent)
	{
		String indentString = StringUtils.repeat("\t", indent + 1);

		StringBuilder sb = new StringBuilder();
		// StringUtils.abbreviate cuts comments to at most 40 characters, ending in an ellipsis
		// when they are longer. Only authorFormat is given the deeper indent. Null optional
		// sections print as empty text, while null strings print as null.
		sb.append("{\n").append(indentString).append("field: ").append(field).append('\n').append(indentString)
				.append("fontStyle: ").append(fontStyle).append('\n').append(indentString).append("precedingText: ")
				.append(precedingText).append('\n').append(indentString).append("followingText: ").append(followingText)
				.append('\n').append(indentString).append("addSuffixIfNumeric: ").append(addSuffixIfNumeric)
				.append('\n').append(indentString).append("fieldComments: ")
				.append(StringUtils.abbreviate(fieldComments, 40)).append('\n').append(indentString)
				.append("whenToIncludeField: ").append(whenToIncludeField).append('\n').append(indentString)
				.append("authorFormat: ").append(authorFormat == null ? "" : authorFormat.toString(indent + 1))
				.append('\n').append(indentString).append("periodicalFormat: ")
				.append(periodicalFormat == null ? "" : periodicalFormat.toString()).append('\n').append(indentString)
				.append("titleCase: ").append(titleCase == null ? "" : titleCase.toString()).append('\n')
				.append(indentString).append("pagesFormat: ").append(pagesFormat == null ? "" : pagesFormat.toString())
				.append('\n').append(indentString).append("keywordSeperator: ").append(keywordSeperator).append('\n')
				.append(indentString).append("linkedVendorFormat: ")
				.append(linkedVendorFormat == null ? "" : linkedVendorFormat.toString()).append('\n')
				.append(indentString).append('}');

		return sb.toString();
	}

	/**
	 * Scans the RefFormat's field formats in order and returns the first whose field is identical
	 * to the requested one, or null when none matches. The list from getFieldFormats must not be
	 * null.
	 */
	public static FieldFormat select(Field field, RefFormat refFormat)
	{
		FieldFormat selected = null;

		for (FieldFormat fieldFormat : refFormat.getFieldFormats()) {
			if (fieldFormat.getField() == field) {
				selected = fieldFormat;
				break;
			}
		}

		return selected;
	}
}
