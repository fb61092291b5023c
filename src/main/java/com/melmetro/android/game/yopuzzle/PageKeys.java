package com.melmetro.android.game.yopuzzle;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and texts that only this program writes and reads back, and the addresses and calls of the
 * game's server. The preference "server_address" (scheme://host[:port]) points every server URL
 * at another host; empty keeps the hosts as written.
 */
public class PageKeys {
	private static final String SERVER = "https://www.puzzle-albums.example";
	private static final byte[] MASK = "YoPuzzle".getBytes(StandardCharsets.UTF_8);
	private static PageKeys instance;

	public static PageKeys getInstance() {
		if (instance == null)
			instance = new PageKeys();
		return instance;
	}

	private static byte[] mask(byte[] data) {
		// XOR with the repeating mask bytes, in place on the given array; doing it twice restores
		// the input, so encode and decode share it.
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
			// Any valid Base64 decodes to some text, so null comes only from malformed Base64.
			return new String(mask(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		// The key is the 16-byte MD5 digest of the mask bytes: a 128-bit AES key, the same on
		// every install.
		byte[] key = MessageDigest.getInstance("MD5").digest(MASK);
		// With PKCS5 padding the output is the input rounded up to the next 16 bytes: 20 bytes of
		// text give 32.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/**
	 * Encrypts a saved game's text.
	 */
	public static String encrypt(String text) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, a null text included, gives null.
			return null;
		}
	}

	/**
	 * The text given to encrypt, or null when the input is not such a text.
	 */
	public static String decrypt(String data) {
		try {
			// Malformed Base64, a bad padding block or any other failure all end as null.
			byte[] text = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
			return new String(text, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The stored master name, null when none.
	 */
	public static String getMasterName() {
		String name = PuzzleSettings.getInstance().getString("master_name", "");
		// An empty stored name counts as none.
		return name.length() == 0 ? null : name;
	}

	/**
	 * The URL with its scheme and host replaced by the "server_address" preference, when set.
	 */
	public static String resolve(String url) {
		PuzzleSettings settings = PuzzleSettings.getInstance();
		// Without a settings instance, URLs stay as written.
		String server = settings == null ? "" : settings.getString("server_address", "");
		int host = url.indexOf("://");
		if (server.length() == 0 || host < 0)
			return url;
		int path = url.indexOf('/', host + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	/**
	 * URL of a web album page's picture.
	 */
	public static String keyFor(String album, String page) {
		return resolve(SERVER + "/m1/albums/" + album + "/" + page + ".webp");
	}

	/**
	 * URL of a bottle's picture, in the given format (null: webp).
	 */
	public static String resolveUrl(String id, String format) {
		return resolve(SERVER + "/m1/bottles/" + id + "." + (format == null ? "webp" : format));
	}

	/**
	 * The server's {"err":int,"msg":String} text for that key, null on failure.
	 */
	public String fetchMessage(String key) {
		return request(resolve(SERVER + "/m1/bottles/" + key + "/message"), null);
	}

	/**
	 * True when the server took the score.
	 */
	public boolean submitScore(String imgId, int gameType, int gameMode, int totalScore, int totalTime,
			String name, int rows, int cols, int shape, int rotation, int style, int distortion) {
		try {
			String form = "img=" + URLEncoder.encode(imgId, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&game=" + gameType + "&mode=" + gameMode + "&score=" + totalScore + "&time=" + totalTime
					+ "&rows=" + rows + "&cols=" + cols + "&shape=" + shape + "&rotation=" + rotation
					+ "&style=" + style + "&distortion=" + distortion;
			// Any 200 reply counts as taken, even an empty one; its text is not looked at.
			return request(resolve(SERVER + "/m1/scores"), form) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * GET (form null) or POST of a form; the reply's text when the server answers 200, else null.
	 */
	private static String request(String url, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s each for connecting and for reading; a timeout lands in the catch and gives
			// null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Any other status, other 2xx codes included, gives null.
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0)
				text.write(buffer, 0, length);
			in.close();
			conn.disconnect();
			// Decoded as UTF-8 whatever charset the server declares.
			return text.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
