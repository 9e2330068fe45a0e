// Stand-in for Crashlytics: a Fabric kit with no crash-reporting service behind it.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * No methods: unlike Crashlytics, nothing here logs or reports.
 */
public class Crashlytics extends Kit {
}
