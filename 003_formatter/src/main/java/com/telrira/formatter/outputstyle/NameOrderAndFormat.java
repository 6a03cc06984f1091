/*
 * Enumerates name layouts and maps a stored integer ordinal back to its constant.
 */
package com.telrira.formatter.outputstyle;

public enum NameOrderAndFormat {
	FIRST_MIDDLE_LAST,
	LAST_COMA_FIRST_MIDDLE,
	LAST_FIRST_MIDDLE,
	LAST,
	LAST_COMA_SPACE_FIRST_MIDDLE;

	/**
	 * Out-of-range input, such as 5, throws IllegalArgumentException.
	 */
	public static NameOrderAndFormat valueOf(int ordinal) {
		for (NameOrderAndFormat e : values()) {
			if (e.ordinal() == ordinal) {
				return e;
			}
		}

		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}

}
