/*
 * Downloads the encrypted pictures of one category in the background and hands a decrypted picture
 * to a listener once it is on disk. startDownloadingImagesForCategory runs a worker thread that
 * asks the database for pictures not yet downloaded, writes each to the category picture directory
 * and records its local path. setOnCategoryPictureLoadListener runs a second thread that decrypts
 * a picture already on disk, or polls the database until its path appears or
 * isImagesLoadingInProgress is cleared. The volatile flag is the only link between the two
 * threads, and every listener callback is invoked on the second worker thread, not on the UI
 * thread.
 */
package com.telralin.play;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.telralin.R;
import com.telralin.home.Category;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.EncryptionHandler;
import com.telralin.utils.FileUtils;
import com.telralin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class LoadImagesForCategory {

    Context context;
    Category category;
    /**
     * Set true before the download thread starts and cleared on a skipped picture, a download
     * exception or a lost connection while waiting; the polling loop in
     * setOnCategoryPictureLoadListener stops once it is false.
     */
    volatile boolean isImagesLoadingInProgress;
    OnCategoryPictureLoadListener onCategoryPictureLoadListener;
    //Determines if we should cancel the download task or not

    boolean isImageDownloadTaskCancelled;

    public LoadImagesForCategory(Context context, Category category) {
        this.context = context;
        this.category = category;
    }

    /**
     * Downloads all the pictures for Category
     */
    public void startDownloadingImagesForCategory() {
        // Set before the thread starts, so a picture's listener started after this call waits
        // for the download instead of finding no download in progress.
        isImagesLoadingInProgress = true;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<Picture> pictureArrayList = new ArrayList<Picture>();
                pictureArrayList = DataBaseHelper.getInstance(context).getAllNonDownloadedPicsForCategory(category.getCategoryId());
                for (int i = 0; i < pictureArrayList.size(); i++) {
                    // Each picture is checked on its own: a cancelled task or missing connection
                    // skips it and clears the loading flag, but the loop keeps going, so a later
                    // picture can still download if the connection returns.
                    if (!isImageDownloadTaskCancelled() && Utils.hasConnection(context)) {
                        if (i == 0)
                            Log.e(getClass().getSimpleName(), "First image Download Started");
                        // download blocks until the file is written, so pictures are fetched one
                        // at a time in the order the database returned them.
                        download(pictureArrayList.get(i).getPictureId(), pictureArrayList.get(i).getPicturePathServer());
                        if (i == 0)
                            Log.e(getClass().getSimpleName(), "First image Download Ended");
                    } else
                        isImagesLoadingInProgress = false;
                }
            }
        });
        thread.start();
    }

    private void download(String pictureId, String urlStr) {
        try {
            // Only spaces are escaped, e.g. "cat 1.jpg" becomes "cat%201.jpg"; other characters
            // pass through unchanged.
            String valid_url = urlStr.replaceAll(" ", "%20");
            URL url = new URL(valid_url);

            InputStream in = url.openStream();
            BufferedInputStream buf = new BufferedInputStream(in);
            FileUtils fileUtils = new FileUtils(context);
            // The file is named by picture id, so a second download of the same id overwrites the
            // earlier file.
            File file = new File(fileUtils.getCategoryPicturesDirectory(), String.valueOf(pictureId));

            FileOutputStream fo = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int bufferLength;

            // read returns -1 at the end of the stream; a 2500-byte image is copied as 1024, 1024
            // and 452 bytes.
            while ((bufferLength = in.read(buffer)) > 0) {
                fo.write(buffer, 0, bufferLength);
            }
            fo.close();
            in.close();
            buf.close();
            Log.e(getClass().getSimpleName(), "File is downloaded Successfully");
            // The database path is written only after the file is complete and closed, so a
            // waiting listener never sees a path to a half-written file.
            DataBaseHelper.getInstance(context).updatePictureLocalPath(pictureId, file.getPath());
        } catch (Exception e) {
            Log.e("Error reading file", e.toString());
            // Clearing the flag ends any listener waiting in its polling loop, which then reports
            // a failure for its picture.
            isImagesLoadingInProgress = false;
        }
    }

    public boolean isImageDownloadTaskCancelled() {
        return isImageDownloadTaskCancelled;
    }

    public void setIsImageDownloadTaskCancelled(boolean isImageDownloadTaskCancelled) {
        this.isImageDownloadTaskCancelled = isImageDownloadTaskCancelled;
    }

    /**
     * Cancels the downloading task
     */
    public void cancelImageDownloadTask() {
        // Only sets the flag; a picture already being copied finishes before the loop checks it
        // again.
        setIsImageDownloadTaskCancelled(true);
    }


    /**
     * Sets the listener and loads the picture to play, waiting for its
     * download to finish if it is not on disk yet
     *
     * @param pictureToPlay
     */
    public void setOnCategoryPictureLoadListener(final OnCategoryPictureLoadListener onCategoryPictureLoadListener, final Picture pictureToPlay) {
        // Stored in a field because decryptAndPlayImage reports through it, so a later call
        // replaces the listener for every outcome.
        this.onCategoryPictureLoadListener = onCategoryPictureLoadListener;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A non-empty local path means the file was already downloaded, so it is decrypted
                // without any network check.
                if (!pictureToPlay.getPicturePathLocal().isEmpty()) {
                    decryptAndPlayImage(pictureToPlay);
                } else {
                    if (!Utils.hasConnection(context)) {
                        onCategoryPictureLoadListener.onCategoryPictureLoadNetworkFailure(context.getString(R.string.no_internet));
                    } else {
                        String pictureLocalPath = pictureToPlay.getPicturePathLocal();
                        // Re-reads the picture from the database on every pass without pausing,
                        // until a local path appears or the loading flag is cleared.
                        while (pictureLocalPath.isEmpty() && isImagesLoadingInProgress) {
                            pictureLocalPath = getPictureToPlay(pictureToPlay.getPictureId()).getPicturePathLocal();
                            pictureToPlay.setPicturePathLocal(pictureLocalPath);
                            // Losing the connection clears the flag so this pass is the last, and
                            // the host is shown a toast and finished on the UI thread; context
                            // must be an Activity here.
                            if (!Utils.hasConnection(context)) {
                                isImagesLoadingInProgress = false;
                                final Activity activity = (Activity) context;
                                activity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        Utils.showToast_msg(context, context.getString(R.string.internet_connection_lost));
                                        activity.finish();
                                    }
                                });
                            }
                        }
                        // The loop can also end with the flag cleared and no path, which is
                        // reported as a failure.
                        if (!pictureToPlay.getPicturePathLocal().isEmpty()) {
                            decryptAndPlayImage(pictureToPlay);
                        } else {
                            onCategoryPictureLoadListener.onCategoryPictureLoadFailure(pictureToPlay, context.getString(R.string.error_occured));
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Locates the file by picture id rather than by the stored path, reports success or failure to
     * the listener and also returns the drawable, or null on failure.
     */
    public Drawable decryptAndPlayImage(Picture picture) {
        Drawable drawable = null;
        FileUtils fileUtils = new FileUtils(context);
        File imageFile = fileUtils.getCategoryPicture(picture.getPictureId());
        try {
            FileInputStream fileInputStream = new FileInputStream(imageFile);
            EncryptionHandler encryptionHandler = EncryptionHandler.getInstance();
            Bitmap bmp = encryptionHandler.decryptImage(fileInputStream);
            if (bmp != null) {
                drawable = new BitmapDrawable(context.getResources(), bmp);
                onCategoryPictureLoadListener.onCategoryPictureLoaded(picture, drawable);
            } else
                onCategoryPictureLoadListener.onCategoryPictureLoadFailure(picture, context.getString(R.string.something_went_wrong));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onCategoryPictureLoadListener.onCategoryPictureLoadFailure(picture, e.getMessage());
        }
        return drawable;
    }

    /**
     * Loads the picture from the database, appends the correct answer to its options and shuffles
     * them; options [A, B, C] with answer D become four options in random order.
     */
    private Picture getPictureToPlay(String pictureId) {
        Picture picture = DataBaseHelper.getInstance(context).getPictureById(pictureId);
        picture.getPictureOptions().add(picture.getCorrectAnswer());
        Collections.shuffle(picture.getPictureOptions());
        return picture;
    }
}
