/*
 * Turns the outcome of one played round into a score, saved progress and a server upload. It
 * covers a category round (category and picture) and a challenge round (challenge and hint flag),
 * and each constructor fills only the fields its mode uses. The caller first marks the round with
 * levelWon() or levelLose(). In category mode, calculateScore(false) must run before saveResult()
 * because it fills totalScore, which saveResult() writes into the category. In challenge mode,
 * saveChallengeResult() is used instead. Server calls run only when there is a connection and a
 * non-empty Facebook id; each posts JSON through AsyncInvokeURLTask and handles the reply in a
 * callback.
 */
package com.telralin.play;

import android.content.Context;
import android.util.Log;

import com.telralin.challenge.Challenge;
import com.telralin.home.Category;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.Commons;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultHandler implements Serializable {

	Context context;
	Picture pictureToPlay;
	boolean isLevelWon;
	/**
	 * Time value used for the score bonus, and readable and settable from outside.
	 */
	int timeInSeconds;
	/**
	 * Category total after this round; set only by calculateScore(false) or setTotalScore, and
	 * stays 0 until one of them runs.
	 */
	int totalScore;
	public Category catToPlay;
	public Challenge challengeToPlay;
	/**
	 * Time sent to the server as the challenge result when the round is won.
	 */
	int completionTime;
	boolean isHintUsedInChallenge;

	/**
	 * Category-mode constructor; challengeToPlay stays null here.
	 */
	public ResultHandler(Context context, Category catToPlay, Picture pictureToPlay, int timeInSeconds, int completionTime) {
		super();
		this.context = context;
		this.catToPlay = catToPlay;
		this.pictureToPlay = pictureToPlay;
		this.timeInSeconds = timeInSeconds;
		this.completionTime = completionTime;
	}

	/**
	 * Challenge-mode constructor; catToPlay and pictureToPlay stay null, so calculateScore must be
	 * called with true and saveResult must not be used.
	 */
	public ResultHandler(Context context, Challenge challengeToPlay, int timeInSeconds, int completionTime,
						 boolean isHintUsedInChallenge) {
		super();
		this.context = context;
		this.timeInSeconds = timeInSeconds;
		this.challengeToPlay = challengeToPlay;
		this.completionTime = completionTime;
		this.isHintUsedInChallenge = isHintUsedInChallenge;
	}

	// CalculateScore

	public int calculateScore(boolean isChallenge) {
		// A loss scores 0; a win scores 1000, plus 100 per second when timeInSeconds is over 10.
		// For example, 25 gives 1000 + 2500 = 3500, while 10 gives just 1000.
		int score = 0;

		if (isLevelWon) {
			score = 1000;
			if (timeInSeconds > 10) {
				score = score + timeInSeconds * 100;
			}
		}
		// Only category mode updates totalScore, by adding this round to the category's stored
		// score, which must parse as an integer. Challenge mode leaves totalScore untouched.
		if (!isChallenge) {
			totalScore = Integer.parseInt(catToPlay.getScore()) + score;
		}
		return score;
	}

	// Save data to database

	public boolean saveResult() {
		// Returns true only when a win moves the category into another difficulty band; a loss
		// always returns false.
		boolean isDifficultyLevelChanged = false;

		if (isLevelWon) {
			DataBaseHelper db = DataBaseHelper.getInstance(context);

			// Calculate Difficulty Level based on no of wins
			int difficultyLevel = Integer.parseInt(catToPlay.getDifficultyLevel());
			int currentDifficultyLevel = difficultyLevel;
			int noOfWins = Integer.parseInt(catToPlay.getNoOfWins());
			// The count includes this win before it is banded: each band is 20 wins wide, so 1–20
			// gives level 1 and 81–100 gives level 5. For example, 20 stored wins become 21, which
			// gives level 2. Past 100 no band matches and the previous level is kept.
			noOfWins++;
			if (noOfWins <= 20) {
				difficultyLevel = 1;
			}
			if (noOfWins > 20 && noOfWins <= 40) {
				difficultyLevel = 2;
			}
			if (noOfWins > 40 && noOfWins <= 60) {
				difficultyLevel = 3;
			}
			if (noOfWins > 60 && noOfWins <= 80) {
				difficultyLevel = 4;
			}
			if (noOfWins > 80 && noOfWins <= 100) {
				difficultyLevel = 5;
			}
			if (currentDifficultyLevel != difficultyLevel) {
				isDifficultyLevelChanged = true;
			}

			// The category's score must be set here before the upload below, because
			// saveScoreAtServer sends catToPlay.getScore().
			catToPlay.setScore(String.valueOf(totalScore));
			catToPlay.setDifficultyLevel(String.valueOf(difficultyLevel));
			catToPlay.setNoOfWins(String.valueOf(noOfWins));
			catToPlay.setPercentageCompleted(String.valueOf(Utils
					.calculateCategoryPercentage(context, catToPlay)));

			// Save Win in DB
			db.updateStageWin(catToPlay);
			db.updatePictureWin(pictureToPlay);

			// Update/Set CategoryParent completionPercentage
			String parentCatId = catToPlay.getCategoryParent();
			if (!parentCatId.equalsIgnoreCase("0")) {
				// update
				ArrayList<Category> subCategories = Utils.loadSubCatsForCategory(context, parentCatId);
				// Parent completion is the mean of the sibling percentages. When the sum is below
				// the count, float division keeps the fraction (3 over 4 children gives "0.75");
				// otherwise integer division truncates (250 over 3 gives "83").
				int totalPercentage =  0;
				for (int i = 0; i < subCategories.size(); i++) {
					totalPercentage=totalPercentage+Utils.calculateCategoryPercentage(context,
							subCategories.get(i));
				}
				String perceValue;
				if (totalPercentage < subCategories.size()) {
					perceValue =  String
							.valueOf(totalPercentage / (float) subCategories.size());
				} else {
					perceValue = String
							.valueOf(totalPercentage / subCategories.size());
				}
				db.catPercentage(parentCatId, perceValue);
			}

			// Upload failures are only printed, so the local save above stands either way.
			if (Utils.hasConnection(context) && !Commons.USER_SESSION_DEFAULT.getFacebookId().equals("")) {
				// Save To Server status
				try {
					saveScoreAtServer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			User user = Commons.USER_SESSION_DEFAULT;
			int lives = Integer.parseInt(user.getLives());
			// A loss costs one life but never goes below zero; the shared session user is changed
			// and saved to the database.
			if (lives != 0) {
				lives--;
			}
			user.setLives(String.valueOf(lives));
			DataBaseHelper db = DataBaseHelper.getInstance(context);
			db.updateUserLife(user);
			Commons.USER_SESSION_DEFAULT = user;
		}

		return isDifficultyLevelChanged;
	}

	/**
	 * Marks the challenge as accepted and records its result as "win" or "lost" in the database. A
	 * loss also costs a life, with the same floor at zero as saveResult.
	 */
	public void saveChallengeResult() {
		DataBaseHelper db = DataBaseHelper.getInstance(context);
		challengeToPlay.setAccepted("1");
		if (!isLevelWon) {
			challengeToPlay.setStatus("lost");
		} else {
			challengeToPlay.setStatus("win");
		}

		// Save challenge status in DB
		db.setChallengePlayed(challengeToPlay);

		if (!isLevelWon) {
			User user = Commons.USER_SESSION_DEFAULT;
			int lives = Integer.parseInt(user.getLives());
			if (lives != 0) {
				lives--;
			}
			user.setLives(String.valueOf(lives));

			db.updateUserLife(user);
		}

		if (Utils.hasConnection(context) && !Commons.USER_SESSION_DEFAULT.getFacebookId().equals("")) {
			// Save To Server status
			try {
				saveUserChallengeScoreAtServer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	public int getTimeInSeconds() {
		return timeInSeconds;
	}

	public void setTimeInSeconds(int timeInSeconds) {
		this.timeInSeconds = timeInSeconds;
	}

	/**
	 * Must be called before scoring or saving, since every later method reads this flag.
	 */
	public void levelWon() {
		isLevelWon = true;
	}

	public void levelLose() {
		isLevelWon = false;
	}

	/****
	 * Challenges
	 ***/

	public void saveUserChallengeScoreAtServer() throws Exception {

		// A JSONException while building the payload is only printed, and the request is still
		// sent with whatever fields were added.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userid", Commons.USER_SESSION_DEFAULT.getFacebookId());
			jsonObj.put("challengeid", challengeToPlay.getChallengeId());
			// Passing true recomputes this round's score without changing totalScore or reading
			// the category.
			jsonObj.put("score", String.valueOf(calculateScore(true)));
			jsonObj.put("isHelpUsed", isHintUsedInChallenge?"1":"0");
			if (isLevelWon) {
				jsonObj.put("time", completionTime);
			} else {
				// A lost round reports one second more than the challenge's time limit, so "60" is
				// sent as 61.
				jsonObj.put("time", Integer.parseInt(challengeToPlay.getChallengeTime()) + 1);
			}
			jsonObj.put("status", "1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e(getClass().getSimpleName() + "-UpdateJSONObject", jsonObj.toString());
		String mUrl = Urls.base_url + "saveuserchallengescore.json";
		// The request runs asynchronously, so this method returns before the reply arrives; the
		// reply is handled in onPostExecute.
		AsyncInvokeURLTask task = new AsyncInvokeURLTask(mUrl, Method.PUT,
				jsonObj, new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String response) {
				DataBaseHelper dataBaseHelper = DataBaseHelper
						.getInstance(context);
				if (response != null) {
					Log.e(getClass().getSimpleName()
							+ "-Response-ScoreAtServer", response);
					try {
						JSONObject rootObj = new JSONObject(response);
						JSONObject errorObj = rootObj.getJSONObject("error");
						String errorCode = errorObj.getString("error_code");
						// Code "0" means success. The reply's data.challenge array is turned into
						// Challenge objects and stored in the database in one batch, and an empty
						// array stores nothing.
						if (errorCode.equalsIgnoreCase("0")) {
							ArrayList<Challenge> chals = new ArrayList<Challenge>();

							JSONObject dataObj = rootObj
									.getJSONObject("data");
							JSONArray challengesArray = dataObj
									.getJSONArray("challenge");

							// Load New Challenges to Add into DB
							if (challengesArray != null
									&& challengesArray.length() > 0) {

								for (int i = 0; i < challengesArray.length(); i++) {
									JSONObject challengeObj = challengesArray
											.getJSONObject(i);

									String challegeId = challengeObj.getString("id");
									String createdBy = challengeObj
											.getString("createdby");
									String filePath = challengeObj
											.getString("filepath");
									String dateCreated = challengeObj
											.getString("datecreated");
									String status = challengeObj.getString("status");
									String ctime = challengeObj.getString("ctime");
									String blocksize = challengeObj
											.getString("blocksize");
									String fbId = challengeObj.getString("fbid");
									String name = challengeObj.getString("name");

									String picture = challengeObj
											.getString("picture");
									String accepted = challengeObj
											.getString("accepted");

									JSONObject objOptions = challengeObj
											.getJSONObject("options");
									String option1 = objOptions
											.getString("option_1");
									String option2 = objOptions
											.getString("option_2");
									String option3 = objOptions
											.getString("option_3");

									String optionCorrect = objOptions
											.getString("option_correct");
									// Each new challenge is stored under the current session
									// user's Facebook id, as well as the sender's fbid.
									Challenge challenge = new Challenge(
											challegeId, filePath, dateCreated,
											ctime, blocksize, status, option1,
											option2, option3, optionCorrect,
											createdBy, fbId, name, picture, Commons.USER_SESSION_DEFAULT.getFacebookId(), accepted);
									chals.add(challenge);
								}
								dataBaseHelper.addChallenges(chals);

							}

						} else if (errorCode.equalsIgnoreCase("2")) {
							// Code "2" removes the challenge just played from the local database.
							dataBaseHelper.deleteChallenge(challengeToPlay);
						} else {
							// Any other code reads the description but does nothing else with it;
							// a missing field ends in the JSONException catch.
							errorObj.getString("error_description");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		task.execute();

	}

	/**
	 * Sends the category's current stored score under a nested "userscore" object; the reply is
	 * only logged.
	 */
	public void saveScoreAtServer() throws Exception {

		JSONObject jsonObj = new JSONObject();
		JSONObject userScoreObj = new JSONObject();
		try {
			userScoreObj.put("user", Commons.USER_SESSION_DEFAULT.getFacebookId());
			userScoreObj.put("category", catToPlay.getCategoryId());
			userScoreObj.put("score", catToPlay.getScore());
			jsonObj.put("userscore", userScoreObj);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e(getClass().getSimpleName() + "-SaveScoreJSONObject", jsonObj.toString());
		String mUrl = Urls.base_url + "saveuserscore.json";
		AsyncInvokeURLTask task = new AsyncInvokeURLTask(mUrl, Method.PUT,
				jsonObj, new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String response) {
				if (response != null) {
					Log.e(getClass().getSimpleName() + "-ResponseSaveUser",response);
				}
			}
		});
		task.execute();

	}

	public Challenge getChallengeToPlay() {
		return challengeToPlay;
	}

	public void setChallengeToPlay(Challenge challengeToPlay) {
		this.challengeToPlay = challengeToPlay;
	}

}
