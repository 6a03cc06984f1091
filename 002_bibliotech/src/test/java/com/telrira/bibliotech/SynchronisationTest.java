package com.telrira.bibliotech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.TransJob;
import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.remote.TelriraFolders;
import com.telrira.bibliotech.util.BibliotechVersion;
import com.telrira.bibliotech.util.BibliotechVersion.SchemaChange;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class SynchronisationTest {

	private String token;

	@ClassRule
	public static TestEnvironment.Stub stub = new TestEnvironment.Stub();

	@Before
	public void emptyStore() throws Exception {
		// The logout leaves no references, folders, styles, languages or types, so each test
		// starts from an empty store.
		LoginGateway.logout();
		token = TestEnvironment.login();
	}

	@Test
	public void aFullSyncFillsTheStoreAndTheNextBringsTheServersChanges() throws Exception {
		LocalStorageGateway.downloadData(token);
		assertEquals(5, LocalStorageGateway.getReferenceCount());
		assertTrue(LocalStorageGateway.getFoldersAsXML().contains("full-name=\"Reading list///Genetics\""));
		assertTrue(LocalStorageGateway.getLanguagesXML().contains("code=\"de\""));
		assertEquals("en", BibliotechProperties.getPropertyValue("locale"));
		assertEquals("Journal Article", LocalStorageGateway.getReferenceTypeLabel(1));
		assertTrue(LocalStorageGateway.getLocalOutputStyleListAsXML().contains("<outputstyle id=\"2\""));

		// These server-side changes, made directly and through the folder API, are what the next
		// sync must bring.
		TestEnvironment.stub.getData().deleteReference("104");
		TestEnvironment.stub.getData().removeOutputStyle(2);
		TelriraFolders.addReferencesToFolder(token, "Thesis", Arrays.asList("102"));
		// A sync after the download brings deletions as well as additions: 104 and style 2 vanish,
		// and 102 joins Thesis.
		LocalStorageGateway.syncData(token);
		assertEquals(4, LocalStorageGateway.getReferenceCount());
		assertNull(LocalStorageGateway.getLocalReferenceAsXML("104"));
		assertTrue(LocalStorageGateway.getFolderReferences("Thesis", 0, 10).contains("<reference id=\"102\">"));
		assertFalse(LocalStorageGateway.getLocalOutputStyleListAsXML().contains("<outputstyle id=\"2\""));
	}

	@Test
	public void eachPartialSyncRefreshesItsPartOnly() throws Exception {
		LocalStorageGateway.syncFolders(token);
		assertTrue(LocalStorageGateway.getFoldersAsXML().contains("full-name=\"Thesis\""));
		assertEquals(0, LocalStorageGateway.getReferenceCount());
		LocalStorageGateway.syncReferences(token);
		int count = LocalStorageGateway.getReferenceCount();
		assertTrue(count >= 4);
		LocalStorageGateway.downloadAllReferences(token);
		// A full download after the sync leaves the count unchanged and adds no duplicates.
		assertEquals(count, LocalStorageGateway.getReferenceCount());
		assertFalse(LocalStorageGateway.getLocalOutputStyleListAsXML().contains("<outputstyle "));
		LocalStorageGateway.syncOutputStyles(token);
		assertTrue(LocalStorageGateway.getLocalOutputStyleListAsXML().contains("<outputstyle id=\"1\""));
		assertFalse(LocalStorageGateway.getLanguagesXML().contains("<language "));
		LocalStorageGateway.downloadLanguages(token);
		assertTrue(LocalStorageGateway.getLanguagesXML().contains("code=\"de\""));
		// Reference types come only from downloadRefTypeAndFieldLabels, and none of the calls
		// above brings them.
		assertTrue(LocalStorageGateway.getReferenceTypeIds().isEmpty());
		LocalStorageGateway.downloadRefTypeAndFieldLabels(token);
		assertEquals("Book, Whole", LocalStorageGateway.getReferenceTypeLabel(3));
	}

	@Test
	public void anOlderStoreIsUpgradedByTheNeededChanges() throws Exception {
		LocalStorageGateway.syncData(token);
		int count = LocalStorageGateway.getReferenceCount();

		// A store from before 4.2 kept numeric reference ids, and no field labels with the types.
		String schema = sql("select sql from sqlite_master where name = 'Reference'");
		// Reference is rebuilt with an integer id by renaming it, creating it from the edited
		// saved SQL, copying its rows and dropping the old table; Reference_Type is re-created
		// with only an ordinal and a label.
		sql("ALTER TABLE Reference RENAME TO old_reference", schema.replace("id varchar(255)", "id integer"),
				"INSERT INTO Reference SELECT * FROM old_reference", "DROP TABLE old_reference", "DROP TABLE Reference_Type",
				"CREATE TABLE Reference_Type (type_ord int not null primary key, type_label varchar(255))");
		BibliotechProperties.setPropertyValue("version", "4.1.0.0");
		assertEquals(EnumSet.of(SchemaChange.REFERENCE_TYPES, SchemaChange.REFERENCE_ID_TYPE), BibliotechVersion.neededSchemaChanges());
		assertFalse(LocalStorageGateway.isDBSchemaCurrent());
		LocalStorageGateway.updateDBSchema();
		assertTrue(LocalStorageGateway.isDBSchemaCurrent());
		// The upgrade restores the exact saved CREATE statement and keeps the reference count.
		assertEquals(schema, sql("select sql from sqlite_master where name = 'Reference'"));
		assertEquals(count, LocalStorageGateway.getReferenceCount());
		// The re-created type table holds no field labels, so they are downloaded again.
		LocalStorageGateway.downloadRefTypeAndFieldLabels(token);
		assertTrue(LocalStorageGateway.getReferenceTypeFieldLabels(1).contains(">Periodical, Full</jf>"));

		// Older than every change: all is re-created, and the data synchronised again.
		BibliotechProperties.setPropertyValue("version", "4.0.0.5");
		assertEquals(EnumSet.of(SchemaChange.REFERENCE_TYPES, SchemaChange.PROPERTIES, SchemaChange.REFERENCE_ID_TYPE),
				BibliotechVersion.neededSchemaChanges());
		BibliotechProperties.setPropertyValue("version", "3.9");
		LocalStorageGateway.updateDBSchema();
		assertTrue(LocalStorageGateway.isDBSchemaCurrent());
		// The session token survives the re-creation, and references, folders and styles return
		// from the re-sync.
		assertEquals(token, LoginGateway.getUserToken());
		assertEquals(count, LocalStorageGateway.getReferenceCount());
		assertTrue(LocalStorageGateway.getFoldersAsXML().contains("full-name=\"Thesis\""));
		assertTrue(LocalStorageGateway.getLocalOutputStyleListAsXML().contains("<outputstyle id=\"1\""));
	}

	/** Runs the statements in one transaction and gives the first column of the last one's first row. */
	private static String sql(final String... statements) throws Exception {
		// complete waits for the job and returns its result.
		return SQLiteAPI.getQueue().execute(new TransJob<String>() {
			@Override
			protected String trans(SQLiteConnection db) throws Throwable {
				String value = null;
				for (String statement : statements) {
					SQLiteStatement st = db.prepare(statement);
					// Each statement takes one step, which runs a statement without rows to
					// completion and leaves null as the value.
					value = st.step() ? st.columnString(0) : null;
					st.dispose();
				}
				return value;
			}
		}).complete();
	}
}
