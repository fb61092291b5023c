/*
 * Stand-in for the callback interface of the Play licensing library, which no package registry
 * serves: the three answers a licence check can give.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
