/*
 * Builds an HTML page that shows one stored reference as a two-column table of field labels and
 * values. generate loads the reference, asks for the fields of its type in display order, and adds
 * a row per field through addRow, skipping fields that have no values. The id row and the type row
 * take their values from the requested id and from the type's label, not from the reference
 * fields. The page is pretty printed as XML, and then the inline formatting tags in the values are
 * turned back into markup.
 */
package com.telrira.bibliotech.local;

import com.telrira.bibliotech.local.model.ReferenceDTO;
import com.telrira.bibliotech.local.model.ReferenceTypeDTO;
import com.telrira.bibliotech.local.model.ReferenceTypeFieldDTO;
import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.evsalia.util.FileUtils;
import com.evsalia.util.XMLUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class FullViewGenerator {
	private static final String CSS = ".full-view-label {"
			+ " font-weight: bold;"
			+ " text-align: right;"
			+ " vertical-align: top;"
			+ " white-space: nowrap;"
			+ " } "
			+ ".full-view-value {"
			+ " } "
			+ ".full-view-value a {"
			+ " color: #333333;"
			+ " font-weight: bold; }";

	private FullViewGenerator() {
		// Just static functions, no reason to instantiate
	}

	public static String generate(String referenceId) throws Exception {
		Element html = new Element("html");

		Element head = new Element("head");
		html.addContent(head);

		Element style = loadStyleElement();
		head.addContent(style);

		Element body = new Element("body");
		html.addContent(body);

		Element table = new Element("table");
		body.addContent(table);

		Element xml = XMLUtil.getXMLRoot(ReferenceDTO.getFullReferenceAsXML(referenceId));
		Reference reference = new Reference();
		reference.xmlInit(xml);

		int typeOrd = reference.getRefType().ordinal();

		Map<String, ReferenceTypeFieldDTO> fields = ReferenceTypeFieldDTO.getFieldsInDisplayOrder(typeOrd);

		// The rows follow whatever order values() iterates the returned map in.
		for (ReferenceTypeFieldDTO fieldDTO : fields.values()) {
			Field field = Field.valueOfCode(fieldDTO.getFieldCode());
			if (field == Field.REF_ID) {
				addRow(String.valueOf(referenceId), fieldDTO, field, table);
				continue;
			}
			if (field == Field.REF_TYPE) {
				addRow(ReferenceTypeDTO.getReferenceTypeLabel(typeOrd), fieldDTO, field, table);
				continue;
			}

			// Several values share one cell; for example, two authors become "A; B".
			String values = StringUtils.join(reference.getFieldValues(field), "; ");
			if (StringUtils.isEmpty(values)) {
				continue;
			}

			addRow(values, fieldDTO, field, table);
		}

		// Printing escapes text, so a value "<i>T</i>" comes out as "&lt;i&gt;T&lt;/i&gt;" and the
		// next step turns it back into "<i>T</i>".
		String text = XMLUtil.pretty(html);
		// The inline formatting tags of the values are shown as such; all other markup stays escaped.
		text = text.replaceAll("&lt;(/?(b|i|u|sup|sub))&gt;", "<$1>");

		return text;
	}

	protected static Element loadStyleElement() throws Exception {
		Element style = new Element("style");
		style.setAttribute("type", "text/css");
		style.setAttribute("media", "all");
		style.setText(CSS);
		return style;
	}

	/**
	 * Reads the named file from the "fullview" resource folder and inlines its text as the script
	 * body.
	 */
	protected static Element loadScriptElement(String fileName) throws Exception {

		Element script = new Element("script");
		script.setAttribute("language", "javascript");
		script.setAttribute("type", "text/javascript");

		String code = FileUtils.resourceContents("fullview" + File.separatorChar + fileName);

		script.addContent(code);

		return script;

	}

	/**
	 * Appends one row to the table: the field label in the first cell, and the value or a
	 * formatted timestamp in the second.
	 */
	private static void addRow(String value, ReferenceTypeFieldDTO fieldDTO, Field field, Element table) {
		Element tr = new Element("tr");
		table.addContent(tr);

		Element td = new Element("td");
		td.setAttribute("class", "full-view-label");
		tr.addContent(td);

		td.setText(fieldDTO.getFieldLabel());

		td = new Element("td");
		td.setAttribute("class", "full-view-value");
		tr.addContent(td);

		if (field == Field.LAST_MODIFIED || field == Field.CREATED) {
			// timestamps are stored as milliseconds
			long timestamp = NumberUtils.toLong(value);
			Date date = new Date(timestamp);

			String formatedDate = SimpleDateFormat.getDateTimeInstance().format(date);
			td.setText(formatedDate);
		} else {
			td.setText(value);
		}
	}
}
