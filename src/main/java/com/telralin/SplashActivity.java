/*
 * Shows the splash layout and runs a license check. Its callback installs a global
 * uncaught-exception handler and either starts loading category data or, when offline, reports the
 * load as failed straight away. Either way, onCategoriesDownloaded schedules a delayed message
 * whose handler opens HomeScreen and finishes the splash.
 */
package com.telralin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telralin.home.HomeScreen;
import com.telralin.home.ILoadCategoriesDetail;
import com.telralin.home.LoadCategoriesInfo;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

public class SplashActivity extends Activity implements ILoadCategoriesDetail
{

	/**
	 * Delay in milliseconds between the load ending and the switch to HomeScreen.
	 */
	private static final long SPLASHTIME = 500;
	/** The Message to stop the splash screen */
	private static final int STOPSPLASH = 0;
	private final int SPLASH_DISPLAY_LENGTH = 1000;

	/** arbitrary salt bytes, unique to your app */
	private static final byte[] SALT = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = SplashActivity.this;

		setContentView(R.layout.activity_splash);

		final AppLicenseManager appLicenseManager = new AppLicenseManager(context);
		appLicenseManager.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener()
		{
			@Override
			public void onAppLicenseCallback(boolean isAppLicensed)
			{
				// Installed only once the license callback fires, so a crash before that reaches
				// the previous default handler.
				Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(SplashActivity.this.context, SplashActivity.class));

				if (Utils.hasConnection(context))
				{
					LoadCategoriesInfo setupGameState = new LoadCategoriesInfo(context);

					// The listener is set after construction, and the result arrives in
					// onCategoriesDownloaded.
					setupGameState.setOnCategoriesDownloadListener(SplashActivity.this);
				}
				else
				{
					// Without a connection the load is skipped and reported as failed, so the
					// splash still moves on.
					onCategoriesDownloaded(false);
				}
			}
		});

		appLicenseManager.checkAppLicensing();
	}

	@Override
	public void onCategoriesDownloaded(boolean isSuccess)
	{
		// isSuccess is not read, so success and failure both lead to HomeScreen.
		gotoNextScreen();

		// display credentials of devices screen
		Utils.printDeviceScreenCredentials(context);

		Log.i(getClass().getSimpleName(),
				"Selected Values Folder: " + context.getString(R.string.selected_values_folder));
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * start activities.
	 */
	private Handler splashHandler = new Handler()
	{

		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case STOPSPLASH:

					Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
					// CLEAR_TOP removes any activities above an existing HomeScreen in the task.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SplashActivity.this.startActivity(intent);
					// Finishing removes the splash so Back from HomeScreen does not return to it.
					SplashActivity.this.finish();
					break;

				default:
					break;
			}
		}
	};

	private void gotoNextScreen()
	{
		Message msg = new Message();
		msg.what = STOPSPLASH;
		// The message is handled SPLASHTIME later, 500 ms.
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}
}
