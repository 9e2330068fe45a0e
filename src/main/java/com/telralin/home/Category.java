/*
 * Carries the nine columns of a category row as strings: id, title, parent, status and image come
 * from the server, while the four progress values have setters and are stored back by
 * DataBaseHelper.updateStageWin.
 */
package com.telralin.home;

import java.io.Serializable;

/**
 * One category as stored in the local database. Serializable, so it travels as an Intent or Bundle
 * extra. A parent of "0" marks a top-level category; progress values are decimal strings.
 */
public class Category implements Serializable {

	/**
	 * Fixed, so serialized extras stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	String categoryId, categoryParent, status, image;
	/**
	 * Public, unlike the other fields, so it can be read without getCategoryTitle.
	 */
	public String categoryTitle;
	String difficultyLevel, noOfWins, score, percentageCompleted;

	/**
	 * Argument order matches CATEGORY_COLUMNS, so toCategory passes cursor columns 0 to 8 in turn.
	 */
	public Category(String categoryId, String categoryTitle, String categoryParent, String status,
			String image, String difficultyLevel, String noOfWins, String score,
			String percentageCompleted) {
		this.categoryId = categoryId;
		this.categoryTitle = categoryTitle;
		this.categoryParent = categoryParent;
		this.status = status;
		this.image = image;
		this.difficultyLevel = difficultyLevel;
		this.noOfWins = noOfWins;
		this.score = score;
		this.percentageCompleted = percentageCompleted;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryTitle() {
		return categoryTitle;
	}

	public String getCategoryParent() {
		return categoryParent;
	}

	public String getStatus() {
		return status;
	}

	public String getImage() {
		return image;
	}

	public String getDifficultyLevel() {
		return difficultyLevel;
	}

	/**
	 * Progress setters change only the object; updateStageWin writes all four together.
	 */
	public void setDifficultyLevel(String difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}

	public String getNoOfWins() {
		return noOfWins;
	}

	public void setNoOfWins(String noOfWins) {
		this.noOfWins = noOfWins;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getPercentageCompleted() {
		return percentageCompleted;
	}

	public void setPercentageCompleted(String percentageCompleted) {
		this.percentageCompleted = percentageCompleted;
	}
}
