/*
 * Fills a list with one row per Score entry, showing name, score, a rank and a rounded user
 * picture. Rows are inflated once and then reused through a ViewHolder kept in each view's tag.
 * The rank comes only from the list position, so the list passed in must already be in rank order.
 * A flag is shown on the row whose Facebook id matches the signed-in session user.
 */
package com.telralin.play;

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
import com.telralin.utils.Commons;
import com.telralin.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ShowStatsListAdapter extends BaseAdapter {

	DisplayImageOptions displayImageOptions;
	private ArrayList<Score> scoreArrayList;
	private Context context;

	ImageLoader imageLoader;

	public ShowStatsListAdapter(Context ctx, ArrayList<Score> sList) {
		context = ctx;
		scoreArrayList = sList;

		imageLoader = ImageLoader.getInstance();

		// Pictures are cached on disk and drawn with rounded corners of radius 30; the same
		// drawable is shown while loading, on failure and for an empty URL.
		displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(30)).showImageOnFail(R.drawable.test)
				.showImageForEmptyUri(R.drawable.test).showImageOnLoading(R.drawable.test).build();

	}

	@Override
	public int getCount() {
		return scoreArrayList.size();
	}

	@Override
	public Object getItem(int location) {
		// Returns the position itself, not the Score at that position.
		return location;
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A new row is inflated and its views are looked up and given the font only when there is
		// no recycled view; reused rows take their holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_stats_score, parent, false);
			vh = new ViewHolder();
			vh.userName = (TextView) convertView.findViewById(R.id.tv_username);
			vh.score = (TextView) convertView.findViewById(R.id.tv_score);
			vh.rank = (TextView) convertView.findViewById(R.id.tv_rank);
			vh.yourScoreFlag = (TextView) convertView.findViewById(R.id.img_your_score_flag);
			vh.userImg = (ImageView) convertView.findViewById(R.id.img_user);

			Utils.setFont(context, vh.userName);
			Utils.setFont(context, vh.score);
			Utils.setFont(context, vh.rank);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final Score score = scoreArrayList.get(position);

		if (score != null) {
			vh.userName.setText(score.getName());
			vh.score.setText("Score: " + score.getScore());
			// Rank is position plus one, so the first entry shows "Rank: 1".
			vh.rank.setText("Rank: " + String.valueOf(position + 1));

			// Loading User Image
			loadSenderImage(score.getPicture(), vh.userImg);

			// Both branches set the visibility, because a recycled row may still show the flag
			// from its earlier use; the match ignores letter case.
			if (score.getFbId().equalsIgnoreCase(Commons.USER_SESSION_DEFAULT.getFacebookId())) {
				vh.yourScoreFlag.setVisibility(View.VISIBLE);
			} else {
				vh.yourScoreFlag.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

	/**
	 * Keeps the looked-up child views of a row so reuse skips findViewById.
	 */
	public static class ViewHolder {
		public TextView userName;
		public TextView score;
		public TextView rank;
		public ImageView userImg;
		public TextView yourScoreFlag;
	}

	/**
	 * Starts an asynchronous load into the given view with the shared options; the listeners only
	 * log loading states, and progress is ignored.
	 */
	private void loadSenderImage(String url, final ImageView imageView) {
		imageLoader.displayImage(url, imageView, displayImageOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				Log.e(getClass().getSimpleName() + "ImageLoading", "Started");
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Log.e(getClass().getSimpleName() + "ImageLoading", "Failed");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Log.e(getClass().getSimpleName() + "ImageLoading", "Complete");
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
			}
		});
	}
}
