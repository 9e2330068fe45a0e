/*
 * Builds File objects for two private directories from getDir, which creates a directory on first
 * use. Each constructor call also records the image directory in a static field. The static
 * getImageDirectoryPath and the challenge-image methods therefore work only after some FileUtils
 * has been made.
 */
package com.telralin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's picture files, in private app directories: the downloaded (encrypted) category
 * pictures, named by picture id, and the one challenge image that is picked, shown and uploaded.
 */
public class FileUtils {

	private static final String CHALLENGE_IMAGE = "TempImageToChallenge.jpg";

	/** Set by the constructor, so that the static getImageDirectoryPath needs no context. */
	private static String imageDirectoryPath;

	private final Context context;

	public FileUtils(Context context) {
		this.context = context;
		// Overwritten by every new instance; every context of the app yields the same path, so the
		// value written last is the same as the first.
		imageDirectoryPath = context.getDir("imageDir", Context.MODE_PRIVATE).getAbsolutePath();
	}

	/** The directory of the challenge image; a FileUtils must have been made first. */
	public static String getImageDirectoryPath() {
		return imageDirectoryPath;
	}

	public File getCategoryPicturesDirectory() {
		return context.getDir("categoryPictures", Context.MODE_PRIVATE);
	}

	public File getCategoryPicture(String pictureId) {
		// Only names the file; it may not exist yet.
		return new File(getCategoryPicturesDirectory(), pictureId);
	}

	public File getImage(String fileName) {
		return new File(getImageDirectoryPath(), fileName);
	}

	public void deleteChallengeImage() throws IOException {
		File file = getImage(CHALLENGE_IMAGE);
		// A missing file counts as deleted; only a failed delete of an existing file throws.
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete " + file);
		}
	}

	/**
	 * Saves a picture chosen from Facebook as the challenge image, the file the challenge upload
	 * reads, and returns its path.
	 */
	public String saveChallengeImageFromFacebook(Bitmap bmp) {
		File file = getImage(CHALLENGE_IMAGE);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality of 90 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (IOException e) {
			Log.e("FileUtils", "Could not save " + file, e);
		}
		// The path is returned even when writing failed, so the file behind it may be absent or
		// partial.
		return file.getAbsolutePath();
	}
}
