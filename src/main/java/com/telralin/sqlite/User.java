/*
 * A plain value holder: each setter stores what it is given, null included, with no parsing or
 * checks, so turning lives and coins into numbers is left to whoever reads them.
 */
package com.telralin.sqlite;

/**
 * The one user of this device, as DataBaseHelper.getUser reads it. All values are strings: an
 * empty facebookId means not logged in, lives and coins are decimal numbers, isUserOnline is
 * "true" or "false".
 */
public class User {

	/**
	 * Package-private, so classes in com.telralin.sqlite can fill these directly without the
	 * setters; each stays null until set.
	 */
	String facebookId, userName, lives, coins, isUserOnline;

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLives() {
		return lives;
	}

	public void setLives(String lives) {
		this.lives = lives;
	}

	public String getCoins() {
		return coins;
	}

	public void setCoins(String coins) {
		this.coins = coins;
	}

	public String getIsUserOnline() {
		return isUserOnline;
	}

	public void setIsUserOnline(String isUserOnline) {
		this.isUserOnline = isUserOnline;
	}
}
