// Stand-in for the Play licensing service (LVL's LicenseChecker): no licence server is here, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {

	private final Context context;

	public LicenseChecker(Context context) {
		this.context = context;
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		Log.i("LicenseChecker", "Licence check for " + context.getPackageName() + ": not licensed");
		// Always refuses without asking any server, unlike LVL.
		callback.dontAllow();
	}
}
