package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Field;
import com.telrira.formatter.FontStyle;
import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.text.FormattedText;

import org.apache.commons.lang.math.NumberUtils;

/**
 * A basic field formatter.  Just adds any preceding or following text.  Can be extended to provide
 * more sophisticated formatting for different field types.  For example, some fields might be
 * more complicated to format and require that the field value be inserted with the preceding or
 * following text.
 */
public class FieldFormatter
{
	/**
	 * Formats a single field of a reference.
	 * 
	 * @param reference the reference holding the values.
	 * @param fieldFormat the format of the field to include in the result.
	 * @param context the context.
	 * 
	 * @return the formatted text.
	 */
	public FormattedText format(Reference reference, FieldFormat fieldFormat, FieldFormatContext context)
	{
		// The value is written first so the preceding and following text step can test whether it
		// came out empty.
		FormattedText formattedText = new FormattedText(fieldFormat.getFontStyle());

		appendFieldValue(reference, fieldFormat, formattedText, context);
		addPrecedingAndFollowingText(formattedText, fieldFormat, context);

		return formattedText;
	}

	/**
	 * Add preceding and following text when appropriate.
	 * 
	 * @param formattedText the formatted text.
	 * @param fieldFormat the field format.
	 */
	protected void addPrecedingAndFollowingText(FormattedText formattedText, FieldFormat fieldFormat,
												FieldFormatContext context)
	{
		boolean empty = formattedText.isEmpty();
		// Wrapping text is added only when there is a value, when the field is ADD_TO_OUTPUT, or
		// when the ref list forces empty fields to show.
		if ((!empty) || (fieldFormat.getField() == Field.ADD_TO_OUTPUT) || context.getRefList().getForceEmptyFields())
		{
			// A forced empty field gets a single space so the wrapping text still has something
			// between it; ADD_TO_OUTPUT is left bare.
			if ((empty) && (fieldFormat.getField() != Field.ADD_TO_OUTPUT))
			{
				formattedText.append(" ", true);
			}
	
			// Preceding text is inserted after the value is in place, and following text comes
			// last so getFollowingText can look at the finished value.
			formattedText.insert(getPrecedingText(fieldFormat), true);
			formattedText.append(getFollowingText(fieldFormat, formattedText), true);
		}
	}

	/**
	 * Append the field value.  A reference can have more than one value.  If that is the case,
	 * this method loops over the values and adds a "; " (semi-colon and space) in-between.
	 * 
	 * @param reference the reference.
	 * @param fieldFormat the field format.
	 * @param formattedText the formattedText.
	 */
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
									FormattedText formattedText, FieldFormatContext context)
	{
		int fieldValuesSize = reference.getFieldValuesSize(fieldFormat.getField());
		// No values means nothing is appended, which leaves the text empty for the check in
		// addPrecedingAndFollowingText.
		if (fieldValuesSize == 0)
		{
			return;
		}
		
		boolean first = true;
		for (String fieldValue : reference.getFieldValues(fieldFormat.getField()))
		{
			if (first)
			{
				first = false;
			}
			else
			{
				formattedText.append("; ", true);
			}
			
			formattedText.append(fieldValue);
		}


		// A numeric suffix is added only for a single value; with several values joined by "; "
		// there is no one number to suffix.
		if (fieldValuesSize == 1)
		{
			String fieldValue = reference.getFieldValue(fieldFormat.getField());
			if ((fieldFormat.getAddSuffixIfNumeric()) && (NumberUtils.isNumber(fieldValue)))
			{
				appendNumbericSuffix(reference, fieldValue, formattedText);
			}
		}
	}
	
	/**
	 * Get the preceding text.  Designed to be extended where more complicated fields need to insert
	 * themselves into the preceding text.
	 * 
	 * @param fieldFormat the field format.
	 * 
	 * @return the preceding text.
	 */
	protected String getPrecedingText(FieldFormat fieldFormat)
	{
		return fieldFormat.getPrecedingText();
	}
	
	/**
	 * Get the following text.  Designed to be extended where more complicated fields need to
	 * adjust the following text.
	 * 
	 * @param fieldFormat the field format.
	 * 
	 * @return the following text.
	 */
	protected String getFollowingText(FieldFormat fieldFormat, FormattedText formattedText)
	{
		return fieldFormat.getFollowingText();
	}

	/**
	 * Appends numeric suffix given language ID and field value.
	 */
	void appendNumbericSuffix(Reference reference, String fieldValue, FormattedText formattedText)
	{
		// Unlisted language IDs fall through to the English suffix.
		switch (reference.getLanguageId())
		{
            case 22:
                formattedText.append(catalanSuffix());
                break;
            case 33:
                appendFrenchSuffix(fieldValue, formattedText);
                break;
            case 38:
                formattedText.append(germanSuffix());
                break;
            case 56:
            case 103:
            case 121:
                formattedText.append(spanishSuffix());
                break;
            default:
                formattedText.append(englishSuffix(fieldValue));
                break;
		}
	}


	/**
	 * Returns the Spanish suffix.
	 */
	private String spanishSuffix()
	{
		return "\u00AA";
	}

	/**
	 * Returns the German suffix.
	 */
	private String germanSuffix()
	{
		return ".";
	}

	/**
	 * Returns the Catalan suffix.
	 */
	private String catalanSuffix()
	{
		return "a";
	}

	/**
	 * Appends the French suffix.
	 */
	private void appendFrenchSuffix(String fieldValue, FormattedText formattedText)
	{
		String suffix;
		if ("1".equals(fieldValue))
		{
			suffix = "re";
		}
		else
		{
			suffix = "e";
		}
		
		// The French suffix is the only one written in superscript, with its own font style
		// instead of the field's.
		FontStyle fontStyle = new FontStyle();
		fontStyle.setSuperscript(true);

		formattedText.append(suffix, fontStyle);
	}

	/**
	 * Returns the English suffix.
	 */
	private String englishSuffix(String fieldValue)
	{
		String suffix = null;

		// A tens digit of 1 always takes "th", so 11, 12 and 13 become 11th, 12th, 13th and not
		// 11st, 12nd, 13rd.
		if (fieldValue.length() > 1 && fieldValue.charAt(fieldValue.length() - 2) == '1')
		{
			suffix = "th";
		}
		else
		{
			// The last character is read without a length check, so an empty value would throw
			// here.
			switch (fieldValue.charAt(fieldValue.length() - 1))
			{
	            case '1':
	            	suffix = "st";
	            	break;
            	
	            case '2':
					suffix = "nd";
					break;
				
	            case '3':
					suffix = "rd";
					break;
					
	            default:
					suffix = "th";
			}
		}
		return suffix;
	}
}
