package com.telrira.bibliotech.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HMACSHA1Signature {

	private static final String ALGORITHM = "HmacSHA1";

	/**
	 * Returns the HMAC-SHA1 of the data under the key, as Base64 of the raw MAC.
	 */
	public static String calculate(String data, String key) throws Exception {
		Mac mac = Mac.getInstance(ALGORITHM);
		// Key and data are both taken as UTF-8 bytes. A signature made elsewhere matches only if
		// it encodes them the same way.
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM));
		return Base64.encodeBase64String(mac.doFinal(data.getBytes("UTF-8")));
	}
}
