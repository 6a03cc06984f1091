/*
 * Parses a citation field in which both references carry /o. Each cited reference takes its
 * position in the text as its citation order, 0 then 1. The citation is then formatted with the
 * author-date style and must keep that written order.
 */
package com.telrira.bibliotech.formatter;

import static org.junit.Assert.assertEquals;

import com.evsalia.util.XMLUtil;
import com.ibm.icu.util.ULocale;
import com.telrira.formatter.Citation;
import com.telrira.formatter.Formatter;
import com.telrira.formatter.Preferences;
import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.OutputStyle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CitationParserTest {

	@Test
	public void citedReferencesKeepTheOrderTheyAreWrittenIn() throws Exception {
		Map<String, Reference> loaded = new HashMap<String, Reference>();
		// The map keys must match the ids written in the citation text, since parsing looks
		// references up by them.
		loaded.put("101", reference("<reference><id>101</id><rt typeOrd=\"1\"/><a1>Smith, John A.</a1><yr>2001</yr></reference>"));
		loaded.put("103", reference("<reference><id>103</id><rt typeOrd=\"1\"/><a1>Chen, Wei</a1><yr>2010</yr></reference>"));
		Citation citation = CitationParser.parseCitation("{{101/o;103/o}}", "body", false, loaded);
		assertEquals(0, citation.getCitedReferences().get(0).getCitationOrder());
		assertEquals(1, citation.getCitedReferences().get(1).getCitationOrder());

		// The author-date style sorts by author, unless the order is forced.
		OutputStyle style = new OutputStyle();
		style.xmlInit(XMLUtil.getXMLRoot(ClassLoader.getSystemResourceAsStream("style-author-date.xml")));
		Preferences preferences = new Preferences();
		preferences.setLocale(new ULocale("en"));
		// English preferences are installed before formatting, so the run uses that locale.
		Preferences.set(preferences);
		Formatter formatter = new Formatter();
		formatter.setCitations(Collections.singletonList(citation));
		formatter.setOutputStyle(style);
		// Smith comes first only because of /o; by author alone Chen, 2010 would lead.
		assertEquals("(Smith, 2001; Chen, 2010)", formatter.format().getFormatedCitations().get(0).toString());
	}

	private static Reference reference(String xml) throws Exception {
		Reference reference = new Reference();
		reference.xmlInit(XMLUtil.getXMLRoot(xml));
		return reference;
	}
}
