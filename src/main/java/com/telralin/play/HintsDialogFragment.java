/*
 * Shows a dialog that lets the player pick a hint and reports the choice to an OnHintListener.
 * onCreateDialog builds the layout, applies fonts, greys out the remove-options and extra-blocks
 * rows according to two flags, and sends touches on the four rows to onTouch. Each row reacts on
 * finger-down with a tap sound and a shrink animation. On finger-up it restores the size, calls
 * the matching listener method and dismisses the dialog. The flags and the listener must be set
 * before the dialog is shown, because onCreateDialog reads the flags only once and onTouch calls
 * the listener directly.
 */
package com.telralin.play;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

public class HintsDialogFragment extends DialogFragment implements
		OnTouchListener {

	Context context;
	TextView removeOptions, getExtraSecondsTv, showExtraBlocksTv;
	RelativeLayout getExtraSecondsLayout, getExtraBlocksLayout,
			removeOptionsLayout;
	Button cancel;
	EFStrokeTextView helpLbl;
	TextView coinsOneLbl, coinsTwoLbl, coinsThreeLbl;
	Dialog myDialog;
	ImageView coinsRemoveOptionsIV, coinsShowBlocksIV;
	/**
	 * Gets one callback per completed tap: onTimeHint, onBlockHint, onRemoveOptionsHint or
	 * onCancelHint. It is called without a null check, so it must be set before any touch reaches
	 * onTouch.
	 */
	OnHintListener hintListener;
	
	/**
	 * Both flags have two effects. onCreateDialog uses them to grey the row's texts and swap its
	 * coin image, and onTouch reads them on every event to ignore touches on that row. Setting a
	 * flag after the dialog is built stops touches but leaves the row looking enabled.
	 */
	boolean isRemoveOptionsHintUsed = false;
	boolean isBlockHintLimitReached = false;

	public static HintsDialogFragment newInstance() {
		return new HintsDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();
		myDialog = new Dialog(context);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		myDialog.setContentView(R.layout.fragment_dialog_hints);
		// Back presses and outside touches cannot close the dialog, so it closes only through one
		// of the four rows, and each of them notifies the listener first.
		setCancelable(false);
	
		getExtraSecondsLayout = (RelativeLayout) myDialog
				.findViewById(R.id.layout_get_extra_seconds);
		getExtraSecondsTv = (TextView) myDialog
				.findViewById(R.id.lbl_get_extra_seconds);

		getExtraBlocksLayout = (RelativeLayout) myDialog
				.findViewById(R.id.layout_show_extra_blocks);
		showExtraBlocksTv = (TextView) myDialog
				.findViewById(R.id.lbl_show_extra_blocks);

		helpLbl = (EFStrokeTextView) myDialog.findViewById(R.id.lbl_help);
		removeOptionsLayout = (RelativeLayout) myDialog
				.findViewById(R.id.layout_remove_options);
		removeOptions = (TextView) myDialog.findViewById(R.id.lbl_remove_options);
		cancel = (Button) myDialog.findViewById(R.id.btn_Cancel);
		coinsOneLbl = (TextView) myDialog.findViewById(R.id.lbl_coins_one);
		coinsTwoLbl = (TextView) myDialog.findViewById(R.id.lbl_coins_two);
		coinsThreeLbl = (TextView) myDialog.findViewById(R.id.lbl_coins_three);
		coinsRemoveOptionsIV = (ImageView) myDialog.findViewById(R.id.iv_coins_three);
		coinsShowBlocksIV = (ImageView) myDialog.findViewById(R.id.iv_coins_two);
		Utils.setFont(context, getExtraSecondsTv);
		Utils.setFont(context, showExtraBlocksTv);
		Utils.setFont(context, removeOptions);
		Utils.setForteFont(context, helpLbl);
		Utils.setFont(context, cancel);
		Utils.setFont(context, coinsOneLbl);
		Utils.setFont(context, coinsTwoLbl);
		Utils.setFont(context, coinsThreeLbl);
		
		// A used or exhausted hint keeps its row visible, but grey and with the unselected coin
		// image.
		if (isRemoveOptionsHintUsed) {
			removeOptions.setTextColor(Color.GRAY);
			coinsThreeLbl.setTextColor(Color.GRAY);
			Utils.setBackground(coinsRemoveOptionsIV,
					getResources().getDrawable(
							R.drawable.shop_buy_coins_3_unselected));
		} else {
			Utils.setBackground(
					coinsRemoveOptionsIV,
					getResources().getDrawable(R.drawable.shop_buy_coins_3));
		}
		if (isBlockHintLimitReached) {
			showExtraBlocksTv.setTextColor(Color.GRAY);
			coinsTwoLbl.setTextColor(Color.GRAY);
			Utils.setBackground(
					coinsShowBlocksIV,
					getResources().getDrawable(
							R.drawable.shop_buy_coins_1_unselected));
		} else
			Utils.setBackground(
					coinsShowBlocksIV,
					getResources().getDrawable(R.drawable.shop_buy_coins_1));

		helpLbl.setStrokeWidth(2);
		helpLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));

		getExtraSecondsLayout.setOnTouchListener(this);
		getExtraBlocksLayout.setOnTouchListener(this);
		removeOptionsLayout.setOnTouchListener(this);
		cancel.setOnTouchListener(this);
	
		
		// The platform click sound is turned off because onTouch plays its own tap sound on
		// finger-down.
		getExtraSecondsLayout.setSoundEffectsEnabled(false);
		getExtraBlocksLayout.setSoundEffectsEnabled(false);
		removeOptionsLayout.setSoundEffectsEnabled(false);
		cancel.setSoundEffectsEnabled(false);
		
	
		

		return myDialog;
	}



	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Picks the behaviour by view id. The cancel button's case has no break, but it is the
		// last case, so it also reaches the final return.
		switch (v.getId()) {
		case R.id.layout_get_extra_seconds:
			switch (event.getAction()) {
			// Returning true on finger-down is what makes the view deliver the later ACTION_UP, so
			// a hint fires only when the finger is lifted.
			case MotionEvent.ACTION_DOWN:
				Utils.playSoundButtonTap(context);
				Utils.scaleDownAnimation(context, v);
				return true;
			case MotionEvent.ACTION_UP:
				Utils.scaleUpAnimation(context, v);
				hintListener.onTimeHint();
				myDialog.dismiss();
				return true;
			}

			break;
		case R.id.layout_show_extra_blocks:
			// When the flag is set the whole case is skipped, so the touch falls through to return
			// false with no sound, animation or callback.
			if (!isBlockHintLimitReached) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Utils.playSoundButtonTap(context);
					Utils.scaleDownAnimation(context, v);
					return true;
				case MotionEvent.ACTION_UP:
					Utils.scaleUpAnimation(context, v);
					hintListener.onBlockHint();
					myDialog.dismiss();
					return true;
				}
			}
			break;
		case R.id.layout_remove_options:
			if (!isRemoveOptionsHintUsed) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Utils.playSoundButtonTap(context);
					Utils.scaleDownAnimation(context, v);
					return true;
				case MotionEvent.ACTION_UP:
					Utils.scaleUpAnimation(context, v);
					hintListener.onRemoveOptionsHint();
					myDialog.dismiss();
					return true;
				}
			}
			break;
		case R.id.btn_Cancel:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Utils.playSoundButtonTap(context);
				Utils.scaleDownAnimation(context, v);
				return true;
			case MotionEvent.ACTION_UP:
				Utils.scaleUpAnimation(context, v);
				hintListener.onCancelHint();
				myDialog.dismiss();
				return true;
			}
		}
		// Reached for disabled rows and for any other action, such as ACTION_MOVE or
		// ACTION_CANCEL, none of which trigger a callback.
		return false;
	}

	/**
	 * Set interface to listen and know about the hint started by user.
	 * 
	 * @param onHint
	 *            listener notified of the selected hint
	 */
	public void setOnHintSelectedListener(OnHintListener onHint) {
		hintListener = onHint;
	}

	public boolean isRemoveOptionsHintUsed() {
		return isRemoveOptionsHintUsed;
	}

	public void setRemoveOptionsHintUsed(boolean isRemoveOptionsHintUsed) {
		this.isRemoveOptionsHintUsed = isRemoveOptionsHintUsed;
		
	}

	public boolean isBlockHintLimitReached() {
		return isBlockHintLimitReached;
	}

	public void setBlockHintLimitReached(boolean isBlockHintLimitReached) {
		this.isBlockHintLimitReached = isBlockHintLimitReached;
	}

}
