// Stand-in for Fabric: no crash-reporting service is here, so it logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

	private Fabric() {
	}

	public static void with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			// Only logs, and no kit is started.
			Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
		}
	}
}
