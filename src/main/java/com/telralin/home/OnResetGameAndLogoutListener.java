/*
 * Callback run when the user confirms resetting the game and logging out.
 */
package com.telralin.home;

public interface OnResetGameAndLogoutListener {
	public void onRestGameAndLogout();
}
