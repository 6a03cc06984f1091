package com.telrira.formatter;

import com.evsalia.util.XMLUtil;
import com.telrira.formatter.outputstyle.OutputStyle;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * The sample references and output styles, and citations written the way
 * the add-in writes them ("101/s45;103"), formatted by the library itself.
 */
public class FormatterFixture {

	/**
	 * Resources load through the class loader, so names are relative to the test classpath root.
	 */
	static Element load(String resource) throws Exception {
		return XMLUtil.getXMLRoot(FormatterFixture.class.getClassLoader().getResourceAsStream(resource));
	}

	static OutputStyle style(String resource) throws Exception {
		OutputStyle style = new OutputStyle();
		style.xmlInit(load(resource));
		return style;
	}

	/** A body citation, as the add-in writes it: "101/s45;103". */
	static String[] body(String ids) {
		// Layout read by formatter(): [CitationLocation name, flag as text, ids].
		return new String[] { "BODY", "false", ids };
	}

	/** A footnote citation with other text. */
	static String[] footnote(String ids) {
		return new String[] { "FOOTNOTE", "true", ids };
	}

	/** Formats the citations with fresh references, one object per id, as a request has them. */
	static FormatterResults format(OutputStyle style, Options options, String[]... citations) throws Exception {
		return formatter(style, options, citations).format();
	}

	/** A formatter set up with the style, the options and the citations. */
	static Formatter formatter(OutputStyle style, Options options, String[]... citations) throws Exception {
		Map<String, Reference> references = new HashMap<String, Reference>();
		// references.xml is parsed again on every call, so each run gets new Reference objects,
		// one per id.
		for (Element xml : load("references.xml").getChildren()) {
			Reference reference = new Reference();
			reference.xmlInit(xml);
			references.put(reference.getId(), reference);
		}
		List<Citation> list = new ArrayList<Citation>();
		for (String[] citation : citations) {
			List<CitedReference> citedReferences = new ArrayList<CitedReference>();
			// ';' splits the cited references and '/' splits an id from its switches. A switch's
			// first character is its letter and the rest its text. So "s45" gives 's' and "45",
			// and "o" gives 'o' and null.
			for (String cited : citation[2].split(";")) {
				String[] parts = cited.split("/");
				List<CitedReferenceSwitch> switches = new ArrayList<CitedReferenceSwitch>();
				for (int i = 1; i < parts.length; i++) {
					switches.add(new CitedReferenceSwitch(CitationSwitch.valueOf(parts[i].charAt(0)),
							parts[i].length() > 1 ? parts[i].substring(1) : null));
				}
				CitedReference citedReference = new CitedReference(references.get(parts[0]),
						switches.toArray(new CitedReferenceSwitch[switches.size()]));
				// Citation order is the position in the citation, counting from 0.
				citedReference.setCitationOrder(citedReferences.size());
				citedReferences.add(citedReference);
			}
			list.add(new Citation(citedReferences, CitationLocation.valueOf(citation[0]), Boolean.parseBoolean(citation[1])));
		}
		Preferences preferences = new Preferences();
		preferences.setLocale(new ULocale("en"));
		// English preferences are set on each call, so the expected strings stay English.
		Preferences.set(preferences);
		Formatter formatter = new Formatter();
		formatter.setCitations(list);
		formatter.setOutputStyle(style);
		formatter.setOptions(options);
		return formatter;
	}

	/** Each citation's HTML, left to right. */
	static List<String> citations(FormatterResults results) {
		List<String> html = new ArrayList<String>();
		for (com.telrira.formatter.text.FormattedText citation : results.getFormatedCitations()) {
			// Null entries are kept so list indices still match citation positions.
			html.add(citation == null ? null : citation.toHTML(TextDirection.LTR, false));
		}
		return html;
	}

	static String bibliography(FormatterResults results) {
		return results.getFormatedReferences().toHTML(TextDirection.LTR, false);
	}
}
