/*
 * Turns any throwable into an RWException, logs each one once, and defines the negative error
 * codes that other classes attach to RWException.
 */
package com.telrira.bibliotech.util;

import com.almworks.sqlite4java.SQLiteException;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.remote.RWException;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionUtils {

	public static final int ERROR_AUTH_TOKEN_TIME_OUT = -100;

	public static final int SERVER_NOT_AVAILABLE = -101;

	public static final int AUTH_TOKEN_INVALID = -102;

	public static final int INVALID_OUTPUT_STYLE = -103;
	
	/**
	 * Logs through handle and discards the RWException it throws; an OutOfMemoryError still
	 * propagates.
	 */
	public static void log(Throwable t) {
		try {
			handle(t);
		} catch (RWException ignore) {}
	}
	
	/**
	 * Never returns normally. An OutOfMemoryError is logged and rethrown. Otherwise it throws an
	 * RWException: the given one, the RWException cause of an ExecutionException, or a new
	 * wrapper. The isLogged flag stops an RWException rethrown through several layers from being
	 * logged again.
	 */
	public static void handle(Throwable t) throws RWException {
		RWException e = null;
		Logger logger = LogFactory.getLogger("");
		
		if (t instanceof OutOfMemoryError) {
			OutOfMemoryError oome = (OutOfMemoryError) t;
			logger.log(Level.SEVERE, t.toString(), t);
			throw oome;
		} else if (t instanceof RWException) {
			e = (RWException) t;
		} else if (t instanceof ExecutionException && t.getCause() != null && t.getCause() instanceof RWException) {
			e = (RWException) t.getCause();
		} else {
			e = new RWException(t);
			if (t instanceof SQLiteException) {
				logger = LogFactory.getLogger("SQLite");
			}
		}
		
		if (!e.isLogged()) {
			logger.log(Level.SEVERE, t.toString(), t);
			e.setLogged(true);
		}
		
		throw e;
	}
	
	/**
	 * Builds the exception without throwing it; the caller decides whether to throw.
	 */
	public static RWException serverNotAvailable(Exception cause) {
		return new RWException(cause.toString(), SERVER_NOT_AVAILABLE, cause);
	}
}
