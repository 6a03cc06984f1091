package com.telrira.bibliotech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrira.bibliotech.local.SortOption;
import com.telrira.bibliotech.local.model.ReferenceDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class LocalStorageGatewayTest {

	@ClassRule
	public static TestEnvironment.Stub stub = new TestEnvironment.Stub();

	@BeforeClass
	public static void setUp() throws Exception {
		// The login returns the session token that the sync needs; the store is filled only here,
		// once for the class.
		LocalStorageGateway.syncData(TestEnvironment.login());
	}

	@Test
	public void referencesAreListedSortedSearchedAndPaged() throws Exception {
		// The first page of three, ascending by primary author; the next line shows that a sort
		// named by a plain string gives the same page.
		assertEquals(Arrays.asList("102", "103", "105"), ids(LocalStorageGateway.getReferences(SortOption.PRIMARY_AUTHOR, true, null, 0, 3)));
		assertEquals(Arrays.asList("102", "103", "105"), ids(LocalStorageGateway.getReferences("COLLATED_AUTHOR", true, null, 0, 3)));
		// Descending by year with offset 0 and limit 2 gives only the first two of the five.
		assertEquals(Arrays.asList("103", "105"), ids(LocalStorageGateway.getReferences(SortOption.PUB_YEAR, false, null, 0, 2)));
		// getLocalReferences has no paging; here the descending collated title order is the exact
		// reverse of the ascending primary one.
		assertEquals(Arrays.asList("103", "101", "102", "104", "105"), ids(LocalStorageGateway.getLocalReferences(SortOption.PRIMARY_TITLE, true, null)));
		assertEquals(Arrays.asList("105", "104", "102", "101", "103"), ids(LocalStorageGateway.getLocalReferences(SortOption.COLLATED_TITLE, false, null)));

		// A search for smith matches three references, and 103 is the third in year order, so
		// offset 2 with limit 5 leaves only 103 on the next line.
		assertEquals("103", ids(LocalStorageGateway.getLocalReferences(SortOption.PUB_YEAR, true, "smith")).get(2));
		assertEquals(Arrays.asList("103"), ids(LocalStorageGateway.getReferences(SortOption.PUB_YEAR, true, "smith", 2, 5)));
		assertEquals(3, LocalStorageGateway.getSearchCount("smith"));
		assertEquals(5, LocalStorageGateway.getReferenceCount());

		// Only 104 is filed in no folder; folder references are looked up by the folder's full
		// name.
		assertEquals(Arrays.asList("104"), ids(LocalStorageGateway.getTopLevelReferences(0, 10)));
		// Reading list gives only its own references, 102 and 105; 103 is filed in its subfolder
		// Genetics and is not included.
		assertEquals(Arrays.asList("102", "105"), ids(LocalStorageGateway.getFolderReferences("Reading list", 0, 10)));
		assertEquals(Arrays.asList("101", "102", "103", "104", "105"), ids(LocalStorageGateway.getLocalReferenceListAsXML()));
		assertTrue(LocalStorageGateway.getLocalReferenceAsXML("101").contains("<t1>Molecular Mechanisms of Cell Division in Yeast</t1>"));
		// The periodical names of all five references, ascending; the two references without one
		// give null, which sorts first.
		assertEquals(Arrays.asList(null, null, "Journal of Cell Biology", "Journal of Cell Biology", "Nature Reviews Genetics"),
				ReferenceDTO.getSortedReferencesByPeriodicalAsc());
	}

	@Test
	public void foldersFormATreeWithCountsAndReferences() throws Exception {
		// Subfolders nest inside their parents' elements, and full-name joins the path with ///.
		assertEquals("<root><folder name=\"Reading list\" full-name=\"Reading list\"><folder name=\"Genetics\" full-name=\"Reading list///Genetics\" />"
				+ "</folder><folder name=\"Thesis\" full-name=\"Thesis\" /></root>", LocalStorageGateway.getFoldersAsXML());
		// ref-count counts only a folder's own references: Reading list has 2 though Genetics adds
		// 1 more, and the root's 1 is the unfiled 104.
		assertEquals("<root ref-count=\"1\"><folder name=\"Reading list\" full-name=\"Reading list\" ref-count=\"2\"><folder name=\"Genetics\" "
				+ "full-name=\"Reading list///Genetics\" ref-count=\"1\" /></folder><folder name=\"Thesis\" full-name=\"Thesis\" ref-count=\"1\" />"
				+ "</root>", LocalStorageGateway.getFoldersWithCountsAsXML());
		// The full list puts each folder's references inside its element, after its attributes.
		String tree = LocalStorageGateway.getLocalFolderListAsXML();
		assertTrue(tree, tree.contains("full-name=\"Reading list///Genetics\" ref-count=\"1\"><reference id=\"103\">"));
		assertTrue(tree, tree.contains("full-name=\"Thesis\" ref-count=\"1\"><reference id=\"101\">"));
	}

	@Test
	public void theFullViewShowsTheLabelledFieldsOfTheType() throws Exception {
		// The full view is table rows that pair each labelled field of the reference's type with
		// its value.
		String html = LocalStorageGateway.getFullViewHTML("101");
		assertTrue(html, html.contains("<td class=\"full-view-label\">Periodical, Full</td><td class=\"full-view-value\">Journal of Cell Biology</td>"));
		assertTrue(html, html.contains("<td class=\"full-view-label\">Authors, Primary</td><td class=\"full-view-value\">Smith, John A.; Jones, Mary; Brown, K. L.</td>"));
		assertFalse(html, html.contains("Abstract"));
		// Of a value's markup only its inline formatting tags are shown as such.
		assertTrue(html, html.contains("<td class=\"full-view-value\">mitosis; yeast; size &lt; 10 &amp; <i>in vitro</i></td>"));
	}

	@Test
	public void recentlyUsedReferencesComeNewestFirst() throws Exception {
		// The 5 ms pauses give each mark a later time than the one before; the array overload is
		// called with one id at a time.
		for (String id : new String[] { "105", "104", "103", "101" }) {
			LocalStorageGateway.setReferenceAsRecentlyUsed(new String[] { id });
			Thread.sleep(5);
		}
		// The list overload marks 102 last, so it leads, and the array-marked ids follow in the
		// reverse of their marking order.
		LocalStorageGateway.setReferenceAsRecentlyUsed(Arrays.asList("102"));
		assertEquals(Arrays.asList("102", "101", "103", "104", "105"), ids(LocalStorageGateway.getRecentlyUsedReferences()));
	}

	@Test
	public void eachStyleListHoldsTheStylesOfItsKind() throws Exception {
		// Style lists use the outputstyle element, which ids also matches; style 2 is user
		// specific and style 1 site specific, while both are favourite and popular.
		assertEquals(Arrays.asList("1", "2"), ids(LocalStorageGateway.getLocalOutputStyleListAsXML()));
		assertEquals(Arrays.asList("1", "2"), ids(LocalStorageGateway.getFavoriteOutputStyles()));
		assertEquals(Arrays.asList("1", "2"), ids(LocalStorageGateway.getPopularOutputStyles()));
		assertEquals(Arrays.asList("2"), ids(LocalStorageGateway.getUserSpecificOutputStyles()));
		assertEquals(Arrays.asList("1"), ids(LocalStorageGateway.getSiteSpecificOutputStyles()));
		assertTrue(LocalStorageGateway.getLocalOutputStyleAsXML(1).contains("<Name>Sample Author-Date</Name>"));
		// Only style 2 is listed afterwards, as no other style is marked in this class.
		LocalStorageGateway.setOutputStyleAsRecentlyUsed(2);
		assertEquals(Arrays.asList("2"), ids(LocalStorageGateway.getRecentlyUsedOutputStyles()));
	}

	@Test
	public void languageAndPreferencesAreStoredAndReadBack() throws Exception {
		assertTrue(LocalStorageGateway.getLanguagesXML().contains("<language code=\"de\" name=\"Deutsch\" />"));
		assertEquals("en", LocalStorageGateway.getLanguage());
		LocalStorageGateway.setLanguage("de");
		assertEquals("de", LocalStorageGateway.getLanguage());
		assertEquals("Zeitschriftenartikel", LocalStorageGateway.getReferenceTypeLabel(1));
		// With false, the German type label stays after switching to English; the one-argument
		// call below brings the English label back.
		LocalStorageGateway.setLanguage("en", false);
		assertEquals("Zeitschriftenartikel", LocalStorageGateway.getReferenceTypeLabel(1));
		LocalStorageGateway.setLanguage("en");
		assertEquals("Journal Article", LocalStorageGateway.getReferenceTypeLabel(1));

		// Folder auto-sync starts on and instant formatting starts off; each setter's value is
		// read back by its getter.
		assertTrue(LocalStorageGateway.getAutoSyncFoldersPreference());
		LocalStorageGateway.setAutoSyncFoldersPreference(false);
		assertFalse(LocalStorageGateway.getAutoSyncFoldersPreference());
		assertFalse(LocalStorageGateway.getInstantFormatPreference());
		LocalStorageGateway.setInstantFormatPreference(true);
		assertTrue(LocalStorageGateway.getInstantFormatPreference());
		assertEquals("alice", LocalStorageGateway.getUsername());
	}

	@Test
	public void referenceTypesHaveTheirLabelsAndFieldLabels() throws Exception {
		// Type ids come as longs in ascending order, with gaps.
		assertEquals(Arrays.asList(0L, 1L, 3L, 4L, 5L, 10L), LocalStorageGateway.getReferenceTypeIds());
		assertEquals("Book, Whole", LocalStorageGateway.getReferenceTypeLabel(3));
		String labels = LocalStorageGateway.getReferenceTypeFieldLabels(1);
		// Field labels come as reference XML whose rt element carries the type ordinal, with each
		// label in an element named by its field code; an unknown type gives null.
		assertTrue(labels, labels.startsWith("<reference><rt typeOrd=\"1\""));
		assertTrue(labels, labels.contains(">Periodical, Full</jf>"));
		assertNull(LocalStorageGateway.getReferenceTypeFieldLabels(99));
	}

	/** The ids of the references, or output styles, in the order listed. */
	static List<String> ids(String xml) {
		List<String> ids = new ArrayList<String>();
		// The pattern matches the opening tags of both lists, so one helper serves references and
		// output styles; only numeric ids match.
		Matcher m = Pattern.compile("<(?:reference|outputstyle) id=\"(\\d+)\"").matcher(xml);
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}
}
