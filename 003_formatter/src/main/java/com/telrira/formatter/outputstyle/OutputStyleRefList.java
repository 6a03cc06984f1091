/*
 * Holds the reference list settings: sort order, title, numbering text, indent, line spacing,
 * repeated-author handling, delimiters, and one RefFormat per reference type. xmlInit reads them
 * from the RefList element of an output style and builds each RefFormat from a Refformat child.
 * RefFormat.select searches refFormats when the document section is REFLIST. toString(int) renders
 * an indented dump and nests each RefFormat one level deeper.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.Indent;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class OutputStyleRefList {

	private ListSort listSort;
	private String listTitle;
	private boolean numbered;
	private String beforeNumber;
	private String afterNumber;
	private Indent indent;
	private int lineSpace;
	private boolean forceEmptyFields;
	private boolean useAPAElectronicSourceRules;
	private ConsecutiveAuthHandling consecutiveAuthHandling;
	private String authReplaceText;
	private String textAfterRefList;
	private String delimBeforeRef;
	private String delimAfterRef;
	/**
	 * RefFormat.select scans this list in order, so when two entries share a RefType the earlier
	 * one wins.
	 */
	private List<RefFormat> refFormats;

	public ListSort getListSort() {
		return listSort;
	}

	public void setListSort(ListSort listSort) {
		this.listSort = listSort;
	}

	public String getListTitle() {
		return listTitle;
	}

	public void setListTitle(String listTitle) {
		this.listTitle = listTitle;
	}

	public boolean isNumbered() {
		return numbered;
	}

	public void setNumbered(boolean numbered) {
		this.numbered = numbered;
	}

	public String getBeforeNumber() {
		return beforeNumber;
	}

	public void setBeforeNumber(String beforeNumber) {
		this.beforeNumber = beforeNumber;
	}

	public String getAfterNumber() {
		return afterNumber;
	}

	public void setAfterNumber(String afterNumber) {
		this.afterNumber = afterNumber;
	}

	public Indent getIndent() {
		return indent;
	}

	public void setIndent(Indent indent) {
		this.indent = indent;
	}

	public int getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(int lineSpace) {
		this.lineSpace = lineSpace;
	}

	public boolean getForceEmptyFields() {
		return forceEmptyFields;
	}

	public void setForceEmptyFields(boolean forceEmptyFields) {
		this.forceEmptyFields = forceEmptyFields;
	}

	public boolean getUseAPAElectronicSourceRules() {
		return useAPAElectronicSourceRules;
	}

	public void setUseAPAElectronicSourceRules(boolean useAPAElectronicSourceRules) {
		this.useAPAElectronicSourceRules = useAPAElectronicSourceRules;
	}

	public ConsecutiveAuthHandling getConsecutiveAuthHandling() {
		return consecutiveAuthHandling;
	}

	public void setConsecutiveAuthHandling(ConsecutiveAuthHandling consecutiveAuthHandling) {
		this.consecutiveAuthHandling = consecutiveAuthHandling;
	}

	public String getAuthReplaceText() {
		return authReplaceText;
	}

	public void setAuthReplaceText(String authReplaceText) {
		this.authReplaceText = authReplaceText;
	}

	public String getTextAfterRefList() {
		return textAfterRefList;
	}

	public void setTextAfterRefList(String textAfterRefList) {
		this.textAfterRefList = textAfterRefList;
	}

	public String getDelimBeforeRef() {
		return delimBeforeRef;
	}

	public void setDelimBeforeRef(String delimBeforeRef) {
		this.delimBeforeRef = delimBeforeRef;
	}

	public String getDelimAfterRef() {
		return delimAfterRef;
	}

	public void setDelimAfterRef(String delimAfterRef) {
		this.delimAfterRef = delimAfterRef;
	}

	public List<RefFormat> getRefFormats() {
		return refFormats;
	}

	public void setRefFormats(List<RefFormat> refFormats) {
		this.refFormats = refFormats;
	}

	/**
	 * Every scalar comes from a child of the same name except numbered, which reads IsNumbered,
	 * and indent, which reads HangingIndent. Missing or non-numeric numbers become 0 and missing
	 * booleans become false before any enum lookup.
	 */
	public void xmlInit(Element xml) throws Exception {
		this.listSort = ListSort.valueOf(NumberUtils.toInt(xml.getChildText("ListSort")));
		this.listTitle = xml.getChildText("ListTitle");
		this.numbered = BooleanUtils.toBoolean(xml.getChildText("IsNumbered"));
		this.beforeNumber = xml.getChildText("BeforeNumber");
		this.afterNumber = xml.getChildText("AfterNumber");
		this.indent = Indent.valueOf(NumberUtils.toInt(xml.getChildText("HangingIndent")));
		this.lineSpace = NumberUtils.toInt(xml.getChildText("LineSpace"));
		this.forceEmptyFields = BooleanUtils.toBoolean(xml.getChildText("ForceEmptyFields"));
		this.useAPAElectronicSourceRules = BooleanUtils.toBoolean(xml.getChildText("UseAPAElectronicSourceRules"));
		// An absent ConsecutiveAuthHandling child is looked up as ordinal 0, as are ListSort and
		// HangingIndent above.
		this.consecutiveAuthHandling = ConsecutiveAuthHandling.valueOf(NumberUtils.toInt(xml.getChildText("ConsecutiveAuthHandling")));
		this.authReplaceText = xml.getChildText("AuthReplaceText");
		this.textAfterRefList = xml.getChildText("TextAfterRefList");
		this.delimBeforeRef = xml.getChildText("DelimBeforeRef");
		this.delimAfterRef = xml.getChildText("DelimAfterRef");
		// The list is rebuilt on every call, so parsing twice does not accumulate entries.
		this.refFormats = new ArrayList<RefFormat>();
		for (Element child : XMLUtil.getElementList(xml, "Refformat")) {
			RefFormat refFormat = new RefFormat();
			refFormat.xmlInit(child);
			this.refFormats.add(refFormat);
		}
	}

	/**
	 * Top-level form: depth 0, so fields get one tab and the closing brace none.
	 */
	public String toString() {
		return toString(0);
	}

	/**
	 * indent is this object's nesting depth: field lines get indent+1 tabs and the closing brace
	 * gets indent tabs. At depth 1, the depth OutputStyle passes, fields start with two tabs and
	 * the brace with one. refFormats must be non-null.
	 */
	public String toString(int indent) {
		StringBuilder sb = new StringBuilder();
		String indentString = StringUtils.repeat("\t", indent+1);
		sb.append('{').append('\n')
				.append(indentString).append("listSort: ").append(listSort).append('\n')
				.append(indentString).append("listTitle: ").append(listTitle).append('\n')
				.append(indentString).append("numbered: ").append(numbered).append('\n')
				.append(indentString).append("beforeNumber: ").append(beforeNumber).append('\n')
				.append(indentString).append("afterNumber: ").append(afterNumber).append('\n')
				.append(indentString).append("indent: ").append(this.indent).append('\n')
				.append(indentString).append("lineSpace: ").append(lineSpace).append('\n')
				.append(indentString).append("forceEmptyFields: ").append(forceEmptyFields).append('\n')
				.append(indentString).append("useAPAElectronicSourceRules: ").append(useAPAElectronicSourceRules).append('\n')
				.append(indentString).append("consecutiveAuthHandling: ").append(consecutiveAuthHandling).append('\n')
				.append(indentString).append("authReplaceText: ").append(authReplaceText).append('\n')
				.append(indentString).append("textAfterRefList: ").append(textAfterRefList).append('\n')
				.append(indentString).append("delimBeforeRef: ").append(delimBeforeRef).append('\n')
				.append(indentString).append("delimAfterRef: ").append(delimAfterRef).append('\n')
				.append(indentString).append("refFormats: ").append("[\n")
				;
				// first suppresses the separator before the opening entry, so commas fall only
				// between entries: three formats give two commas.
				boolean first = true;
				for (RefFormat refFormat : this.refFormats) {
					if (first) {
						first = false;
					}
					else {
						sb.append(",\n");
					}
					// Each RefFormat starts one tab past this object's fields and is given
					// indent+1 as its own depth.
					sb.append(indentString).append('\t').append(refFormat.toString(indent+1));
				}
				// An empty refFormats still prints both brackets, with a blank line between them.
				sb.append('\n').append(indentString).append("]\n")
				.append(StringUtils.repeat("\t", indent)).append('}');
		return sb.toString();
	}

}
