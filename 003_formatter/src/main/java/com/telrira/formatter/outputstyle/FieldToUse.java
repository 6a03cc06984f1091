/*
 * Four choices between a field's abbreviated and full form. valueOf(int) maps a stored code to the
 * constant at that position and throws IllegalArgumentException for any other code.
 */
package com.telrira.formatter.outputstyle;

public enum FieldToUse {
	ABBREVIATED_IF_PRESENT, FULL_IF_PRESENT, ABBREVIATED_ONLY, FULL_ONLY;

	public static FieldToUse valueOf(int ordinal) {
		for (FieldToUse e : values()) {
			if (e.ordinal() == ordinal)
				return e;
		}
		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}
}
