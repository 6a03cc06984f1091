/*
 * Encrypts plaintexts of the form expiry millis|field|session id and decrypts them again. A valid
 * token gives back its session id. A past expiry, text that is no token, and plaintexts with fewer
 * than two separators must raise RWException with the matching code.
 */
package com.telrira.bibliotech.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telrira.bibliotech.remote.RWException;

import org.junit.Test;

public class AuthTokenUtilTest {

	@Test
	public void aValidTokenGivesItsSessionId() throws Exception {
		// The expiry lies one minute ahead, so the token is still valid when it is checked.
		String token = AuthTokenUtil.encrypt((System.currentTimeMillis() + 60000) + "|x|SESSION-1");
		assertEquals("SESSION-1", AuthTokenUtil.decryptAndValidateWnCAuth(token));
	}

	@Test
	public void expiredAndMalformedTokensAreRefusedWithTheirCodes() throws Exception {
		assertCode(ExceptionUtils.ERROR_AUTH_TOKEN_TIME_OUT, AuthTokenUtil.encrypt((System.currentTimeMillis() - 1000) + "|x|S"));
		assertCode(ExceptionUtils.AUTH_TOKEN_INVALID, "not hex");
		assertCode(ExceptionUtils.AUTH_TOKEN_INVALID, AuthTokenUtil.encrypt("no separators"));
		assertCode(ExceptionUtils.AUTH_TOKEN_INVALID, AuthTokenUtil.encrypt((System.currentTimeMillis() + 60000) + "|one separator"));
	}

	/**
	 * Fails the test if the token is accepted; otherwise compares the exception's code.
	 */
	private static void assertCode(int code, String token) {
		try {
			AuthTokenUtil.decryptAndValidateWnCAuth(token);
			fail("accepted " + token);
		} catch (RWException e) {
			assertEquals(code, e.getCode());
		}
	}
}
