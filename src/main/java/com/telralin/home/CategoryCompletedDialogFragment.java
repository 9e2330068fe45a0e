/*
 * Shows a modal, title-less dialog when a category is finished, offering to show its stats or to
 * reset it, and passes the choice to OnCategoryCompleteDialogListener. onCreateDialog builds the
 * view and logs a "Category Completed" analytics event with the category title, so the category
 * must be known by then. The category survives screen rebuilds by being saved under "categoryobj"
 * in onSaveInstanceState and read back in onCreateDialog. Each button acts only while a network
 * connection is available.
 */
package com.telralin.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class CategoryCompletedDialogFragment extends DialogFragment implements
		View.OnClickListener {
	Button stats, reset;
	Dialog myDialog;
	Context context;
	EFStrokeTextView congratulationsLbl;
	TextView catCompletedLbl;
	OnCategoryCompleteDialogListener onCategoryCompleteDialogListener;
	private Category selectedCategory;

	/**
	 * No arguments are set here. The category and the listener come through the setters, so both
	 * must be set before show. A dialog rebuilt with its screen takes the category from its saved
	 * state and the listener from its target fragment, which the showing fragment sets.
	 */
	public static CategoryCompletedDialogFragment newInstance() {
		return new CategoryCompletedDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		context = getActivity();
		if (savedInstanceState != null) {
			// Uses the same key as onSaveInstanceState; on a rebuild the setters are not called
			// again, so the saved state and the target fragment are the only sources.
			selectedCategory = (Category) savedInstanceState.getSerializable("categoryobj");
			onCategoryCompleteDialogListener = (OnCategoryCompleteDialogListener) getTargetFragment();
		}

		myDialog = new Dialog(context);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		myDialog.setContentView(R.layout.fragment_dialog_category_reset);
		// Back presses and outside touches do not close the dialog, so it closes only through one
		// of the two buttons.
		setCancelable(false);
		congratulationsLbl = (EFStrokeTextView) myDialog
				.findViewById(R.id.lbl_congratulations);

		catCompletedLbl = (TextView) myDialog
				.findViewById(R.id.lbl_categories_cant_load);
		stats = (Button) myDialog.findViewById(R.id.img_show_stats);
		reset = (Button) myDialog.findViewById(R.id.img_reset);

		// Set font for textViews and buttons
		Utils.setFont(context, catCompletedLbl);
		Utils.setFont(context, reset);
		Utils.setFont(context, stats);
		Utils.setForteFont(context, congratulationsLbl);
		congratulationsLbl.setStrokeWidth(2);
		congratulationsLbl.setStrokeColor(context.getResources().getColor(
				R.color.txt_stroke_menu_title));

		stats.setOnClickListener(this);
		reset.setOnClickListener(this);

		Map<String, String> eventParams = new HashMap<String, String>();
		// selectedCategory is read here without a null check, so it must be set before the dialog
		// is created.
		eventParams.put("Completed Category Name",
				selectedCategory.getCategoryTitle());
		FlurryAgent.logEvent("Category Completed",
				eventParams);

		return myDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("categoryobj", selectedCategory);
	}

	@Override
	public void onClick(View v) {

		Utils.playSoundButtonTap(context);
		switch (v.getId()) {
		case R.id.img_show_stats:
			// When offline, the dialog stays open and only a toast is shown, so the user can retry
			// or pick the other action.
			if (Utils.hasConnection(context)) {
				// The dialog is dismissed before the listener runs, so it is already gone when the
				// listener starts an activity or reloads the list.
				myDialog.dismiss();
				onCategoryCompleteDialogListener.onShowStats(selectedCategory);
			} else {
				Utils.showToast_msg(context, getString(R.string.no_internet));
			}
			break;
		case R.id.img_reset:
			if (Utils.hasConnection(context)) {
				myDialog.dismiss();
				onCategoryCompleteDialogListener.onResetCategory(selectedCategory);
			} else {
				Utils.showToast_msg(context, getString(R.string.no_internet));
			}
			break;
		default:
			break;
		}
	}

	public void setOnCategoryCompleteDialog(
			OnCategoryCompleteDialogListener onCategoryCompleteDialogListener) {
		this.onCategoryCompleteDialogListener = onCategoryCompleteDialogListener;

	}

	public void setSelectedCategory(Category selectedCategory) {
		this.selectedCategory = selectedCategory;

	}
}
