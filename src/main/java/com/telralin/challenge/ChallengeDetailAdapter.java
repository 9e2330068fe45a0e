/*
 * Renders each ChallengeUser as a row on the challenge detail screen. The list is the caller's own
 * object, not a copy, so the count and rows follow whatever the caller appends before
 * notifyDataSetChanged. getView inflates a row only when no recycled view is offered, caches the
 * row's child views in a ViewHolder stored as the view tag, and rebinds every field on each call.
 * Pictures load through the shared ImageLoader, and no_image_found is shown while loading, for an
 * empty URI and on failure.
 */
package com.telralin.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ChallengeDetailAdapter extends BaseAdapter {

	private ArrayList<ChallengeUser> challengeUserList;
	private Context context;
	DisplayImageOptions displayImageOptions;
	ImageLoader imageLoader;

	// Custom View Holder
	public static class ViewHolder {
		public ImageView imgChallengePic;
		public TextView name;
		public TextView score;
		public TextView guessTime;
	}

	Challenge challenge;

	public ChallengeDetailAdapter(Context context, Challenge challenge, ArrayList<ChallengeUser> challengeUser) {
		this.context = context;
		this.challenge = challenge;
		this.challengeUserList = challengeUser;
		imageLoader = ImageLoader.getInstance();

		// Built once per adapter and reused for every row's picture.
		displayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_image_found)
				.showImageOnLoading(R.drawable.no_image_found).showImageOnFail(R.drawable.no_image_found).cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	}


	@Override
	public int getCount() {
		return challengeUserList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// If there's no view to re-use, inflate a brand new view for row
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.view_created_challenge_detail, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.imgChallengePic = (ImageView) convertView.findViewById(R.id.img_challenge);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.score = (TextView) convertView.findViewById(R.id.tv_score);
			viewHolder.guessTime = (TextView) convertView.findViewById(R.id.tv_guesstime);
			Utils.setFont(context, viewHolder.name);
			Utils.setFont(context, viewHolder.score);
			Utils.setFont(context, viewHolder.guessTime);
			// Keeping the holder in the tag lets a recycled row skip the findViewById and setFont
			// calls.
			convertView.setTag(viewHolder);
		}

		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ChallengeUser user = challengeUserList.get(pos);

		if (user != null) {
			viewHolder.name.setText(user.getChallengeUserName());
			String challengeAccepted = user.getChallengeUserAccepted();
			// Only a completed user shows a guess time; a recycled row may still hold one.
			viewHolder.guessTime.setText("");
			// Status comes from the accepted text. "0" or "" means not played and uses
			// challenge_list_frame; any other value uses challenge_list_frame_unplayed and the
			// score rules below. Both branches set the background because a recycled row keeps its
			// old one.
			if (challengeAccepted.equals("0") || challengeAccepted.equals("")) {
				viewHolder.score.setText(context.getResources().getString(R.string.not_played));
				convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.challenge_list_frame));
			} else {
				convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.challenge_list_frame_unplayed));
				viewHolder.score.setVisibility(View.VISIBLE);
				String challengeScore = user.getChallengeUserScore();
				// A score of "0" or the literal text "null" shows the failed string with no guess
				// time. Example: score "120", guessTime "14", isHelpUsed "1" gives "120" plus the
				// completed_in string, " 14 ", the secs string and " (with help)". With isHelpUsed
				// "0" the suffix is dropped.
				if (challengeScore.equalsIgnoreCase("0") || challengeScore.equalsIgnoreCase("null")) {
					viewHolder.score.setText(context.getResources().getString(R.string.failed));

				} else {

					viewHolder.score.setText(user.getChallengeUserScore());
					String guessTime = user.getChallengeUserGuessTime();
					
					if (user.getIsHelpUsed().equalsIgnoreCase("0")) {
						viewHolder.guessTime.setText(context.getString(R.string.completed_in) + " " + guessTime + " " + context.getString(R.string.secs));
					} else {
						viewHolder.guessTime.setText(context.getString(R.string.completed_in) + " " + guessTime + " " + context.getString(R.string.secs)+ " (with help)");
					}
				}
			}
			viewHolder.name.setText(user.getChallengeUserName());
			loadSenderImage(user.getChallengeUserPic(), viewHolder.imgChallengePic);
		}
		return convertView;
	}

	/**
	 * Loads the user's picture into the given view.
	 */
	private void loadSenderImage(String imgUrl, ImageView view) {
		// The listeners only log start, failure and completion; ImageLoader itself sets the bitmap
		// on the view. The log tag uses the anonymous listener's empty simple name, so it reads
		// just "ImageLoading".
		imageLoader.displayImage(imgUrl, view, displayImageOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

				Log.e(getClass().getSimpleName() + "ImageLoading", "Started");
			}

			@Override
			public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {

				Log.e(getClass().getSimpleName() + "ImageLoading", "Failed");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {

				Log.e(getClass().getSimpleName() + "ImageLoading", "Complete");
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
			}
		});
	}
}
