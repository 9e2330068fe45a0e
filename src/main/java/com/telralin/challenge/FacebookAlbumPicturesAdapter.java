/*
 * Feeds the album pictures grid with one cell for each FacebookAlbumPicturesData in the list it is
 * given. Each cell is an ImageView that Universal Image Loader fills asynchronously from the
 * photo's image link. The list is held by reference, so the owning activity's appends appear once
 * it calls notifyDataSetChanged. Cells are recycled through a ViewHolder kept in the view tag.
 */
package com.telralin.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telralin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FacebookAlbumPicturesAdapter extends BaseAdapter {

    ImageLoader imageLoader = ImageLoader.getInstance();

    // vars
    Context context;
    DisplayImageOptions displayImageOptions;
    List<FacebookAlbumPicturesData> lAlbumPicturesList;
    String imageUri;

    public FacebookAlbumPicturesAdapter(Context context, List<FacebookAlbumPicturesData> lAlbumPicturesList) {
        this.context = context;
        this.lAlbumPicturesList = lAlbumPicturesList;
        this.imageLoader = ImageLoader.getInstance();

        // The placeholder drawable is shown for an empty URI, while loading and on failure. Images
        // are cached in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of 4, so
        // a 200x200 photo takes 80,000 bytes rather than 160,000.
        this.displayImageOptions = new DisplayImageOptions.Builder()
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
    public int getCount() {
        return this.lAlbumPicturesList.size();
    }

    /**
     * getItem returns null and getItemId returns 0, so callers must look items up in their own
     * list by position.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // A fresh view is inflated and its ImageView looked up only when there is no recycled view
        // to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_fb_album_picture, parent, false);
            viewHolder = new ViewHolder();

            // image view
            viewHolder.ivFacebookAlbumPhoto = (ImageView) convertView.findViewById(R.id.img_facebook_album_picture);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FacebookAlbumPicturesData objFacebookAlbumPicturesData = this.lAlbumPicturesList.get(position);

        // A null entry leaves the cell as it was, which for a recycled view means the previous
        // image.
        if (objFacebookAlbumPicturesData != null) {
            String sPicture_image_link = objFacebookAlbumPicturesData.getAlbum_picture_image_link();
            imageLoader.displayImage(sPicture_image_link, viewHolder.ivFacebookAlbumPhoto, displayImageOptions);
        }

        return convertView;
    }

    static class ViewHolder {

        ImageView ivFacebookAlbumPhoto;
    }

    public String getImageUri() {
        return imageUri;
    }
    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }
}
