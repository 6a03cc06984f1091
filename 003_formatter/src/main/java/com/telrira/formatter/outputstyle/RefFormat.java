/*
 * Pairs a RefType with its FieldFormat list and chooses the format for a reference in a given
 * document section. select picks an alternative OutputStyle by language, and falls back to the
 * primary style when that style has no formats for the section. It then retries with GENERIC when
 * the requested type is not found. xmlInit reads the type from an attribute and builds one
 * FieldFormat for each Fieldformat child.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.DocumentSection;
import com.telrira.formatter.Reference;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class RefFormat {

	private RefType refType;
	private List<FieldFormat> fieldFormats;
	public RefType getRefType() {
		return refType;
	}
	public void setRefType(RefType refType) {
		this.refType = refType;
	}
	public List<FieldFormat> getFieldFormats() {
		return fieldFormats;
	}
	public void setFieldFormats(List<FieldFormat> fieldFormats) {
		this.fieldFormats = fieldFormats;
	}
	public void xmlInit(Element xml) {
		// Attribute:
		this.refType = RefType.valueOf(NumberUtils.toInt(xml.getAttributeValue("refType")));
		this.fieldFormats = new ArrayList<FieldFormat>();
		for (Element child : XMLUtil.getElementList(xml, "Fieldformat")) {
			FieldFormat fieldFormat = new FieldFormat();
			fieldFormat.xmlInit(child);
			this.fieldFormats.add(fieldFormat);
		}
	}
	public String toString() {
		return toString(0);
	}

	/**
	 * Fields get indent+1 tabs, and unlike OutputStyleRefList the closing brace also gets indent+1
	 * tabs.
	 */
	public String toString(int indent) {
		String indentString = StringUtils.repeat("\t", indent+1);
		StringBuilder sb = new StringBuilder();
		sb.append("{\n").
			append(indentString).append("refType: ").append(refType).append('\n').
			append(indentString).append("fieldFormats: [\n");
		boolean first = true;
		for (FieldFormat fieldFormat : this.fieldFormats) {
			if (first) {
				first = false;
			}
			else {
				sb.append(",\n");
			}
			sb.append(indentString).append('\t').append(fieldFormat.toString(indent+1));
		}
		sb.append('\n').append(indentString).append("]\n").
		append(indentString).append('}')
		;
		return sb.toString();
	}

	public static RefFormat select(Reference reference, DocumentSection section, OutputStyle outputStyle) {
		return select(reference.getLanguageId(), reference.getRefType(), section, outputStyle);
	}

	/**
	 * Returns null when neither the requested type nor GENERIC is found. A language of 0 skips the
	 * alternatives and goes straight to outputStyle.
	 */
	public static RefFormat select(int language, RefType refType, DocumentSection section, OutputStyle outputStyle) {
		RefFormat selectedRefFormat = null;
		OutputStyle selectedStyle = outputStyle;
		// First alternative format that lists the language wins
		if (language != 0 && !outputStyle.getAlternativeFormats().isEmpty()) {
			for (OutputStyle style : outputStyle.getAlternativeFormats()) {
				// contains receives an autoboxed Integer, so it compares by equals against the
				// stored IDs.
				if (style.getOutputLangIDs().contains(language)) {
					selectedStyle = style;
					break;
				}
			}
		}
		List<RefFormat> refFormats = getRefFormats(section, selectedStyle); 
		// The primary style is used only when the chosen style's list is null or empty. An
		// alternative with any formats is searched alone, even when it lacks the requested type.
		if (refFormats == null || refFormats.isEmpty()) {
			// Try primary
			refFormats = getRefFormats(section, outputStyle); 
		}
		for (RefFormat refFormat : refFormats) {
			if (refFormat.getRefType() == refType) {
				selectedRefFormat = refFormat;
				break;
			}
		}
		// The recursive call repeats the language choice and stops after one level, because a
		// GENERIC request never recurses. For example, if the language 7 alternative holds only
		// JOURNAL_ARTICLE, a BOOK_WHOLE request finds nothing, retries with GENERIC, and returns
		// null.
		if (selectedRefFormat == null && refType != RefType.GENERIC) {
			// Try with generic RefType
			selectedRefFormat = RefFormat.select(language, RefType.GENERIC, section, outputStyle);  
		}
		return selectedRefFormat;
	}

	/**
	 * Returns null for any section other than the three cases.
	 */
	private static List<RefFormat> getRefFormats(DocumentSection section, OutputStyle outputStyle) {
		List<RefFormat> refFormats = null;
		switch (section) {
			case REFLIST:
				refFormats = outputStyle.getRefList().getRefFormats();
				break;
			case FOOTNOTE:
				refFormats = outputStyle.getFootNoteFormat().getRefFormats();
				break;
			case CITATION:
				refFormats = outputStyle.getCitationFormat().getRefFormats();
				break;
		}
		return refFormats;
	}

}
