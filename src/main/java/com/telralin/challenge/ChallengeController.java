/*
 * Sends a new challenge through three chained async requests: it asks the server's
 * createsignkey.json for upload signing fields, posts the image as a multipart form to an S3
 * bucket, then PUTs the challenge details to createchallenge.json and stores the challenges it
 * returns in the local database. Each step starts only from the previous task's onPostExecute
 * callback, so the order is fixed. One spinner dialog covers the whole chain, and cancelling it
 * clears isCreatingChallenge, which every callback checks before it continues. The context must be
 * an Activity, because the last step sets its result and finishes it.
 */
package com.telralin.challenge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.util.json.JSONException;
import com.telralin.R;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.sqlite.User;
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeController {

	Context context;
	/**
	 * Shared by all three callbacks and dismissed on an error or on the final response.
	 */
	Dialog progressCreateChallenge;

	/**
	 * True from the start of createChallenge until the user cancels the dialog; cancelling does
	 * not abort a request already in flight, it only stops the next step.
	 */
	boolean isCreatingChallenge;
	/**
	 * Locally built base name, sent with a .jpg suffix in the signing request; the S3 key returned
	 * by the server is held separately.
	 */
	String fileName;

	public ChallengeController(Context context){
		this.context = context;
	}

	public void createChallenge(
			final File file,
			final String time, 
			final String blockSize, 
			final ArrayList<String> challengeOptions, 
			final List<String> friendsIds)
					throws Exception {

		isCreatingChallenge = true;

		progressCreateChallenge = new Dialog( context );
		progressCreateChallenge.requestWindowFeature( Window.FEATURE_NO_TITLE );
		progressCreateChallenge.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		progressCreateChallenge.setContentView( R.layout.dialog_spinner );
		// The back key can cancel the dialog, but touches outside it cannot.
		progressCreateChallenge.setCancelable( true );
		progressCreateChallenge.setCanceledOnTouchOutside( false );
		progressCreateChallenge.show();

		progressCreateChallenge.setOnCancelListener( new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel( DialogInterface dialog ) {
				isCreatingChallenge = false;
			}
		} );


		EFStrokeTextView titleLbl   			= ( EFStrokeTextView ) progressCreateChallenge.findViewById( R.id.lbl_oops );
		TextView textLbl 	 		= ( TextView )    progressCreateChallenge.findViewById( R.id.lbl_categories_cant_load );
		textLbl.setText( context.getString( R.string.sending_challenge ) );

		titleLbl.setStrokeWidth( 2 );
		titleLbl.setStrokeColor( context.getResources().getColor( R.color.txt_stroke_menu_title ) );

		Utils.setFont(context, textLbl );
		Utils.setForteFont(context, titleLbl );

		// Index 0 of challengeOptions is the value that createJSONtoSendChallenge later sends as
		// option_correct.
		fileName = challengeOptions.get( 0 ) + "_" + Utils.getCurrentDateTime();

		User user = Commons.USER_SESSION_DEFAULT;

		String url = Urls.base_url + "createsignkey.json";

		JSONObject jsonObject = new JSONObject();

		jsonObject.put( "user_id", user.getFacebookId() );
		jsonObject.put( "file_name", fileName  + ".jpg" );
		jsonObject.put( "file_type", "image/png" );


		AsyncInvokeURLTask asyncInvokeURLTask = new AsyncInvokeURLTask( url, Method.PUT, jsonObject, new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String result) {

				try {

					// A null result means the request failed, so the user gets an error; a
					// non-null result after a cancel is ignored.
					if ( isCreatingChallenge && result != null ) {
						sendFileToAmazon(result, file, time, blockSize, challengeOptions, friendsIds);
					} else if ( result == null ) {
						progressCreateChallenge.dismiss();
						Utils.showToast_msg( context, context.getResources().getString( R.string.error_occured) );
					}
				} catch (AmazonServiceException e) {
					e.printStackTrace();
				} catch (AmazonClientException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		asyncInvokeURLTask.execute();
	}

	private void sendFileToAmazon(
			String responseAmazon,
			final File file,
			final String time, 
			final String blockSize, 
			final ArrayList<String> challengeOptions, 
			final List<String> friendsIds) 
					throws 
					AmazonServiceException, 
					AmazonClientException, 
					InterruptedException,
					JSONException {

		String AWSAccessKeyId 	= null;
		String key 				= null;
		String contentType 		= null;
		String policy 			= null;
		String acl 				= null;
		String sig 				= null;
		String bucket 			= null;


		if ( isCreatingChallenge && responseAmazon != null ) {

			try {
				JSONObject rootObj = new JSONObject( responseAmazon );
				JSONObject errorObj = rootObj.getJSONObject( "error" );
				String errorCode = errorObj.getString( "error_code" );
				
				// The server reports success with the string error code "0", compared
				// case-insensitively.
				if ( errorCode.equalsIgnoreCase( "0" ) ) {
					
					JSONObject dataObj = rootObj.getJSONObject( "data" );
					JSONObject awsObj = dataObj.getJSONObject( "aws" );
					
					key = awsObj.getString( "key" );
					acl = awsObj.getString( "acl" );					
					contentType = awsObj.getString( "contenttype" );
					AWSAccessKeyId = awsObj.getString( "awsid" );					
					policy = awsObj.getString( "policy" );					
					sig = awsObj.getString( "sig" );					
					bucket = awsObj.getString( "bucket" );
					
				} else {				
					// On a non-zero code the server's own error_description is shown and the chain
					// stops.
					String errorDescription = errorObj.getString( "error_description" );				
					Utils.showToast_msg( context, errorDescription );
					progressCreateChallenge.dismiss();
					return;
				}
				
			} catch ( org.json.JSONException e ) {
				e.printStackTrace();
				Utils.showToast_msg( context, context.getResources().getString( R.string.error_occured) );
				progressCreateChallenge.dismiss();
				return;
			}			
		}

		// Shadows the field: this local holds the S3 key chosen by the server, and it becomes the
		// path in the challenge JSON, while this.fileName keeps the locally built name.
		final String fileName 		= key;
		HashMap<String, String> params = new HashMap<String, String>();

		final Uri uri 						= Uri.fromFile( file );

		params.put( "AWSAccessKeyId", AWSAccessKeyId );
		params.put( "Content-Type", contentType );
		params.put( "policy", policy );
		params.put( "Filename", this.fileName );
		params.put( "key", key );
		params.put( "acl", acl );
		params.put( "signature", sig );

		try {

			// The stream is opened through the content resolver from a file Uri, and
			// getContentLength is overridden with the file size so the multipart entity can report
			// a real length.
			InputStreamBody sourceBody = new InputStreamBody( context.getContentResolver().openInputStream( uri ), key ) {
				@Override
				public long getContentLength() {
					return file.length();
				}
			};

			// The file part is added last because an S3 form POST ignores fields that come after
			// the file.
			MultipartEntity out = new MultipartEntity();

			out.addPart( "AWSAccessKeyId", new StringBody( AWSAccessKeyId ) );
			out.addPart( "key", new StringBody( key ) );
			out.addPart( "Content-Type", new StringBody( contentType ) );
			out.addPart( "policy", new StringBody( policy ) );
			out.addPart( "signature", new StringBody( sig ) );
			out.addPart( "acl", new StringBody( acl ) );
			out.addPart( "file", sourceBody );

			String url = "https://" + bucket + ".s3.amazonaws.com";
			Urls.base_url_amazon = url;

			AsyncInvokeURLTask asyncInvokeURLTask = new AsyncInvokeURLTask( url, Method.POST, out, new AsyncInvokeURLTask.OnPostExecuteListener() {

				@Override
				public void onPostExecute(String result) {

					if ( isCreatingChallenge && result != null ) {

						Log.e( getClass().getSimpleName() + "Amazon-ResponseCode", result.toString() );
						// The local image is deleted as soon as the upload returns a response,
						// before the challenge itself is created.
						file.delete();

						JSONObject jsonObj = createJSONtoSendChallenge( fileName, time, blockSize, challengeOptions, friendsIds );
						Log.e( getClass().getSimpleName() + "JSON_CreateChallenge", jsonObj.toString() );

						try {
							sendCallToCreateChallenge(jsonObj);
						} catch (Exception e) {
							e.printStackTrace();
						}	
					} else if ( result == null ) {
						progressCreateChallenge.dismiss();
						Utils.showToast_msg( context, context.getResources().getString( R.string.error_occured) );
					}
				}
			} );

			asyncInvokeURLTask.execute();

		} catch ( Exception e ) {
			// Any failure while building the upload, such as opening the stream, ends the chain
			// with a toast.
			Log.e( getClass().getSimpleName() + "-ResponseCode", e.toString() );
			progressCreateChallenge.dismiss();
			Utils.showToast_msg( context, context.getResources().getString( R.string.error_occured) );
		}
	}

	private void sendCallToCreateChallenge(JSONObject jsonObject) 
			throws Exception {

		String url = Urls.base_url + "createchallenge.json";

		AsyncInvokeURLTask asyncInvokeURLTaskCreateChallenge = new AsyncInvokeURLTask( url, Method.PUT, jsonObject, new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String response ) {				

				// Dismissed first, whatever the outcome, since this is the last request in the
				// chain.
				progressCreateChallenge.dismiss();

				Log.e( getClass().getSimpleName() + "ResponseCreateChallenge", String.valueOf( response ) );

				if ( isCreatingChallenge && response != null ) {

					try {

						JSONObject rootObj 	= new JSONObject( response );

						// optString yields an empty string when the key is missing, so a missing
						// id skips parsing without throwing.
						String challengeId = rootObj.optString( "challengeid" );

						if ( challengeId != null && !challengeId.isEmpty() ) {

							ArrayList<Challenge> challengesList = new ArrayList<Challenge>();

							// getJSONArray throws when the array is absent, and that lands in the
							// error toast below.
							JSONArray challengesArray = rootObj.getJSONArray( "challenge" );

							if ( challengesArray != null && challengesArray.length() > 0 ) {

								for ( int i = 0; i < challengesArray.length(); i++ ) {

									JSONObject challengeObj = challengesArray.getJSONObject( i );

									String Id = challengeObj.getString( "id" );

									String createdBy = challengeObj.getString( "createdby" );
									String filePath = challengeObj.getString( "filepath" );
									String dateCreated = challengeObj.getString( "datecreated" );
									String challengeStatus = challengeObj.getString( "status" );
									String challengeTime = challengeObj.getString( "ctime" );
									String blockSize = challengeObj.getString( "blocksize" );
									String fbId = challengeObj.getString( "fbid" );
									String name = challengeObj.getString( "name" );
									String picture = challengeObj.getString( "picture" );

									JSONObject options = challengeObj.getJSONObject( "options" );
									
									String option1Title  = options.getString( "option_1" );
									String option2Title  = options.getString( "option_2" );
									String option3Title  = options.getString( "option_3" );
									String correctAnswer  = options.getString( "option_correct" );

									// The last two constructor arguments are passed as empty
									// strings.
									Challenge challenge = new Challenge(Id, filePath, dateCreated,
											challengeTime, blockSize, challengeStatus, 
											option1Title, option2Title, option3Title, correctAnswer,
											createdBy, fbId, name, picture, "", "" );

									challengesList.add( challenge );
								}

								// The parsed challenges are handed to the shared DataBaseHelper
								// instance for local storage.
								DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance( context );
								dataBaseHelper.addChallenges( challengesList );
							}
						}

						// Throws if "details" is missing, which is reported as an error
						rootObj.getString( "details" );

						Utils.showToast_msg( context, context.getString( R.string.challenge_success_sent ) );

					} catch ( org.json.JSONException e ) {
						e.printStackTrace();
						Utils.showToast_msg( context, context.getResources().getString( R.string.error_occured) );
					}

					finally {
						// Runs after both success and a parse error, so the hosting activity
						// finishes with RESULT_OK either way; only the null or cancelled branch
						// below leaves it open.
						Activity activity = ( Activity )context;
						Intent intent = new Intent();
						activity.setResult( Activity.RESULT_OK, intent );
						activity.finish();
					}

				} else {
					Utils.showToast_msg( context, context.getResources().getString( R.string.error_occured) );
				}
			}

		} );

		asyncInvokeURLTaskCreateChallenge.execute();
	}

	private JSONObject createJSONtoSendChallenge(
			String fileName,
			String time, 
			String blockSize, 
			ArrayList<String> challengeOptions,
			List<String> friendsIds) {

		// Builds the body with a challenge object, a friends array and an options object;
		// challengeOptions needs at least four entries, or get throws IndexOutOfBoundsException,
		// which the JSONException catch does not stop.
		JSONObject jsonObj = new JSONObject();

		JSONObject challenge = new JSONObject();
		JSONObject jsonObjectOptions = new JSONObject();

		try {
			challenge.put( "createdby", 	Commons.USER_SESSION_DEFAULT.getFacebookId() );
			// On Android File.separator is "/", so this appends the key to the bucket URL that
			// sendFileToAmazon saved.
			challenge.put( "filepath", 	Urls.base_url_amazon + File.separator + fileName );
			challenge.put( "time", 		time );
			challenge.put( "blocksize", 	blockSize );

			jsonObj.put( "challenge", challenge );

			JSONArray jsonArray = new JSONArray();

			// Friend ids keep their list order, and an empty list sends an empty array.
			for ( int i = 0; i < friendsIds.size(); i++ ) {
				jsonArray.put( friendsIds.get( i ) );
			}

			jsonObj.put( "friends", jsonArray );

			// For example, options [c, a, b, d] become option_correct c, option_1 a, option_2 b
			// and option_3 d.
			jsonObjectOptions.put( "option_correct", 	challengeOptions.get( 0 ) );
			jsonObjectOptions.put( "option_1", 		challengeOptions.get( 1 ) );
			jsonObjectOptions.put( "option_2", 		challengeOptions.get( 2 ) );
			jsonObjectOptions.put( "option_3", 		challengeOptions.get( 3 ) );

			jsonObj.put( "options", jsonObjectOptions );

		} catch ( org.json.JSONException e ) {
			e.printStackTrace();
		}

		// If a put fails, the object built so far is returned anyway.
		return jsonObj;
	}
}
