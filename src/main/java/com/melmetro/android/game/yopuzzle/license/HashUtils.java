/*
 * Returns the MD5 digest of a string's default-charset bytes as lowercase hex, or null when MD5 is
 * unavailable.
 */
package com.melmetro.android.game.yopuzzle.license;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	public static String md5(String text) {
		String hash;

		try {
			MessageDigest md5;
			md5 = MessageDigest.getInstance("MD5");
			md5.update(text.getBytes());

			// convert to hex string.
			hash = new BigInteger(1, md5.digest()).toString(16);
			// BigInteger drops leading zero digits, so they are padded back to the full 32
			// characters.
			while (hash.length() < 32) {
				hash = "0" + hash;
			}

			return hash;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

}
