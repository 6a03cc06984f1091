/*
 * Pins down documentWasRenamed. The part after /// is compared with the document name once a
 * trailing (n) is dropped, and with no /// the whole name is compared. " 2" is not stripped, and
 * an empty tail or a null name counts as not renamed.
 */
package com.telrira.bibliotech.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TelriraFoldersTest {

	@Test
	public void aDocumentWasRenamedWhenItsFolderNameWithoutNumberDiffers() {
		assertFalse(TelriraFolders.documentWasRenamed("Paper", "Documents///Paper"));
		assertFalse(TelriraFolders.documentWasRenamed("Paper", "Documents///Paper(2)"));
		assertTrue(TelriraFolders.documentWasRenamed("Thesis", "Documents///Paper(2)"));
		assertTrue(TelriraFolders.documentWasRenamed("Paper", "Documents///Paper 2"));
		assertFalse(TelriraFolders.documentWasRenamed("Paper", "Paper"));
		assertFalse(TelriraFolders.documentWasRenamed("Paper", "Paper(1)"));
		assertTrue(TelriraFolders.documentWasRenamed("Paper", "Notes"));
		assertFalse(TelriraFolders.documentWasRenamed("Paper", "Documents///"));
		assertFalse(TelriraFolders.documentWasRenamed("Paper", null));
	}
}
