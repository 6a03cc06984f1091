/*
 * Builds one INFO record and checks the line MyFormatter writes: date and time, level, logger
 * name, a --- field and the message, separated by tabs.
 */
package com.telrira.bibliotech.logging;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LogFactoryTest {

	@Test
	public void theLogLineShowsTheTimeOnA24HourClock() {
		Calendar afternoon = Calendar.getInstance();
		// 15:30 is used because on a 12-hour clock it would print as 03:30 and fail.
		afternoon.set(2026, Calendar.MARCH, 4, 15, 30, 5);
		LogRecord record = new LogRecord(Level.INFO, "message");
		record.setLoggerName("Test");
		record.setMillis(afternoon.getTimeInMillis());
		String line = new LogFactory.MyFormatter().format(record);
		assertTrue(line, line.startsWith("2026-03-04:15:30:05\tINFO\tTest\t---\tmessage"));
	}
}
