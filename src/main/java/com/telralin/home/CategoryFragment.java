package com.telralin.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
 * Top level category list. A tap opens the subcategory page, or for a category without
 * subcategories, loads its pictures and then starts play or offers a reset.
 */
public class CategoryFragment extends Fragment implements
		CategoriesListAdapter.OnListItemClick, ILoadCategoryPicturesDetail,
		OnCategoryCompleteDialogListener {

	CategoriesListAdapter categoriesListAdapter;
	ArrayList<Category> categoriesList;
	ListView categoriesLv;
	Context context;
	DataBaseHelper db;
	boolean isFragmentLoadedFirstTime;
	private long mLastClickTime = 0;
	LoadCategoryPicturesInfo loadCategoryPicturesInfo;
	CategoryCompletedDialogFragment categoryCompletedDialogFragment;

	/**
	 * The list travels as a Serializable argument. onCreateView reads it back and gives that same
	 * list to the adapter.
	 */
	public static final CategoryFragment newInstance(ArrayList<Category> categories) {

		CategoryFragment f = new CategoryFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("categories", categories);
		f.setArguments(bundle);
		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isFragmentLoadedFirstTime = true;
		// This replaces the process-wide default handler each time the view is created. Uncaught
		// exceptions on any thread then go to MyExceptionHandler with SplashActivity.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(
				getActivity(), SplashActivity.class));
		context = getActivity();
		categoriesList = (ArrayList<Category>) getArguments().getSerializable(
				"categories");
		View v = inflater.inflate(R.layout.fragment_categorypage, container,
				false);
		categoriesListAdapter = new CategoriesListAdapter(context,
				categoriesList);
		categoriesLv = (ListView) v.findViewById(R.id.lv_categories_menu);
		db = DataBaseHelper.getInstance(context.getApplicationContext());
		categoryCompletedDialogFragment = CategoryCompletedDialogFragment.newInstance();
		categoryCompletedDialogFragment.setOnCategoryCompleteDialog(this);
		categoryCompletedDialogFragment.setTargetFragment(this, 0);
		categoriesLv.setAdapter(categoriesListAdapter);
		categoriesLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		categoriesListAdapter.setOnListItemClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		HomeScreen homeScreen = (HomeScreen) getActivity();
		homeScreen.arrowBtn.setVisibility(View.GONE);
		// Reloaded on every resume, so percentages include play done in other screens.
		loadCategories();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onListItemClick(Category category) {

		// Taps within 1000 ms of the last accepted tap are dropped, so a double tap cannot start
		// two loads or push two fragments. elapsedRealtime ignores wall clock changes.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		Utils.playSoundButtonTap(context);
		// Open new fragment for sub cats for this category

		// If no subcategories has been found, in that case need to load images
		// for this category or if category id completely
		// downloaded, play this category
		// also need to check if lives remain for this user, he cannot play this
		// category if lives equals zero
		ArrayList<Category> subCategories = Utils.loadSubCatsForCategory(
				context, category.getCategoryId());
		if (subCategories == null || subCategories.isEmpty()) {
			// But before loading pictures check lives for this current user
			if (Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) <= 0) {
				Intent i = new Intent(context, ShopScreen.class);
				context.startActivity(i);
			} else {
				// show loading dialog and
				// then fetch this category images and name and then play it
				final Dialog mProgressDialog = new Dialog(context);
				mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mProgressDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(0));
				mProgressDialog.setContentView(R.layout.dialog_spinner);
				// Back cancels the dialog, which stops a running info load, but a touch outside
				// does not.
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();

				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						// nothing to cancel when loading was not started
						if (loadCategoryPicturesInfo != null) {
							loadCategoryPicturesInfo.cancelInfoLoadProcess();
						}
					}
				});

				EFStrokeTextView titleLbl = (EFStrokeTextView) mProgressDialog
						.findViewById(R.id.lbl_oops);
				TextView loadingLbl = (TextView) mProgressDialog
						.findViewById(R.id.lbl_categories_cant_load);

				titleLbl.setStrokeWidth(2);
				titleLbl.setStrokeColor(context.getResources().getColor(
						R.color.txt_stroke_menu_title));

				Utils.setFont(context, loadingLbl);
				Utils.setForteFont(context, titleLbl);

				// The category is read again from the database, so the loader gets the stored
				// record rather than the list item.
				final Category storedCategory = DataBaseHelper.getInstance(context)
						.getCategory(category.getCategoryId());

				if (Utils.hasConnection(context)) {
					loadCategoryPicturesInfo = new LoadCategoryPicturesInfo(
							context, storedCategory, mProgressDialog);
					loadCategoryPicturesInfo
							.setOnLoadCategoryPicturesInfoListener(this);
				} else {
					// isSuccess is not read there. Offline, play still starts if pictures for the
					// category are already stored, and the no-internet toast shows only when there
					// are none.
					onCategoryPicturesDataLoaded(false, storedCategory,
							mProgressDialog);
				}
			}
		} else {
			// Open fragment for sub category from here
			SubCategoryFragment subCategoryFragment = SubCategoryFragment
					.newInstance(category);
			if (subCategoryFragment != null) {
				FragmentManager fsm = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction transaction = fsm
						.beginTransaction().setCustomAnimations(
								R.anim.fragment_slide_in_right,
								R.anim.fragment_slide_out_left,
								R.anim.fragment_slide_in_left,
								R.anim.fragment_slide_out_right);
				transaction.add(R.id.fragment_container_categories,
						subCategoryFragment, subCategoryFragment.getClass()
								.getName());
				// This list is hidden, not removed, and the transaction goes on the back stack.
				// Back then removes the subcategory page and shows this list again.
				transaction.hide(this);
				transaction.addToBackStack(null);
				transaction.commit();
			} else {
				Log.e(getClass().getSimpleName(),
						"Error in creating fragment");
			}
		}

	}

	/**
	 * The picture query runs on the calling thread, and only the UI work is posted to the UI
	 * thread.
	 */
	public void onCategoryPicturesDataLoaded(boolean isSuccess,
			final Category category, final Dialog mProgressDialog) {
		final ArrayList<Picture> pictures = db.getAllPicsForCategory(category
				.getCategoryId());
		// Left with its screen (detached), there is nothing to show or play.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!pictures.isEmpty()) {
					// check if category is completely finished, then we would
					// be
					// show dialog regarding what to do at this point whether
					// reset
					// category or not

					if (Utils.isCategoryCompleted(context,
							category.getCategoryId())) {
						mProgressDialog.dismiss();
						// One dialog instance is reused across taps, and the isAdded check keeps
						// it from being shown twice.
						if (categoryCompletedDialogFragment != null
								&& !categoryCompletedDialogFragment.isAdded()) {
							categoryCompletedDialogFragment
									.setSelectedCategory(category);
							// The answer may come once the screen has saved its state (in the
							// background); the dialog is then added all the same and shows on return.
							FragmentTransaction ftCatCompleted = getFragmentManager()
									.beginTransaction();
							ftCatCompleted.add(categoryCompletedDialogFragment,
									"CatCompletedDialog").commitAllowingStateLoss();
						}
					} else {

						removeImagesForPreviousCategoryAndPlay(category,
								mProgressDialog);
					}
				} else {
					mProgressDialog.dismiss();
					Utils.showToast_msg(context,
							context.getString(R.string.no_internet));
				}
			}
		});
	}

	public void onCategoryPicturesDataLoadCancel() {

	}

	@Override
	public void onShowStats(Category category) {
		// Start stats activity
		Intent i = new Intent(context, StatsActivity.class);
		i.putExtra("categoryobj", category);
		context.startActivity(i);
	}

	@Override
	public void onResetCategory(Category category) {
		// Reset full category
		DataBaseHelper.getInstance(context).resetCategory(
				category);
		// on reset, again reload categories so that if completed already, remove
		// complete tag
		loadCategories();
	}

	/**
	 * Load categories from db in background thread and then notify the adapter
	 * for data change so that list view will get displayed with latest changes
	 */
	private void loadCategories() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The adapter holds this same list, so it is refilled in place, on the UI thread
				// where the list view reads it, and the adapter is notified after the refill.
				final ArrayList<Category> categories = DataBaseHelper.getInstance(context)
						.getAllCategories();
				// Left with its screen (detached), the list has no screen to show it in.
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						categoriesList.clear();
						categoriesList.addAll(categories);
						categoriesListAdapter.notifyDataSetChanged();
						isFragmentLoadedFirstTime = false;
					}

				});
			}

		}).start();
	}

	private void removeImagesForPreviousCategoryAndPlay(
			final Category categoryToPlay, final Dialog progressDialog) {
		// Before loading next category, check if there was any
		// previous category played, if yes
		// delete its all pictures from file system
		final String previousCategoryId = Utils.readPreferences(context,
				"previousCategoryPlayed", "");

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Files are removed only when a different category was played last, compared
				// ignoring case. Replaying the same category keeps its files.
				if (!previousCategoryId.isEmpty()
						&& !previousCategoryId
								.equalsIgnoreCase(categoryToPlay
										.getCategoryId())) {
					ArrayList<Picture> pictureArrayList = DataBaseHelper
							.getInstance(context).getAllDownloadedPicsForCategory(
									previousCategoryId);

					for (int i = 0; i < pictureArrayList.size(); i++) {
						FileUtils fileUtils = new FileUtils(context);
						File file = fileUtils.getCategoryPicture(pictureArrayList
								.get(i).getPictureId());
						boolean deleted = file.delete();
						// The local path is cleared only for files that were actually deleted.
						// Rows for files that could not be removed keep their path.
						if (deleted) {
							// update db
							DataBaseHelper.getInstance(context)
									.updatePictureLocalPath(
											pictureArrayList.get(i)
													.getPictureId(), "");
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
						loadedCatParams.put("Category Name",
								categoryToPlay.categoryTitle);
						loadedCatParams.put("Category Type",
								"Parent");

						FlurryAgent
								.logEvent(
										"Category Loaded",
										loadedCatParams);
						// save this current category in prefs as previous
						// category so that if user change category, we will
						// unload pictures for this category in future
						// if new category comes
						// play that category in play screen
						progressDialog.dismiss();
						// Stored right before play starts, so choosing a different category later
						// deletes this category's files.
						Utils.savePreferences(context,
								"previousCategoryPlayed",
								categoryToPlay.getCategoryId());
						Intent i = new Intent(context, PlayScreen.class);
						i.putExtra("categoryobj", categoryToPlay);
						context.startActivity(i);
					}
				});
			}
		});
		thread.start();
	}

}
