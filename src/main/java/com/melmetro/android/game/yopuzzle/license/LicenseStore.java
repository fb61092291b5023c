package com.melmetro.android.game.yopuzzle.license;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The licence check's record, kept in preferences: when a check last succeeded and how many
 * starts were refused since. Both read 0 when absent.
 */
public class LicenseStore {
	/**
	 * Setters change only these fields; nothing reaches preferences until save() is called.
	 */
	private final SharedPreferences prefs;
	private long lastVerified;
	private int startupCount;

	public LicenseStore(Context context) {
		prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
		lastVerified = prefs.getLong("last_verified", 0L);
		startupCount = prefs.getInt("startup_count", 0);
	}

	public long getLastVerified() {
		return lastVerified;
	}

	public void setLastVerified(long time) {
		lastVerified = time;
	}

	public int getStartupCount() {
		return startupCount;
	}

	public void setStartupCount(int count) {
		startupCount = count;
	}

	public void save() {
		// commit() writes synchronously, so the record is on disk when save() returns.
		prefs.edit().putLong("last_verified", lastVerified).putInt("startup_count", startupCount).commit();
	}
}
