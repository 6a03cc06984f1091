package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.telrira.formatter.RepeatStatus;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.outputstyle.FieldToUse;
import com.telrira.formatter.outputstyle.RefCase;
import com.telrira.formatter.text.FormattedText;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Extends the basic field formatter. Provides more flexibility in choosing the field to use
 * and formatting the value.
 * 
 */
public class TitleFieldFormatter extends FieldFormatter
{
	//Words.
	private static final Pattern WORDS = Pattern.compile("([^ \\f\\n\\r\\t\\v\\-\\(\\)\\[\\]\\{\\}\\,\\.\\?\\!\\:\\;'\"/]+\\b)");
	
	//Pattern parsed from the formattingNotes.
	private static final Pattern FIELD_TO_USE = Pattern.compile("fieldToUse=(\\d)");
	/**
	 * The quoted delimiter is matched greedily, so it ends at the last quote in the comments.
	 */
	private static final Pattern ABBREV_DELIM = Pattern.compile("abbrevDelim=\"(.*)\"");
	
	// The list of stop words.
	private static final List<String> STOP_WORDS =
											Arrays.asList("a", "did", "it", "perhaps", "these",
														  "about", "do", "its", "quite", "they",
														  "again", "does", "itself", "rather", "this",
														  "all", "done", "just", "really", "those",
														  "almost", "due", "kg", "regarding", "through",
														  "also", "during", "km", "s", "seem",
														  "thus", "although", "each", "made", "seen",
														  "to", "always", "either", "mainly", "several",
														  "upon", "among", "enough", "make", "should",
														  "use", "an", "especially", "may", "show",
														  "used", "and", "etc", "mg", "showed",
														  "using", "another", "for", "might", "shown",
														  "various", "any", "found", "ml", "shows",
														  "very", "are", "from", "mm", "significantly",
														  "was", "as", "further", "most", "since",
														  "we", "at", "had", "mostly", "so",
														  "were", "be", "has", "must", "some",
														  "what", "because", "have", "nearly", "such",
														  "when", "been", "having", "neither", "than",
														  "which", "before", "here", "no", "that",
														  "while", "being", "how", "nor", "the",
														  "with", "between", "however", "obtained", "their",
														  "within", "both", "i", "of", "theirs",
														  "without", "but", "if", "often",
														  "them", "would", "by", "in",
														  "on", "then", "can", "into", "our",
														  "there", "could", "is", "overall", "therefore");

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
									FormattedText formattedText, FieldFormatContext context)
	{
		FieldToUse fieldToUse = getFieldToUse(fieldFormat, context);
		Field field = null;

		switch (fieldToUse)
		{
			case ABBREVIATED_IF_PRESENT:
				if (StringUtils.isNotEmpty(reference.getFieldValue(Field.SHORTENED_TITLE)))
				{
					field = Field.SHORTENED_TITLE;
				}
				else
				{
					field = fieldFormat.getField();
				}
				break;
			
			case FULL_IF_PRESENT:
				if (StringUtils.isNotEmpty(reference.getFieldValue(fieldFormat.getField())))
				{
					field = fieldFormat.getField();
				}
				else
				{
					field = Field.SHORTENED_TITLE;
				}
				break;
			
			case ABBREVIATED_ONLY:
				field = Field.SHORTENED_TITLE;
				break;
			
			case FULL_ONLY:
				field = fieldFormat.getField();
				break;
			
		}

		// A field choice not listed in the switch leaves field null, which is passed as is to
		// getFieldValue.
		String title = reference.getFieldValue(field);
		if (StringUtils.isNotEmpty(title))
		{
			if (field == Field.SHORTENED_TITLE)
			{
				String abbrevDelim = getAbbrevDelim(fieldFormat);
				if (abbrevDelim != null)
				{
					// The delimiter applies only to the shortened title, never to the full one.
					title = title.replaceAll("\\.", abbrevDelim).trim();
				}
			}

			title = toSelectedCase(title, fieldFormat.getTitleCase());
			formattedText.append(title);
		}
	}

	/**
	 * Get the following text. If formatted text ends in punctuation and the following text
	 * starts with punctuation the following text has its first character removed.
	 * 
	 * @param fieldFormat the field format.
	 * @param formattedText the formatted text.
	 * 
	 * @return the following text.
	 */
	@Override
	protected String getFollowingText(FieldFormat fieldFormat, FormattedText formattedText)
	{
		String followingText = fieldFormat.getFollowingText();
		if (StringUtils.isNotEmpty(followingText))
		{
			// The last string of the text must be non-empty or reading its last character throws;
			// a forced empty field holds a single space.
			String titleLastString = formattedText.lastString();
			char titleLast = titleLastString.charAt(titleLastString.length() - 1);
			// A space counts as punctuation, so following text beginning with punctuation loses
			// its first character after a blank value too.
			boolean titleEndsWithPunc = (FormattedText.PUNC_CHARS.indexOf(titleLast) > -1);
			
			if (titleEndsWithPunc)
			{
				// Only one leading character is dropped, so a title ending "?" with following text
				// ". " gives " ".
				boolean followingStartsWithPunc = FormattedText.PUNC_CHARS.indexOf(followingText.charAt(0)) > -1;
				if (followingStartsWithPunc)
				{
					followingText = followingText.substring(1);
				}
			}
		}
		
		return followingText;
	}

	/**
	 * Get the field to use.  If the repeat status is not repeated, simply return FULL_ONLY.  If the repeat
	 * status is repeated, look at the fieldComments.  There, fieldToUse=1-4.  Set the field to use based on
	 * the parsed value.
	 * 
	 * Note that the fieldComments must be in the following form: fieldToUse=1
	 *  
	 * fieldToUse=1 means to use the field ABBREVIATED_IF_PRESENT.
	 * fieldToUse=2 means to use the field FULL_IF_PRESENT.
	 * fieldToUse=3 means to use the field ABBREVIATED_ONLY.
	 * fieldToUse=4 means to use the field FULL_ONLY.
	 * 
	 * @param fieldFormat the field format.
	 * @param context the context.
	 */
	private FieldToUse getFieldToUse(FieldFormat fieldFormat, FieldFormatContext context)
	{
		FieldToUse fieldToUse = FieldToUse.FULL_ONLY;
		
		// Field comments only matter when the reference is repeated; otherwise the full field is
		// always used.
		if (context.getRepeatStatus() != RepeatStatus.NOT_REPEATED)
		{
			if (StringUtils.isNotEmpty(fieldFormat.getFieldComments()))
			{
				Matcher matcher = FIELD_TO_USE.matcher(fieldFormat.getFieldComments());
				   
				if (matcher.find())
				{
					try
					{
						// A number that FieldToUse.valueOf rejects falls back to FULL_ONLY through
						// the catch.
						fieldToUse = FieldToUse.valueOf(NumberUtils.toInt(matcher.group(1)));
					}
					catch (Exception e)
					{
						fieldToUse = FieldToUse.FULL_ONLY;
					}
				}
			}
		}
		
		return fieldToUse;
	}

	/**
	 * Get the abbreviation delimiter.
	 * 
	 * Note that the fieldComments must be in the following form: abbrevDelim="string"
	 * 
	 * @param fieldFormat the field format.
	 * 
	 * @return the abbreviation delimiter or null if not found.
	 */
	private String getAbbrevDelim(FieldFormat fieldFormat)
	{
		String abbrevDelim = null;

		if (StringUtils.isNotEmpty(fieldFormat.getFieldComments()))
		{
			Matcher matcher = ABBREV_DELIM.matcher(fieldFormat.getFieldComments());
			if (matcher.find())
			{
				abbrevDelim = matcher.group(1);
			}
		}

		return abbrevDelim;
	}

	/**
	 * Convert the title to the desired case determined by the ref case.
	 * 
	 * @param title the title to format.
	 * @param refCase the desired reference case.  For any other ref case the title is returned as is.
	 * 
	 * @return a title in the desired case.
	 */
	protected String toSelectedCase(String title, RefCase refCase)
	{
		switch (refCase)
		{
			case UPPER_CASE:
				title = toUpperCase(title);
				break;
				
			case LOWER_CASE:
				title = toLowerCase(title);
				break;
				
			case TITLE_CASE:
				title = toTitleCase(title);
				break;
				
			case SENTENCE_CASE:
				title = toSentenceCase(title);
				break;
				
		}

		return title;
	}

	/**
	 * Converts the title to upper case.  Essentially it takes the title and converts all
	 * words that are not acronyms to upper case.
	 * 
	 * @param title the title to convert.
	 * 
	 * @return the converted title.
	 */
	private String toUpperCase(String title)
	{
		// The pattern finds words between spaces and punctuation; text between matches is copied
		// through unchanged.
		Matcher matcher = WORDS.matcher(title);
		StringBuilder sb = new StringBuilder();

		int prevEnd = 0;
		while (matcher.find())
		{
			sb.append(title.subSequence(prevEnd, matcher.start()));

			String word = matcher.group();
			String cased;
			
			if (isAcronym(word))
			{
				cased = word;
			}
			else
			{
				cased = word.toUpperCase();
			}
			
			sb.append(cased);
			prevEnd = matcher.end();
		}
		
		if (prevEnd < title.length())
		{
			sb.append(title.subSequence(prevEnd, title.length()));
		}

		return sb.toString();
	}

	/**
	 * Converts the title to lower-case.  Essentially takes the title and converts all words
	 * that aren't acronyms.
	 * 
	 * @param title the title to convert.
	 * 
	 * @return the converted title.
	 */
	private String toLowerCase(String title)
	{
		Matcher matcher = WORDS.matcher(title);
		StringBuilder sb = new StringBuilder();

		int prevEnd = 0;
		while (matcher.find())
		{
			sb.append(title.subSequence(prevEnd, matcher.start()));
			
			String word = matcher.group();
			String cased;
			
			if (isAcronym(word))
			{
				cased = word;
			}
			else
			{
				cased = word.toLowerCase();
			}
			
			sb.append(cased);
			prevEnd = matcher.end();
		}
		
		if (prevEnd < title.length())
		{
			sb.append(title.subSequence(prevEnd, title.length()));
		}

		return sb.toString();
	}

	/**
	 * Converts the title to title case (all words start with uppercase except for conjunction words like 'and',
	 * 'the', etc.
	 * 
	 * @param title the title to convert.
	 * 
	 * @return the converted title.
	 */
	private String toTitleCase(String title)
	{
		Matcher matcher = WORDS.matcher(title);
		StringBuilder sb = new StringBuilder();

		boolean first = true;
		int prevEnd = 0;
		while (matcher.find())
		{
			String sep = title.substring(prevEnd, matcher.start());
			sb.append(sep);
			
			// A colon in the gap before a word makes that word start a new subtitle, so it is
			// capitalized like the first word.
			if (sep.indexOf(':') > -1)
			{
				first = true;
			}
			
			String word = matcher.group();
			String cased;
			
			if (isAcronym(word))
			{
				cased = word;
			}
			else
			{
				//If it's first word or last word of title, just capitalize it.
				//Otherwise, if its a stop word, make it lower-case.  If not, capitalize it.
				if (first || (matcher.end() == title.length()))
				{
					cased = StringUtils.capitalize(word.toLowerCase());
				}
				else
				{
					// Stop words are compared in lower case, so "The" and "THE" both match.
					if (STOP_WORDS.contains(word.toLowerCase()))
					{
						cased = word.toLowerCase();
					}
					else
					{
						cased = StringUtils.capitalize(word.toLowerCase());
					}
				}
				
			}
			
			sb.append(cased);
			first = false;
			prevEnd = matcher.end();
		}
		
		if (prevEnd < title.length())
		{
			sb.append(title.subSequence(prevEnd, title.length()));
		}

		return sb.toString();
	}

	/**
	 * Converts the title case to sentence case (first word capitalized, all others lower case).
	 * 
	 * @param title the title to convert.
	 * 
	 * @return the converted title.
	 */
	private String toSentenceCase(String title)
	{
		Matcher matcher = WORDS.matcher(title);
		StringBuilder sb = new StringBuilder();

		boolean first = true;
		int prevEnd = 0;
		while (matcher.find())
		{
			String sep = title.substring(prevEnd, matcher.start());
			sb.append(sep);
			
			if (sep.indexOf(':') > -1)
			{
				first = true;
			}
			
			String word = matcher.group();
			String cased;

			if (isAcronym(word))
			{
				cased = word;
			}
			else
			{
				if (first)
				{
					cased = StringUtils.capitalize(word.toLowerCase());
				}
				else
				{
					if (isAcronym(word))
					{
						cased = word;
					}
					else
					{
						cased = word.toLowerCase();
					}					
				}
			}
			
			sb.append(cased);
			first = false;
			prevEnd = matcher.end();
		}
		
		if (prevEnd < title.length())
		{
			sb.append(title.subSequence(prevEnd, title.length()));
		}

		return sb.toString();
	}

	/**
	 * Determines if a word is acronym.  A word is considered an acronym if it contains more than one
	 * upper case letters or numbers.  Single letters that are in uppercase are also considered acronyms.
	 * 
	 * @param value the word to test for an acronym.
	 * 
	 * @return true if the word is an acronym.
	 */
	private boolean isAcronym(String value)
	{
		int nNum = 0;

		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			// An uppercase letter after the first position counts twice, so one inner capital, as
			// in "iPhone", is enough for an acronym while "Paper" is not.
			if (Character.isUpperCase(c))
			{
				nNum++;
				if (i > 0)
				{
					nNum++;
				}
			}

			if (Character.isDigit(c))
			{
				nNum++;
			}
		}

		// A single-character word counts as an acronym when upper-casing leaves it unchanged,
		// which includes digits and "I".
		return (nNum > 1) || ((value.length() == 1) && (value.equals(value.toUpperCase())));
	}
}
