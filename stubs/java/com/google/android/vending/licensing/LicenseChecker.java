/*
 * Stand-in for the Play licensing service, which cannot be reached here: every check is refused,
 * as a licence server that does not know this install would answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
