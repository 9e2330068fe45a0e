/*
 * Wraps one FragmentTransaction. Each public method queues hides, adds or shows and then commits.
 * A transaction can be committed only once, so each handler serves a single change. The container
 * id given to the constructor is where add puts fragments that are not yet added.
 */
package com.telralin.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Runs one fragment change in the given transaction and commits it. A fragment that is already
 * added is shown instead of added again; null fragments are left out.
 */
public class FragmentHandler {

	private final FragmentTransaction fragmentTransaction;
	private final int containerViewId;

	public FragmentHandler(FragmentTransaction fragmentTransaction, int containerViewId) {
		this.fragmentTransaction = fragmentTransaction;
		this.containerViewId = containerViewId;
	}

	/** Adds the first fragment of a screen to the container. */
	public void loadFragment(Fragment fragment, boolean addToBackStack) {
		add(fragment);
		commit(addToBackStack);
	}

	/** Hides one fragment and adds (or, when already added, shows) another. */
	public void addFragment(Fragment fragmentToHide, Fragment fragmentToAdd, boolean addToBackStack) {
		hide(fragmentToHide);
		add(fragmentToAdd);
		commit(addToBackStack);
	}

	/** Hides one fragment and shows another. */
	public void showFragment(Fragment fragmentToHide, Fragment fragmentToShow) {
		hide(fragmentToHide);
		if (fragmentToShow != null) {
			fragmentTransaction.show(fragmentToShow);
		}
		commit(false);
	}

	private void add(Fragment fragment) {
		if (fragment == null) {
			return;
		}
		if (fragment.isAdded()) {
			fragmentTransaction.show(fragment);
		} else {
			fragmentTransaction.add(containerViewId, fragment);
		}
	}

	private void hide(Fragment fragment) {
		if (fragment != null) {
			fragmentTransaction.hide(fragment);
		}
	}

	private void commit(boolean addToBackStack) {
		if (addToBackStack) {
			// No back-stack name is given; popping the back stack undoes this whole transaction,
			// hides and adds together.
			fragmentTransaction.addToBackStack(null);
		}
		// The change runs later on the main thread, and commit throws IllegalStateException if
		// called after the activity has saved its state.
		fragmentTransaction.commit();
	}
}
