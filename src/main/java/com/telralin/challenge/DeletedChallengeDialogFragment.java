/*
 * Shows a non-cancelable dialog telling the user that a challenge has been deleted, with an
 * outlined Forte-font heading, and reports the OK tap through OnDeletedChallengeOk. The caller
 * must set the listener with setOnDeletedChallengeOkListener before OK is tapped.
 */
package com.telralin.challenge;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class DeletedChallengeDialogFragment extends DialogFragment implements OnClickListener{

	Context context;
	Dialog myDialog;
	TextView challengeIsDeletedLbl;
	Button okBtn;
	EFStrokeTextView oopsLbl;

	public interface OnDeletedChallengeOk {
		void onDeletedChallenegOk();
	}

	OnDeletedChallengeOk onDeletedChallengeOk;


	public static DeletedChallengeDialogFragment newInstance() {
		return new DeletedChallengeDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		context=getActivity();
		myDialog = new Dialog(context);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_deleted_challenge);
		// Set on the fragment rather than on the dialog, so back presses and outside touches
		// cannot dismiss it and OK is the only way out.
		setCancelable(false);



		challengeIsDeletedLbl= (TextView)myDialog.findViewById(R.id.challengeIsDeletedLbl);
		oopsLbl = (EFStrokeTextView)myDialog.findViewById(R.id.lbl_oops);
		okBtn = (Button)myDialog.findViewById(R.id.okBtn);

		//Set Font
		Utils.setFont(context, challengeIsDeletedLbl);
		Utils.setFont(context, okBtn);
		Utils.setForteFont(context, oopsLbl);
		// A stroke of width 2 in the menu-title stroke color outlines the heading text.
		oopsLbl.setStrokeWidth(2);
		oopsLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));

		okBtn.setOnClickListener(DeletedChallengeDialogFragment.this);

		return myDialog;

	}

	@Override
	public void onClick(View v) {
		Utils.playSoundButtonTap(context);
		// Only okBtn is registered with this listener, so any other id plays just the tap sound.
		switch(v.getId())
		{
			case R.id.okBtn:
				// Dismisses before notifying, so the listener runs while the dialog is already
				// closing.
				myDialog.dismiss();
				onDeletedChallengeOk.onDeletedChallenegOk();
				break;
		}
	}

	public void setOnDeletedChallengeOkListener(OnDeletedChallengeOk onDeletedChallengeOk)
	{
		this.onDeletedChallengeOk = onDeletedChallengeOk;
	}
}
