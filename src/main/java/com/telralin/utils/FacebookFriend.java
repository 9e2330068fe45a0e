/*
 * Holds one friend's id, name and picture URL as given, plus a selection flag that can change
 * later.
 */
package com.telralin.utils;

/**
 * One Facebook friend in the challenge friend list. The public field isSelected and the method
 * isSelected() read the same state.
 */
public class FacebookFriend {

	String id;
	String name;
	String pictureUrl;
	/**
	 * Public and also reachable through setSelected, so it can be changed from outside either way.
	 */
	public boolean isSelected;

	public FacebookFriend(String id, String name, String pictureUrl, boolean isSelected) {
		this.id = id;
		this.name = name;
		this.pictureUrl = pictureUrl;
		this.isSelected = isSelected;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
