package com.telralin.play;

public interface OnPlayResultListener {

	/**
	 * Triggers when user selects play next.
	 */
	public void onPlayNext();
	
	public void onReplay();
	/**
	 * Triggers when the game play ends.
	 * @param isWin whether the user has won
	 */
	public void onEndGamePlay(boolean isWin);
	
	/**
	 * Called instead of onPlayNext when saving the result changed the difficulty.
	 */
	public void onPlayNextAndChangeDifficulty();
}
