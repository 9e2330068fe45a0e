/*
 * Drives the app under Robolectric rather than on a device. The main thread moves only when idle()
 * or waitFor runs it, and its clock is Robolectric's, not the wall clock. Touches go straight to a
 * view's dispatchTouchEvent rather than through the window's input pipeline.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.telralin.GcmIntentService;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.home.HomeScreen;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android device that hosts the app, on Robolectric: it starts the stand-in
 * servers, gives the device an id, plays the app's sounds as silent media of one second, launches
 * the manifest's launcher activity, starts the activities the app asks for, and runs the main
 * thread while the app's worker threads answer.
 */
public final class AndroidHost {

	/** The activities the host started; the next launch ends those still alive, as a new process would. */
	private static final List<Activity> STARTED = new ArrayList<Activity>();

	private AndroidHost() {
	}

	/**
	 * Ends the activities of the run before (their rounds' timers stop), starts the stand-in
	 * servers afresh, the device's id and its media player.
	 */
	public static void prepare() {
		for (Activity activity : STARTED) {
			end(activity);
		}
		STARTED.clear();
		// what they asked for as they ended belongs to the run before
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.clearStartedServices();
		while (app.getNextStoppedService() != null) {
			// drained
		}
		StandInServers.start();
		StandInServers.reset();
		// ANDROID_ID is a fixed string here, where a device gives its own 64-bit value written in
		// hex.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "standin-device");
		// Every media file reports a length of one second and prepares at once, whatever it holds;
		// a device decodes the real file.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Prepares the device afresh and opens the app (see open()). */
	public static HomeScreen launch() {
		prepare();
		return open();
	}

	/**
	 * Opens the manifest's launcher activity (SplashActivity) as the launcher does and returns the
	 * home screen it moves on to.
	 */
	public static HomeScreen open() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(HomeScreen.class, next(start(SplashActivity.class, main)));
	}

	/** Runs the main thread until the activity has asked to start another, and returns that intent. */
	public static Intent next(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, "an activity started from " + from);
		return started[0];
	}

	/** Starts (creates, starts, resumes and shows) the activity that the intent names. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new IllegalStateException("expected " + type.getName() + ", the app started " + intent);
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		STARTED.add(activity);
		idle();
		return activity;
	}

	/**
	 * A finger pressed on the middle of the view and lifted, then the main thread run. A view
	 * that shows no area on the screen cannot be touched: that fails.
	 */
	public static void tap(View view) {
		Rect shown = new Rect();
		if (!view.getGlobalVisibleRect(shown) || shown.isEmpty()) {
			throw new IllegalStateException("not on the screen, so it cannot be touched: " + view);
		}
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * The player taps the home screen's Facebook button and accepts the login screen (the host
	 * returns its result); returns once the app has stored the Facebook user, registered the
	 * device for push and closed its waiting dialog.
	 */
	public static void logIn(HomeScreen home) {
		tap(home.findViewById(R.id.btn_fblogin));
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
		waitFor(() -> !DataBaseHelper.getInstance(home).getUser().getFacebookId().isEmpty()
				&& "true".equals(Utils.readPreferences(home, "isPushNotificationEnabled", ""))
				&& !ShadowDialog.getLatestDialog().isShowing(), "the Facebook user stored");
	}

	/**
	 * GCM delivers a message with the given data (key, value, ...) as the device does: the ordered
	 * RECEIVE broadcast reaches the app's receiver; the service that it starts then runs until it
	 * stops itself.
	 */
	public static void push(Context context, String... data) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
		for (int i = 0; i < data.length; i += 2) {
			message.putExtra(data[i], data[i + 1]);
		}
		shadowOf((Application) context.getApplicationContext()).clearStartedServices();
		// On a device, GCM's own service sends this broadcast under its SEND permission; here the
		// app sends it to itself and asks for no permission.
		context.sendOrderedBroadcast(message, null);
		idle();
		Service service = runStarted(GcmIntentService.class).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf(), "the pushed message handled");
	}

	/** The device runs the service of that class that the app started, as Android does. */
	public static <T extends Service> ServiceController<T> runStarted(Class<T> type) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (type.getName().equals(i.getComponent().getClassName())) {
				return Robolectric.buildService(type, i).create().startCommand(0, 1);
			}
		}
		throw new IllegalStateException(type.getName() + " was not started");
	}

	/**
	 * A finger taps the row at the position of a list. The list's window gets the focus first, as
	 * the window on top has on a device: a list clicks its rows only then.
	 */
	public static void tapItem(AbsListView list, int position) {
		((ShadowViewRootImpl) Shadow.extract(list.getViewRootImpl())).callWindowFocusChanged(true);
		idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long now = SystemClock.uptimeMillis();
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// the click comes once the row has shown as pressed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
	}

	/**
	 * The system destroys the activity, as once the player has left it; what it runs (a round's
	 * timers) stops in its onDestroy instead of posting into the next test's main thread.
	 */
	public static void end(Activity activity) {
		if (!activity.isDestroyed()) {
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
		}
	}

	/** The device's network goes off (no active network) or back on. */
	public static void network(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs what is due on the main thread now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread, its clock moving 50 ms a step, while worker threads (network, timers)
	 * run in real time, until the condition holds; fails after 20 s.
	 */
	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
