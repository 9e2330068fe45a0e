/*
 * Collects four answer options, a time, a block size and a picture for a new challenge, then hands
 * them to the friends screen once they pass validation. The picture comes through
 * ChoosePictureHelper. The dialog's callbacks call the helper's start methods, and the helper
 * starts the picker from this activity, so the result returns here in onActivityResult under the
 * helper's request codes. Camera and gallery results go straight back to the helper. A Facebook
 * pick is first downloaded on a background task. The helper's isImageSet flag is the state that
 * isValidChallenge reads before anything is sent on.
 */
package com.telralin.challenge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreateChallengeActivity extends FragmentActivity implements
		View.OnClickListener, View.OnTouchListener, OnChoosePictureDialog,
		OnBlockSizeSelected {
	Context context;
	// UI Variables
	EFStrokeTextView createChallengeLbl;
	Button back;
	Button challenge;
	EditText challengeTime;
	EditText correctOptionEt;
	EditText option1Et;
	EditText option2Et;
	EditText option3Et;

	ImageView choosePicture;
	Button challenegBlockSize;

	/**
	 * Created once in onCreate and shown again on each tap of the picture, so its listener only
	 * needs to be set once.
	 */
	ChoosePictureDialogFragment choosePictureDialog;
	ChoosePictureHelper takePictureHelper;
	/**
	 * Filled in only by chooseChallengeFriendsScreen, just before both values are put into the
	 * intent.
	 */
	String blockSize;
	String time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_challenge);
		// handle uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, SplashActivity.class));

		context = this;

		// ui initialization
		createChallengeLbl = (EFStrokeTextView) findViewById(R.id.lbl_create_challenge);
		back = (Button) findViewById(R.id.btn_back);
		challenge = (Button) findViewById(R.id.btn_challenge);
		correctOptionEt = (EditText) findViewById(R.id.et_correct_option);
		option1Et = (EditText) findViewById(R.id.et_option1);
		option2Et = (EditText) findViewById(R.id.et_option2);
		option3Et = (EditText) findViewById(R.id.et_option3);

		challengeTime = (EditText) findViewById(R.id.et_time);
		challenegBlockSize = (Button) findViewById(R.id.btn_block);
		choosePicture = (ImageView) findViewById(R.id.img_choose_picture);

		// fragment dialog and object for choose picture
		choosePictureDialog = ChoosePictureDialogFragment.newInstance();
		// The helper casts this context to Activity to start the camera, gallery and Facebook
		// screens, so it must be given an Activity for their results to reach this class.
		takePictureHelper = new ChoosePictureHelper(context);

		// settings of GUI elements
		createChallengeLbl.setStrokeWidth(2);
		createChallengeLbl.setStrokeColor(context.getResources().getColor(
				R.color.txt_stroke_menu_title));
		Utils.setForteFont(context, createChallengeLbl);
		Utils.setFont(context, challenge);
		Utils.setFont(context, back);

		// set touch listener
		choosePicture.setOnTouchListener(this);
		challenge.setOnTouchListener(this);
		challenegBlockSize.setOnClickListener(this);
		back.setOnTouchListener(this);

		// avoid main button sound, default sound is enable
		back.setSoundEffectsEnabled(false);
		challenegBlockSize.setSoundEffectsEnabled(false);
		challenge.setSoundEffectsEnabled(false);
		choosePicture.setSoundEffectsEnabled(false);

		// listener set of choose picture dialog
		choosePictureDialog.setOnChoosePictureDialogListener(this);

		// check for app license
		AppLicenseManager appLicenseManager = new AppLicenseManager(context);
		// The callback body is empty, so the outcome of the license check does not change anything
		// on this screen.
		appLicenseManager
				.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener() {

					@Override
					public void onAppLicenseCallback(boolean isAppLicensed) {

					}
				});
		appLicenseManager.checkAppLicensing();
	}

	@Override
	public void onClick(View v) {
		Utils.playSoundButtonTap(context);
		switch (v.getId()) {

		case R.id.btn_block:

			ChooseBlockSizeDialogFragment chooseBlockSizeDialog;

			// The dialog gets the button's current text as its starting choice, and the new choice
			// comes back through onBlockSizeSelected.
			chooseBlockSizeDialog = ChooseBlockSizeDialogFragment
					.newInstance(challenegBlockSize.getText().toString());

			chooseBlockSizeDialog.setOnChooseBlockSizeDialogListener(this);

			FragmentTransaction ftBlockSize = getSupportFragmentManager()
					.beginTransaction();
			chooseBlockSizeDialog.show(ftBlockSize, "ChooseBlockSizeDialog");

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true for ACTION_DOWN keeps this view receiving the rest of the gesture, so
		// ACTION_UP arrives here; any other action returns false.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Utils.playSoundButtonTap(context);
			Utils.scaleDownAnimation(context, v);
			return true;
		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, v);
			switch (v.getId()) {

			case R.id.btn_back:
				finish();
				return true;

			case R.id.btn_challenge:

				chooseChallengeFriendsScreen();

				return true;

			case R.id.img_choose_picture:

				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				choosePictureDialog.show(ft, "ChoosePictureDialog");

				return true;

			default:
				return true;
			}

		}
		return false;
	}

	/**
	 * Used for the friends screen; a RESULT_OK under this code finishes this activity as well.
	 */
	public static final int CREATE_CHALLENGE_REQUEST_CODE = 5433;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled camera, is ignored and the shown picture and
		// isImageSet stay as they were.
		if (resultCode == RESULT_OK) {

			Map<String, String> eventParams = new HashMap<String, String>();

			if (requestCode == ChoosePictureHelper.CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
				// Used for Flurry
				eventParams.put("Challenge Picture Type", "Camera");
				FlurryAgent.logEvent("Challenge Picture Selected", eventParams);

				String selectedImagePath = takePictureHelper
						.showImageFromCameraOrGallery(requestCode, data,
								choosePicture);

				Log.e(getClass().getSimpleName() + "PathOfSelectedImage=",
						selectedImagePath);

			} else if (requestCode == ChoosePictureHelper.GALLERY_CAPTURE_IMAGE_REQUEST_CODE) {
				// Used for Flurry
				eventParams.put("Challenge Picture Type", "Gallery");
				FlurryAgent.logEvent("Challenge Picture Selected", eventParams);

				String selectedImagePath = takePictureHelper
						.showImageFromCameraOrGallery(requestCode, data,
								choosePicture);

				Log.e(getClass().getSimpleName() + "PathOfSelectedImage=",
						selectedImagePath);

			} else if (requestCode == ChoosePictureHelper.FACEBOOK_IMAGE_REQUEST_CODE) {
				// Used for Flurry
				eventParams.put("Challenge Picture Type", "Facebook");
				FlurryAgent.logEvent("Challenge Picture Selected", eventParams);
				// The Facebook screen returns the chosen picture as a Serializable under
				// "facebookpictureobj". Only its image link is used, and it is downloaded off the
				// UI thread before it is displayed.
				FacebookAlbumPicturesData facebookAlbumPicturesData = (FacebookAlbumPicturesData) data
						.getExtras().getSerializable("facebookpictureobj");

				Log.e(getClass().getSimpleName() + "PathOfSelectedImage=",
						facebookAlbumPicturesData.getAlbum_picture_image_link());

				new DownloadImage()
						.execute(facebookAlbumPicturesData
								.getAlbum_picture_image_link());

			} else if (requestCode == CREATE_CHALLENGE_REQUEST_CODE) {
				finish();

			}

		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The helper is rebuilt in onCreate, so its fileUri is lost on recreation unless it is
		// kept here under "file_uri".
		outState.putParcelable("file_uri", takePictureHelper.getFileUri());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onCreate, so takePictureHelper already exists when the
		// saved Uri is put back.
		Uri fileUri = savedInstanceState.getParcelable("file_uri");
		takePictureHelper.setFileUri(fileUri);
	}

	/**
	 * doInBackground fetches the bitmap on a worker thread, and onPostExecute runs on the UI
	 * thread, where the helper updates the ImageView.
	 */
	public class DownloadImage extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {

			return downloadImage(params[0]);
		}

		/**
		 * Returns null when the URL is malformed, the connection fails or the stream is not a
		 * decodable image, because every exception is caught and logged.
		 */
		private Bitmap downloadImage(String _url) {

			URL url;
			Bitmap bitmap = null;
			try {

				url = new URL(_url);
				InputStream in = url.openStream();
				BufferedInputStream buf = new BufferedInputStream(in);
				bitmap = BitmapFactory.decodeStream(buf);
				if (in != null) {
					in.close();
				}
				if (buf != null) {
					buf.close();
				}

			} catch (Exception e) {
				Log.e("Error reading file", e.toString());
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap imageBmp) {

			// A null bitmap is skipped, so a failed download leaves the earlier picture and
			// isImageSet unchanged.
			if (imageBmp != null) {
				takePictureHelper.showImageFromFacebook(imageBmp,
						choosePicture);

			}
		}
	}
	
	
	/**
	 * Choose challenge picture from the gallery
	 */
	@Override
	public void onChoseFromLibrary() {
		// The gallery result comes back to onActivityResult with
		// GALLERY_CAPTURE_IMAGE_REQUEST_CODE (200).
		takePictureHelper.getGalleryImage();
	}

	/**
	 * Choose challenge option from camera screen
	 */
	@Override
	public void onChoseFromCamera() {
		// On a device without a camera, the helper shows a toast and finishes this activity
		// instead of opening the camera.
		takePictureHelper.getCameraImage();
	}

	/**
	 * Choose challenge option from facebook screen
	 */
	@Override
	public void onChoseFromFacebook() {

		// The chosen picture comes back under FACEBOOK_IMAGE_REQUEST_CODE (300).
		takePictureHelper.getFacebookImage();
	}

	/**
	 * Add user selected size in GUI button text
	 */
	@Override
	public void onBlockSizeSelected(String blockSize) {

		// The button's text is the only record of the choice, and chooseChallengeFriendsScreen
		// maps it back to a number.
		challenegBlockSize.setText(blockSize);

	}

	
	public void chooseChallengeFriendsScreen() {

		if (isValidChallenge()) {

			Intent intent = new Intent(context,
					ChooseChallengeFriendsActivity.class);

			// The correct answer is put at index 0, followed by the three other options in screen
			// order.
			ArrayList<String> challengeOptions = new ArrayList<String>();

			challengeOptions.add(correctOptionEt.getText().toString());
			challengeOptions.add(option1Et.getText().toString());
			challengeOptions.add(option2Et.getText().toString());
			challengeOptions.add(option3Et.getText().toString());

			intent.putExtra("ChallengeOptions", challengeOptions);

			String blockSizeText = challenegBlockSize.getText().toString();
			// Each match is case-insensitive against a string resource. For example, text equal to
			// block_size_6 gives "6", and text matching none of the five gives "5".
			if (blockSizeText.equalsIgnoreCase(getString(R.string.block_size_4))) {
				blockSize = "4";
			} else if (blockSizeText
					.equalsIgnoreCase(getString(R.string.block_size_5))) {
				blockSize = "5";
			} else if (blockSizeText
					.equalsIgnoreCase(getString(R.string.block_size_6))) {
				blockSize = "6";
			} else if (blockSizeText
					.equalsIgnoreCase(getString(R.string.block_size_7))) {
				blockSize = "7";
			} else if (blockSizeText
					.equalsIgnoreCase(getString(R.string.block_size_8))) {
				blockSize = "8";
			} else {
				blockSize = "5";
			}

			time = challengeTime.getText().toString();
			if (time.isEmpty()) {
				time = "30";
			}

			intent.putExtra("challengeTime", time);
			intent.putExtra("challengeBlockSize", blockSize);
			// Started for a result so that, on RESULT_OK, onActivityResult finishes this screen
			// too.
			startActivityForResult(intent, CREATE_CHALLENGE_REQUEST_CODE);
		}
	}

	
	/**
	 * The checks run in a fixed order: options, time present, time range, picture, connection. The
	 * first one that fails shows its toast and the method returns false, so the user sees one
	 * message at a time.
	 */
	private boolean isValidChallenge() {
		boolean valid = false;

		String correctOption = correctOptionEt.getText().toString();
		String option1 = option1Et.getText().toString();
		String option2 = option2Et.getText().toString();
		String option3 = option3Et.getText().toString();

		// isEmpty does not trim, so a field holding only spaces counts as filled.
		if (correctOption.isEmpty() || option1.isEmpty() || option2.isEmpty()
				|| option3.isEmpty()) {
			Utils.showToast_msg(context,
					context.getString(R.string.options_missing));
		} else {

			String tempsChallengeTime = challengeTime.getText().toString();

			if (tempsChallengeTime.isEmpty()) {
				Utils.showToast_msg(context,
						context.getString(R.string.time_missing));

			} else

			{

				// Text that is not an int (too many digits, or not digits) counts as out of range.
				// The range is 5 to 30 inclusive, e.g. "12" passes while "3" and "45" are rejected.
				int tempTime;
				try {
					tempTime = Integer.parseInt(tempsChallengeTime);
				} catch (NumberFormatException e) {
					tempTime = 0;
				}

				if (tempTime < 5 || tempTime > 30) {

					Utils.showToast_msg(context,
							context.getString(R.string.wrong_time_range));

				} else {

					// Reads the helper's field directly. For a Facebook picture it becomes true
					// only when the pre-draw listener has shown the image, so a tap before that
					// draw is rejected.
					if (!takePictureHelper.isImageSet) {
						Utils.showToast_msg(context,
								context.getString(R.string.image_missing));
					} else {
						// Connectivity is checked last, only after every local field has passed.
						if (!Utils.hasConnection(context)) {
							Utils.showToast_msg(context,
									context.getString(R.string.no_internet));
						} else {
							valid = true;
						}

					}
				}

			}

		}

		return valid;
	}

}
