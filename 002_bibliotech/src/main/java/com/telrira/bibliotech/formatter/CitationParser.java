/*
 * Turns the citation groups of a formatter request into Citation objects and loads each cited
 * reference from local storage. parseWNCRequest walks every "Cit" element in document order and
 * hands the text of its "Ids" child to parseCitation. parseCitation strips the braces, splits the
 * text on semicolons and passes each piece to parseCitedReference. That step reads the reference
 * id and the slash switches, and uses a map shared across the request, so an id cited several
 * times is fetched once. The returned list is in the same order as the Cit elements, and the
 * caller relies on that order to write results back.
 */
package com.telrira.bibliotech.formatter;

import com.telrira.bibliotech.local.model.ReferenceDTO;
import com.telrira.bibliotech.local.model.ReferenceTypeDTO;
import com.telrira.bibliotech.remote.RWException;
import com.telrira.formatter.Citation;
import com.telrira.formatter.CitationLocation;
import com.telrira.formatter.CitationSwitch;
import com.telrira.formatter.CitedReference;
import com.telrira.formatter.CitedReferenceSwitch;
import com.telrira.formatter.Reference;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom2.Element;

public class CitationParser {

	/**
	 * Matches the id at the start of a cited piece, after optional whitespace: either all digits,
	 * or lowercase letters, a colon and 24 lowercase hex digits. For "  42/x" the group is "42".
	 */
	private static final Pattern REF_ID = Pattern.compile("^\\s*(\\d+|[a-z]*:[0-9a-f]{24})");

	static public List<Citation> parseWNCRequest(Element xml) throws RWException {
		List<Citation> documentCitations = new ArrayList<Citation>();
		Map<String, Reference> loadedReferences = new HashMap<String, Reference>();

		List<Element> citationGroups = XMLUtil.getElementList(xml, "Citations");
		for (Element citGroup : citationGroups) {
			String location = citGroup.getAttributeValue("location");

			List<Element> cits = XMLUtil.getElementList(citGroup, "Cit");
			for (Element cit : cits) {
				Element ids = cit.getChild("Ids");

				// toBoolean gives false for a missing attribute or any text it does not read as
				// true.
				boolean hasOtherText = BooleanUtils.toBoolean(cit.getAttributeValue("hasOtherText"));
				Citation citation = parseCitation(ids.getText(), location, hasOtherText, loadedReferences);
				documentCitations.add(citation);
			}
		}

		return documentCitations;
	}

	/**
	 * For example, "{{12;34}}" is cut to "12;34" and split into "12" and "34", giving two cited
	 * references with orders 0 and 1.
	 */
	static Citation parseCitation(String citationValue, String locationValue, boolean hasOtherText, Map<String, Reference> loadedReferences)
			throws RWException {
		citationValue = citationValue.trim();
		if (citationValue.startsWith("{{")) {
			citationValue = citationValue.substring(2);
		}
		if (citationValue.endsWith("}}")) {
			citationValue = citationValue.substring(0, citationValue.length() - 2);
		}

		CitationLocation location = CitationLocation.valueOf(locationValue.toUpperCase());

		List<CitedReference> citedReferences = new ArrayList<CitedReference>();
		// Splitting an empty value still yields one empty piece, and that piece finds no id.
		for (String citedRefString : citationValue.split(";")) {
			CitedReference citedReference = parseCitedReference(citedRefString, loadedReferences);
			// The position as written, which the citation sort order keeps among equals.
			citedReference.setCitationOrder(citedReferences.size());
			citedReferences.add(citedReference);
		}

		Citation citation = new Citation(citedReferences, location, hasOtherText);

		return citation;
	}

	static CitedReferenceSwitch parseSwitch(String switchString) {
		// The first character selects the switch and any remaining text becomes its argument, so a
		// one-character switch gets a null argument. An empty string would fail at charAt, which
		// parseSwitches avoids by skipping empty pieces.
		CitationSwitch citationSwitch = CitationSwitch.valueOf(switchString.charAt(0));
		String argument = null;
		if (switchString.length() > 1) {
			argument = switchString.substring(1);
		}

		CitedReferenceSwitch citedReferenceSwitch = new CitedReferenceSwitch(citationSwitch, argument);
		return citedReferenceSwitch;
	}

	static List<CitedReferenceSwitch> parseSwitches(String citedRef) {
		List<CitedReferenceSwitch> switches = new ArrayList<CitedReferenceSwitch>();
		// Everything from the first slash on is read as switches. For example, "34/a/b5" splits
		// into "", "a" and "b5", and the empty piece before the leading slash (or from doubled
		// slashes) is skipped.
		int indexOfSlash = citedRef.indexOf('/');
		if (indexOfSlash > -1) {
			for (String switchString : citedRef.substring(indexOfSlash).split("/")) {
				if (StringUtils.isEmpty(switchString)) {
					continue;
				}
				CitedReferenceSwitch citedReferenceSwitch = parseSwitch(switchString);
				switches.add(citedReferenceSwitch);
			}
		}

		return switches;
	}

	static CitedReference parseCitedReference(String citedRef, Map<String, Reference> loadedReferences) throws RWException {
		CitedReference citedReference = null;

		try {
			List<CitedReferenceSwitch> switches = parseSwitches(citedRef);
			String referenceId = parseReferenceId(citedRef);

			Reference reference = null;
			// The cache is only consulted with a parsed id; a missing id falls through to the
			// storage lookup.
			if (referenceId != null) {
				reference = loadedReferences.get(referenceId);
			}

			if (reference == null) {
				String referenceXML = ReferenceDTO.getFullReferenceAsXML(referenceId);

				// An empty result is not cached, so a later citation of the same id looks it up
				// again.
				if (StringUtils.isNotEmpty(referenceXML)) {
					reference = new Reference();
					reference.xmlInit(XMLUtil.getXMLRoot(referenceXML));

					// look up the DB for the label value
					String refTypeLabel = ReferenceTypeDTO.getReferenceTypeLabel(reference.getRefType().ordinal());
					reference.setRefTypeLabel(refTypeLabel);

					loadedReferences.put(referenceId, reference);
				}
			}

			// A missing reference yields a CitedReference holding error text instead of an
			// exception, so one bad citation does not stop the whole request.
			if (reference == null) {
				if (referenceId == null) {
					citedReference = new CitedReference("RW.ERROR - Unable to parse: " + citedRef);
				} else {
					citedReference = new CitedReference("RW.ERROR - Unable to find reference:" + referenceId);
				}
			} else {
				citedReference = new CitedReference(reference, switches);
			}

		} catch (RWException e) {
			throw e;
		} catch (Exception e) {
			throw new RWException("Unable to process Cited Reference: " + citedRef, e);
		}

		return citedReference;
	}

	/**
	 * Returns null when the text does not start with an id of either form.
	 */
	static String parseReferenceId(String citedRef) {
		String referenceId = null;
		Matcher matcher = REF_ID.matcher(citedRef);
		if (matcher.find()) {
			referenceId = matcher.group(1);
		}
		return referenceId;
	}
}
