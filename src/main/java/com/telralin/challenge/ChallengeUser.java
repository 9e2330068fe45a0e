/*
 * Holds one user's entry in a challenge as plain strings, taken as they arrive in the server's
 * user list, plus the id of the challenge the entry belongs to. Values are set only through the
 * constructor or setters, and nothing is parsed or checked here. Numeric values such as score
 * therefore stay as text, and readers compare them as strings.
 */
package com.telralin.challenge;

/**
 * Class to store challenge user information
 */
public class ChallengeUser {

	/**
	 * Filled from the challenge on screen, not from the user's JSON object.
	 */
	String challengeId;
	String challengeUserId;
	String challengeUserName;
	String challengeUserPic;
	/**
	 * The adapter reads "0" and the text "null" as a failed attempt.
	 */
	String challengeUserScore;
	String challengeUserGuessTime;
	/**
	 * "0" or "" means the user has not played yet.
	 */
	String challengeUserAccepted;
	/**
	 * "0" means no help was used; any other value adds a with-help note to the guess time.
	 */
	String isHelpUsed;

	public ChallengeUser(String challengeId, String challengeUserId, String userName, String pic, String score, String guessTime, String accepted, String isHelpUsed) {
		this.challengeId = challengeId;
		this.challengeUserId = challengeUserId;
		this.challengeUserName = userName;
		this.challengeUserPic = pic;
		this.challengeUserScore = score;
		this.challengeUserGuessTime = guessTime;
		this.challengeUserAccepted = accepted;
		this.isHelpUsed = isHelpUsed;
	}

	public String getChallengeId() {
		return challengeId;
	}

	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public String getChallengeUserAccepted() {
		return challengeUserAccepted;
	}

	public void setChallengeUserAccepted(String challengeUserAccepted) {
		this.challengeUserAccepted = challengeUserAccepted;
	}

	public String getChallengeUserGuessTime() {
		return challengeUserGuessTime;
	}

	public void setChallengeUserGuessTime(String challengeUserGuessTime) {
		this.challengeUserGuessTime = challengeUserGuessTime;
	}

	public String getChallengeUserId() {
		return challengeUserId;
	}

	public void setChallengeUserId(String challengUserId) {
		this.challengeUserId = challengUserId;
	}

	public String getChallengeUserName() {
		return challengeUserName;
	}

	public void setChallengeUserName(String challengeUserName) {
		this.challengeUserName = challengeUserName;
	}

	public String getChallengeUserPic() {
		return challengeUserPic;
	}

	public void setChallengeUserPic(String challengeUserPic) {
		this.challengeUserPic = challengeUserPic;
	}

	public String getChallengeUserScore() {
		return challengeUserScore;
	}

	public void setChallengeUserScore(String challengeUserScore) {
		this.challengeUserScore = challengeUserScore;
	}

	public String getIsHelpUsed() {
		return isHelpUsed;
	}

	public void setIsHelpUsed(String isHelpUsed) {
		this.isHelpUsed = isHelpUsed;
	}

}
