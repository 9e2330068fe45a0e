/*
 * Binds the activity's friends list to rows that each show a name, a picture loaded through
 * Universal Image Loader and a checkbox. The adapter holds a reference to the activity's list, not
 * a copy. It therefore shows whatever the activity appends and reflects the flags that select-all
 * writes. Each row's checkbox writes back to the same FacebookFriend object. All images use one
 * set of display options, built in the constructor, with a placeholder for an empty URL, while
 * loading and on failure.
 */
package com.telralin.challenge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.FacebookFriend;
import com.telralin.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ChooseFriendsListAdapter extends BaseAdapter
{
	LayoutInflater inflater = null;

	private Activity mActivity;
	private ArrayList<FacebookFriend> friendsList; 

	DisplayImageOptions displayImageOptions;
	ImageLoader imageLoader;
	
	public ChooseFriendsListAdapter(Activity activity, ArrayList<FacebookFriend> friendsList) 
	{
		mActivity = activity;
		this.friendsList = friendsList;
		
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// getInstance returns the app-wide loader. It must be initialised with a configuration
		// before displayImage is called, or the library throws.
		imageLoader = ImageLoader.getInstance();
		
		// RGB_565 stores two bytes per pixel instead of four, which halves the memory of cached
		// bitmaps at the cost of transparency.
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
	
    public static class ViewHolder 
    {
        public TextView friendName;
        public ImageView friendImage;
        public CheckBox friendCb;
    }
    
	@Override
	public int getCount() {
		return  friendsList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View view = inflater.inflate(R.layout.view_invitablefriend, null);
		
		TextView invitableFriendName = (TextView) view.findViewById(R.id.tv_invitable_friend);
		ImageView invitableFriendImage = (ImageView) view.findViewById(R.id.img_invitable_friend);
		CheckBox invitableFriendCb = (CheckBox) view.findViewById(R.id.cb_invitable_friend);
		
		Utils.setFont(mActivity, invitableFriendName);
		
		FacebookFriend friend = friendsList.get(position);
		
		invitableFriendName.setText(friend.getName());
		
		String imgUrl = friend.getPictureUrl();
		
		// Only a non-null, non-empty URL is handed to the loader. Otherwise the row keeps the
		// image set by its layout.
		if(imgUrl != null && !imgUrl.isEmpty())
			loadSenderImage(imgUrl, invitableFriendImage);
		
		// The checked state is restored before the listener is attached, so restoring it does not
		// write back to the friend.
		boolean isSelected = friend.isSelected();
		if(isSelected)
			invitableFriendCb.setChecked(true);
		else
			invitableFriendCb.setChecked(false);
		
		// The final position is captured, so a tap updates the friend at this row's index in the
		// shared list. sendChallenge later reads that flag.
		invitableFriendCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				FacebookFriend clickedFriend = friendsList.get(position);
				clickedFriend.setSelected(isChecked);
			}
		});
		
		return view;
	}
	
	/**
	 * The listener only logs start, failure and completion, and the progress listener does
	 * nothing. The placeholders in displayImageOptions cover the loading and failure states.
	 */
	private void loadSenderImage(String imgUrl, ImageView view)
	{
		imageLoader.displayImage(imgUrl, view, displayImageOptions, new SimpleImageLoadingListener() 
		{
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				Log.e(getClass().getSimpleName()+"ImageLoading", "Started");
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Log.e(getClass().getSimpleName()+"ImageLoading", "Failed");
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Log.e(getClass().getSimpleName()+"ImageLoading", "Complete");
			}
			
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current,int total) {
				
				
			}
		});
	}
}
