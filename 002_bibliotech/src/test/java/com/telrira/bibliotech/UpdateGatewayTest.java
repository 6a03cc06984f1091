package com.telrira.bibliotech;

import static com.telrira.bibliotech.LocalStorageGatewayTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class UpdateGatewayTest {

	/** A word processor's bibliography sources: a journal article by two authors and a book. */
	private static final String SOURCES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<b:Sources xmlns:b=\"http://schemas.openxmlformats.org/officeDocument/2006/bibliography\">"
			+ "<b:Source><b:Tag>Lee20</b:Tag><b:SourceType>JournalArticle</b:SourceType><b:Author><b:Author><b:NameList>"
			+ "<b:Person><b:Last>Lee</b:Last><b:First>Anna</b:First></b:Person>"
			+ "<b:Person><b:Last>Kim</b:Last><b:First>Min</b:First><b:Middle>J.</b:Middle></b:Person>"
			+ "</b:NameList></b:Author></b:Author><b:Title>Cell cycle control</b:Title><b:JournalName>Cell Reports</b:JournalName>"
			+ "<b:Year>2020</b:Year><b:Volume>4</b:Volume><b:Pages>10-20</b:Pages></b:Source>"
			+ "<b:Source><b:Tag>Ode18</b:Tag><b:SourceType>Book</b:SourceType><b:Author><b:Author><b:NameList>"
			+ "<b:Person><b:Last>Ode</b:Last><b:First>Ruth</b:First></b:Person></b:NameList></b:Author></b:Author>"
			+ "<b:Title>Genome biology</b:Title><b:Publisher>Oxford Press</b:Publisher><b:City>Oxford</b:City><b:Year>2018</b:Year>"
			+ "</b:Source></b:Sources>";

	@ClassRule
	public static TestEnvironment.Stub stub = new TestEnvironment.Stub();

	private String token;

	@Before
	public void syncedStore() throws Exception {
		LoginGateway.logout();
		token = TestEnvironment.login();
		LocalStorageGateway.syncData(token);
	}

	@Test
	public void uploadedReferencesAreInTheStoreWithTheirFolders() throws Exception {
		int count = LocalStorageGateway.getReferenceCount();
		// Both named folders are created and receive the same two new references, and the & in a
		// name is kept as written.
		UpdateGateway.uploadWordReferences(token, SOURCES, new String[] { "Imported", "Notes & Drafts" });
		assertEquals(count + 2, LocalStorageGateway.getReferenceCount());
		List<String> imported = ids(LocalStorageGateway.getFolderReferences("Notes & Drafts", 0, 10));
		assertEquals(imported, ids(LocalStorageGateway.getFolderReferences("Imported", 0, 10)));
		assertEquals(2, imported.size());
		String article = LocalStorageGateway.getLocalReferenceAsXML(imported.get(0));
		// Each author becomes an a1 field written as last name, comma, first and middle name,
		// before the year and title fields.
		assertTrue(article, article.contains("<a1>Lee, Anna</a1><a1>Kim, Min J.</a1><yr>2020</yr><t1>Cell cycle control</t1>"));

		int topLevel = ids(LocalStorageGateway.getTopLevelReferences(0, 100)).size();
		// Without folders, the two new references are unfiled, so the top level grows by two.
		UpdateGateway.uploadWordReferences(token, SOURCES);
		assertEquals(topLevel + 2, ids(LocalStorageGateway.getTopLevelReferences(0, 100)).size());
		// The same sources are uploaded, with 1001 as the third argument; filed in Imported, they
		// grow that folder from 2 to 4.
		UpdateGateway.uploadReferences(token, SOURCES, 1001, new String[] { "Imported" });
		assertEquals(4, ids(LocalStorageGateway.getFolderReferences("Imported", 0, 10)).size());
		UpdateGateway.uploadReferences(token, SOURCES, 1001);
		// Four uploads of two sources add eight references, one Genome biology book each, so the
		// search finds four.
		assertEquals(count + 8, LocalStorageGateway.getReferenceCount());
		assertEquals(4, LocalStorageGateway.getSearchCount("Genome biology"));

		assertSameAfterAFreshSync();
	}

	@Test
	public void documentFoldersAreMadeUniqueFilledAndRenamed() throws Exception {
		// Document folders go under Documents, with the full name joined by ///; a name already
		// taken gets (1) appended.
		assertEquals("Documents///Paper", UpdateGateway.createDocumentFolder(token, "Paper"));
		assertEquals("Documents///Paper(1)", UpdateGateway.createDocumentFolder(token, "Paper", new String[] { "101", "102" }));
		assertEquals(Arrays.asList("101", "102"), folder("Documents///Paper(1)"));
		assertTrue(LocalStorageGateway.getFoldersAsXML().contains("<folder name=\"Paper\" full-name=\"Documents///Paper\" />"));

		// An empty name gives null.
		assertNull(UpdateGateway.updateDocumentFolder(token, "", null, new String[] { "103" }));
		String report = UpdateGateway.updateDocumentFolder(token, "Report", null, new String[] { "103" });
		assertEquals("Documents///Report", report);
		// An update replaces the folder's references rather than adding to them: after
		// syncReferences, 103 is gone and only 104 and 105 remain.
		assertEquals(report, UpdateGateway.updateDocumentFolder(token, "Report", report, new String[] { "104", "105" }));
		LocalStorageGateway.syncReferences(token);
		assertEquals(Arrays.asList("104", "105"), folder(report));

		// A new name moves the folder, so Report becomes Final report and now holds only 104.
		String renamed = UpdateGateway.updateDocumentFolder(token, "Final report", report, new String[] { "104" });
		assertEquals("Documents///Final report", renamed);
		// Paper is held by this folder itself and Paper(1) is also taken, so the rename ends at
		// Paper(2).
		assertEquals("Documents///Paper(2)", UpdateGateway.renameDocumentFolder(token, "Paper", "Documents///Paper"));
		// Folders and references are synced again before checking that the old names are gone.
		LocalStorageGateway.syncFolders(token);
		LocalStorageGateway.syncReferences(token);
		assertEquals(Arrays.asList("104"), folder(renamed));
		String folders = LocalStorageGateway.getFoldersAsXML();
		assertFalse(folders, folders.contains("full-name=\"Documents///Report\""));
		assertFalse(folders, folders.contains("full-name=\"Documents///Paper\""));
		assertTrue(folders, folders.contains("full-name=\"Documents///Paper(2)\""));

		assertSameAfterAFreshSync();
	}

	@Test
	public void folderEditsReachTheServerAndTheStoreAndAMissingFolderIsCreated() throws Exception {
		// Deleting a folder keeps its reference: 101, Thesis's only one, becomes top level.
		UpdateGateway.deleteFolder(token, "Thesis");
		assertFalse(LocalStorageGateway.getFoldersAsXML().contains("full-name=\"Thesis\""));
		assertTrue(ids(LocalStorageGateway.getTopLevelReferences(0, 100)).contains("101"));

		UpdateGateway.addReferencesToFolder(token, "Reading list", new String[] { "101" });
		assertEquals(Arrays.asList("101", "102", "105"), folder("Reading list"));
		// Removing 101 and 102 from 101, 102 and 105 leaves only 105.
		UpdateGateway.removeReferencesFromFolder(token, "Reading list", new String[] { "101", "102" });
		assertEquals(Arrays.asList("105"), folder("Reading list"));

		// Adding to a folder that doesn't exist creates it, keeping #, & and % in its name.
		UpdateGateway.addReferencesToFolder(token, "C# & 50% notes", new String[] { "103" });
		assertEquals(Arrays.asList("103"), folder("C# & 50% notes"));
		// A removal also creates the named folder, which is left with no references.
		UpdateGateway.removeReferencesFromFolder(token, "Empty + new", new String[] { "103" });
		assertTrue(LocalStorageGateway.getFoldersWithCountsAsXML().contains("full-name=\"Empty + new\" ref-count=\"0\""));

		assertSameAfterAFreshSync();
	}

	/** The ids of a folder's references, sorted. */
	private static List<String> folder(String name) throws Exception {
		// Sorting makes the check independent of the order the folder lists its references.
		List<String> ids = ids(LocalStorageGateway.getFolderReferences(name, 0, 100));
		Collections.sort(ids);
		return ids;
	}

	/** What the stand-in holds, as a fresh sync brings it, is what the store held. */
	private void assertSameAfterAFreshSync() throws Exception {
		// The lists are taken before the logout empties the store and are compared with those that
		// the fresh login and sync bring.
		String references = LocalStorageGateway.getLocalReferenceListAsXML();
		String folders = LocalStorageGateway.getLocalFolderListAsXML();
		LoginGateway.logout();
		LocalStorageGateway.syncData(TestEnvironment.login());
		assertEquals(references, LocalStorageGateway.getLocalReferenceListAsXML());
		assertEquals(folders, LocalStorageGateway.getLocalFolderListAsXML());
	}
}
