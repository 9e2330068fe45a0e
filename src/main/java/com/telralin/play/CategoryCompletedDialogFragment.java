/*
 * Non-cancelable dialog shown when a category is completed, offering a home button and a stats
 * button. onCreateDialog builds the title-less transparent dialog, styles the labels, plays the
 * completion sound and registers this fragment as the click listener of both buttons. onClick
 * forwards the choice to the OnCategoryCompleteListener and then dismisses the dialog.
 * setOnCategoryCompleteListener must be called before either button is tapped.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class CategoryCompletedDialogFragment extends DialogFragment implements
		View.OnClickListener {

	Context context;
	Dialog myDialog;
	TextView catCompletedLbl;
	EFStrokeTextView congratulationsLbl;
	ImageButton home,stats;

	OnCategoryCompleteListener onCategoryCompleteListener;
	
	public static CategoryCompletedDialogFragment newInstance() {

		return new CategoryCompletedDialogFragment();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();

		myDialog = new Dialog(context);

		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_category_completed);
		setCancelable(false);

		catCompletedLbl = (TextView) myDialog
				.findViewById(R.id.lbl_categories_cant_load);
		congratulationsLbl = (EFStrokeTextView) myDialog.findViewById(R.id.lbl_congratulations);
		home = (ImageButton) myDialog.findViewById(R.id.img_home);
		stats=(ImageButton)myDialog.findViewById(R.id.img_show_stats);
		
		Utils.setFont(context, catCompletedLbl);
		Utils.setForteFont(context, congratulationsLbl);
		// The sound plays each time the dialog is built, so a recreated dialog plays it again.
		Utils.playSoundCategoryCompleted(context);
		
		congratulationsLbl.setStrokeWidth(2);
		congratulationsLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		
		home.setOnClickListener(this);
		stats.setOnClickListener(this);

		return myDialog;
	}

	@Override
	public void onClick(View v) {

		Utils.playSoundButtonTap(context);
		switch (v.getId()) {
		case R.id.img_home:
			onCategoryCompleteListener.onGotoHome();
			break;

		case R.id.img_show_stats:
			onCategoryCompleteListener.onGotoStats();
			break;
		default:
			break;
		}
		
		// Dismissal runs after the switch for every click, including ids that match no case.
		myDialog.dismiss();
	}
	
	public void setOnCategoryCompleteListener(
			OnCategoryCompleteListener onCategoryCompleteListener) {
		this.onCategoryCompleteListener = onCategoryCompleteListener;
	}
}
