// Stand-in for the Play licensing library's (LVL) checker callback: the licence server's answer.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow();

	/**
	 * Lacks LVL's applicationError callback.
	 */
	void dontAllow();
}
