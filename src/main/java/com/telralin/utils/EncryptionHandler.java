/*
 * Turns a downloaded picture stream into a Bitmap in three steps: read every byte into memory,
 * decrypt them in a single doFinal call, then decode the result. The lazily made single instance
 * keeps no fields, so the Cipher and buffers are local to each call.
 */
package com.telralin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the downloaded category pictures: AES (ECB, PKCS5 padding) with Commons.PICTURE_KEY
 * over the whole file, then decodes the image.
 */
public class EncryptionHandler {

	private static EncryptionHandler instance;

	public static synchronized EncryptionHandler getInstance() {
		if (instance == null) {
			instance = new EncryptionHandler();
		}
		return instance;
	}

	/**
	 * Reads and closes the stream. Returns null when it cannot be read, decrypted or decoded.
	 */
	public Bitmap decryptImage(InputStream in) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, length);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key is the UTF-8 bytes of Commons.PICTURE_KEY; AES accepts only 16, 24 or 32 key
			// bytes, and any other length throws here and ends in null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Commons.PICTURE_KEY.getBytes("UTF-8"), "AES"));
			// Decrypts and strips the padding in one step; input whose length is not a multiple of
			// the 16-byte block throws here.
			byte[] image = cipher.doFinal(bytes.toByteArray());
			return BitmapFactory.decodeByteArray(image, 0, image.length);
		} catch (Exception e) {
			Log.e("EncryptionHandler", "Picture could not be decrypted", e);
			return null;
		} finally {
			// Runs on success and failure alike, so the caller's stream is always closed by this
			// method.
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
