package com.telralin.play;

/**
 * Callbacks for each choice in the hint dialog, including cancelling it.
 */
public interface OnHintListener {

	/**
	 * Triggers when user selects remove hint in Hint Dialog Fragment.
	 */
	public void onRemoveOptionsHint();
	
	/**
	 * Triggers when user selects blocks hint in Hint Dialog Fragment.
	 */
	public void onBlockHint();
	
	/**
	 * Triggers when user selects time hint in Hint Dialog Fragment.
	 */
	public void onTimeHint();
	
	/**
	 * Triggers when user cancels the hint selection.
	 */
	public void onCancelHint();
}
