/*
 * Overrides the base value step so keywords are joined by the field format's keyword separator
 * rather than a fixed "; ". The inherited format() then adds the preceding and following text
 * around the joined keywords.
 */
package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.text.FormattedText;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Formats keyword fields.
 * 
 */
public class KeywordFieldFormatter extends FieldFormatter
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
									FormattedText formattedText, FieldFormatContext context)
	{
		List<String> keywords = reference.getFieldValues(fieldFormat.getField());
		// A null or empty list appends nothing and leaves the text empty for the base class's
		// empty-field check.
		if ((keywords == null) || (keywords.isEmpty()))
		{
			return;
		}

		boolean first = true;
		for (String fieldValue : keywords)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				// When the separator is empty, the keywords run together with nothing between
				// them.
				if (StringUtils.isNotEmpty(fieldFormat.getKeywordSeperator()))
				{
					formattedText.append(fieldFormat.getKeywordSeperator(), true);
				}
			}
			
			formattedText.append(fieldValue);
		}
	}
}
