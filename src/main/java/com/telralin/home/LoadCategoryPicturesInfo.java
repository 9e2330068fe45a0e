/*
 * Fetches the picture questions of one category from the server, stores them through
 * DataBaseHelper and reports the outcome to an ILoadCategoryPicturesDetail listener, along with
 * the category and progress dialog it was given. The constructor starts the work at once, either a
 * background request or a queued failure report, so the listener must be set before the main
 * thread's queue runs the posted task. Every listener call first checks the cancel flag, which
 * hides the result from the listener but stops neither the request nor the database write.
 */
package com.telralin.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telralin.play.Picture;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.Utils;
import com.telralin.webservices.HttpRequest;
import com.telralin.webservices.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCategoryPicturesInfo {
    Category category;
    Context context;
    /**
     * Holds the raw reply and is written only by the background thread.
     */
    String response = null;
    ILoadCategoryPicturesDetail iLoadCategoryPicturesDetail;
    Dialog progressDialog;
    /**
     * Set by cancelInfoLoadProcess on the caller's thread and read on the background thread;
     * volatile makes that write visible there, and once true it stays true.
     */
    volatile boolean isInfoLoadProcessCanceled;

    public LoadCategoryPicturesInfo(Context context, Category category, Dialog progressDialog) {
        this.context = context;
        this.category = category;
        this.progressDialog = progressDialog;
        try {
            // With no connection, or any exception while building the request, one false report
            // goes through the main thread's queue rather than a direct call, since the listener
            // field is still null inside the constructor.
            if (Utils.hasConnection(context)) {
                getCategoryInfoFromServer(category);
            } else {
                reportFailureLater();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            reportFailureLater();
        }
    }

    /**
     * Failures found in the constructor reach the listener from the main thread's queue, after the
     * caller has set it.
     */
    private void reportFailureLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isInfoLoadProcessCanceled)
                    iLoadCategoryPicturesDetail.onCategoryPicturesDataLoaded(false, category, progressDialog);
            }
        });
    }

    /**
     * Returns at once; the thread starts from the main thread's queue, so the listener, which the
     * caller sets right after the constructor, is there before a result arrives. The listener is
     * called from that background thread and not from the caller's thread.
     */
    public void getCategoryInfoFromServer(final Category category) throws Exception {
        final JSONObject jsonObj = new JSONObject();

        //Add category id in jsonObj.
        jsonObj.put("category", category.getCategoryId());

        Log.e(getClass().getSimpleName() + "-GetCategoryJSONObject", jsonObj.toString());

        final String mUrl = Urls.base_url + "getcategoryoptions.json";
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Creating Http request, executed on a background thread.
                    HttpRequest request = new HttpRequest();
                    // A null reply takes the false branch at the else; an exception thrown here
                    // skips every listener call and is only printed at the outer catch.
                    response = request.putJsonData(mUrl, jsonObj.toString());
                    //Check whether server response is null or not.
                    if (response != null) {
                        Log.e(getClass().getSimpleName() + "-ResponseCategoryData", response);
                        ArrayList<Picture> picturesList = new ArrayList<Picture>();
                        try {
                            JSONObject rootObj = new JSONObject(response);
                            // A missing "message" key throws JSONException and reports false; a
                            // message other than "success" saves nothing yet still reports true,
                            // because true only means the reply parsed.
                            if (rootObj.getString("message").equalsIgnoreCase("success")) {
                                JSONArray optionsArray = rootObj.getJSONArray("options");
                                // An empty options array writes nothing to the database and still
                                // reports true.
                                if (optionsArray != null && optionsArray.length() > 0) {
                                    for (int i = 0; i < optionsArray.length(); i++) {
                                        JSONObject pictureInfo = optionsArray.getJSONObject(i);
                                        String pictureId = pictureInfo.getString("id");
                                        String catId = pictureInfo.getString("category");
                                        String option1 = pictureInfo.getString("option_1");
                                        String option2 = pictureInfo.getString("option_2");
                                        String option3 = pictureInfo.getString("option_3");
                                        String correctOption = pictureInfo.getString("option_correct");
                                        // All seven keys are required: getString throws on a
                                        // missing one, which sends the whole reply to the false
                                        // report.
                                        String pictureServerPath = pictureInfo.getString("option_file");

                                        // Options keep server order, with option_1 at index 0
                                        // through option_3 at index 2.
                                        ArrayList<String> picturesQuestions = new ArrayList<String>();
                                        picturesQuestions.add(option1);
                                        picturesQuestions.add(option2);
                                        picturesQuestions.add(option3);
                                        Picture picture = new Picture(pictureId, picturesQuestions, correctOption, "0", pictureServerPath, "", catId);
                                        picturesList.add(picture);
                                    }
                                    // The list is written in one call after the loop, so a bad
                                    // entry at any index, say the fifth of ten, leaves none of
                                    // this reply's pictures stored.
                                    DataBaseHelper db = DataBaseHelper.getInstance(context);
                                    db.addPictures(picturesList);

                                }
                            }
                            if (!isInfoLoadProcessCanceled)
                                iLoadCategoryPicturesDetail.onCategoryPicturesDataLoaded(true, category, progressDialog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (!isInfoLoadProcessCanceled)
                                iLoadCategoryPicturesDetail.onCategoryPicturesDataLoaded(false, category, progressDialog);
                        }
                    } else {
                        if (!isInfoLoadProcessCanceled)
                            iLoadCategoryPicturesDetail.onCategoryPicturesDataLoaded(false, category, progressDialog);
                    }
                } catch (Exception e) {
                    // Catches failures outside JSON parsing, such as those from the request or the
                    // database; the listener then hears nothing.
                    e.printStackTrace();
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                thread.start();
            }
        });
    }

    /**
     * Failures found before the request reach the listener on the main thread; results of the
     * request reach it on the background thread.
     */
    public void setOnLoadCategoryPicturesInfoListener(ILoadCategoryPicturesDetail iLoadCategoryPicturesDetail) {
        this.iLoadCategoryPicturesDetail = iLoadCategoryPicturesDetail;
    }

    public void cancelInfoLoadProcess() {
        // Only stops later listener calls; the background thread keeps running and still writes to
        // the database.
        isInfoLoadProcessCanceled = true;
    }
}
