/*
 * Lists the sub-categories of one parent category and, when one is tapped, either opens the shop
 * (no lives left) or shows a spinner while picture data for that sub-category is fetched. A
 * LoadCategoryPicturesInfo is registered with this fragment as its listener, and the offline path
 * calls onCategoryPicturesDataLoaded directly. That callback reads the pictures from the local
 * database. It then either shows the completed-category dialog or deletes the previous category's
 * downloaded files on a background thread before starting PlayScreen. The completed dialog calls
 * back into onShowStats or onResetCategory. The host activity must be HomeScreen, whose arrowBtn
 * this fragment shows and hides.
 */
package com.telralin.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.play.Picture;
import com.telralin.play.PlayScreen;
import com.telralin.play.StatsActivity;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.FileUtils;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the Sub-categories menu screen at the Home screen that lists all the sub-categories for selected category.
 */
public class SubCategoryFragment extends Fragment implements AdapterView.OnItemClickListener, ILoadCategoryPicturesDetail, OnCategoryCompleteDialogListener {

	Category parentCategory;
	ArrayList<Category> subCategories;
	SubCategoriesListAdapter subCategoriesListAdapter;
	Context context;
	CategoryCompletedDialogFragment categoryCompletedDialogFragment;
	HomeScreen homeScreen;
	/**
	 * Elapsed-realtime stamp of the last accepted tap, used to drop taps that come within 1000 ms
	 * of it.
	 */
	private long mLastClickTime = 0;
	ProgressDialog mProgressDialog;
	/**
	 * Most recent loader, kept in a field so the spinner's cancel listener can stop it.
	 */
	LoadCategoryPicturesInfo loadCategoryPicturesInfo;

	/**
	 * The category travels in the arguments Bundle under "categoryobj", so it is still there when
	 * the fragment is recreated; onCreateView reads it back with the same key.
	 */
	public static SubCategoryFragment newInstance(Category category) {
		SubCategoryFragment f = new SubCategoryFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("categoryobj", category);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Replaces the default uncaught-exception handler for every thread in the process, not
		// just this screen, each time the view is built.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(getActivity(), SplashActivity.class));

		context = getActivity();

		parentCategory = (Category) getArguments().getSerializable("categoryobj");

		View v = inflater.inflate(R.layout.fragment_subcategorypage, container, false);

		TextView tvCategoryName = (TextView) v.findViewById(R.id.tv_category_name);
		// The adapter holds this same list object, so later reloads must clear and refill it in
		// place rather than assign a new list.
		subCategories = new ArrayList<Category>();
		subCategoriesListAdapter = new SubCategoriesListAdapter(context, subCategories);
		ListView categoriesLv = (ListView) v.findViewById(R.id.lv_subcategories_menu);

		Utils.setFont(context, tvCategoryName);
		tvCategoryName.setText(Utils.capitalizeFirstLettersOfWordsInStr(parentCategory.getCategoryTitle()));

		categoriesLv.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		categoriesLv.setAdapter(subCategoriesListAdapter);
		categoriesLv.setOnItemClickListener(this);

		// One dialog instance is made per view and reused for every completed sub-category; this
		// fragment receives its stats and reset callbacks.
		categoryCompletedDialogFragment = CategoryCompletedDialogFragment.newInstance();
		categoryCompletedDialogFragment.setOnCategoryCompleteDialog(this);
		categoryCompletedDialogFragment.setTargetFragment(this, 0);

		// Casting fails with ClassCastException if the fragment is hosted by any activity other
		// than HomeScreen.
		homeScreen = ((HomeScreen) getActivity());

		homeScreen.arrowBtn.setVisibility(View.VISIBLE);
		homeScreen.arrowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
				homeScreen.arrowBtn.setVisibility(View.GONE);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shown again on every resume because the arrow's own click and onDetach hide it.
		homeScreen.arrowBtn.setVisibility(View.VISIBLE);

		// Reloaded from the database on each resume, so changes made while another screen was in
		// front appear in the list.
		subCategories.clear();
		subCategories.addAll(loadSubCatsForCategory(parentCategory.getCategoryId()));
		subCategoriesListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		HomeScreen homeScreen = ((HomeScreen) getActivity());
		homeScreen.arrowBtn.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

		// Preventing multiple clicks, using threshold of 1000 ms
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		// The stamp moves only on accepted taps: taps at 5000 and 5600 ms leave the second
		// ignored, and one at 6100 ms is accepted.
		mLastClickTime = SystemClock.elapsedRealtime();

		Utils.playSoundButtonTap(context);

		final Category subCategory = subCategories.get(position);

		// Lives are kept as a string; a non-numeric value makes parseInt throw
		// NumberFormatException. Zero or fewer lives send the player to the shop instead of
		// loading.
		if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) <= 0) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Intent i = new Intent(context, ShopScreen.class);
			context.startActivity(i);
		} else {
			// show dialog load category pictures.
			final Dialog mProgressDialog = new Dialog(context);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mProgressDialog.setContentView(R.layout.dialog_spinner);
			// The back key may cancel the spinner, which also stops the loader, but a touch
			// outside it does not.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (loadCategoryPicturesInfo != null) {
						loadCategoryPicturesInfo.cancelInfoLoadProcess();
					}
				}
			});
			EFStrokeTextView titleLbl = (EFStrokeTextView) mProgressDialog.findViewById(R.id.lbl_oops);
			TextView loadingLbl = (TextView) mProgressDialog.findViewById(R.id.lbl_categories_cant_load);
			titleLbl.setStrokeWidth(2);
			titleLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));

			Utils.setFont(context, loadingLbl);
			Utils.setForteFont(context, titleLbl);

			// Load category pictures.
			if (Utils.hasConnection(context)) {
				loadCategoryPicturesInfo = new LoadCategoryPicturesInfo(context, subCategory, mProgressDialog);
				loadCategoryPicturesInfo.setOnLoadCategoryPicturesInfoListener(this);
			} else {
				// Offline, it skips fetching and goes straight to the result with false, so
				// pictures already in the database can still be played.
				onCategoryPicturesDataLoaded(false, subCategory, mProgressDialog);
			}
		}

	}

	@Override
	public void onCategoryPicturesDataLoaded(boolean isSuccess, final Category category, final Dialog mProgressDialog) {

		// isSuccess is not read; the outcome rests only on what the database holds. The query runs
		// on the caller's thread before the switch to the UI thread.
		final ArrayList<Picture> pictures = DataBaseHelper.getInstance(context).getAllPicsForCategory(category.getCategoryId());

		// Left with its screen (detached), there is nothing to show or play.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An empty list ends with a toast: one message when offline, another when online
				// but the category has no pictures.
				if (!pictures.isEmpty()) {
					mProgressDialog.dismiss();
					if (Utils.isCategoryCompleted(context, category.getCategoryId())) {
						// The isAdded check keeps the shared dialog from being added twice when a
						// second result arrives while it is still showing.
						if (categoryCompletedDialogFragment != null && !categoryCompletedDialogFragment.isAdded()) {
							categoryCompletedDialogFragment.setSelectedCategory(category);
							// The answer may come once the screen has saved its state (in the
							// background); the dialog is then added all the same and shows on return.
							FragmentTransaction ftCatCompleted = getFragmentManager().beginTransaction();
							ftCatCompleted.add(categoryCompletedDialogFragment, "CatCompletedDialog").commitAllowingStateLoss();
						}
					} else {
						removeImagesForPreviousCategoryAndPlay(category, mProgressDialog);
					}
				} else {
					mProgressDialog.dismiss();
					if (!Utils.hasConnection(context)) {
						Utils.showToast_msg(context, context.getString(R.string.no_internet));
					} else {
						Utils.showToast_msg(context, context.getString(R.string.no_pictures_for_category));
					}
				}
			}
		});
	}

	@Override
	public void onCategoryPicturesDataLoadCancel() {

	}

	private ArrayList<Category> loadSubCatsForCategory(String categoryId) {
		return DataBaseHelper.getInstance(context).getAllSubCatsForCat(categoryId);
	}

	/**
	 * Removes the image from previous category played.
	 * 
	 * @param categoryToPlay
	 *            Category to play next.
	 * @param mProgressDialog
	 *            Progress dialog.
	 */
	private void removeImagesForPreviousCategoryAndPlay(final Category categoryToPlay, final Dialog mProgressDialog) {
		// An empty string means no category has been played yet, so nothing is deleted.
		final String previousCategoryId = Utils.readPreferences(context, "previousCategoryPlayed", "");

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Files are kept when the previous category is the one being played again,
				// compared case-insensitively; previous "12" and next "12" deletes nothing.
				if (!previousCategoryId.isEmpty() && !previousCategoryId.equalsIgnoreCase(categoryToPlay.getCategoryId())) {
					ArrayList<Picture> pictureArrayList = DataBaseHelper.getInstance(context).getAllDownloadedPicsForCategory(previousCategoryId);
					for (int i = 0; i < pictureArrayList.size(); i++) {
						FileUtils fileUtils = new FileUtils(context);
						File file = fileUtils.getCategoryPicture(pictureArrayList.get(i).getPictureId());
						boolean deleted = file.delete();
						// The stored local path is cleared only when the file was really deleted,
						// so a file that could not be removed stays on record.
						if (deleted) {
							DataBaseHelper.getInstance(context).updatePictureLocalPath(pictureArrayList.get(i).getPictureId(), "");
						}
					}
				}

				// Left with its screen (detached), play does not start.
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Map<String, String> loadedCatParams = new HashMap<String, String>();
						loadedCatParams.put("Category Name", categoryToPlay.categoryTitle);
						loadedCatParams.put("Category Type", "Child");
						FlurryAgent.logEvent("Category Loaded", loadedCatParams);

						mProgressDialog.dismiss();
						// Recorded just before launching play, so the next selection knows whose
						// files to delete.
						Utils.savePreferences(context, "previousCategoryPlayed", categoryToPlay.getCategoryId());
						Intent i = new Intent(context, PlayScreen.class);
						i.putExtra("categoryobj", categoryToPlay);
						context.startActivity(i);
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public void onShowStats(Category category) {
		Intent i = new Intent(context, StatsActivity.class);
		i.putExtra("categoryobj", category);
		context.startActivity(i);
	}

	@Override
	public void onResetCategory(Category category) {
		// After the reset, the list is refilled in place so the adapter shows the new state at
		// once.
		DataBaseHelper.getInstance(context).resetCategory(category);

		subCategories.clear();
		subCategories.addAll(loadSubCatsForCategory(parentCategory.getCategoryId()));
		subCategoriesListAdapter.notifyDataSetChanged();
	}
}
