package com.telralin.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telralin.R;
import com.telralin.utils.Commons;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a GCM registration ID, caches it in preferences with the app versionCode, and registers it
 * with the server under the user's Facebook id.
 */
public class PushNotificationsHelper {
    String regid;
    GoogleCloudMessaging gcm;
    Context context;

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    Dialog mProgressDialog;

    public PushNotificationsHelper(Context context) {
        this.context = context;
    }

    /**
     * Each path dismisses mProgressDialog, either here or in the callback of the request it
     * starts.
     */
    void enablePushNotification(Dialog mProgressDialog) {
        this.mProgressDialog = mProgressDialog;
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);
            // The ID is empty when none is stored or the versionCode changed since it was stored.
            // In both cases a fresh registration is requested.
            if (regid.isEmpty()) {
                registerAppWithGcmServer();
            } else
                try {
                    registerPushNofications();
                } catch (Exception e) {
                    mProgressDialog.dismiss();
                }
        } else {
            Log.i(getClass().getSimpleName(), "No valid Google Play Services APK found.");
            mProgressDialog.dismiss();
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's shared preferences.
     */
    private void registerAppWithGcmServer() {
        // gcm.register blocks, so it runs in doInBackground. The server call follows in
        // onPostExecute.
        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(Commons.GCM_SENDER_ID);

                    // The ID is stored before the server registration. A later launch with the
                    // same versionCode therefore skips gcm.register even if the server call fails.
                    storeRegistrationId();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    mProgressDialog.dismiss();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                mProgressDialog.dismiss();
                // After an IOException regid keeps the empty value from getRegistrationId, so no
                // server call is made.
                if (regid != null && !regid.isEmpty()) {
                    try {
                        registerPushNofications();
                    } catch (Exception e1) {
                    }
                }
            }
        }.execute();
    }

    /**
     * We have device registration id. Now, we need to register it at server. Therefore, we will hit "registerdevice" API do this process.
     *
     * @throws Exception
     */
    private void registerPushNofications() throws Exception {

        // ANDROID_ID is sent with the GCM ID so the server can tell devices apart.
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("os", "android");
            jsonObject.put("device_id", deviceId);
            jsonObject.put("reg_id", regid);
            jsonObject.put("androidpushopt", "1");
            // Requires Commons.USER_SESSION_DEFAULT to already hold the Facebook id.
            // SaveUserAtServer sets it before calling enablePushNotification.
            jsonObject.put("fbid", Commons.USER_SESSION_DEFAULT.getFacebookId());
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressDialog.dismiss();
        }
        Log.e(getClass().getSimpleName() + "JSON_registerPush", jsonObject.toString());

        //Registers device at server
        String url = Urls.base_url + "registerdevice.json";
        AsyncInvokeURLTask task = new AsyncInvokeURLTask(url, Method.PUT, jsonObject, new AsyncInvokeURLTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(String response) {
                mProgressDialog.dismiss();
                if (response != null) {
                    Log.e(getClass().getSimpleName() + "Response_registerPush", response);
                    try {
                        JSONObject object = new JSONObject(response);
                        // getString throws when "success" is absent, which skips both the flag and
                        // the toast. The flag is saved only for "Yes" in any letter case.
                        String isNotificationEnabled = object.getString("success");
                        if (isNotificationEnabled.equalsIgnoreCase("Yes"))
                            setPushNotificationEnabled();

                        Utils.showToast_msg(context, context.getString(R.string.user_saved));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private String getRegistrationId(Context context) {
        // These preference keys must match the ones written in storeRegistrationId.
        String registrationId = Utils.readPreferences(context, "gcmRegistrationID", "");
        if (registrationId.isEmpty()) {
            Log.i(getClass().getSimpleName(), "GCM Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app versionCode.

        int registeredVersion = Integer.parseInt(Utils.readPreferences(context, "appversion", ""));
        int currentVersion = getAppVersion(context);
        // A stored ID is returned only if its saved versionCode equals the installed one. For
        // example, stored 3 and installed 4 returns "".
        if (registeredVersion != currentVersion) {
            Log.i(getClass().getSimpleName(), "GCM check app version? App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * Missing preference defaults to "false", so nothing counts as enabled until
     * setPushNotificationEnabled runs.
     */
    public boolean isPushNotificationEnabled() {
        //Flag to identify push notification status successfully submitted to server
        return Utils.readPreferences(context, "isPushNotificationEnabled", "false").equalsIgnoreCase("true");
    }

    public void setPushNotificationEnabled() {
        //Flag to identify push notification status successfully submitted to server
        Utils.savePreferences(context, "isPushNotificationEnabled", "true");
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     */
    private void storeRegistrationId() {
        // versionCode is saved as a string and read back with Integer.parseInt in
        // getRegistrationId.
        int appVersion = getAppVersion(context);
        Utils.savePreferences(context, "gcmRegistrationID", regid);
        Utils.savePreferences(context, "appversion", String.valueOf(appVersion));
    }

    /**
     * @return Application's versionCode from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * <p/>
     * If it doesn't, display a dialog that allows users to download the APK from the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {

            // context must be an Activity, both to show the dialog and to finish it. Any other
            // Context throws ClassCastException when Play Services is unavailable.
            Activity activity = (Activity) context;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(getClass().getSimpleName(), "Check for Google Play Services: This device is not supported.");
                // For an unrecoverable error the hosting activity is closed.
                activity.finish();
            }
            return false;
        }
        return true;
    }
}
