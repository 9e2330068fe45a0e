/*
 * Receives the result, or a cancel, of loading one category's pictures.
 */
package com.telralin.home;

import android.app.Dialog;

public interface ILoadCategoryPicturesDetail {
	public void onCategoryPicturesDataLoaded(boolean isSuccess,Category category,Dialog dialog);
	public void onCategoryPicturesDataLoadCancel();
}
