/*
 * Non-cancelable dialog telling the user that categories could not be loaded, with a single retry
 * button. onCreateDialog builds a title-less dialog on a transparent background and wires the
 * button to onClick. onClick retries only when Utils.hasConnection reports a connection,
 * dismissing the dialog and calling the listener. Otherwise it shows a no-internet toast and stays
 * open. setOnRetryLoadCategories must be called before the button is tapped, because onClick calls
 * the listener directly.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class CategoriesFailureDialogFragment extends DialogFragment implements
		View.OnClickListener {

	Context context;
	Dialog myDialog;
	TextView catCantLoadLbl;
	EFStrokeTextView oopsLbl;
	Button retry;

	OnRetryLoadCategoriesListener onRetryLoadCategories;
	
	public static CategoriesFailureDialogFragment newInstance() {

		return new CategoriesFailureDialogFragment();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();

		myDialog = new Dialog(context);

		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_categories_failure);
		// With the fragment non-cancelable, the back key does not close the dialog, so retry is
		// the only way out.
		setCancelable(false);

		catCantLoadLbl = (TextView) myDialog
				.findViewById(R.id.lbl_categories_cant_load);
		oopsLbl = (EFStrokeTextView) myDialog.findViewById(R.id.lbl_oops);
		retry = (Button) myDialog.findViewById(R.id.btn_Retry);

		Utils.setFont(context, catCantLoadLbl);
		Utils.setFont(context, retry);
		Utils.setForteFont(context, oopsLbl);
		
		oopsLbl.setStrokeWidth(2);
		oopsLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));

		retry.setOnClickListener(this);

		return myDialog;
	}

	@Override
	public void onClick(View v) {

		// The tap sound plays on every click, before the view id is checked.
		Utils.playSoundButtonTap(context);
		switch (v.getId()) {
		case R.id.btn_Retry:
			if(Utils.hasConnection(context))
			{
				myDialog.dismiss();
				onRetryLoadCategories.onRetryLoadCategories();
			}
			else
			{
				// The dialog stays up after this toast, so the user can tap retry again once a
				// connection is back.
				Utils.showToast_msg(context, getString(R.string.no_internet));
			}

			break;

		default:
			break;
		}
	}

	public void setOnRetryLoadCategories(
			OnRetryLoadCategoriesListener onRetryLoadCategories) {
		
		this.onRetryLoadCategories = onRetryLoadCategories;
	}
}
