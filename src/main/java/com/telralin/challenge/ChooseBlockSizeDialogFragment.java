/*
 * A dialog that lets the user pick one of five block sizes and reports the pick through
 * OnBlockSizeSelected. The current size arrives in the fragment arguments under
 * "challengeBlockSize". onCreateDialog inflates the layout, checks the matching radio button, and
 * only then attaches the change listener, so the preselection is not reported as a choice. Each
 * later change sends the chosen button's label text to the listener, and the cancel button
 * dismisses the dialog.
 */
package com.telralin.challenge;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

/**
 * Dialog to choose the block size
 */
public class ChooseBlockSizeDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener, View.OnTouchListener {
	Context context;
	Button cancelBtn;

	Dialog myDialog;
	EFStrokeTextView chooseBlockSizeLbl;
	OnBlockSizeSelected onBlockSizeSelected;
	private RadioGroup radioGroup;
	private RadioButton blockSize4, blockSize5, blockSize6, blockSize7, blockSize8;
	String currentBlockSize = "";

	public static ChooseBlockSizeDialogFragment newInstance(String currentBlockSize) {
	

		ChooseBlockSizeDialogFragment fragment = new ChooseBlockSizeDialogFragment();
		// Kept in the arguments bundle, which the fragment framework retains when it recreates the
		// fragment, rather than in a field.
		Bundle bundle = new Bundle();
		bundle.putString("challengeBlockSize", currentBlockSize);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		context = getActivity();

		myDialog = new Dialog(context);

		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A transparent window background lets only the layout's own drawables show.
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		myDialog.setContentView(R.layout.fragment_dialog_choose_block_size);

		myDialog.setCancelable(true);

		cancelBtn = (Button) myDialog.findViewById(R.id.btn_Cancel);
		chooseBlockSizeLbl = (EFStrokeTextView) myDialog.findViewById(R.id.lbl_choose_block_size);
		radioGroup = (RadioGroup) myDialog.findViewById(R.id.myRadioGroup);
		blockSize4 = (RadioButton) myDialog.findViewById(R.id.radio_block_size_4);
		blockSize5 = (RadioButton) myDialog.findViewById(R.id.radio_block_size_5);
		blockSize6 = (RadioButton) myDialog.findViewById(R.id.radio_block_size_6);
		blockSize7 = (RadioButton) myDialog.findViewById(R.id.radio_block_size_7);
		blockSize8 = (RadioButton) myDialog.findViewById(R.id.radio_block_size_8);
		// Must come after the five buttons are looked up and before the change listener is
		// attached.
		setCurrentBlockSize();
		chooseBlockSizeLbl.setStrokeWidth(2);
		chooseBlockSizeLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
		Utils.setFont(context, cancelBtn);
		Utils.setForteFont(context, chooseBlockSizeLbl);
		Utils.setFont(context, blockSize4);
		Utils.setFont(context, blockSize5);
		Utils.setFont(context, blockSize6);
		Utils.setFont(context, blockSize7);
		Utils.setFont(context, blockSize8);
		// Attached after preselection, so the setChecked calls in setCurrentBlockSize never reach
		// onCheckedChanged.
		radioGroup.setOnCheckedChangeListener(this);
		cancelBtn.setOnTouchListener(this);
		radioGroup.setSoundEffectsEnabled(false);
		cancelBtn.setSoundEffectsEnabled(false);
		return myDialog;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Plays the tap sound for any change. It then sends the checked button's label text, not
		// its id, so checking radio_block_size_6 passes whatever blockSize6 displays. An id
		// matching none of the five, such as -1 when the group is cleared, sends nothing. The
		// listener must be set before the user taps, since it is called without a null check.
		Utils.playSoundButtonTap(context);
		if (checkedId == R.id.radio_block_size_4) {
			onBlockSizeSelected.onBlockSizeSelected(blockSize4.getText().toString());
		} else if (checkedId == R.id.radio_block_size_5) {
			onBlockSizeSelected.onBlockSizeSelected(blockSize5.getText().toString());
		} else if (checkedId == R.id.radio_block_size_6) {
			onBlockSizeSelected.onBlockSizeSelected(blockSize6.getText().toString());
		}else if (checkedId == R.id.radio_block_size_7) {
			onBlockSizeSelected.onBlockSizeSelected(blockSize7.getText().toString());
		}else if (checkedId == R.id.radio_block_size_8) {
			onBlockSizeSelected.onBlockSizeSelected(blockSize8.getText().toString());
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes only DOWN and UP, where DOWN plays the tap sound and shrinks the button. UP
		// restores it and dismisses the dialog when the view is the cancel button.
		boolean hasAction = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Utils.playSoundButtonTap(context);
			Utils.scaleDownAnimation(context, v);
			hasAction = true;

			break;
		case MotionEvent.ACTION_UP:
			Utils.scaleUpAnimation(context, v);
			hasAction = true;
			switch (v.getId()) {

			case R.id.btn_Cancel:
				myDialog.dismiss();
				break;

			default:
				break;
			}

			break;

		}
		return hasAction;
	}
	
	public void setCurrentBlockSize() {
		// Clears all five first, so only the matched button ends up checked.
		unSelectAllCheckBoxes();
		currentBlockSize = getArguments().getString("challengeBlockSize");
		// Compares the argument, ignoring case, against the five block-size strings in order. A
		// value that matches none of them falls back to checking blockSize5.
		if (currentBlockSize.equalsIgnoreCase(getString(R.string.block_size_4))) {
			
			blockSize4.setChecked(true);
		}else if (currentBlockSize.equalsIgnoreCase(getString(R.string.block_size_5))) {
			
			blockSize5.setChecked(true);
		}else if (currentBlockSize.equalsIgnoreCase(getString(R.string.block_size_6))) {
			
			blockSize6.setChecked(true);
		}else if (currentBlockSize.equalsIgnoreCase(getString(R.string.block_size_7))) {
			
			blockSize7.setChecked(true);
		}else if (currentBlockSize.equalsIgnoreCase(getString(R.string.block_size_8))) {
			
			blockSize8.setChecked(true);
		} else {
			blockSize5.setChecked(true);
		}
	}
	
	public void unSelectAllCheckBoxes() {
		blockSize4.setChecked(false);
		blockSize5.setChecked(false);
		blockSize6.setChecked(false);
		blockSize7.setChecked(false);
		blockSize8.setChecked(false);
	}	

	/**
	 * Stores the receiver used by onCheckedChanged. Call it before the dialog is shown to the
	 * user.
	 */
	public void setOnChooseBlockSizeDialogListener(OnBlockSizeSelected onBlockSizeSelect) {
		onBlockSizeSelected = onBlockSizeSelect;
	}

}
