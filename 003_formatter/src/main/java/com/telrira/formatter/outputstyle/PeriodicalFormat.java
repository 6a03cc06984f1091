/*
 * Holds how a periodical name is rendered: a RefCase, a FieldToUse choice and an abbreviation
 * delimiter string, all filled from one XML element by xmlInit.
 */
package com.telrira.formatter.outputstyle;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class PeriodicalFormat {
	
	private RefCase refCase;
	private FieldToUse fieldToUse;
	private String abbrevDelim;
	
	
	public RefCase getRefCase() {
		return refCase;
	}
	public void setRefCase(RefCase refCase) {
		this.refCase = refCase;
	}
	public FieldToUse getFieldToUse() {
		return fieldToUse;
	}
	public void setFieldToUse(FieldToUse fieldToUse) {
		this.fieldToUse = fieldToUse;
	}
	public String getAbbrevDelim() {
		return abbrevDelim;
	}
	public void setAbbrevDelim(String abbrevDelim) {
		this.abbrevDelim = abbrevDelim;
	}
	
	/**
	 * Missing or non-numeric Case text reads as 0, giving RefCase.NONE, and a value outside 0 to 4
	 * throws IllegalArgumentException. A missing AbbrevDelim leaves abbrevDelim null.
	 */
	public void xmlInit(Element xml) {
		this.refCase = RefCase.valueOf(NumberUtils.toInt(xml.getChildText("Case")));
		this.fieldToUse = FieldToUse.valueOf(NumberUtils.toInt(xml.getChildText("FieldToUse")));
		this.abbrevDelim = xml.getChildText("AbbrevDelim");
	}
	/**
	 * Single-line form, which nested dumps can embed.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("case=").append(refCase).
		append(", fieldToUse=").append(fieldToUse).
		append(", abbrevDelim:").append(abbrevDelim)
		;
		return sb.toString();
	}
}
