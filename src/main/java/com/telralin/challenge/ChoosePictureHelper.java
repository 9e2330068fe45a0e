package com.telralin.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.telralin.R;
import com.telralin.utils.FileUtils;
import com.telralin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is use to help for choose an image 
 */
public class ChoosePictureHelper {

	/**
	 * Set only by captureImage; the activity saves and restores it across recreation through
	 * getFileUri and setFileUri.
	 */
	public Uri fileUri;
	Context mContext;
	/**
	 * Starts empty. Set to the saved picture's path by showImageFromFacebook and
	 * showImageFromCameraOrGallery; showImage reads it once the view has been measured.
	 */
	String imagePath ="";
	
    public ChoosePictureHelper(Context mContext) {
		this.mContext = mContext;
	}
   
	/**
	 * Code to show the list of option and take necessary action of selected option
	 */
	public void selectImage()
	{
		final CharSequence[] items = { "Camera", 
				"Gallery", "Facebook", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Choose Image");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Choices are matched by their label text, so renaming an item without changing
				// its branch makes that choice do nothing.
				if (items[item].equals("Camera")) {
					getCameraImage();
				} else if (items[item].equals("Gallery")) {
					getGalleryImage();

				} else if (items[item].equals("Facebook")) {
					getFacebookImage();
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();

				}

			}
		});
		builder.show();
	}

	
	/**
	 * estimate that device support camera or not for taking an image 
	 */
	public void getCameraImage() {
		// mContext must be an Activity here and in the other pickers, or the casts throw
		// ClassCastException. Without a camera the hosting screen is finished, not just the
		// dialog.
		if (Utils.isDeviceSupportCamera(mContext)) {
			// Will use system camera
			captureImage();

		} else {
			// Device does not support the camera!
			Utils.showToast_msg(
					mContext,
					(mContext.getResources()
					.getString(R.string.device_does_not_support_camera)));
			((Activity) mContext).finish();
		}
	}
	
	public void getGalleryImage() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");

		((Activity) mContext).startActivityForResult(
				Intent.createChooser(intent, "Select File"),
				GALLERY_CAPTURE_IMAGE_REQUEST_CODE);
	}
	
	// Facebook Image
	/**
	 * Open the Facebook album screen to select an image from album
	 */
	public void getFacebookImage() {

		Intent i = new Intent(mContext, FacebookAlbumActivity.class);
		((Activity) mContext).startActivityForResult(i,
				FACEBOOK_IMAGE_REQUEST_CODE);

	}

	/*
	 * Capturing Camera Image will lauch camera app requrest image capture
	 */
	protected void captureImage() {
		ContextWrapper cw = new ContextWrapper(
				mContext);
		// private app directory "imageDir"
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		// Create imageDir
		final File mypath = new File(directory, "camera.jpg");

		// The capture intent carries no extras, so the result comes back as the bitmap in the
		// "data" extra that showImageFromCameraOrGallery reads.
		fileUri = Uri.fromFile(mypath);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		((Activity) mContext).startActivityForResult(intent,
				CAMERA_CAPTURE_IMAGE_REQUEST_CODE);

	}
	/**
	 * These codes share one onActivityResult with the activity's own 5433, so all four values must
	 * stay distinct.
	 */
	public static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	public static final int GALLERY_CAPTURE_IMAGE_REQUEST_CODE = 200;
	public static final int FACEBOOK_IMAGE_REQUEST_CODE = 300;
	int imageViewHeight;
	int imageViewWidth;
	
	/**
	 * Show image which come as Camera or Gallery
	 * @param requestCode Type of image whether it coming from camera, Gallery, Facebook
	 * @param choosePicture the imageview in which image has to show
	 */
	public String showImageFromCameraOrGallery(int requestCode,Intent data,ImageView choosePicture) {
	
		// The previous challenge image is deleted first. A failed delete is only printed, and the
		// new image is still processed.
		FileUtils fileUtils = new FileUtils(mContext);
		
		// Always deleting image
		try {
			fileUtils.deleteChallengeImage();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Simple way to display Image

		Bitmap photo = null;
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {

			// For camera results, data and its extras must be non-null, or this throws
			// NullPointerException.
			photo = (Bitmap) data.getExtras().get("data");

		} else if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE) {

			try {

				photo = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), data.getData());

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		
		}
		
		// If no bitmap was obtained (read failure or another request code), nothing is shown and
		// isImageSet is left as it was.
		if(photo != null){
			
			//setting the size of the image 
			int maxDim = Math.max(600, 600);
			int rotationAngle=0;
			
			if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
				// The camera bitmap has no source URI, so it is inserted into MediaStore to get
				// one for the rotation lookup. Each capture therefore adds a copy to the shared
				// image store.
				Uri tempUri = getImageUri(mContext, photo);
				rotationAngle = Utils.getRotationFor(mContext, tempUri);
			}
			else if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE) {
				rotationAngle = Utils.getRotationFor(mContext, data.getData());
			}
			
			photo  = Utils.scaleAndRotate(photo,maxDim, rotationAngle);
			// Same fixed file name every time, so each pick overwrites the previous one.
			File f = new File(FileUtils.getImageDirectoryPath(), "TempImageToChallenge"+".jpg");
				            
            FileOutputStream fos;
            try {
                    fos = new FileOutputStream(f);
                    photo.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                    imagePath = f.getAbsolutePath();
            } catch (FileNotFoundException e) {
                    Log.d("Utils", "File not found: " + e.getMessage());
            } catch (IOException e) {
                    Log.d("Utils", "Error accessing file: " + e.getMessage());
            }
			
			Utils.setBackground(choosePicture, null);
			Drawable drawable = new BitmapDrawable(mContext.getResources(), photo);
			choosePicture.setImageDrawable(drawable);
			
			setIsImageSet(true);
			
			
		}
		
		
		
		// The path of the picture saved above; when none was saved, the last saved path or "".
		return imagePath;
	}

	/**
	 * show image which will get from facebook
	 * @param imageBmp the image downloaded from facebook
	 * @param choosePicture the imageview in which image has to show
	 */
	public String showImageFromFacebook(Bitmap imageBmp, ImageView choosePicture) {

		FileUtils fileUtils = new FileUtils(mContext);
		
		// Always deleting image
		try {
			fileUtils.deleteChallengeImage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Simple way to display Image
		imagePath = fileUtils.saveChallengeImageFromFacebook(imageBmp);
		
	
		showImage(choosePicture);
		return imagePath;
	}

	/**
	 * Put the image what user selected or take into the imageview
	 */
	public void showImage(final ImageView choosePicture) {
		choosePicture
				.setImageResource(android.R.color.transparent);
		choosePicture.setImageDrawable(null);
		Utils.setBackground(
				choosePicture, null);

		choosePicture.setImageBitmap(null);
		
		// wait until the view is measured to scale the image to its size
		final ViewTreeObserver vto = choosePicture.getViewTreeObserver();
		// Measured size is 0 before layout, so scaling waits for the first pre-draw. The listener
		// removes itself, so the work runs once per call.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				choosePicture.getViewTreeObserver()
						.removeOnPreDrawListener(this);
				imageViewHeight = choosePicture.getMeasuredHeight();
				imageViewWidth = choosePicture
						.getMeasuredWidth();

				Bitmap bitmap = Utils.scaleBitmap(
						imagePath,
						imageViewWidth, imageViewHeight);
				Matrix matrix = new Matrix();
				File f = new File(imagePath);
				matrix.postRotate(Utils.getImageOrientation(f));
				bitmap = Bitmap.createBitmap(bitmap, 0,
						0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
				
				Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);

				choosePicture.setImageDrawable(drawable);
				
				setIsImageSet(true);
				

				// Returning true lets the current frame draw.
				return true;
			}

		});
	}

	public Uri getFileUri() {
		return fileUri;
	}

	public void setFileUri(Uri fileUri) {
		this.fileUri = fileUri;
	}
	boolean isImageSet = false;
	public boolean isImageSet() {
		return isImageSet;
	}

	public void setIsImageSet(boolean isImageSet) {
		this.isImageSet = isImageSet;
	}
	
	

	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}
}
