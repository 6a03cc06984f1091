/*
 * Runs FormatterGateway end to end after one login and data sync for the whole class. It formats a
 * request given as a string, a request read from a file in the data folder, and a request with the
 * right-to-left option, and it also sends a request naming an unknown style. Answers are XML:
 * Citations groups of Cit elements, each with its Formated text, plus FormattedBib holding the
 * bibliography HTML.
 */
package com.telrira.bibliotech.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evsalia.util.FileUtils;
import com.evsalia.util.XMLUtil;
import com.telrira.bibliotech.LocalStorageGateway;
import com.telrira.bibliotech.TestEnvironment;
import com.telrira.bibliotech.remote.RWException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class FormatterGatewayTest {

	@ClassRule
	public static TestEnvironment.Stub stub = new TestEnvironment.Stub();

	@BeforeClass
	public static void setUp() throws Exception {
		// The format calls below rely on the local data brought in by this sync with the login's
		// token.
		LocalStorageGateway.syncData(TestEnvironment.login());
	}

	@Test
	public void aDocumentGetsItsCitationsAndBibliographyByItsStyle() throws Exception {
		Element response = XMLUtil.getXMLRoot(FormatterGateway.format(FileUtils.resourceContents("request-author-date.xml")));
		// The first Citations element holds the body citations and the second the footnotes; Cit
		// elements follow the request's order.
		List<Element> body = response.getChildren("Citations").get(0).getChildren("Cit");
		assertEquals("(Chen &amp; Smith, 2010, p. 455; Smith et al., 2001, p. 45)", body.get(0).getChildText("Formated"));
		assertEquals("(see Adams &amp; Baker, 1999)", body.get(1).getChildText("Formated"));
		List<Element> footnotes = response.getChildren("Citations").get(1).getChildren("Cit");
		// The second footnote is expected in its repeated-source form, Ibid. in italics.
		assertEquals("<i>Ibid.</i>", footnotes.get(1).getChildText("Formated"));
		assertTrue(response.getChildText("FormattedBib").startsWith("<p align='center'>References</p>\n"
				+ "<p style='text-indent: -30px;margin-left: 30px;'>Adams, R., &amp; Baker, S. T. (1999)."));

		// formatXML takes a file, so the numbered request is first written into the data folder as
		// UTF-8.
		File request = new File(TestEnvironment.dataFolder, "request.xml");
		Files.write(request.toPath(), FileUtils.resourceContents("request-numbered.xml").getBytes("UTF-8"));
		Element numbered = FormatterGateway.formatXML(request);
		assertEquals("[1-3]", numbered.getChild("Citations").getChildren("Cit").get(2).getChildText("Formated"));
		assertTrue(numbered.getChildText("FormattedBib").startsWith(
				"<p style='line-height: 2;'>1. Chen W, Smith JA. A survey of DNA repair pathways. Nat. Rev. Genet. 2010;11(7):455-67.</p>"));

		Element rightToLeft = XMLUtil.getXMLRoot(FileUtils.resourceContents("request-numbered.xml"));
		// BASE_BIB_DIR set to rtl asks for a right-to-left bibliography; with embedding on, the
		// text after the number is wrapped in U+202E and U+202C.
		rightToLeft.addContent(new Element("Option").setAttribute("name", "BASE_BIB_DIR").setAttribute("value", "rtl"));
		FormatterGateway.setRTLEmbeddingEnabled(true);
		// The embedding flag is static, so finally switches it off again whatever the assertion
		// does.
		try {
			assertTrue(XMLUtil.getXMLRoot(FormatterGateway.format(rightToLeft)).getChildText("FormattedBib").contains("1\u202e. \u202cChen"));
		} finally {
			FormatterGateway.setRTLEmbeddingEnabled(false);
		}

		try {
			// An unknown style id must surface as RWException, not as an empty answer.
			FormatterGateway.format("<FormatRequest OutputStyleID=\"99\"><Citations location=\"body\"/></FormatRequest>");
			fail("formatted by an unknown style");
		} catch (RWException expected) {
		}
	}
}
