/*
 * Feeds the album grid from the FacebookAlbumData list it shares with FacebookAlbumActivity. Each
 * cell shows an album's name and a cover image that Universal Image Loader loads asynchronously.
 * Cells are recycled through a ViewHolder in the view tag, so views are looked up and the font set
 * only when a cell is first inflated.
 */
package com.telralin.challenge;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.util.List;

public class FacebookAlbumsAdapter extends BaseAdapter {

    ImageLoader imageLoader = ImageLoader.getInstance();

    // vars
    Context context;
    DisplayImageOptions displayImageOptions;
    List<FacebookAlbumData> lAlbumsList;

    public FacebookAlbumsAdapter(Context context, List<FacebookAlbumData> lAlbumsList) {
        this.context = context;
        this.lAlbumsList = lAlbumsList;
        this.imageLoader = ImageLoader.getInstance();

        // The placeholder drawable covers an empty URI, loading and failure. Covers are cached in
        // memory and on disk, and RGB_565 halves bitmap memory against ARGB_8888 at the cost of
        // alpha.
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
        return this.lAlbumsList.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem returns null, so FacebookAlbumActivity reads albums from its list by position;
        // getItemId returns the position itself.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_fb_albums, parent, false);
            viewHolder = new ViewHolder();

            // image view
            viewHolder.ivFacebookAlbumCoverPhoto = (ImageView) convertView.findViewById(R.id.img_facebook_album);

            // text views
            viewHolder.tvFacebookAlbumName = (TextView) convertView.findViewById(R.id.tv_facebook_album);
            // The font is applied only at inflation, and recycled cells keep it.
            Utils.setFont(context, viewHolder.tvFacebookAlbumName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FacebookAlbumData objFacebookAlbumData = this.lAlbumsList.get(position);

        if (objFacebookAlbumData != null) {
            objFacebookAlbumData.getAlbum_id();
            objFacebookAlbumData.getAlbum_cover_photo();
            objFacebookAlbumData.getAlbum_count();
            objFacebookAlbumData.getAlbum_link();
            String sAlbum_name = objFacebookAlbumData.getAlbum_name();
            String sAlbum_cover_path = objFacebookAlbumData.getAlbum_cover_photo_path();

            // The name is set on every bind so that a recycled cell never shows the previous
            // album's name.
            viewHolder.tvFacebookAlbumName.setText(sAlbum_name);

            // The cover path already embeds the access token, so the loader fetches it as a plain
            // URL.
            imageLoader.displayImage(sAlbum_cover_path, viewHolder.ivFacebookAlbumCoverPhoto, displayImageOptions);
        }

        return convertView;
    }

    static class ViewHolder {

        ImageView ivFacebookAlbumCoverPhoto;
        TextView tvFacebookAlbumName;
        TextView tvFacebookAlbumCount;
    }
}
