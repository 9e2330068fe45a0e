package com.telralin.play;

/**
 * Callbacks for the stats and home actions on the category-complete screen.
 */
public interface OnCategoryCompleteListener {

	/**
	 * Triggers when user clicks on stats 
	 */
	public void onGotoStats();
	
	/**
	 * Triggers when user clicks on Home icon
	 */
	public void onGotoHome();
}
