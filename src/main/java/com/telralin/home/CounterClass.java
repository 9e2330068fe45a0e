/*
 * CountDownTimer calls onTick every countDownInterval with the milliseconds left and onFinish once
 * at the end; both write to the same TextView, and the listener is optional and may be set at any
 * time before the end.
 */
package com.telralin.home;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Locale;

/**
 * Counts down to the next free life, writing the time left into a TextView as mm:ss every tick,
 * and tells its listener when the time is up.
 */
public class CounterClass extends CountDownTimer {

	public interface OnCountTimerEndListener {
		void onCountTimerFinished();
	}

	private final TextView timeTv;
	private OnCountTimerEndListener onCountTimerEndListener;

	/**
	 * The last argument is false at every caller; its meaning is not visible there, so it changes
	 * nothing.
	 */
	public CounterClass(TextView timeTv, long millisInFuture, long countDownInterval, boolean flag) {
		super(millisInFuture, countDownInterval);
		this.timeTv = timeTv;
	}

	public void setOnCountTimerEndedListener(OnCountTimerEndListener onCountTimerEndListener) {
		this.onCountTimerEndListener = onCountTimerEndListener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Whole seconds only: 125999 ms gives 125 s, shown as 02:05; more than 99 minutes prints
		// three digits.
		long seconds = millisUntilFinished / 1000;
		timeTv.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
	}

	@Override
	public void onFinish() {
		// Written here because the last tick may have left a value above zero.
		timeTv.setText("00:00");
		if (onCountTimerEndListener != null) {
			onCountTimerEndListener.onCountTimerFinished();
		}
	}
}
