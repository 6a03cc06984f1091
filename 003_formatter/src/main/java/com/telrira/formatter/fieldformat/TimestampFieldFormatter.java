package com.telrira.formatter.fieldformat;

import com.telrira.formatter.Reference;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.text.FormattedText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Adds a timestamp field to the result where the output style is to include this
 * field.
 * 
 */
public class TimestampFieldFormatter extends FieldFormatter
{
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance must not be used by threads at
	 * once.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat("MM/d/yyyy h:m:s a"); 
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendFieldValue(Reference reference, FieldFormat fieldFormat,
									FormattedText formattedText, FieldFormatContext context)
	{
		// A missing or non-numeric value parses to 0, and 0 is treated as no timestamp.
		long timestamp = NumberUtils.toLong(reference.getFieldValue(fieldFormat.getField()));
		if (timestamp == 0)
		{
			return;
		}
		
		String formattedDate = FORMAT.format(new Date(timestamp));
		// The offset is the default zone's raw offset, ignoring daylight saving time.
		String formattedTimeZone = formatTimezone(TimeZone.getDefault().getRawOffset());
		
		formattedText.append(formattedDate + formattedTimeZone); 
	}

	/**
	 * Formats a timezone offset.
	 * 
	 * @param offset the timezone offset in milliseconds that we are interested in formatting
	 * @return the formatted timezone in the form " Local Timezone (GMT + h:mmhr)" where
	 * h is the number of hours offset from GMT and the minutes are only included when not zero.
	 */
	static String formatTimezone(int offset)
	{
		// The millisecond offset is turned into hours, so 19800000 ms gives 5.5.
		float hourOffset = offset / 60F / 60F / 1000F;

		StringBuilder formattedTimezone = new StringBuilder().append(" Local Timezone (GMT");
		if (hourOffset < 0)
		{
			formattedTimezone.append(" - ");
		}
		else
		if (hourOffset > 0)
		{
			formattedTimezone.append(" + ");
		}
		
		if (hourOffset != 0)
		{
			int hourOffsetAdjusted = (int)Math.floor(Math.abs(hourOffset));
			formattedTimezone.append(hourOffsetAdjusted);
		
			// Only add minutes when the offset is not a whole number of hours.
			if (hourOffset % 1 != 0) {
				// Minutes come from the whole offset less the whole hours: 5.5 hours gives 330
				// minus 300, shown as "5:30hr".
				int minuteOffset = Math.abs(offset / 60 / 1000);
				int minutesOnly = minuteOffset - (hourOffsetAdjusted * 60);
				formattedTimezone.append(':').append(Math.abs(minutesOnly));
			    }
			
			formattedTimezone.append("hr");
		}

		
		formattedTimezone.append(')');

		return formattedTimezone.toString();
	}
}
