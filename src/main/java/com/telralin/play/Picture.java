/*
 * Serializable data holder for one guessable picture: its id, answer options, correct answer,
 * played flag, server URL, local file path and category id. The loader treats an empty local path
 * as not yet downloaded and fills it in from the database once the file is written.
 */
package com.telralin.play;

import java.io.Serializable;
import java.util.ArrayList;

public class Picture implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Every field is a String, including the played flag.
	 */
	String pictureId, correctAnswer, isPlayed, picturePathServer, picturePathLocal,catId;
	/**
	 * The list is stored and returned by reference, so callers that add to it, such as the loader
	 * appending the correct answer, change this picture's options.
	 */
	ArrayList<String> pictureOptions;

	public Picture(String pictureId, ArrayList<String> pictureOptions,
			String correctAnswer, String isPlayed, String picturePathServer,
			String picturePathLocal, String catId) {
		this.pictureId = pictureId;
		this.pictureOptions = pictureOptions;
		this.correctAnswer = correctAnswer;
		this.isPlayed = isPlayed;
		this.picturePathServer = picturePathServer;
		this.picturePathLocal = picturePathLocal;
		this.catId = catId;

	}

	public String getPictureId() {
		return pictureId;
	}

	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}

	public ArrayList<String> getPictureOptions() {
		return pictureOptions;
	}

	public void setPictureOptions(ArrayList<String> pictureOptions) {
		this.pictureOptions = pictureOptions;
	}

	public String getCorrectAnswer() {
		return correctAnswer;
	}

	public void setCorrectAnswer(String correctAnswer) {
		this.correctAnswer = correctAnswer;
	}

	public String getIsPlayed() {
		return isPlayed;
	}

	public void setIsPlayed(String isPlayed) {
		this.isPlayed = isPlayed;
	}

	public String getPicturePathServer() {
		return picturePathServer;
	}

	public void setPicturePathServer(String picturePathServer) {
		this.picturePathServer = picturePathServer;
	}

	public String getPicturePathLocal() {
		return picturePathLocal;
	}

	public void setPicturePathLocal(String picturePathLocal) {
		this.picturePathLocal = picturePathLocal;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

}
