package com.melmetro.android.game.yopuzzle;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Keys and texts that only this program writes and reads back.
 */
public class PageKeys {
	private static final byte[] MASK = "YoPuzzle".getBytes(StandardCharsets.UTF_8);

	private static byte[] mask(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] ^= MASK[i % MASK.length];
		return data;
	}

	/**
	 * Reversible encoding of a short text, such as the installation id.
	 */
	public static String encode(String text) {
		return Base64.encodeToString(mask(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * The text given to encode, or null when the input is not such an encoding.
	 */
	public static String decode(String encoded) {
		try {
			return new String(mask(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
