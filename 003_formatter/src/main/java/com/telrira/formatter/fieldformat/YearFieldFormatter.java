package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.text.FormattedText;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Formats a year field.
 * 
 */
public class YearFieldFormatter extends FieldFormatter
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
									FormattedText formattedText, FieldFormatContext context)
	{
		//Year.
		//If disambiguation turned on, add that to the year.
		String fieldValue = reference.getFieldValue(fieldFormat.getField());
		// The disambiguation suffix is added even when there is no year, so the suffix then stands
		// alone.
		if (reference.isYearDisambiguateSuffixSet())
		{
			if (StringUtils.isEmpty(fieldValue))
			{
				fieldValue = String.valueOf(reference.getYearDisambiguateSuffix());
			}
			else
			{
				fieldValue += reference.getYearDisambiguateSuffix();
			}
		}

		// A null year with no suffix set is still passed to append as is.
		formattedText.append(fieldValue);
		
		//Finally, the numeric suffix if we need one.
		if ((fieldFormat.getAddSuffixIfNumeric()) && (NumberUtils.isNumber(fieldValue)))
		{
			appendNumbericSuffix(reference, fieldValue, formattedText);
		}

	}
}
