/*
 * Binds each received challenge to a row showing sender name, picture, date, time and a status
 * badge, and turns taps into navigation and long presses into deletion. The adapter holds the same
 * list object the fragment fills, so the fragment's appends and this adapter's removals both
 * appear after a notify call. A tap on an unaccepted challenge opens PlayScreen when lives remain,
 * or a no-lives dialog otherwise; an accepted one opens ChallengeDetailActivity. A long press
 * confirms through a dialog and asks the server to delete. The item leaves the list only after a
 * "success" reply and a local row deletion.
 */
package com.telralin.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.play.NoLivesLeftDialogFragment;
import com.telralin.play.PlayScreen;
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

public class ReceivedChallengesListAdapter extends RecyclerView.Adapter<ReceivedChallengesListAdapter.ViewHolder> {

    private Context context;
    /**
     * Not copied: this is the caller's list, so changes made by either side are shared.
     */
    private ArrayList<Challenge> challengesList;
    ImageLoader imageLoader;
    DisplayImageOptions displayImageOptions;

    public ReceivedChallengesListAdapter(Context context, ArrayList<Challenge> challengesList) {
        this.context = context;
        this.challengesList = challengesList;
        imageLoader = ImageLoader.getInstance();
        // All three placeholder states use the same drawable; images are cached in memory and on
        // disk, EXIF orientation is applied, and RGB_565 stores two bytes per pixel instead of
        // four, giving up transparency.
        displayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_image_found)
                .showImageOnLoading(R.drawable.no_image_found).showImageOnFail(R.drawable.no_image_found)
                .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getItemCount() {
        return challengesList.size();
    }

    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView isPlayed;
        public TextView senderName, dateCreated, timeCreated;
        public ImageView senderImg;
        /**
         * A TextView used as a badge: both its text and its background drawable change with the
         * challenge state.
         */
        public TextView flagPlayedImg;

        public ViewHolder(View v) {
            super(v);
            senderName = (TextView) v.findViewById(R.id.tv_sender_name);
            dateCreated = (TextView) v.findViewById(R.id.tv_date_created);
            timeCreated = (TextView) v.findViewById(R.id.tv_time_created);
            senderImg = (ImageView) v.findViewById(R.id.img);
            flagPlayedImg = (TextView) v.findViewById(R.id.img_flag_played);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_received_challenge, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
            // Fonts are applied once per inflated row rather than on every bind, since recycled
            // rows keep them.
            Utils.setFont(context, viewHolder.senderName);
            Utils.setFont(context, viewHolder.dateCreated);
            Utils.setFont(context, viewHolder.timeCreated);
            Utils.setFont(context, viewHolder.flagPlayedImg);

        // The platform click sound is turned off because the click handler plays its own tap
        // sound.
        viewHolder.itemView.setSoundEffectsEnabled(false);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        final Challenge challenge = challengesList.get(position);

        if (challenge != null) {

            String userName = challenge.getUserName();
            userName = Utils.capitalizeFirstLettersOfWordsInStr(userName);

            viewHolder.senderName.setText(userName);

            // dateCreated must contain a space: for a value "A B" the date cell gets "A" and the
            // time cell "B", while a value without a space makes parts[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = challenge.getDateCreated().split(" ");
            String date = parts[0];
            String time = parts[1];

            viewHolder.dateCreated.setText(date);
            viewHolder.timeCreated.setText(time);

            String isAccepted = challenge.getAccepted();

            // accepted is compared as a string in three cases: empty, "1", or anything else; "0"
            // and every other non-empty value reach the final branch and show the play-now badge.
            if (isAccepted.isEmpty()) {
                // isPlayed is not bound to a view in the layout
                if (viewHolder.isPlayed != null) {
                    viewHolder.isPlayed.setVisibility(View.GONE);
                }
            } else if (isAccepted.equalsIgnoreCase("1")) {

                viewHolder.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.challenge_list_frame_unplayed));

                // Only the statuses "win" and "lost" set the badge text and background in this
                // branch.
                if (challenge.getStatus().equalsIgnoreCase("win")) {

                    viewHolder.flagPlayedImg.setText(context.getString(R.string.cwon));
                    viewHolder.flagPlayedImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.challenge_won));

                } else if (challenge.getStatus().equalsIgnoreCase("lost")) {

                    viewHolder.flagPlayedImg.setText(context.getString(R.string.lost));
                    viewHolder.flagPlayedImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.challenge_lost));
                }
            } else {

                viewHolder.flagPlayedImg.setText(context.getString(R.string.play_now));
                viewHolder.flagPlayedImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.challenge_playnow));
                viewHolder.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.challenge_list_frame));

            }
            // Runs on every bind of a non-null challenge, so a recycled row's image view is
            // pointed at the current sender's picture.
            loadSenderImage(challenge.getUserPicture(), viewHolder.senderImg);
        }

        // The click and long-click listeners capture this position's challenge, so they are
        // replaced on every bind to match the row's current item.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.playSoundButtonTap(context);

                Intent i;
                // Only "0" and "1" lead anywhere; any other accepted value makes the tap do
                // nothing beyond the sound.
                if (challenge.getAccepted().equalsIgnoreCase("0")) {

                    // Lives are held as a string; Integer.parseInt throws NumberFormatException if
                    // it is not a decimal integer.
                    if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) <= 0) {
                        // The dialog needs the support fragment manager, so it is shown only when
                        // the context is a FragmentActivity; otherwise the tap has no further
                        // effect.
                        if (context instanceof FragmentActivity) {

                            FragmentActivity activity = (FragmentActivity) context;
                            FragmentTransaction ftNoLivesLeft = activity.getSupportFragmentManager().beginTransaction();

                            NoLivesLeftDialogFragment noLivesLeftDialogFragment = NoLivesLeftDialogFragment.newInstance();
                            ftNoLivesLeft.add(noLivesLeftDialogFragment, null);
                            ftNoLivesLeft.commit();
                        }
                    } else {
                        i = new Intent(context, PlayScreen.class);
                        // The challenge is passed whole under "challengeobj", which requires
                        // Challenge to be Serializable or Parcelable.
                        i.putExtra("challengeobj", challenge);
                        context.startActivity(i);
                    }
                } else if (challenge.getAccepted().equalsIgnoreCase("1")) {
                    i = new Intent(context, ChallengeDetailActivity.class);
                    i.putExtra("challengeobj", challenge);
                    context.startActivity(i);
                }
            }
        });

        // Delete challenge
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                DeleteChallengeDialogFragment deleteChallengeDialogFragment = DeleteChallengeDialogFragment.newInstance();

                // This casts without checking and uses the platform fragment manager, so the
                // context must be an Activity or the cast throws ClassCastException.
                Activity activity = (Activity) context;
                android.app.FragmentTransaction ftDeleteChallenge = activity.getFragmentManager().beginTransaction();
                ftDeleteChallenge.add(deleteChallengeDialogFragment, null);
                ftDeleteChallenge.commit();

                // commit only schedules the transaction, so the listener is attached before the
                // dialog can be shown and confirmed.
                deleteChallengeDialogFragment.setOnDeleteChallengeListener(new DeleteChallengeDialogFragment.IDeleteChallengeListener() {
                    @Override
                    public void onDeleteChallenge() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("id", challenge.getChallengeId());
                            // The server receives the challenge id plus the current user's
                            // getFacebookId value under "challengedto".
                            jsonObject.put("challengedto", Commons.USER_SESSION_DEFAULT.getFacebookId());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        AsyncInvokeURLTask asyncInvokeURLTask = null;
                        String url = com.telralin.webservices.Urls.base_url + "deletereceivedchallenge.json";

                        try {
                            // Only errors thrown while constructing the task are caught; the task
                            // then stays null and nothing is sent.
                            asyncInvokeURLTask = new AsyncInvokeURLTask(url, Method.PUT, jsonObject, new AsyncInvokeURLTask.OnPostExecuteListener() {
                                @Override
                                public void onPostExecute(String response) {
                                    JSONObject rootObj;
                                    if (response != null) {
                                        Log.e(getClass().getSimpleName() + "Response_getchallenges", response.toString());
                                        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
                                        Log.e(getClass().getSimpleName(), response.toString());
                                        try {
                                            rootObj = new JSONObject(response);
                                            String message = rootObj.getString("message");

                                            // The local row is deleted only after the server
                                            // reports success, and the list entry is removed only
                                            // if that deletion affected at least one row; a
                                            // success with zero affected rows shows nothing.
                                            if (message.equalsIgnoreCase("success")) {
                                                int affectedRows = dataBaseHelper.deleteChallenge(challenge);

                                                if (affectedRows > 0) {
                                                    Utils.showToast_msg(context, context.getString(R.string.challenge_deleted));
                                                    // Removes this exact instance from the shared list;
                                                    // notifyDataSetChanged then rebinds every row, since
                                                    // the positions after it shift down by one.
                                                    challengesList.remove(challenge);
                                                    notifyDataSetChanged();
                                                }
                                            } else {
                                                Utils.showToast_msg(context, context.getString(R.string.challenges_not_found));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (asyncInvokeURLTask != null) {
                            asyncInvokeURLTask.execute();
                        }
                    }
                });

                // Returning true consumes the long press so the click listener does not also fire.
                return true;
            }
        });

    }

    /**
     * Starts an asynchronous load into img using the shared options; the listeners only log start,
     * failure and completion, and progress updates are ignored.
     */
    private void loadSenderImage(String imgUrl, ImageView img) {
        imageLoader.displayImage(imgUrl, img, displayImageOptions, new SimpleImageLoadingListener() {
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
