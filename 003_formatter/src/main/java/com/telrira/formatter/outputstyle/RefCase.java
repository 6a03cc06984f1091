package com.telrira.formatter.outputstyle;

public enum RefCase {
	NONE,
	UPPER_CASE,
	LOWER_CASE,
	TITLE_CASE,
	SENTENCE_CASE;
	
	/**
	 * Looks up the constant whose ordinal() equals the given number.
	 */
	public static RefCase valueOf(int ordinal) {
		for (RefCase e : RefCase.values()) {
			if (e.ordinal() == ordinal) {
				return e;
			}
		}
		
		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}

}
