/*
 * Models a complete output style: header values, reference list settings, citation and footnote
 * settings, and nested alternative styles tied to language IDs. xmlInit fills every field from one
 * XML element and builds OutputStyleRefList, CitationFormat and FootNoteFormat from their own
 * child elements. It calls itself for each AlternativeFormat child, so each alternative has the
 * same shape as the primary style. RefFormat.select later reads alternativeFormats and
 * outputLangIDs to choose a style for each reference language. toString expects the sub-objects
 * that xmlInit creates to be present.
 */
package com.telrira.formatter.outputstyle;

import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class OutputStyle {

	private String name;
	private float version;
	private long created;
	private long modified;
	private CitationStyle citeStyle;
	private String overviewComment;
	private String helpLink;
	private GetFieldsStyle fieldsStyle;
	private boolean htmlEncodeFields;

	private OutputStyleRefList refList;
	private CitationFormat citationFormat;
	private FootNoteFormat footNoteFormat;
	private List<OutputStyle> alternativeFormats;
	/**
	 * Only consulted on alternative styles: RefFormat.select takes the first alternative whose
	 * list contains the reference's language ID.
	 */
	private List<Integer> outputLangIDs; // for alternative format

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getVersion() {
		return version;
	}
	public void setVersion(float version) {
		this.version = version;
	}
	public long getCreated() {
		return created;
	}
	public void setCreated(long created) {
		this.created = created;
	}
	public long getModified() {
		return modified;
	}
	public void setModified(long modified) {
		this.modified = modified;
	}
	public CitationStyle getCiteStyle() {
		return citeStyle;
	}
	public void setCiteStyle(CitationStyle citeStyle) {
		this.citeStyle = citeStyle;
	}
	public String getOverviewComment() {
		return overviewComment;
	}
	public void setOverviewComment(String overviewComment) {
		this.overviewComment = overviewComment;
	}
	public String getHelpLink() {
		return helpLink;
	}
	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}
	public GetFieldsStyle getFieldsStyle() {
		return fieldsStyle;
	}
	public void setFieldsStyle(GetFieldsStyle fieldsStyle) {
		this.fieldsStyle = fieldsStyle;
	}

	public boolean getHtmlEncodeFields() {
		return htmlEncodeFields;
	}
	public void setHtmlEncodeFields(boolean htmlEncodeFields) {
		this.htmlEncodeFields = htmlEncodeFields;
	}
	public OutputStyleRefList getRefList() {
		return refList;
	}
	public void setRefList(OutputStyleRefList refList) {
		this.refList = refList;
	}
	public CitationFormat getCitationFormat() {
		return citationFormat;
	}
	public void setCitationFormat(CitationFormat citationFormat) {
		this.citationFormat = citationFormat;
	}
	public FootNoteFormat getFootNoteFormat() {
		return footNoteFormat;
	}
	public void setFootNoteFormat(FootNoteFormat footNoteFormat) {
		this.footNoteFormat = footNoteFormat;
	}
	public List<Integer> getOutputLangIDs() {
		return outputLangIDs;
	}
	public void setOutputLangIDs(List<Integer> outputLangIDs) {
		this.outputLangIDs = outputLangIDs;
	}
	public List<OutputStyle> getAlternativeFormats() {
		return alternativeFormats;
	}
	public void setAlternativeFormats(List<OutputStyle> alternativeFormats) {
		this.alternativeFormats = alternativeFormats;
	}
	/**
	 * Replaces all state. Numeric and boolean children that are missing or unparsable become 0,
	 * 0.0, 0L or false instead of failing, because the NumberUtils and BooleanUtils converters
	 * return defaults.
	 */
	public void xmlInit(Element xml) throws Exception {
		List<Element> outputLangIDXMLs = XMLUtil.getElementList(xml, "OutputLangID");
		this.outputLangIDs = new ArrayList<Integer>();
		if (outputLangIDXMLs != null && !outputLangIDXMLs.isEmpty()) {
			for (Element e : outputLangIDXMLs) {
				// A non-numeric OutputLangID is stored as 0, and RefFormat.select never matches it
				// because it skips the language search when the language is 0.
				this.outputLangIDs.add(NumberUtils.toInt(e.getText()));
			}
		}
		this.version = NumberUtils.toFloat(xml.getChildText("Version"));
		this.created = NumberUtils.toLong(xml.getChildText("Created"));
		this.modified = NumberUtils.toLong(xml.getChildText("Modified"));
		this.name = xml.getChildText("Name");
		// A missing or non-numeric CiteStyle is looked up as ordinal 0; GetFieldsStyle below works
		// the same way.
		this.citeStyle = CitationStyle.valueOf(NumberUtils.toInt(xml.getChildText("CiteStyle")));
		// Trimmed, unlike the other text children, which keep their surrounding whitespace.
		this.overviewComment = xml.getChildTextTrim("OverviewComment");
		this.helpLink = xml.getChildText("HelpLink");
		this.fieldsStyle = GetFieldsStyle.valueOf(NumberUtils.toInt(xml.getChildText("GetFieldsStyle")));
		// True only for text such as "true", "yes" or "on" in any letter case; absent text gives
		// false.
		this.htmlEncodeFields = BooleanUtils.toBoolean(xml.getChildText("HtmlEncodeFields"));
		// Each sub-object is created fresh and parses the child returned by getChild, which is
		// null when that child element is absent.
		this.refList = new OutputStyleRefList();
		this.refList.xmlInit(xml.getChild("RefList"));
		this.citationFormat = new CitationFormat();
		this.citationFormat.xmlInit(xml.getChild("Citation"));
		this.footNoteFormat = new FootNoteFormat();
		this.footNoteFormat.xmlInit(xml.getChild("FootNote"));
		this.alternativeFormats = new ArrayList<OutputStyle>();
		Element alternativeFormatsXML = xml.getChild("AlternativeFormats");
		// Without this container the list stays empty, and RefFormat.select then uses the primary
		// style for every language.
		if (alternativeFormatsXML != null) {
			for (Element e : XMLUtil.getElementList(alternativeFormatsXML, "AlternativeFormat")) {
				OutputStyle alternativeFormat = new OutputStyle();
				// The nested parse is the same method, so an alternative may carry its own
				// AlternativeFormats, parsed the same way.
				alternativeFormat.xmlInit(e);
				this.alternativeFormats.add(alternativeFormat);
			}
		}
	}

	/**
	 * Builds a multi-line dump. refList, citationFormat, footNoteFormat and alternativeFormats
	 * must be non-null, as they are after xmlInit, or a NullPointerException is thrown.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// overviewComment is cut to 40 characters: a 100-character comment prints as its first 37
		// characters plus "...". refList is rendered at depth 1 so its lines sit one tab deeper
		// than these.
		sb.append('{').append('\n')
				.append('\t').append("name: ").append(name).append('\n')
				.append('\t').append("version: ").append(version).append('\n')
				.append('\t').append("created: ").append(created).append('\n')
				.append('\t').append("modified: ").append(modified).append('\n')
				.append('\t').append("citeStyle: ").append(citeStyle).append('\n')
				.append('\t').append("overviewComment: ").append(StringUtils.abbreviate(overviewComment, 40)).append('\n')
				.append('\t').append("helpLink: ").append(helpLink).append('\n')
				.append('\t').append("fieldsStyle: ").append(fieldsStyle).append('\n')
				.append('\t').append("htmlEncodeFields: ").append(htmlEncodeFields).append('\n')
				.append('\t').append("refList: ").append(refList.toString(1)).append('\n') // 1=> indent
				.append('\t').append("citationFormat: ").append(citationFormat.toString()).append('\n')
				.append('\t').append("footNoteFormat: ").append(footNoteFormat.toString()).append('\n')
				.append('\t').append("alternativeFormats: ").append("[\n")
				;
				// Each alternative prints only its language IDs, not its other settings.
				for (OutputStyle alternativeFormat : this.alternativeFormats) {
					sb.append("\t\t{outputLangIDs=").append(alternativeFormat.outputLangIDs).append("}\n");
				}
				sb.append("\t]\n");
			sb.append('}');
		
		return sb.toString();
	}
}
