/*
 * Callbacks for the two choices of a category-complete dialog, each receiving the category.
 */
package com.telralin.home;

public interface OnCategoryCompleteDialogListener {
	public void onShowStats(Category category);

	public void onResetCategory(Category category);
}
