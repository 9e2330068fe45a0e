/*
 * Lists the photos of one Facebook album, whose id arrives as "facebook_album_id" in the launching
 * intent, and returns the tapped photo as this activity's result. On create it wires up the views
 * and binds the grid to a list shared with FacebookAlbumPicturesAdapter. It then requests
 * /{albumId}/photos from the Graph API, appends each page's photos and follows next-page links
 * with the same callback. Tapping a photo stores its Serializable FacebookAlbumPicturesData under
 * "facebookpictureobj" on the launching intent, sets RESULT_OK and finishes. The back button
 * finishes with no result set.
 */
package com.telralin.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.fenjuly.mylibrary.SpinnerLoader;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumPicturesActivity extends Activity implements OnTouchListener, OnItemClickListener {

    // views
    GridView facebookAlbumPicturesGv;
    Button back;
    EFStrokeTextView choosePictureLbl;

    // loading indicator
    SpinnerLoader progress;

    // resources
    FacebookAlbumPicturesAdapter facebookAlbumPicturesAdapter;
    /**
     * The adapter shares this list object; photos are appended to it in place and the adapter is
     * then notified.
     */
    List<FacebookAlbumPicturesData> facebookAlbumPicturesList = new ArrayList<FacebookAlbumPicturesData>();

    // vars
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_album_pictures);
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, SplashActivity.class));

        uInit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the shared list directly, because the adapter's getItem returns
        // null.
        FacebookAlbumPicturesData facebookAlbumPicture = facebookAlbumPicturesList.get(position);
        if (facebookAlbumPicture != null) {
            // The launching intent is reused as the result, so the reply also carries the album
            // extras it arrived with.
            Intent intent = getIntent();
            intent.putExtra("facebookpictureobj", facebookAlbumPicture);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // True consumes down and up so the button keeps getting the gesture; other actions,
        // including cancel, return false.
        boolean res = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Utils.playSoundButtonTap(context);
                Utils.scaleDownAnimation(context, view);
                break;
            case MotionEvent.ACTION_UP:
                Utils.scaleUpAnimation(context, view);
                switch (view.getId()) {
                    case R.id.btn_back:
                        try {
                            finish();
                        } catch (Exception exc) {
                            Log.e(getClass().getSimpleName(), "R.id.btnFacebookAlbumPicturesBack :" + exc.getMessage());
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                res = false;
                break;
        }

        return res;
    }

    private void uInit() {
        context = this;

        try {
            choosePictureLbl = (EFStrokeTextView) findViewById(R.id.tv_choose_picture);
            this.back = (Button) findViewById(R.id.btn_back);
            this.progress = (SpinnerLoader) findViewById(R.id.progress);
            this.facebookAlbumPicturesGv = (GridView) findViewById(R.id.gv_facebook_album_pictures);
            // Rows are inflated with the application context here, whereas the albums screen
            // passes the activity itself.
            this.facebookAlbumPicturesAdapter = new FacebookAlbumPicturesAdapter(getApplicationContext(), facebookAlbumPicturesList);
            facebookAlbumPicturesGv.setAdapter(facebookAlbumPicturesAdapter);
            facebookAlbumPicturesGv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            facebookAlbumPicturesGv.setOnItemClickListener(this);

            back.setOnTouchListener(this);
            back.setSoundEffectsEnabled(false);
            choosePictureLbl.setStrokeWidth(2);
            choosePictureLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
            Utils.setForteFont(context, choosePictureLbl);
            Utils.setFont(context, back);

            // The fetch starts only after the adapter is bound, so the callback's
            // notifyDataSetChanged reaches the grid.
            getPhotosOfAlbum();

        } catch (Exception exc) {
            Log.e(getClass().getSimpleName(), "uInit :" + exc.getMessage());
        }
    }

    private void getPhotosOfAlbum() {
        try {
            Intent iFacebookAlbumInfo = getIntent();
            String sFacebookAlbumID = iFacebookAlbumInfo.getStringExtra("facebook_album_id");
            iFacebookAlbumInfo.getStringExtra("facebook_album_name");
            iFacebookAlbumInfo.getStringExtra("facebook_album_count");

            // With a missing or empty album id no request is sent, and the spinner stays visible
            // because only the callback hides it.
            if (sFacebookAlbumID != null && !sFacebookAlbumID.isEmpty()) {
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + sFacebookAlbumID + "/photos", null, HttpMethod.GET, new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        // The spinner is hidden each time a page completes, including pages with
                        // an error.
                        progress.setVisibility(View.GONE);

                        Log.i(getClass().getSimpleName(), "GraphResponse User Album Photos :" + response.toString());

                        if (response.getError() == null) {
                            try {
                                JSONObject jsonObject = response.getJSONObject();

                                if (jsonObject != null) {
                                    // A missing "data" key throws JSONException, which only prints
                                    // a stack trace and stops paging.
                                    JSONArray objJsonArray = jsonObject.getJSONArray("data");
                                    if (objJsonArray.length() > 0) {
                                        for (int i = 0; i < objJsonArray.length(); i++) {
                                            JSONObject jSonObjectForArray = objJsonArray.getJSONObject(i);

                                            String album_picture_id = jSonObjectForArray.getString("id");
                                            // The image URL is built from the photo id with
                                            // type=normal and the current token. It is both what
                                            // the grid loads and what goes back to the caller.
                                            String album_picture_image_link = "https://graph.facebook.com/" + album_picture_id + "/picture?type=normal&access_token=" + AccessToken.getCurrentAccessToken().getToken();

                                            // The picture link is left empty, because only the id
                                            // and the image link are known from this response.
                                            FacebookAlbumPicturesData objFacebookAlbumPicturesData = new FacebookAlbumPicturesData(album_picture_id, "", album_picture_image_link);
                                            facebookAlbumPicturesList.add(objFacebookAlbumPicturesData);
                                        }
                                        facebookAlbumPicturesAdapter.notifyDataSetChanged();
                                        // The next page is requested with this same callback until
                                        // no next page exists or a page comes back empty.
                                        GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                        if (next != null) {
                                            next.setCallback(this);
                                            next.executeAsync();
                                        }
                                    } // end of user photos list
                                } // content root obj is not null
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } // response has no error
                    }
                });
                // The request runs asynchronously, so onCreate returns with an empty grid.
                request.executeAsync();
            }
        } catch (Exception exc) {
            Log.e(getClass().getSimpleName(), "getIntentData() :" + exc.getMessage());
        }
    }
}
