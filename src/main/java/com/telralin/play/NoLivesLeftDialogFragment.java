/*
 * Shows a dialog when the player has no lives left, whose only button opens the shop screen and
 * finishes the activity hosting the dialog. The dialog cannot be dismissed with back, so the
 * button is the only way out.
 */
package com.telralin.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.home.ShopScreen;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class NoLivesLeftDialogFragment extends DialogFragment implements View.OnClickListener{

	Dialog myDialog;
	
	Context context;
	
	TextView noLivesLeftTv;
	EFStrokeTextView livesEndedTv;
	Button okBtn;
	
	public static NoLivesLeftDialogFragment newInstance()
	{
		return new NoLivesLeftDialogFragment();
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();
		myDialog = new Dialog(context);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	  	myDialog.setContentView(R.layout.fragment_dialog_no_lives_left);
	  	setCancelable(false);
		
	    noLivesLeftTv = (TextView) myDialog.findViewById(R.id.noLivesLeftTv);
	    livesEndedTv = (EFStrokeTextView) myDialog.findViewById(R.id.livesEndedTv);
	    okBtn = (Button) myDialog.findViewById(R.id.okBtn);
	    
	    Utils.setFont(context, noLivesLeftTv);
		Utils.setFont(context, okBtn);
		Utils.setForteFont(context, livesEndedTv);
		
		livesEndedTv.setStrokeWidth(2);
		livesEndedTv.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		
	    okBtn.setOnClickListener(this);
	    
		return myDialog;
	}
	@Override
	public void onClick(View v) {
		
		Utils.playSoundButtonTap(context);
		
		switch (v.getId()) 
		{
		case R.id.okBtn:
			// The shop is started before the dialog is dismissed and the host finished; context is
			// the host from getActivity, so the cast to Activity holds.
			Intent shopScreen = new Intent(context,ShopScreen.class);
			startActivity(shopScreen);
			myDialog.dismiss();
			((Activity) context).finish();
			break;

		default:
			break;
		}
	}
}
