package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.outputstyle.LinkedVendorFormat;
import com.telrira.formatter.text.FormattedText;

/**
 * Formats linked vendor fields.  This formatter looks at the field format
 * linked vendor format to determine how to format the field.
 * 
 */
public class LinkedVendorFieldFormatter extends FieldFormatter
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
									FormattedText formattedText, FieldFormatContext context)
	{
		// The field format must carry a linked vendor format; the value is appended with no empty
		// check of its own.
		LinkedVendorFormat linkedVendorFormat = fieldFormat.getLinkedVendorFormat();
		String value = reference.getLinkedVendorValue(linkedVendorFormat.getVendor(), linkedVendorFormat.getFieldName());
		formattedText.append(value);
	}
}
