package com.telralin.home;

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
import android.widget.TextView;

import com.telralin.R;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.Utils;

/**
 * Yes/no confirmation dialog. Yes calls OnResetGameAndLogoutListener, and both buttons close the
 * dialog.
 */
public class ResetGameProgressDialogFragment extends DialogFragment implements OnTouchListener {
    EFStrokeTextView lblLogout;
    Button yes, no;
    Dialog myDialog;
    TextView lblLogoutAndReset;
    Context context;
    OnResetGameAndLogoutListener onResetGameAndLogoutListener;

    /**
     * Mandatory empty constructor for instance of dialog fragment
     */
    public ResetGameProgressDialogFragment() {
    }

    /**
     * Takes no arguments. setOnResetGameAndLogoutListener must be called before the yes button can
     * be released.
     */
    public static ResetGameProgressDialogFragment newInstance() {
        return new ResetGameProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        myDialog = new Dialog(context);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        myDialog.setContentView(R.layout.fragment_dialog_reset_game_progress);
        // Back and outside taps do not close the dialog, so it closes only through the yes and no
        // buttons.
        setCancelable(false);

        //Get instance of UI elements
        lblLogout = (EFStrokeTextView) myDialog.findViewById(R.id.lblLogout);
        lblLogoutAndReset = (TextView) myDialog.findViewById(R.id.lblLogoutAndReset);
        no = (Button) myDialog.findViewById(R.id.no);
        yes = (Button) myDialog.findViewById(R.id.yes);

        //Set fonts to all TextView in this dialog
        Utils.setForteFont(context, lblLogout);
        Utils.setFont(context, lblLogoutAndReset);
        Utils.setFont(context, no);
        Utils.setFont(context, yes);

        //Apply stroke color to title TextView
        lblLogout.setStrokeWidth(2);
        lblLogout.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));

        //Set touch listeners on no and yes
        yes.setOnTouchListener(this);
        no.setOnTouchListener(this);
        // System click sounds are off because onTouch plays its own tap sound on ACTION_DOWN.
        no.setSoundEffectsEnabled(false);
        yes.setSoundEffectsEnabled(false);

        return myDialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for ACTION_DOWN is what makes Android deliver the matching ACTION_UP to
        // this listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //Play sound on button tap
                Utils.playSoundButtonTap(context);

                //Apply scale down animation on view.
                Utils.scaleDownAnimation(context, v);
                return true;
            case MotionEvent.ACTION_UP:
                //Apply scale up animation on view.
                Utils.scaleUpAnimation(context, v);
                // A finger slid off the button before it is lifted aborts the tap.
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                    return true;
                }
                switch (v.getId()) {
                    case R.id.yes:
                        // The listener runs before the dialog is dismissed.
                        onResetGameAndLogoutListener.onRestGameAndLogout();
                        break;

                    //Case for "no" button
                    default:
                        break;
                }
                //Hide logout dialog
                myDialog.dismiss();
                return true;
            default:
                break;
        }
        return false;
    }

    public void setOnResetGameAndLogoutListener(OnResetGameAndLogoutListener onResetGameAndLogoutListener) {
        this.onResetGameAndLogoutListener = onResetGameAndLogoutListener;
    }
}
