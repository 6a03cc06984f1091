/*
 * Holds a style's footnote settings: a bibliography-inclusion flag, the separator, how repeated
 * references are handled, line spacing and a list of RefFormat entries. xmlInit fills all of them
 * from a jdom2 element, building one RepeatedConsecutive for each of the two repeat-consecutive
 * sections and one RefFormat per Refformat child. toString prints the settings with the reference
 * formats nested inside.
 */
package com.telrira.formatter.outputstyle;

import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class FootNoteFormat {
	private boolean includeRefsInBibliography;
	private String footnoteSeparator;
	private RepeatedRefNotConsecutive repeatedRefNotConsecutive;
	private RepeatedConsecutive repeatedRefConsecutive;
	private RepeatedConsecutive repeatedSourceConsecutive;
	private boolean repeatNotConLastnameOnly;
	private boolean repeatNotConListFirstAuthOnly;
	private int lineSpace;
	/**
	 * Set only by xmlInit or setRefFormats and null until then, which toString cannot handle.
	 */
	private List<RefFormat> refFormats;

	public boolean getIncludeRefsInBibliography() {
		return includeRefsInBibliography;
	}

	public void setIncludeRefsInBibliography(boolean includeRefsInBibliography) {
		this.includeRefsInBibliography = includeRefsInBibliography;
	}

	public String getFootnoteSeparator() {
		return footnoteSeparator;
	}

	public void setFootnoteSeparator(String footnoteSeparator) {
		this.footnoteSeparator = footnoteSeparator;
	}

	public RepeatedRefNotConsecutive getRepeatedRefNotConsecutive() {
		return repeatedRefNotConsecutive;
	}

	public void setRepeatedRefNotConsecutive(RepeatedRefNotConsecutive repeatedRefNotConsecutive) {
		this.repeatedRefNotConsecutive = repeatedRefNotConsecutive;
	}

	public RepeatedConsecutive getRepeatedRefConsecutive() {
		return repeatedRefConsecutive;
	}

	public void setRepeatedRefConsecutive(RepeatedConsecutive repeatedRefConsecutive) {
		this.repeatedRefConsecutive = repeatedRefConsecutive;
	}

	public RepeatedConsecutive getRepeatedSourceConsecutive() {
		return repeatedSourceConsecutive;
	}

	public void setRepeatedSourceConsecutive(RepeatedConsecutive repeatedSourceConsecutive) {
		this.repeatedSourceConsecutive = repeatedSourceConsecutive;
	}

	public boolean getRepeatNotConLastnameOnly() {
		return repeatNotConLastnameOnly;
	}

	public void setRepeatNotConLastnameOnly(boolean repeatNotConLastnameOnly) {
		this.repeatNotConLastnameOnly = repeatNotConLastnameOnly;
	}

	public boolean getRepeatNotConListFirstAuthOnly() {
		return repeatNotConListFirstAuthOnly;
	}

	public void setRepeatNotConListFirstAuthOnly(boolean repeatNotConListFirstAuthOnly) {
		this.repeatNotConListFirstAuthOnly = repeatNotConListFirstAuthOnly;
	}

	public int getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(int lineSpace) {
		this.lineSpace = lineSpace;
	}

	public List<RefFormat> getRefFormats() {
		return refFormats;
	}

	public void setRefFormats(List<RefFormat> refFormats) {
		this.refFormats = refFormats;
	}

 	/**
 	 * Declared to throw Exception. A failure in any nested xmlInit stops the load part way,
 	 * leaving the fields read earlier already overwritten.
 	 */
 	public void xmlInit(Element xml) throws Exception {
		includeRefsInBibliography = BooleanUtils.toBoolean(xml.getChildText("IncludeRefsInBibliography"));
		footnoteSeparator = xml.getChildText("FootnoteSeparator");
		// Missing or non-numeric text becomes 0 before the enum lookup.
		repeatedRefNotConsecutive = RepeatedRefNotConsecutive.valueOf(NumberUtils.toInt(xml
				.getChildText("RepeatedRefNotConsecutive")));

		// Both repeat sections are always rebuilt as new objects, and the child element is passed
		// even when it is absent, so RepeatedConsecutive.xmlInit then receives null.
		repeatedRefConsecutive = new RepeatedConsecutive();
		repeatedRefConsecutive.xmlInit(xml.getChild("RepeatedRefConsecutive"));
		repeatedSourceConsecutive = new RepeatedConsecutive();
		repeatedSourceConsecutive.xmlInit(xml.getChild("RepeatedSourceConsecutive"));
		repeatNotConLastnameOnly = BooleanUtils.toBoolean(xml.getChildText("RepeatNotConLastnameOnly"));
		repeatNotConListFirstAuthOnly = BooleanUtils.toBoolean(xml.getChildText("RepeatNotConListFirstAuthOnly"));
		// Unlike the other elements read here, this element name starts with a lowercase letter. A
		// missing element gives 0.
		lineSpace = NumberUtils.toInt(xml.getChildText("lineSpace"));

		// The new list is stored before it is filled, so if a RefFormat fails to load, the object
		// keeps the entries read so far.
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
		// Uses a fixed indent of two tabs per entry. Each reference format is printed with
		// toString(2) after three tabs, and the final brace gets one tab.
		StringBuilder sb = new StringBuilder();
		String indentString = StringUtils.repeat("\t", 2);
		sb.append("{\n").append(indentString).append("includeRefsInBibliography: ").append(includeRefsInBibliography)
				.append('\n').append(indentString).append("footnoteSeparator: ").append(footnoteSeparator).append('\n')
				.append(indentString).append("repeatedRefNotConsecutive: ").append(repeatedRefNotConsecutive)
				.append('\n').append(indentString).append("repeatedRefConsecutive: ").append(repeatedRefConsecutive)
				.append('\n').append(indentString).append("repeatedSourceConsecutive: ")
				.append(repeatedSourceConsecutive).append('\n').append(indentString)
				.append("repeatNotConLastnameOnly: ").append(repeatNotConLastnameOnly).append('\n').append(indentString)
				.append("repeatNotConListFirstAuthOnly: ").append(repeatNotConListFirstAuthOnly).append('\n')
				.append(indentString).append("lineSpace: ").append(lineSpace).append('\n').append(indentString)
				.append("refFormats: [\n");
		// Puts a comma and newline between reference formats but none before the first.
		boolean first = true;
		// Throws NullPointerException if refFormats was never set.
		for (RefFormat refFormat : refFormats) {
			if (first) {
				first = false;
			} else {
				sb.append(",\n");
			}
			sb.append(indentString).append('\t').append(refFormat.toString(2));
		}
		sb.append('\n').append(indentString).append("]\n").append(StringUtils.repeat("\t", 1)).append('}');
		return sb.toString();
	}
}
