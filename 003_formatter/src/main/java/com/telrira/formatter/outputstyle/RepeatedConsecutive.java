/*
 * Holds a RepeatedConsecutiveFormat choice, a text string and a FontStyle, parsed together from
 * one XML element.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.FontStyle;

import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class RepeatedConsecutive {

	private RepeatedConsecutiveFormat format;
	private String text;
	private FontStyle fontStyle;

	public RepeatedConsecutiveFormat getFormat() {
		return format;
	}

	public void setFormat(RepeatedConsecutiveFormat format) {
		this.format = format;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public FontStyle getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}

	/**
	 * An absent or non-numeric Format child is looked up as ordinal 0. A new FontStyle is always
	 * created and given the FontStyle child, which is null when that child is absent.
	 */
	public void xmlInit(Element xml) throws Exception {
		this.format = RepeatedConsecutiveFormat.valueOf(NumberUtils.toInt(xml.getChildText("Format")));
		this.text = xml.getChildText("Text");
		this.fontStyle = new FontStyle();
		this.fontStyle.xmlInit(xml.getChild("FontStyle"));
	}

	/**
	 * fontStyle is appended through its own toString, wrapped in braces.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("format=").append(format)
		.append(", text=").append(text)
		.append(", fontStyle={").append(fontStyle).append('}');
		return sb.toString();
	}
}
