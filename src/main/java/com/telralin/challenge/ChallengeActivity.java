/*
 * Hosts a two-tab screen that switches a fragment container between created and received
 * challenges, with a back button and a button that opens CreateChallengeActivity. onCreate closes
 * the screen early when the session user's getFacebookId is empty; otherwise it sets the layout,
 * binds views in uIint, loads the created-challenges fragment and paints the tabs.
 * currentLoadedChallenges is the shared state: onClick changes it after each fragment transaction
 * and setTabs reads it to colour the labels. The received-challenges fragment is built on its
 * first selection, and later switches only hide and show the two existing fragments.
 */
package com.telralin.challenge;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.Commons;
import com.telralin.utils.FragmentHandler;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

public class ChallengeActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener{


	Button createChallenegBtn, backBtn;
	RelativeLayout createdChallengesBtn, receivedChallengesBtn;
	TextView createdChallengesLbl,receivedChallengesLbl;
	/**
	 * Original text colours of the created label, captured in uIint and used to restore whichever
	 * tab label is not active.
	 */
	ColorStateList tabLblColors;
	Context context;

	CreatedChallengesFragment createdChallengesFragment;
	/**
	 * Stays null until the received tab is first selected in onClick.
	 */
	ReceivedChallengesFragment receivedChallengesFragment;

	enum ChallengeType { eCreatedChallenges, eReceivedChallenges };
	/**
	 * Starts on the created tab to match the fragment that onCreate loads first.
	 */
	ChallengeType currentLoadedChallenges = ChallengeType.eCreatedChallenges;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// No logged-in user: close the screen
		if ( Commons.USER_SESSION_DEFAULT.getFacebookId().isEmpty() ) {
			finish();
			return;
		}

		setContentView( R.layout.activity_challenge );
		// Replaces the process-wide default uncaught-exception handler every time this activity is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, SplashActivity.class));

		// Must run before setTabs, which dereferences the label and tab fields assigned here.
		uIint();

		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		FragmentHandler	mFragmentHandler = new FragmentHandler( fTrans, R.id.fragment_container_challenges );

		createdChallengesFragment = new CreatedChallengesFragment();
		mFragmentHandler.loadFragment( createdChallengesFragment, false );

		setTabs();

		AppLicenseManager al = new AppLicenseManager(context);
		al.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener() {

			@Override
			public void onAppLicenseCallback(boolean isLicensed) {				
			}
		});
		al.checkAppLicensing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		setTabs();
	}


	@Override
	public void onClick( View v ) {
		// Only the two tab layouts register this click listener in uIint; the back and create
		// buttons are driven through onTouch.
		Utils.playSoundButtonTap(context);
		switch ( v.getId() ) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_create_challenge:
			// Without a connection the user only sees a toast and no activity is started.
			if ( !Utils.hasConnection( context ) ) {
				Utils.showToast_msg( context, context.getString( R.string.no_internet ) );
				break;
			}

			if ( !Commons.USER_SESSION_DEFAULT.getFacebookId().isEmpty() ) {
				Intent i = new Intent( context, CreateChallengeActivity.class );
				startActivity( i );
			}else {
				Utils.showToast_msg( context, getString( R.string.user_not_loggedin ) );
				
			}
			break;

		case R.id.btn_created_challenges:
			// Tapping the tab that is already active does nothing, so no redundant transaction is
			// committed.
			if ( currentLoadedChallenges != ChallengeType.eCreatedChallenges ) {

				// The received fragment already exists here, because currentLoadedChallenges can
				// only be eReceivedChallenges after the received branch has created it.
				FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction().setCustomAnimations( R.anim.fragment_slide_in_left,R. anim.fragment_slide_out_right );
				fragTrans.hide( receivedChallengesFragment );
				fragTrans.show( createdChallengesFragment );
				fragTrans.commit();

				currentLoadedChallenges = ChallengeType.eCreatedChallenges;
				setTabs();
			}	
			break;

		case R.id.btn_received_challenges:
			if ( currentLoadedChallenges != ChallengeType.eReceivedChallenges ) {
				FragmentTransaction fTransRight = getSupportFragmentManager().beginTransaction().setCustomAnimations( R.anim.fragment_slide_in_right,R. anim.fragment_slide_out_left );
				FragmentHandler	mFragmentHandlerReceive = new FragmentHandler( fTransRight, R.id.fragment_container_challenges );

				// On the first visit the new fragment goes to FragmentHandler.addFragment along
				// with the created fragment; on later visits a hide/show keeps both fragment
				// instances alive.
				if ( receivedChallengesFragment == null ) {
					receivedChallengesFragment = new ReceivedChallengesFragment();
					mFragmentHandlerReceive.addFragment( createdChallengesFragment, receivedChallengesFragment, false );
				} else {
					fTransRight.hide( createdChallengesFragment );
					fTransRight.show( receivedChallengesFragment );
					fTransRight.commit();
				}

				// The state changes only after the transaction is set up, and setTabs then
				// repaints both tabs from it.
				currentLoadedChallenges = ChallengeType.eReceivedChallenges;
				setTabs();
			}
			break;
		}		
	}

	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		// Returns true for down and up so the view keeps receiving the gesture; any other action,
		// such as move, returns false.
		boolean isHandled = true;

		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN: {
			Utils.playSoundButtonTap(context);
			Utils.scaleDownAnimation( context, v );
			break;
		}

		// The action runs on release, after the scale-up animation has been started.
		case MotionEvent.ACTION_UP: {
			Utils.scaleUpAnimation( context, v );

			switch ( v.getId() ) {
			case R.id.btn_back: {
				finish(); 
				break;
			}

			case R.id.btn_create_challenge: {
				if ( !Utils.hasConnection( context ) ) {
					Utils.showToast_msg( context, context.getString( R.string.no_internet ) );
					break;
				}

				if ( !Commons.USER_SESSION_DEFAULT.getFacebookId().isEmpty() ) {
					Intent i = new Intent( context, CreateChallengeActivity.class );
					startActivity( i );
				}else {
					Utils.showToast_msg( context, getString( R.string.user_not_loggedin ) );
					
				}
				break;
			}


			}
			break;
		}

		default:
			isHandled = false;
			break;
		}
		return isHandled;
	}

	/**
	 * The active tab gets the txt_red label colour and a selected layout, while the other tab gets
	 * its label restored from tabLblColors and is deselected.
	 */
	private void setTabs() {
		if ( currentLoadedChallenges == ChallengeType.eCreatedChallenges ) {
			createdChallengesLbl.setTextColor( getResources().getColor( R.color.txt_red ) );
			receivedChallengesLbl.setTextColor( tabLblColors );
			createdChallengesBtn.setSelected( true );
			receivedChallengesBtn.setSelected( false );
		} else if ( currentLoadedChallenges == ChallengeType.eReceivedChallenges ) {
			receivedChallengesLbl.setTextColor( getResources().getColor( R.color.txt_red ) );
			createdChallengesLbl.setTextColor( tabLblColors );
			createdChallengesBtn.setSelected( false );
			receivedChallengesBtn.setSelected( true );
		}
	}

	private void uIint() {

		context = this;
		createdChallengesBtn		= (RelativeLayout)	findViewById( R.id.btn_created_challenges );
		receivedChallengesBtn		= (RelativeLayout)	findViewById( R.id.btn_received_challenges );
		createChallenegBtn			= (Button)			findViewById( R.id.btn_create_challenge );
		backBtn						= (Button)			findViewById( R.id.btn_back );
		createdChallengesLbl 		= (TextView) 		findViewById( R.id.txt_created_challenges );
		receivedChallengesLbl 		= (TextView) 		findViewById( R.id.txt_received_challenges );
		// Read before any setTextColor call, so it holds the layout's own colour list.
		tabLblColors 				= createdChallengesLbl.getTextColors();


		Utils.setFont(context, createdChallengesLbl );
		Utils.setFont(context, receivedChallengesLbl );
		Utils.setFont(context, createChallenegBtn );
		Utils.setFont(context, backBtn );

		// The back and create buttons use touch listeners to get the press-scale animation, while
		// the tabs use plain clicks.
		createChallenegBtn.setOnTouchListener( this );
		createdChallengesBtn.setOnClickListener( this );
		receivedChallengesBtn.setOnClickListener( this );
		backBtn.setOnTouchListener( this );
		
		// System click sounds are turned off because the handlers play their own tap sound through
		// Utils.playSoundButtonTap.
		createChallenegBtn.setSoundEffectsEnabled(false);
		createdChallengesBtn.setSoundEffectsEnabled(false);
		receivedChallengesBtn.setSoundEffectsEnabled(false);
		backBtn.setSoundEffectsEnabled(false);
	}
}
