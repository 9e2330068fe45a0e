package com.telralin.play;

/**
 * Lets the host retry loading categories once the connection is back.
 */
public interface OnRetryLoadCategoriesListener {

	/**
	 * Triggered when user reconnects to internet and clicks on retry
	 */
	public void onRetryLoadCategories();
}
