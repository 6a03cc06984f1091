/*
 * Turns strings into hex text by XORing them with a repeating ASCII key, and turns such text back.
 * Also reads login tokens of the form expiry|field|sessionId. decryptAndValidateWnCAuth relies on
 * decrypt undoing encrypt, which holds because XOR with the same key bytes restores the input.
 */
package com.telrira.bibliotech.util;

import com.telrira.bibliotech.remote.RWException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.math.NumberUtils;

public class AuthTokenUtil {
	private static String KEY = "REPLACE_WITH_AUTH_KEY";

	/**
	 * Any decode failure becomes AUTH_TOKEN_INVALID. The first field is an expiry in epoch
	 * milliseconds; a non-numeric value parses as 0 and so reports a timeout. The middle field is
	 * skipped, and everything after the second '|' is returned, so "T|x|a|b" yields "a|b".
	 */
	public static String decryptAndValidateWnCAuth(String value) throws RWException {
		String decrypted;
		try {
			decrypted = decrypt(value);
		} catch (Exception e) {
			throw new RWException("Authorization token is invalid", ExceptionUtils.AUTH_TOKEN_INVALID, e);
		}
		int firstSep = decrypted.indexOf('|');
		if (firstSep == -1)
			throw new RWException("Authorization token is invalid", ExceptionUtils.AUTH_TOKEN_INVALID);
		long timePart = NumberUtils.toLong(decrypted.substring(0, firstSep));
		if (System.currentTimeMillis() > timePart)
			throw new RWException("Authorization token has timed out", ExceptionUtils.ERROR_AUTH_TOKEN_TIME_OUT);
		int nextSep = decrypted.indexOf('|', firstSep + 1);
		if (nextSep == -1)
			throw new RWException("Authorization token is invalid", ExceptionUtils.AUTH_TOKEN_INVALID);
		String neverEndingSessionId = decrypted.substring(nextSep + 1);
		return neverEndingSessionId;
	}

	public static String encrypt(String value) throws Exception {
		return encrypt(value, KEY);
	}

	public static String encrypt(String value, String key) throws Exception {
		byte[] in = value.getBytes("ascii");
		byte[] xored = xor(in, key);
		char[] encoded = encode(xored);
		String result = new String(encoded);
		return result;
	}

	public static String decrypt(String value) throws Exception {
		return decrypt(value, KEY);
	}

	public static String decrypt(String value, String key) throws Exception {
		byte[] decoded = decode(value);
		byte[] xored = xor(decoded, key);
		String result = new String(xored, "ascii");
		return result;
	}

	private static byte[] xor(final byte[] in, String key) throws Exception {
		byte[] out = new byte[in.length];
		byte[] keyBytes = key.getBytes("ascii");
		for (int i = 0; i < in.length; i++) {
			// Key bytes repeat cyclically: with a 3-byte key, input index 3 uses key index 0 (3 %
			// 3).
			out[i] = (byte) (in[i] ^ keyBytes[i % keyBytes.length]);
		}
		return out;
	}

	private static byte[] decode(String s) throws Exception {
		// Commons Codec rejects odd-length or non-hex input, and decryptAndValidateWnCAuth turns
		// that failure into AUTH_TOKEN_INVALID.
		byte[] decoded = Hex.decodeHex(s.toCharArray());
		return decoded;
	}

	private static char[] encode(byte[] bytes) {
		char[] encoded = Hex.encodeHex(bytes);
		return encoded;
	}
}
