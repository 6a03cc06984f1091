package com.telrira.bibliotech.remote;

/**
 * The one exception the gateways hand to the add-in: a message, a code
 * (a server result code, or one of ExceptionUtils' codes) and whether it
 * has been logged yet.
 */
public class RWException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero when no code was given, as with the message-only and cause-only constructors.
	 */
	private int code;

	/**
	 * Starts false. Whoever logs the exception sets it, so a later handler can tell that it
	 * already was.
	 */
	private boolean logged;

	public RWException(String message) {
		super(message);
	}

	public RWException(String message, int code) {
		super(message);
		this.code = code;
	}

	public RWException(String message, int code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public RWException(String message, Throwable cause) {
		super(message, cause);
	}

	public RWException(Throwable cause) {
		super(cause);
	}

	public int getCode() {
		return code;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}
}
