/*
 * Meant to be installed as the default handler for uncaught exceptions, so that every crash
 * restarts the app at one chosen screen.
 */
package com.telralin.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

/**
 * The app-wide handler of uncaught exceptions: logs the exception, opens the given activity again
 * in a new task and ends the crashed process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Class<?> restartActivity;

	public MyExceptionHandler(Context context, Class<?> restartActivity) {
		// The application context outlives the screen that installs the handler.
		this.context = context.getApplicationContext();
		this.restartActivity = restartActivity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		Log.e("MyExceptionHandler", "Uncaught exception on thread " + thread.getName(), exception);

		Intent intent = new Intent(context, restartActivity);
		// NEW_TASK is needed to start an activity from an application context; CLEAR_TASK removes
		// the crashed screens of that task, so only the restarted activity remains.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);

		// The process ends without passing the exception to any other handler; the start request
		// has already gone to the system, so the activity still opens.
		Process.killProcess(Process.myPid());
	}
}
