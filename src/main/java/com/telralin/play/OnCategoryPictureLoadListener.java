package com.telralin.play;

import android.graphics.drawable.Drawable;

/**
 * Results of loading a picture for play. LoadImagesForCategory calls these from background
 * threads, so UI work must move to the UI thread.
 */
public interface OnCategoryPictureLoadListener {

	/**
	 * triggers when the picture is not on disk yet and no internet connection
	 * is available
	 * @param message message to display to user is the failure
	 */
	public void onCategoryPictureLoadNetworkFailure(String message);
	/**
	 * triggers when the picture has been loaded and decrypted
	 */
	public void onCategoryPictureLoaded(Picture imageToPlay,Drawable drawable);
	
	/**
	 * triggers when the picture could not be loaded
	 * @param message message describing the failure
	 */
	public void onCategoryPictureLoadFailure(Picture imageToPlay,String message);
}
