/*
 * Runs the citation formatter over a request document and writes the results back into that same
 * document. formatXML reads the "Option" elements and parses the citations. It then loads the
 * output style named by the OutputStyleID attribute from local storage and runs the Formatter.
 * Finally it fills a "Formated" child on every Cit, the "FormattedBib" element, and the
 * ProcessTime of a Result element in milliseconds. The format overloads wrap this with parsing
 * from a string or file and with pretty printing back to a string. The static rtlEmbeddingEnabled
 * flag is shared by every call and is passed to each HTML conversion.
 */
package com.telrira.bibliotech.formatter;

import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.local.model.OutputStyleDTO;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.remote.RWException;
import com.telrira.bibliotech.util.ExceptionUtils;
import com.telrira.formatter.Citation;
import com.telrira.formatter.Formatter;
import com.telrira.formatter.FormatterException;
import com.telrira.formatter.FormatterResults;
import com.telrira.formatter.Options;
import com.telrira.formatter.Preferences;
import com.telrira.formatter.TextDirection;
import com.telrira.formatter.outputstyle.OutputStyle;
import com.telrira.formatter.text.FormattedText;
import com.evsalia.util.XMLUtil;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class FormatterGateway {

	static private final Logger logger = LogFactory.getLogger(FormatterGateway.class.getSimpleName());

	/**
	 * A process-wide setting that is read on each conversion to HTML and is not tied to any
	 * request.
	 */
	private static boolean rtlEmbeddingEnabled = false;

	public static boolean isRTLEmbeddingEnabled() {
		return rtlEmbeddingEnabled;
	}

	public static void setRTLEmbeddingEnabled(boolean rtlEmbeddingEnabled) {
		FormatterGateway.rtlEmbeddingEnabled = rtlEmbeddingEnabled;
	}

	/**
	 * Format the request xml and return an updated xml
	 */
	public static String format(String request) throws RWException {
		String response = null;
		try {

			Element xml;
			try {
				xml = XMLUtil.getXMLRoot(request);
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Formatter Request:\n" + XMLUtil.pretty(xml, true));
				}
			} catch (Exception e) {
				// The message carries the raw request text along with the parse error.
				throw new RWException("Unable to parse request: (" + e + ")\n" + request, e);
			}

			response = format(xml);

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Formatter Response:\n" + response);
			}
		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}

		return response;
	}

	/**
	 * Changes the given element in place before printing it.
	 */
	public static String format(Element xml) throws RWException {
		FormatterGateway.formatXML(xml);

		try {
			String response = XMLUtil.pretty(xml, true);
			return response;
		} catch (Exception e) {
			throw new RWException("Unable to format response: " + e, e);
		}
	}

	public static Element formatXML(File request) throws RWException {

		Element xml;
		try {
			xml = XMLUtil.getXMLRoot(request);

		} catch (Exception e) {
			throw new RWException("Unable to parse request: " + e, e);
		}

		formatXML(xml);
		return xml;
	}

	/**
	 * The steps run in this order because the options feed both the formatter and the bibliography
	 * direction, and the results must exist before anything is written back. Calling it twice on
	 * one document reuses the existing output elements and overwrites their text and ProcessTime.
	 */
	public static void formatXML(Element xml) throws RWException {
		long start = System.currentTimeMillis();

		Options options = new Options();

		List<Element> optionElements = XMLUtil.getElementList(xml, "Option");
		options.xmlInit(optionElements);

		FormatterResults results = getFormatterResults(xml, options);

		updateFormattedCitations(xml, results);

		updateFormattedBibliography(xml, results, options);

		long time = System.currentTimeMillis() - start;

		Element resultXML = xml.getChild("Result");
		if (resultXML == null) {
			resultXML = new Element("Result");
			xml.addContent(resultXML);
		}

		resultXML.setAttribute("ProcessTime", String.valueOf(time));
	}

	private static FormatterResults getFormatterResults(Element xml, Options options) throws RWException {
		List<Citation> citations = CitationParser.parseWNCRequest(xml);

		// A missing or non-numeric attribute gives 0, which is then looked up like any other id.
		int outputStyleId = NumberUtils.toInt(xml.getAttributeValue("OutputStyleID"));
		OutputStyle outputStyle = new OutputStyle();
		String outputStyleXML;
		try {
			outputStyleXML = OutputStyleDTO.getLocalOutputStyleXML(outputStyleId);
		} catch (RWException rwe) {
			throw rwe;
		} catch (Exception e) {
			throw new RWException(e);
		}
		// An empty style is reported with code -999 instead of being passed to the formatter.
		if (StringUtils.isEmpty(outputStyleXML)) {
			throw new RWException("Unable to output style from db:" + outputStyleId, -999);
		} else {
			try {
				outputStyle.xmlInit(XMLUtil.getXMLRoot(outputStyleXML));
			} catch (Exception e) {
				throw new RWException("Unable to parse output style xml: " + e, -999, e);
			}
		}

		Preferences preferences = new Preferences();

		// update the default locale.
		try {
			preferences.setLocale(BibliotechProperties.getLocale());

		} catch (Throwable t) {
			ExceptionUtils.handle(t);
		}

		// The preferences stay installed only for the format call, because the finally removes
		// them whether formatting succeeds or throws.
		Preferences.set(preferences);

		Formatter formatter = new Formatter();
		formatter.setCitations(citations);
		formatter.setOutputStyle(outputStyle);
		formatter.setOptions(options);
		FormatterResults results;
		try {
			results = formatter.format();
		} catch (FormatterException e) {
			throw new RWException("Error formatting request: " + e, -999, e);
		} finally {
			Preferences.remove();
		}
		return results;
	}

	private static void updateFormattedCitations(Element xml, FormatterResults results) {
		// One index runs across all groups, in the same order in which parseWNCRequest built the
		// citation list, so the n-th Cit gets the n-th result. For example, groups of 2 and 3 Cits
		// use indexes 0-1 and 2-4.
		int citationIndex = 0;
		List<Element> citationXMLs = XMLUtil.getElementList(xml, "Citations");
		for (Element citationXML : citationXMLs) { // will have a "location"
			List<Element> citXMLs = XMLUtil.getElementList(citationXML, "Cit");
			for (Element citXML : citXMLs) {

				Element formatedXML = citXML.getChild("Formated");
				if (formatedXML == null) {
					formatedXML = new Element("Formated");
					citXML.addContent(formatedXML);
				}

				FormattedText formattedText = results.getFormatedCitations().get(citationIndex);
				// A null result is written as empty text, which clears any earlier value.
				if (formattedText == null) {
					formatedXML.setText(StringUtils.EMPTY);
				} else {
					Element ids = citXML.getChild("Ids");
					// Each citation's direction comes from its own Ids element.
					TextDirection direction = TextDirection.convert(ids.getAttributeValue("direction"));
					formatedXML.setText(formattedText.toHTML(direction, rtlEmbeddingEnabled));
				}

				citationIndex++;
			}
		}
	}

	private static void updateFormattedBibliography(Element xml, FormatterResults results, Options options) {
		Element formattedBibXML = xml.getChild("FormattedBib");
		if (formattedBibXML == null) {
			formattedBibXML = new Element("FormattedBib");
			xml.addContent(formattedBibXML);
		}

		// The bibliography, unlike the citations, takes one base direction from the request
		// options.
		TextDirection baseBibliographyDirection = options.getBaseBibliographyDirection();
		String bibliographyHTML = results.getFormatedReferences().toHTML(baseBibliographyDirection, rtlEmbeddingEnabled);

		formattedBibXML.setText(bibliographyHTML);
	}

}
