/*
 * Four output styles for getting fields. valueOf(int) maps a stored code to the constant at that
 * position, so the declaration order fixes the codes.
 */
package com.telrira.formatter.outputstyle;

public enum GetFieldsStyle {
	NATIVE_FORMAT, STRING_FORMAT, RW_TEXT_FORMAT, HTML_FORMAT;

	public static GetFieldsStyle valueOf(int ordinal) {
		for (GetFieldsStyle e : values()) {
			if (e.ordinal() == ordinal)
				return e;
		}
		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}
}
