/*
 * Callback that receives a downloaded challenge picture as a drawable.
 */
package com.telralin.play;

import android.graphics.drawable.Drawable;

public interface OnChallengePictureDownloadListener {
	
	public void onChallengePictureDownloaded(Drawable drawable);

}
