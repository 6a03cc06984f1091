/*
 * Builds a page range from the START_PAGES and OTHER_PAGES fields in the style chosen by the field
 * format's pages format. When no pages format is set, it falls back to the base per-value
 * formatting. appendFieldValue picks the style, and then appendFull or appendAbbreviated writes
 * the start page, a separator and the other pages.
 */
package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.text.FormattedText;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Formats pages fields.
 * 
 */
public class PagesFieldFormatter extends FieldFormatter
{
	// Used to split pages.
	private static final Pattern PAGE_PATTERN = Pattern.compile("\\W");
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
										FormattedText formattedText, FieldFormatContext context)
	{
		if (fieldFormat.getPagesFormat() == null)
		{
			super.appendFieldValue(reference, fieldFormat, formattedText, context);
			return;
		}

		String start = reference.getFieldValue(Field.START_PAGES);
		String other = reference.getFieldValue(Field.OTHER_PAGES);

		// When both are empty, nothing is appended, leaving the text empty for the base class's
		// empty-field check.
		if ((StringUtils.isEmpty(start)) && (StringUtils.isEmpty(other)))
		{
			return;
		}
			
		switch (fieldFormat.getPagesFormat())
		{
			case FULL:
				appendFull(start, other, formattedText);
				break;
				
			case ABBREVIATED:
				appendAbbreviated(start, other, formattedText);
				break;
				
			// Only the start page is written, and the other pages are dropped.
			case START_PAGE_ONLY:
				formattedText.append(start);
				break;
		}
	}

	/**
	 * Append full value.
	 * @param start the start page.
	 * @param other the other pages.
	 * @param formattedText the formatted text.
	 */
	private void appendFull(String start, String other, FormattedText formattedText)
	{
		if (StringUtils.isNotEmpty(start))
		{
			formattedText.append(start);
			if (StringUtils.isNotEmpty(other))
			{
				formattedText.append("-", true);
			}
		}
		
		if (StringUtils.isNotEmpty(other))
		{
			formattedText.append(other);
		}
	}

	/**
	 * Append abbreviated value.
	 * 
	 * @param start the start page.
	 * @param other the other pages.
	 * @param formattedText the formatted text.
	 */
	private void appendAbbreviated(String start, String other, FormattedText formattedText)
	{
		int otherCount = 0;
		if (StringUtils.isNotEmpty(other))
		{
			// Counts page tokens by splitting on non-word characters, so "45" gives 1 and "45-47"
			// gives 2.
			otherCount = PAGE_PATTERN.split(other.trim()).length;
		}

		// The same page twice is a single page.
		if (otherCount == 0 || other.equals(start))
		{
			formattedText.append(start);
		}
		else
		{
			if (StringUtils.isEmpty(start))
			{
				formattedText.append(other);
			}
			else
			{
				// A single other page is treated as the end of a range that begins at the start
				// page.
				if (otherCount == 1)
				{
					formattedText.append(start);
					formattedText.append("-", true);
					
					// With equal lengths, the leading characters shared with the start are
					// dropped, and every character of other from the first difference onward is
					// kept. For example, start 123 with other 128 gives "123-8", and start 123
					// with other 145 gives "123-45".
					if (start.length() == other.length())
					{
						StringBuilder abbrev = new StringBuilder();
						boolean appending = false;
						
						for (int i = 0; i < start.length(); i++)
						{
							if (appending)
							{
								abbrev.append(other.charAt(i));
							}
							else
							{
								if (start.charAt(i) != other.charAt(i))
								{
									abbrev.append(other.charAt(i));
									appending = true;
								}
							}
						}
						
						formattedText.append(abbrev.toString());
					}
					else
					{
						formattedText.append(other);
					}
				}
				else
				{
					// Several other pages are listed unabbreviated after the start page, separated
					// by a comma.
					formattedText.append(start);
					formattedText.append(",", true);
					formattedText.append(other);
				}
			}
		}				
	}
}
