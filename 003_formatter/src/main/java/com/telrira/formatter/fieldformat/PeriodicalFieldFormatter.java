/*
 * Chooses between the full and abbreviated periodical title using the periodical format's
 * field-to-use setting. Periods in the abbreviation are replaced with a configured delimiter, and
 * the inherited case conversion is applied before appending. Unlike its parent, it reads the field
 * choice and the case from the periodical format instead of parsing field comments and using the
 * title case.
 */
package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.outputstyle.PeriodicalFormat;
import com.telrira.formatter.text.FormattedText;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the TitleFormatter.  Provides more flexibility in choosing the field to use.
 * 
 */
public class PeriodicalFieldFormatter extends TitleFieldFormatter
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
									FormattedText formattedText, FieldFormatContext context)
	{
		Field field = null;
		PeriodicalFormat periodicalFormat = fieldFormat.getPeriodicalFormat();
		// The IF_PRESENT cases fall back to the other field when the preferred one is empty, while
		// the ONLY cases never fall back.
		switch (periodicalFormat.getFieldToUse())
		{
			case ABBREVIATED_IF_PRESENT:
				if (StringUtils.isNotEmpty(reference.getFieldValue(Field.PERIODICAL_ABBREV)))
				{
					field = Field.PERIODICAL_ABBREV;
				}
				else
				{
					field = Field.PERIODICAL;
				}
				break;
			
			case FULL_IF_PRESENT:
				if (StringUtils.isNotEmpty(reference.getFieldValue(Field.PERIODICAL)))
				{
					field = Field.PERIODICAL;
				}
				else
				{
					field = Field.PERIODICAL_ABBREV;
				}
				break;
			
			case ABBREVIATED_ONLY:
				field = Field.PERIODICAL_ABBREV;
				break;
			
			case FULL_ONLY:
				field = Field.PERIODICAL;
				break;
			
		}

		String title = reference.getFieldValue(field);
		if (StringUtils.isNotEmpty(title))
		{
			if ((field == Field.PERIODICAL_ABBREV) && (StringUtils.isNotEmpty(periodicalFormat.getAbbrevDelim())))
			{
				// Every period is replaced and the result is trimmed, so the delimiter " " turns
				// "J.Biol." into "J Biol".
				title = title.replaceAll("\\.", periodicalFormat.getAbbrevDelim()).trim();
			}

			title = toSelectedCase(title, periodicalFormat.getRefCase());
			formattedText.append(title);
		}
	}

	/**
	 * Overrides superclass and just returns the field format's following text.
	 * 
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected String getFollowingText(FieldFormat fieldFormat, FormattedText formattedText)
	{
		// Returns the following text unchanged, skipping the parent's removal of a leading
		// punctuation character after a title that ends in punctuation.
		return fieldFormat.getFollowingText();
	}
}
