/*
 * Holds five server values as strings set once in the constructor; id has no getter, and score
 * stays text, so ordering by it needs parsing first.
 */
package com.telralin.play;

import java.io.Serializable;

/**
 * One leaderboard row from gethighscore.json. Serializable, so a list of them can be put into a
 * Bundle.
 */
public class Score implements Serializable {

	private static final long serialVersionUID = 1L;

	String id, fbId, name, picture, score;

	public Score(String id, String fbId, String name, String picture, String score) {
		this.id = id;
		this.fbId = fbId;
		this.name = name;
		this.picture = picture;
		this.score = score;
	}

	public String getFbId() {
		return fbId;
	}

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public String getScore() {
		return score;
	}
}
