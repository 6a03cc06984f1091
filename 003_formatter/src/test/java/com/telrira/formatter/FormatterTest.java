/*
 * Formats the sample references with the author-date and numbered styles through FormatterFixture
 * and checks the exact HTML of the citations and the bibliography. Citations are written as ids
 * joined by semicolons, each followed by /switch letters with optional text. Several tests change
 * a style or the Options before formatting. The fixture installs Preferences globally on every
 * call, and one test changes the JVM default Locale, so such state reaches later code unless it is
 * restored.
 */
package com.telrira.formatter;

import static com.telrira.formatter.FormatterFixture.bibliography;
import static com.telrira.formatter.FormatterFixture.body;
import static com.telrira.formatter.FormatterFixture.citations;
import static com.telrira.formatter.FormatterFixture.footnote;
import static com.telrira.formatter.FormatterFixture.format;
import static com.telrira.formatter.FormatterFixture.formatter;
import static com.telrira.formatter.FormatterFixture.style;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrira.formatter.outputstyle.OutputStyle;
import com.telrira.formatter.outputstyle.RepeatedConsecutiveFormat;
import com.telrira.formatter.outputstyle.SpecialCiteHandling;
import com.telrira.formatter.text.FormattedText;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class FormatterTest {

	/**
	 * The start of each author-date bibliography paragraph: a hanging indent of 30 pixels.
	 */
	private static final String HANGING = "<p style='text-indent: -30px;margin-left: 30px;'>";

	@Test
	public void authorDateCitationsAndBibliographyFollowTheStyle() throws Exception {
		// The citation is sorted by author, so Chen comes before Smith although 103 is written
		// first; s45 replaces 101's page with p. 45.
		FormatterResults results = format(style("style-author-date.xml"), new Options(), body("103;101/s45"), body("102"));
		assertEquals(Arrays.asList("(Chen &amp; Smith, 2010, p. 455; Smith et al., 2001, p. 45)", "(Adams &amp; Baker, 1999)"),
				citations(results));
		// The list is sorted by first author, Adams, Chen and then Smith, under a centred
		// References heading.
		assertEquals("<p align='center'>References</p>\n"
				+ HANGING + "Adams, R., &amp; Baker, S. T. (1999). <i>Principles of genetics </i>(3rd ed.). New York: Academic Press.</p>\n"
				+ HANGING + "Chen, W., &amp; Smith, J. A. (2010). A survey of DNA repair pathways. <i>Nature Reviews Genetics, </i><i>11</i>(7), 455-467.</p>\n"
				+ HANGING + "Smith, J. A., Jones, M., &amp; Brown, K. L. (2001). Molecular mechanisms of cell division in yeast. "
				+ "<i>Journal of Cell Biology, </i><i>12</i>(3), 123-129.</p>\n", bibliography(results));
	}

	@Test
	public void theSwitchesSuppressHideAddTextCitePagesAndForceTheOrder() throws Exception {
		// Each citation tests one switch: a hides the author, y the year and h the whole
		// reference; p and f add text before and after, s sets the cited page and o forces the
		// written order.
		FormatterResults results = format(style("style-author-date.xml"), new Options(), body("101/a;102/y"), body("102/h;103"),
				body("102/psee /f, etc."), body("103/s9"), body("101/o;103/o"), body("103;101/o"));
		// In the first citation 102/y leaves only "Adams & Baker" and 101/a only "2001, p. 123";
		// in the last, /o on 101 alone is enough to put Smith first.
		assertEquals(Arrays.asList("(Adams &amp; Baker; 2001, p. 123)", "(Chen &amp; Smith, 2010, p. 455)", "(see Adams &amp; Baker, 1999, etc.)",
				"(Chen &amp; Smith, 2010, p. 9)", "(Smith et al., 2001, p. 123; Chen &amp; Smith, 2010, p. 455)",
				"(Smith et al., 2001, p. 123; Chen &amp; Smith, 2010, p. 455)"), citations(results));
		assertTrue(bibliography(results).contains("Adams, R., &amp; Baker, S. T. (1999)"));
	}

	@Test
	public void repeatedFootnotesBecomeIbidOrAShortForm() throws Exception {
		// A footnote repeating the previous source becomes Ibid., even though s126 names a
		// different page; each first mention is written in full.
		FormatterResults results = format(style("style-author-date.xml"), new Options(), footnote("101/s125"), footnote("101/s126"),
				footnote("102"), footnote("105/s1001"));
		assertEquals(Arrays.asList("John A. Smith, Mary Jones, and K. L. Brown, <i>Molecular Mechanisms of Cell Division in Yeast </i>(2001), 125",
				"<i>Ibid.</i>", "Robert Adams and Susan T. Baker, <i>Principles of Genetics </i>(1999)",
				"Ruth Ode, <i>The lac Operon Takes Up H<sub>2</sub>O &lt;s&gt; Fast </i>(2005), 1001"), citations(results));
		// With 102 in between, the third footnote is not consecutive, so 101 comes out in its
		// short form with surnames and page 127.
		results = format(style("style-author-date.xml"), new Options(), footnote("101/s125"), footnote("102"), footnote("101/s127"), footnote("105"));
		assertEquals("Smith, Jones, and Brown, , 127", citations(results).get(2));
		// Without /s, the footnote for 105 ends with the reference's own pages.
		assertTrue(citations(results).get(3).endsWith("(2005), 1000-12"));
	}

	@Test
	public void theSameAuthorsAndYearGetYearLettersExceptInNumberedStyles() throws Exception {
		// Letters follow bibliography order: 104 (Smith, Green, White) sorts before 101 (Smith,
		// Jones, Brown), so 104 is 2001a and is cited first.
		FormatterResults results = format(style("style-author-date.xml"), new Options(), body("101;104"));
		assertEquals("(Smith et al., 2001a, p. 301; Smith et al., 2001b, p. 123)", citations(results).get(0));
		assertTrue(bibliography(results).contains("White, A. (2001a)"));

		OutputStyle numbered = style("style-numbered.xml");
		// Ranges are turned off, so the consecutive numbers 1, 2 and 3 print singly.
		numbered.getCitationFormat().setUsesNumberRanges(false);
		results = format(numbered, new Options(), body("101;104;102"));
		assertEquals("[1,2,3]", citations(results).get(0));
		assertFalse(bibliography(results), bibliography(results).contains("2001a"));

		// Where the citations show no authors, no author format is changed.
		OutputStyle apa = style("style-author-date.xml");
		apa.getCitationFormat().setSpecialCiteHandling(SpecialCiteHandling.APA);
		// Removing the first field format of the first reference format drops the authors from
		// these citations, leaving year and page.
		apa.getCitationFormat().getRefFormats().get(0).getFieldFormats().remove(0);
		assertEquals("(2001, p. 123; 2005, p. 88)", citations(format(apa, new Options(), body("101;106"))).get(0));
	}

	@Test
	public void numberedStylesNumberRangesAndFootnotes() throws Exception {
		// Numbers go by first citation: 103 is 1, 101 is 2, 102 is 3 and the footnote's 104 is 4.
		// The third citation, 1, 2 and 3, collapses to [1-3], and s9 does not show in numbered
		// citations.
		FormatterResults results = format(style("style-numbered.xml"), new Options(), body("103"), body("101;102"),
				body("102;103;101/s9"), footnote("104"));
		assertEquals(Arrays.asList("[1]", "[2,3]", "[1-3]", "[4]"), citations(results));
		String bibliography = bibliography(results);
		assertTrue(bibliography, bibliography.startsWith("<p style='line-height: 2;'>1. Chen W, Smith JA. A survey of DNA repair pathways. "
				+ "Nat. Rev. Genet. 2010;11(7):455-67.</p>\n"));
		assertTrue(bibliography, bibliography.contains(">4. Smith JA, Green P, White A. Spindle checkpoint control in yeast."));

		Options alphabetic = new Options();
		// ALPHA_LOWERCASE prints the first number as a.
		alphabetic.put(Options.NUMBERING, "ALPHA_LOWERCASE");
		assertEquals("[a]", citations(format(style("style-numbered.xml"), alphabetic, body("103"))).get(0));

		// A second run numbers its own references; the same page twice is one page.
		Formatter formatter = formatter(style("style-numbered.xml"), new Options(), body("103"), body("101"));
		formatter.format();
		formatter.setCitations(formatter(style("style-numbered.xml"), new Options(), body("106")).getCitations());
		results = formatter.format();
		assertEquals("[1]", citations(results).get(0));
		assertTrue(bibliography(results), bibliography(results).contains("2005;4(2):88.</p>"));
	}

	@Test
	public void marginsAreWrittenAlikeInEveryLocale() throws Exception {
		// The JVM default locale is saved and restored in finally, because other tests compare
		// text that could depend on it.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			Options margins = new Options();
			// Under German defaults a locale-aware format would write 1,50; the margin must read
			// 1.50px.
			margins.put(Options.MARGIN_RIGHT, "1.5");
			String bibliography = bibliography(format(style("style-numbered.xml"), margins, body("103")));
			assertTrue(bibliography, bibliography.contains("margin-right: 1.50px;"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theListSortCanBeChosenByCategory() throws Exception {
		Options byDate = new Options();
		// REFERENCE_DATE orders the list newest first: 2010, then 2001, then 1999.
		byDate.put(Options.LIST_SORT_CATEGORY, "REFERENCE_DATE");
		String bibliography = bibliography(format(style("style-author-date.xml"), byDate, body("102;101;103")));
		assertTrue(bibliography, bibliography.indexOf("(2010)") < bibliography.indexOf("(2001)"));
		assertTrue(bibliography, bibliography.indexOf("(2001)") < bibliography.indexOf("(1999)"));

		Options inCitationOrder = new Options();
		// CITATION_ORDER follows first citation, so Chen, cited first, precedes Adams, unlike the
		// alphabetical default.
		inCitationOrder.put(Options.LIST_SORT_CATEGORY, "CITATION_ORDER");
		bibliography = bibliography(format(style("style-author-date.xml"), inCitationOrder, body("103"), body("102")));
		assertTrue(bibliography, bibliography.indexOf("Chen") < bibliography.indexOf("Adams"));
	}

	@Test
	public void inlineTagsKeepTheirSpacesAndOnlyKnownTagsStayMarkup() throws Exception {
		// In 105's title the i and sub tags stay markup, an unknown s tag is escaped as &lt;s&gt;,
		// and the spaces around the italic word survive.
		String bibliography = bibliography(format(style("style-author-date.xml"), new Options(), body("105")));
		assertTrue(bibliography, bibliography.contains("Ode, R. (2005). The <i>lac</i> operon takes up H<sub>2</sub>O &lt;s&gt; fast."));
		// Plain text gets links: the ftp URL becomes a link, and the address with @ becomes a
		// mailto link.
		String links = new FormattedText("ftp://ftp.example.org/a.txt or jo@example.org").toHTML();
		assertTrue(links, links.contains("<a href='ftp://ftp.example.org/a.txt'") && links.contains("<a href='mailto:jo@example.org'"));
	}

	@Test
	public void aRepeatedSourceInTheBodyBeforeAnyFootnoteIsFormatted() throws Exception {
		OutputStyle style = style("style-author-date.xml");
		// REPLACE_DATA_WITH for repeated footnote sources must leave these body citations in full,
		// with their year letters b and a.
		style.getFootNoteFormat().getRepeatedSourceConsecutive().setFormat(RepeatedConsecutiveFormat.REPLACE_DATA_WITH);
		FormatterResults results = format(style, new Options(), body("101"), body("104"));
		assertEquals(Arrays.asList("(Smith et al., 2001b, p. 123)", "(Smith et al., 2001a, p. 301)"), citations(results));
	}

	@Test
	public void aRightToLeftBibliographyIsEmbeddedInItsDirection() throws Exception {
		FormatterResults results = format(style("style-numbered.xml"), new Options(), body("103"));
		// Passing RTL with true embeds neutral marks; LTR with true adds no U+202E at all.
		String html = results.getFormatedReferences().toHTML(TextDirection.RTL, true);
		// The neutral punctuation between left-to-right words is forced into the base direction.
		assertTrue(html, html.startsWith("<p style='line-height: 2;'>1\u202e. \u202cChen\u202e \u202cW"));
		assertFalse(results.getFormatedReferences().toHTML(TextDirection.LTR, true).contains("\u202e"));
	}
}
