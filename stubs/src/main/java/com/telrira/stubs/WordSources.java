/*
 * Converts one Source element into a Ref with cd and md set to the given stamp. SourceType maps
 * through TYPES to a typeOrd (0 when unknown), labelled from typeLabels or else "Generic". Author
 * and Editor names become a1 and a2 as "Last, First Middle", and Pages splits into sp and op.
 */
package com.telrira.stubs;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Stand-in for the remote reference service's MSWordSourcesXML import filter:
 * maps one b:Source of a word processor's bibliography sources document to a
 * reference. Element names are matched without their namespace.
 */
class WordSources {

	private static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
	private static final Map<String, String> FIELDS = new HashMap<String, String>();

	static {
		String[] types = { "JournalArticle", "1", "Book", "3", "BookSection", "4", "ConferenceProceedings", "5",
				"Patent", "6", "Report", "7", "InternetSite", "10", "DocumentFromInternetSite", "10",
				"ArticleInAPeriodical", "17", "Art", "15", "Film", "19", "SoundRecording", "21", "Case", "26" };
		for (int i = 0; i < types.length; i += 2) {
			TYPES.put(types[i], Integer.valueOf(types[i + 1]));
		}
		String[] fields = { "Title", "t1", "Year", "yr", "JournalName", "jf", "PeriodicalTitle", "jf", "Volume", "vo",
				"Issue", "is", "Publisher", "pb", "City", "pp", "StandardNumber", "sn", "URL", "ul", "DOI", "do",
				"Edition", "ed", "BookTitle", "t2", "ConferenceName", "t2" };
		for (int i = 0; i < fields.length; i += 2) {
			FIELDS.put(fields[i], fields[i + 1]);
		}
	}

	static StubData.Ref toReference(Element source, String id, long stamp, Element typeLabels) {
		StubData.Ref ref = new StubData.Ref();
		ref.id = id;
		ref.cd = stamp;
		ref.md = stamp;
		Integer typeOrd = TYPES.get(text(child(source, "SourceType")));
		typeOrd = typeOrd == null ? 0 : typeOrd;
		String label = "Generic";
		for (Element type : typeLabels.getChildren()) {
			if (type.getChild("rt").getAttributeValue("typeOrd").equals(String.valueOf(typeOrd))) {
				label = type.getChildText("rt");
			}
		}
		ref.fields.add(new Element("rt").setAttribute("typeOrd", String.valueOf(typeOrd)).setText(label));
		Element contributors = child(source, "Author");
		addPeople(ref, child(contributors, "Author"), "a1");
		addPeople(ref, child(contributors, "Editor"), "a2");
		for (Element field : source.getChildren()) {
			String code = FIELDS.get(field.getName());
			String value = text(field);
			if (code != null && !value.isEmpty()) {
				ref.fields.add(new Element(code).setText(value));
			} else if (field.getName().equals("Pages") && !value.isEmpty()) {
				String[] pages = value.split("\\s*[-\u2013]\\s*", 2);
				ref.fields.add(new Element("sp").setText(pages[0]));
				if (pages.length > 1) {
					ref.fields.add(new Element("op").setText(pages[1]));
				}
			}
		}
		return ref;
	}

	/** Each NameList/Person as "Last, First Middle". */
	private static void addPeople(StubData.Ref ref, Element role, String code) {
		Element names = child(role, "NameList");
		if (names == null) {
			return;
		}
		for (Element person : names.getChildren()) {
			String given = (text(child(person, "First")) + " " + text(child(person, "Middle"))).trim();
			String name = text(child(person, "Last")) + (given.isEmpty() ? "" : ", " + given);
			ref.fields.add(new Element(code).setText(name));
		}
	}

	private static Element child(Element parent, String name) {
		if (parent != null) {
			for (Element child : parent.getChildren()) {
				if (child.getName().equals(name)) {
					return child;
				}
			}
		}
		return null;
	}

	private static String text(Element element) {
		return element == null ? "" : element.getTextTrim();
	}
}
