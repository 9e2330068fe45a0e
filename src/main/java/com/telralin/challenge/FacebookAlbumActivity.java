/*
 * Shows a grid of the signed-in user's Facebook albums and hands a photo picked from one of them
 * back to the activity that started this one. On create it wires up the grid, back button and
 * title, then, if the session holds a Facebook id, fetches the user's albums from the Graph API
 * page by page. Each page is appended to the list that FacebookAlbumsAdapter also holds. Tapping
 * an album starts FacebookAlbumPicturesActivity for a result. A RESULT_OK reply carrying the
 * chosen picture is copied onto this activity's own intent and returned, and then it finishes.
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
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumActivity extends Activity implements OnItemClickListener, OnTouchListener {

    // views
    GridView facebookAlbumsLv;
    EFStrokeTextView choosePictureLbl;
    Button back;

    // loading indicator
    SpinnerLoader progress;

    // resources
    FacebookAlbumsAdapter facebookAlbumsAdapter;
    /**
     * The adapter keeps this same list object, so albums are appended to it in place and the
     * adapter is notified; assigning a new list here would leave the grid showing the old one.
     */
    List<FacebookAlbumData> facebookAlbumsList = new ArrayList<FacebookAlbumData>();

    // vars
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_albums);
        // Replaces the process-wide default uncaught exception handler with a MyExceptionHandler
        // built from this activity and SplashActivity.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, SplashActivity.class));

        uInit();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // True consumes down and up so this view keeps receiving the gesture. Other actions return
        // false, and finish runs on ACTION_UP wherever the finger is lifted.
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
                        finish();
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes facebookAlbumsList directly, which matches the grid because the
        // adapter draws that same list in order.
        FacebookAlbumData objFacebookAlbumData = facebookAlbumsList.get(position);

        Intent intent = new Intent(FacebookAlbumActivity.this, FacebookAlbumPicturesActivity.class);
        intent.putExtra("facebook_album_id", objFacebookAlbumData.getAlbum_id());
        intent.putExtra("facebook_album_name", objFacebookAlbumData.getAlbum_name());
        // For albums built by getAlbumsList this count is always the empty string.
        intent.putExtra("facebook_album_count", objFacebookAlbumData.getAlbum_count());
        // The request code lets onActivityResult tell this reply apart from any other.
        startActivityForResult(intent, ChoosePictureHelper.FACEBOOK_IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A cancelled reply or another request code leaves this screen open, so backing out of the
        // pictures screen returns to the album grid.
        if (resultCode == RESULT_OK && requestCode == ChoosePictureHelper.FACEBOOK_IMAGE_REQUEST_CODE) {

            // With RESULT_OK the pictures screen returns its launching intent, which carries the
            // picked FacebookAlbumPicturesData under "facebookpictureobj".
            FacebookAlbumPicturesData facebookAlbumPicture = (FacebookAlbumPicturesData) data.getExtras().getSerializable("facebookpictureobj");
            Intent intent = getIntent();
            // The picture goes back under the same key on the intent that started this activity,
            // so the caller reads it exactly as the pictures screen stored it.
            intent.putExtra("facebookpictureobj", facebookAlbumPicture);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Any exception during setup is only logged, which leaves the screen partly configured and no
     * fetch started.
     */
    private void uInit() {
        context = this;

        try {
            this.facebookAlbumsLv = (GridView) findViewById(R.id.gv_facebook_album);
            choosePictureLbl = (EFStrokeTextView) findViewById(R.id.tv_choose_picture);
            this.back = (Button) findViewById(R.id.btn_back);
            this.progress = (SpinnerLoader) findViewById(R.id.progress);
            this.facebookAlbumsAdapter = new FacebookAlbumsAdapter(context, facebookAlbumsList);
            facebookAlbumsLv.setAdapter(facebookAlbumsAdapter);
            facebookAlbumsLv.setOnItemClickListener(this);
            facebookAlbumsLv.setOverScrollMode(View.OVER_SCROLL_NEVER);

            back.setOnTouchListener(this);
            back.setSoundEffectsEnabled(false);
            choosePictureLbl.setStrokeWidth(2);
            choosePictureLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
            Utils.setForteFont(context, choosePictureLbl);
            Utils.setFont(context, back);

            String userFbId = Commons.USER_SESSION_DEFAULT.getFacebookId();

            // Albums are fetched only when the session has a non-empty Facebook id. Otherwise a
            // toast reports an expired login, and the spinner is never hidden because only the
            // request callback hides it.
            if (userFbId != null && !userFbId.isEmpty()) {
                getAlbumsList();
            } else {
                Utils.showToast_msg(context, getString(R.string.login_session_expired));
            }

        } catch (Exception exc) {
            Log.e(getClass().getSimpleName(), "uInit :" + exc.getMessage());
        }
    }

    /**
     * Sends GET /{facebookId}/albums with the current access token asynchronously, so uInit
     * returns before any album arrives and the grid starts empty.
     */
    private void getAlbumsList() {
        /* make the API call */
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + Commons.USER_SESSION_DEFAULT.getFacebookId() + "/albums",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        // The spinner is hidden as each page completes, whether or not it holds an
                        // error.
                        progress.setVisibility(View.GONE);

                        Log.i(getClass().getSimpleName(), "GraphResponse User Albums :" + response.toString());

                        // A response with an error or a null JSON body is dropped without a
                        // message, and paging stops there.
                        if (response.getError() == null) {
                            try {
                                JSONObject jsonObject = response.getJSONObject();

                                if (jsonObject != null) {
                                    // Each page's "data" array is read; the next page, if any, is
                                    // asked for with this same callback.
                                    JSONArray objJsonArray = jsonObject.getJSONArray("data");
                                    // The next page is looked up only inside this branch, so an
                                    // empty "data" array also ends paging.
                                    if (objJsonArray.length() > 0) {
                                        for (int i = 0; i < objJsonArray.length(); i++) {
                                            JSONObject jSonObjectForArray = objJsonArray.getJSONObject(i);

                                            // If an album lacks "id" or "name", the JSONException
                                            // skips the rest of this page and all further pages,
                                            // and the albums already added from the page stay in
                                            // the list without notifyDataSetChanged.
                                            String album_id = jSonObjectForArray.getString("id");
                                            String album_name = jSonObjectForArray.getString("name");
                                            // The cover URL is built from the album id with
                                            // type=album and the current token, and
                                            // FacebookAlbumsAdapter loads it as is.
                                            String album_cover_photo_path = "https://graph.facebook.com/" + album_id + "/picture?type=album&access_token=" + AccessToken.getCurrentAccessToken().getToken();

                                            // Cover photo, count and link are set to empty
                                            // strings; the adapter reads only the name and the
                                            // cover path.
                                            FacebookAlbumData objFacebookAlbumData = new FacebookAlbumData(album_id, "", "", "", album_name, album_cover_photo_path);

                                            facebookAlbumsList.add(objFacebookAlbumData);
                                        }
                                        facebookAlbumsAdapter.notifyDataSetChanged();
                                        // Each next page reuses this callback, so pages are
                                        // appended in order until getRequestForPagedResults
                                        // returns null.
                                        GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                        if (next != null) {
                                            next.setCallback(this);
                                            next.executeAsync();
                                        }
                                    } // end of user albums list
                                } // content root obj is not null
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } // response has no error
                    }
                }
        );
        request.executeAsync();
    }
}
