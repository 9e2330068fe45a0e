/*
 * Receives the result of a category download as a success flag.
 */
package com.telralin.home;

public interface ILoadCategoriesDetail {
	public void onCategoriesDownloaded(boolean isSuccess);
}
