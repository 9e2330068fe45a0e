/*
 * Holds the sixteen values of a challenge as strings set by the constructor; only status and
 * accepted can change afterwards, and DataBaseHelper.setChallengePlayed stores exactly those two.
 * The fields are package-private, so classes in this package may read them without the getters.
 */
package com.telralin.challenge;

import java.io.Serializable;

/**
 * One challenge as the server sends it. createdBy is the creator's Facebook id, fbId, userName
 * and userPicture the other party, challengedTo the receiver's Facebook id ("" for a created
 * challenge) and accepted "0" (not played), "1" (played) or "". Serializable, so it travels as an
 * Intent extra.
 */
public class Challenge implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable between builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	String challengeId, filePath, dateCreated, challengeTime, blockSize, status;
	String option1, option2, option3, correctAnswer;
	String createdBy, fbId, userName, userPicture, challengedTo, accepted;

	/**
	 * Parameter order matches CHALLENGE_COLUMNS in DataBaseHelper, which passes cursor columns 0
	 * to 15 in turn; since all are strings, a swap compiles and silently mixes values.
	 */
	public Challenge(String challengeId, String filePath, String dateCreated,
			String challengeTime, String blockSize, String status, String option1,
			String option2, String option3, String correctAnswer, String createdBy,
			String fbId, String userName, String userPicture, String challengedTo,
			String accepted) {
		this.challengeId = challengeId;
		this.filePath = filePath;
		this.dateCreated = dateCreated;
		this.challengeTime = challengeTime;
		this.blockSize = blockSize;
		this.status = status;
		this.option1 = option1;
		this.option2 = option2;
		this.option3 = option3;
		this.correctAnswer = correctAnswer;
		this.createdBy = createdBy;
		this.fbId = fbId;
		this.userName = userName;
		this.userPicture = userPicture;
		this.challengedTo = challengedTo;
		this.accepted = accepted;
	}

	public String getChallengeId() {
		return challengeId;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public String getChallengeTime() {
		return challengeTime;
	}

	public String getBlockSize() {
		return blockSize;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Changed on the object first; the stored row follows only when setChallengePlayed or
	 * addChallenges is called with it.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getOption1() {
		return option1;
	}

	public String getOption2() {
		return option2;
	}

	public String getOption3() {
		return option3;
	}

	public String getCorrectAnswer() {
		return correctAnswer;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getFbId() {
		return fbId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPicture() {
		return userPicture;
	}

	public String getChallengedTo() {
		return challengedTo;
	}

	public String getAccepted() {
		return accepted;
	}

	/**
	 * Like status, kept only in memory until the object is written back.
	 */
	public void setAccepted(String accepted) {
		this.accepted = accepted;
	}
}
