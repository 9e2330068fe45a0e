/*
 * Shows a title-less yes/no dialog with a transparent background that asks to delete a challenge,
 * and reports a yes through IDeleteChallengeListener. The buttons react to raw touches: a press
 * plays the tap sound and shrinks the button, and a release grows it back and acts on the button's
 * id. setOnDeleteChallengeListener must be called before yes is released, as the adapter does
 * right after committing the dialog.
 */
package com.telralin.challenge;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.Utils;

public class DeleteChallengeDialogFragment extends DialogFragment implements OnTouchListener{

	Context context;
	Dialog myDialog;
	TextView deleteChallengeLbl,deleteChallenegText;
	Button yesBtn,noBtn;

	public interface IDeleteChallengeListener {
		void onDeleteChallenge();
	}

	IDeleteChallengeListener iDeleteChallengeListener;


	public static DeleteChallengeDialogFragment newInstance() {
		return new DeleteChallengeDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		context=getActivity();
		myDialog = new Dialog(context);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_delete_challenge);
		myDialog.setCancelable(true);

		deleteChallengeLbl= (TextView)myDialog.findViewById(R.id.lbl_delete_challenge);
		deleteChallenegText= (TextView)myDialog.findViewById(R.id.lbl_delete_challenge_text);

		yesBtn = (Button)myDialog.findViewById(R.id.btn_yes);
		noBtn  = (Button)myDialog.findViewById(R.id.btn_no);

		//Set Font
		Utils.setFont(context, deleteChallengeLbl);
		Utils.setFont(context, deleteChallenegText);
		Utils.setFont(context, yesBtn);
		Utils.setFont(context, noBtn);

		//Set Listeners
		yesBtn.setOnTouchListener(DeleteChallengeDialogFragment.this);
		noBtn.setOnTouchListener(DeleteChallengeDialogFragment.this);

		// The tap sound comes from Utils.playSoundButtonTap on touch down instead of the system
		// click sound.
		yesBtn.setSoundEffectsEnabled(false);
		noBtn.setSoundEffectsEnabled(false);

		return myDialog;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				Utils.playSoundButtonTap(context);
				Utils.scaleDownAnimation(context, v);
				break;

			// The release acts on whichever button received the press, even if the finger moved
			// off it.
			case MotionEvent.ACTION_UP:
				Utils.scaleUpAnimation(context, v);
				switch(v.getId())
				{
					case R.id.btn_yes:

						// The listener runs before dismiss, so the delete request starts while the
						// dialog is still showing.
						iDeleteChallengeListener.onDeleteChallenge();
						myDialog.dismiss();
						break;

					case R.id.btn_no:

						myDialog.dismiss();
						break;

				}
				break;

			default:
				// Other actions, such as move or cancel, are not consumed; returning true for a
				// press keeps the later release coming to this listener.
				return false;
		}

		return true;
	}

	public void setOnDeleteChallengeListener(IDeleteChallengeListener iDeleteChallengeListener)
	{
		this.iDeleteChallengeListener = iDeleteChallengeListener;
	}
}
