/*
 * Sets up app-wide services once per process. It first fills missing sound, music and notification
 * preferences with "yes", then starts crash reporting and configures the shared ImageLoader.
 * Through Foreground it ties MusicService to app visibility: the service starts when the app comes
 * to the foreground and stops when it goes to the background. Flurry analytics is initialised
 * last, with logging on.
 */
package com.telralin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.telralin.utils.Commons;
import com.telralin.utils.Utils;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.fabric.sdk.android.Fabric;

public class TelraLin extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs first so later readers such as MusicService and GcmIntentService always find a
		// value.
		setPreferenceSettings();
		Fabric.with(this, new Crashlytics());

		// These are the defaults for every display call: disk and memory caching, exact scaling,
		// EXIF rotation, and RGB_565 at 2 bytes per pixel instead of 4 for ARGB_8888.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// 100 * 1024 * 1024 caps the disk cache at 104,857,600 bytes, and WeakMemoryCache lets the
		// garbage collector reclaim cached bitmaps.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();

		ImageLoader.getInstance().init(config);

		Foreground.init(this);
		Foreground.Listener myListener = new Foreground.Listener() {
		    @Override
		    public void onBecameForeground() {
		    	startService(new Intent(TelraLin.this.getApplicationContext(), MusicService.class));
		    }

		    @Override
		    public void onBecameBackground() {
		    	// The service is not bound, since onBind returns null, so stopping it runs
		    	// onDestroy, which halts the music, and the next foreground start runs onCreate
		    	// again.
		    	stopService(new Intent(TelraLin.this.getApplicationContext(), MusicService.class));
		    }
		};
		Foreground.get(this).addListener(myListener);
		
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(this, Commons.FLURRY_API_KEY_DEV);
	}
	
	private void setPreferenceSettings()
	{
		String sound = Utils.readPreferences(getApplicationContext(), "preferenceSound", "");
		String music = Utils.readPreferences(getApplicationContext(), "preferenceMusic", "");
		String notifications = Utils.readPreferences(getApplicationContext(), "preferenceNotifications", "");
		
		
		// Only an empty, never-set value gets the default, so a stored choice survives restarts.
		if(sound.equalsIgnoreCase(""))
		{
			Utils.savePreferences(getApplicationContext(), "preferenceSound", "yes");
		}
		// Music is also rewritten when already "yes", which changes nothing, and any other stored
		// value is kept.
		if(music.equalsIgnoreCase("") || music.equalsIgnoreCase("yes"))
		{
			Utils.savePreferences(getApplicationContext(), "preferenceMusic", "yes");
		}
		if(notifications.equalsIgnoreCase(""))
		{
			Utils.savePreferences(getApplicationContext(), "preferenceNotifications", "yes");
		}
	}
}
