package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.home.HomeScreen;
import com.telralin.sqlite.DataBaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android device that hosts the app, on Robolectric: it starts the stand-in
 * servers, plays the app's sounds as silent media of one second, launches the manifest's launcher
 * activity, starts the activities the app asks for, and runs the main thread while the app's
 * worker threads answer.
 */
public final class AndroidHost {

	private AndroidHost() {
	}

	/** Starts the stand-in servers afresh and the device's media player. */
	public static void prepare() {
		StandInServers.start();
		StandInServers.reset();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Launches SplashActivity as the launcher does and returns the home screen it moves on to. */
	public static HomeScreen launch() {
		prepare();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return start(HomeScreen.class, next(splash));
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
		idle();
		return activity;
	}

	/** A finger pressed on the middle of the view and lifted, then the main thread run. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * The player taps the home screen's Facebook button and accepts the login screen (the host
	 * returns its result); returns once the app has stored the Facebook user.
	 */
	public static void logIn(HomeScreen home) {
		tap(home.findViewById(R.id.btn_fblogin));
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
		waitFor(() -> !DataBaseHelper.getInstance(home).getUser().getFacebookId().isEmpty(), "the Facebook user stored");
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
