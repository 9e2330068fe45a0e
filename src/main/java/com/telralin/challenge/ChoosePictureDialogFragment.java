/*
 * Shows a dialog that offers three picture sources plus a cancel button. The choice is reported to
 * the listener set through setOnChoosePictureDialogListener. onCreateDialog builds a titleless
 * Dialog with a transparent window, wires the three source rows to onClick and wires the cancel
 * button to onTouch. A tap on a source dismisses the dialog and then calls the matching
 * OnChoosePictureDialog method, so the listener must be set before the user can tap.
 */
package com.telralin.challenge;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class ChoosePictureDialogFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener
{
	Dialog myDialog;
	EFStrokeTextView choosePictureLbl;
	RelativeLayout getLibraryImageLayout, getCameraImageLayout, getFacebookImageLayout;
	TextView getLibraryImageTv, getCameraImageTv, getFacebookImageTv;
	Button cancel;
	
	/**
	 * Set only through setOnChoosePictureDialogListener and not kept in any saved state. A
	 * recreated fragment therefore has it null until the listener is set again.
	 */
	OnChoosePictureDialog onChoosePictureDialog;
	Context context;
	
	public static ChoosePictureDialogFragment newInstance() 
	{
		return new ChoosePictureDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// getActivity supplies the context, so the fragment must be attached when the dialog is
		// built.
		context = getActivity(); 
		myDialog = new Dialog(context);

		// requestWindowFeature must come before setContentView, or Android throws. The transparent
		// background replaces the default dialog frame, so only the layout is drawn.
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_choose_picture);
		myDialog.setCancelable(true);

		
		getLibraryImageLayout = (RelativeLayout) myDialog.findViewById(R.id.layout_get_library_image);
		
		choosePictureLbl = (EFStrokeTextView) myDialog.findViewById(R.id.lbl_choose_picture);
		getLibraryImageTv = (TextView) myDialog.findViewById(R.id.lbl_get_library_image);
		getCameraImageLayout = (RelativeLayout) myDialog.findViewById(R.id.layout_get_camera_image);
		getCameraImageTv = (TextView) myDialog.findViewById(R.id.lbl_get_camera_image);
		getFacebookImageLayout = (RelativeLayout) myDialog.findViewById(R.id.layout_get_facebook_image);
		getFacebookImageTv = (TextView) myDialog.findViewById(R.id.lbl_get_facebook_image);
		
		cancel = (Button) myDialog.findViewById(R.id.btn_Cancel);
		
		choosePictureLbl.setStrokeWidth(2);
		choosePictureLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		
		Utils.setForteFont(context, choosePictureLbl);
		
		Utils.setFont(context, getLibraryImageTv);
		Utils.setFont(context, getCameraImageTv);
		Utils.setFont(context, getFacebookImageTv);
		Utils.setFont(context, cancel);
		
		// The source rows use click listeners, while cancel uses onTouch for the press animation.
		// Default click sounds are turned off on all four views because playSoundButtonTap plays
		// the sound.
		getLibraryImageLayout.setOnClickListener(this);
		getCameraImageLayout.setOnClickListener(this);
		getFacebookImageLayout.setOnClickListener(this);
		
		cancel.setOnTouchListener(this);
		
		getLibraryImageLayout.setSoundEffectsEnabled(false);
		getCameraImageLayout.setSoundEffectsEnabled(false);
		getFacebookImageLayout.setSoundEffectsEnabled(false);
		cancel.setSoundEffectsEnabled(false);
		
		return myDialog;
	}

	@Override
	public void onClick(View v) 
	{
		// The sound plays and the dialog closes for any clicked view. Only the three source ids
		// then reach the listener, which must not be null.
		Utils.playSoundButtonTap(context);
		myDialog.dismiss();
		
		switch(v.getId())
		{
		case R.id.layout_get_library_image:
			onChoosePictureDialog.onChoseFromLibrary();
			break;
			
		case R.id.layout_get_camera_image:
			onChoosePictureDialog.onChoseFromCamera();
			break;
			
		case R.id.layout_get_facebook_image:
			onChoosePictureDialog.onChoseFromFacebook();
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// ACTION_DOWN is consumed through the final return so that ACTION_UP arrives. On release,
		// only the cancel id dismisses the dialog. Any other action returns false.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				Utils.playSoundButtonTap(context);
				Utils.scaleDownAnimation(context, v);				
				break;
				
			case MotionEvent.ACTION_UP:
				Utils.scaleUpAnimation(context, v);
				
				switch(v.getId())
				{
					case R.id.btn_Cancel:myDialog.dismiss();
						return true; 
					default :
						return true;
				}
				
			default: return false;	
		}
		return true;
	}
	
	public void setOnChoosePictureDialogListener(OnChoosePictureDialog onChoosePictureDialog)
	{
		this.onChoosePictureDialog = onChoosePictureDialog;
		
	}
}
