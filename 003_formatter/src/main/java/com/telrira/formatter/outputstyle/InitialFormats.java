/*
 * Six initial formats. valueOf(int) maps a stored code to the constant at that position, so the
 * declaration order fixes the codes.
 */
package com.telrira.formatter.outputstyle;

public enum InitialFormats {
	FIRST_MIDDLE, FIRST_M_DOT, F_DOT_SPACE_M_DOT, F_DOT_M_DOT, F_SPACE_M, FM;

	public static InitialFormats valueOf(int ordinal) {
		for (InitialFormats e : values()) {
			if (e.ordinal() == ordinal)
				return e;
		}
		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}
}
