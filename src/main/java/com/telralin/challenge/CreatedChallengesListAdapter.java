/*
 * Binds each Challenge from the list it shares with CreatedChallengesFragment into a row that
 * shows the capitalized correct answer, the created date and time, and the challenge image loaded
 * through Universal Image Loader. Tapping a row opens ChallengeDetailActivity with the challenge
 * as an extra. A long press shows DeleteChallengeDialogFragment and, on confirmation, sends the
 * challenge id and creator to the deletechallenge endpoint. The challenge is removed from the
 * shared list and the adapter refreshed only after the server reports success and a local row is
 * deleted.
 */
package com.telralin.challenge;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.Commons;
import com.telralin.utils.Utils;
import com.telralin.webservices.AsyncInvokeURLTask;
import com.telralin.webservices.Method;
import com.telralin.webservices.Urls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatedChallengesListAdapter extends RecyclerView.Adapter<CreatedChallengesListAdapter.ViewHolder>{

	private Context context;
	/**
	 * The same list object the fragment fills, so removing items here changes the fragment's list
	 * too.
	 */
	private ArrayList<Challenge> challengesList;
	ImageLoader imageLoader;
	DisplayImageOptions displayImageOptions;
	public CreatedChallengesListAdapter(Context context, ArrayList<Challenge> challengesList) {
		this.context = context;
		this.challengesList = challengesList;
		imageLoader = ImageLoader.getInstance();
		// The no-URI, loading and failure states all show the same placeholder drawable; images
		// are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel
		// instead of 4.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.no_image_found)
				.showImageOnLoading(R.drawable.no_image_found)
				.showImageOnFail(R.drawable.no_image_found)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}
	@Override
	public int getItemCount() {
		return challengesList.size();
	}

	/**
	 * Returns the position itself, not the Challenge at that position.
	 */
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they change when an item is removed and the items after it
		// shift.
		return position;
	}
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.view_created_challenge, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(view);

		Utils.setFont(context, viewHolder.challenge);
		Utils.setFont(context, viewHolder.dateCreated);
		Utils.setFont(context, viewHolder.timeCreated);

		// The tap sound is played by Utils.playSoundButtonTap in the click handler, so the system
		// click sound is switched off.
		viewHolder.itemView.setSoundEffectsEnabled(false);

		return viewHolder;

	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position)
	{

		final Challenge challenge = challengesList.get(position);
		if(challenge!=null)
		{
			viewHolder.challenge.setText(Utils.capitalizeFirstLettersOfWordsInStr(challenge.getCorrectAnswer()));

			// Expects the created value to hold a date and a time separated by a space: "A B"
			// gives date "A" and time "B". Anything after a second space is not shown, and a value
			// with no space makes parts[1] throw.
			String[] parts = challenge.getDateCreated().split(" ");
			String createdDate = parts[0];
			String createdTime = parts[1];
			viewHolder.dateCreated.setText(createdDate);
			viewHolder.timeCreated.setText(createdTime);

			// The challenge's file path is passed as the image URI.
			loadSenderImage(challenge.getFilePath(), viewHolder.imgChallengePic);
		}

		// A new listener is made on each bind and captures that bind's position; the challenge is
		// looked up again at click time.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.playSoundButtonTap(context);
				final Challenge challenge = challengesList.get(position);

				Intent i = new Intent(context, ChallengeDetailActivity.class);
				// putExtra only accepts the Challenge because its type is Serializable or
				// Parcelable.
				i.putExtra("challengeobj", challenge);
				context.startActivity(i);
			}
		});

		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// The dialog is added and committed before its listener is set; because commit
				// runs asynchronously on the main thread, the listener is in place before the user
				// can press yes.
				final DeleteChallengeDialogFragment deleteChallengeDialogFragment = DeleteChallengeDialogFragment.newInstance();

				// Requires the adapter's context to be an Activity, which the fragment passes in.
				Activity activity = (Activity)context;
				FragmentTransaction ftDeleteChallenge = activity.getFragmentManager().beginTransaction();
				ftDeleteChallenge.add(deleteChallengeDialogFragment, null);
				ftDeleteChallenge.commit();

				deleteChallengeDialogFragment.setOnDeleteChallengeListener(new DeleteChallengeDialogFragment.IDeleteChallengeListener() {
					@Override
					public void onDeleteChallenge() {

						JSONObject jsonObject=new JSONObject();
						try {
							// The request names the challenge and gives the session user's
							// Facebook id as its creator.
							jsonObject.put("id", challenge.getChallengeId());
							jsonObject.put("createdby",Commons.USER_SESSION_DEFAULT.getFacebookId());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						String url=Urls.base_url+"deletechallenge.json";

						AsyncInvokeURLTask asyncInvokeURLTask = null;
						try {

							asyncInvokeURLTask = new AsyncInvokeURLTask(url,Method.PUT,jsonObject,new AsyncInvokeURLTask.OnPostExecuteListener() {
								@Override
								public void onPostExecute(String jsonString) {
									Log.e(getClass().getSimpleName()+"deletecreatedchallenges",String.valueOf(jsonString));

									if(jsonString!=null)
									{
										DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
										Log.e(getClass().getSimpleName(), jsonString.toString());
										try {
											JSONObject rootObj=new JSONObject(jsonString);
											String message = rootObj.getString("message");
											// The list changes only when the server reports
											// success and deleteChallenge reports at least one
											// local row removed; otherwise the row stays visible.
											if(message.equalsIgnoreCase("success"))
											{
												int row = dataBaseHelper.deleteChallenge(challenge);
												if(row>0)
												{
													Utils.showToast_msg(context, context.getString(R.string.challenge_deleted));
													// Removes the challenge by object rather than by the
													// captured position, then rebinds all rows so their
													// positions and listeners are refreshed.
													challengesList.remove(challenge);
													notifyDataSetChanged();
												}
											}else{
												// Any other message, or a response that fails to
												// parse below, shows the not-found toast.
												Utils.showToast_msg(context, context.getString(R.string.challenges_not_found));
											}

										} catch (JSONException e) {
											e.printStackTrace();
											Utils.showToast_msg(context, context.getString(R.string.challenges_not_found));
										}

									}
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}
						asyncInvokeURLTask.execute();
					}
				});


				return true;
			}
		});
	}

	//Method to load and set image to imageView
	private void loadSenderImage(String imgUrl,ImageView gridImgView){

		// The listeners only log start, failure and completion; the placeholders in
		// displayImageOptions decide what the user sees.
		imageLoader.displayImage(imgUrl, gridImgView,displayImageOptions,new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				Log.e(getClass().getSimpleName()+"ImageLoading", "Started");

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Log.e(getClass().getSimpleName()+"ImageLoading", "Failed");

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
										  Bitmap loadedImage) {
				Log.e(getClass().getSimpleName()+"ImageLoading", "Complete");
			}
		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view, int current,int total) {

			}
		});
	}

	/**
	 * Holds the row's views so that findViewById runs once per created row rather than on every
	 * bind.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView challenge;
		public TextView dateCreated;
		public TextView timeCreated;
		public ImageView imgChallengePic;

		public ViewHolder(View v) {
			super(v);

			challenge = (TextView)v.findViewById(R.id.tv_challenge);
			dateCreated = (TextView)v.findViewById(R.id.tv_date_created);
			timeCreated = (TextView)v.findViewById(R.id.tv_time_created);
			imgChallengePic = (ImageView) v.findViewById(R.id.img_challenge);
		}
	}

}
