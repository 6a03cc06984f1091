package com.telrira.formatter.outputstyle;

public enum PagesFormat {
	FULL,
	ABBREVIATED,
	START_PAGE_ONLY;
	/**
	 * Looks up the constant whose ordinal() equals the given number.
	 */
	public static PagesFormat valueOf(int ordinal) {
		for (PagesFormat e : PagesFormat.values()) {
			if (e.ordinal() == ordinal) {
				return e;
			}
		}
		
		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}

}
