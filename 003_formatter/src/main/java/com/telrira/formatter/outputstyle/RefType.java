/*
 * Enumerates reference kinds with GENERIC at ordinal 0; stored numbers are ordinals, so the
 * constants must keep their order.
 */
package com.telrira.formatter.outputstyle;

public enum RefType {
	GENERIC,
	JOURNAL_ARTICLE,
	ABSTRACT,
	BOOK_WHOLE,
	BOOK_SECTION,
	CONFERENCE_PROCEEDINGS,
	PATENT,
	REPORT,
	MONOGRAPH,
	DISSERTATION_THESIS,
	WEB_PAGE,
	JOURNAL_ELECTRONIC,
	NEWSPAPER_ARTICLE,
	BOOK_EDITED,
	DISSERTATION_THESIS_UNPUBLISHED,
	ARTWORK,
	VIDEO_DVD,
	MAGAZINE_ARTICLE,
	MAP,
	MOTION_PICTURE,
	MUSIC_SCORE,
	SOUND_RECORDING,
	PERSONAL_COMMUNICATION,
	GRANT,
	UNPUBLISHED_MATERIAL,
	ONLINE_DISCUSSION_FORUM_BLOGS,
	CASE_COURT_DECISIONS,
	HEARING,
	LAWS_STATUTES,
	BILLS_RESOLUTIONS,
	COMPUTER_PROGRAM;

	/**
	 * Scans all 31 constants: 1 gives JOURNAL_ARTICLE, and any number outside 0 to 30 throws
	 * IllegalArgumentException. A missing refType attribute reads as 0 and so gives GENERIC.
	 */
	public static RefType valueOf(int ordinal) {
		for (RefType e : values()) {
			if (e.ordinal() == ordinal) {
				return e;
			}
		}
		
		throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
	}

}
