/*
 * Runs the shop screen, where the player spends 3 coins to refill lives to 5 or buys packs of 10,
 * 20 or 30 coins through in-app billing. onCreate binds the views, shows the session's coins and
 * lives, and starts a countdown to the next free life when lives are below 5. Each time a
 * countdown ends, a new one starts until lives reach 5. Tapping a buy layout sets
 * currentPurchaseItem and starts a purchase, which goes through the purchase listener, an
 * inventory query and consumption, whose listener credits the coins. Every later callback reads
 * currentPurchaseItem, so only one purchase can be tracked at a time.
 */
package com.telralin.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.inapppurcahses.IabHelper;
import com.telralin.inapppurcahses.IabResult;
import com.telralin.inapppurcahses.Inventory;
import com.telralin.inapppurcahses.Purchase;
import com.telralin.inapppurcahses.RandomString;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.utils.AppLicenseManager;
import com.telralin.utils.Commons;
import com.telralin.utils.EFStrokeTextView;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
*
* The significance of this class  is to handle all shop screen related tasks.
*
*/

public class ShopScreen extends FragmentActivity implements View.OnTouchListener, CounterClass.OnCountTimerEndListener {

	/**
	 * Set to this activity in uInit and used as the context for toasts, sounds, fonts and database
	 * access.
	 */
	Context context;

	EFStrokeTextView shopLbl;

	TextView timeToNextLifeLbl,timeToNextLifeTv, livesTv, buyLifeLbl, buyCoinsOneLbl,buyCoinsTwoLbl,buyCoinsThreeLbl;
    TextView coinsOneLbl, coinsTwoLbl, coinsThreeLbl;
	Button cancelBtn, coinsBtn;
	ProgressBar livesProgress;
	
	Animation animScale;
	/**
	 * Countdown shown in timeToNextLifeTv; it stays null when lives start full, and it is
	 * cancelled in onDestroy and after a refill.
	 */
	CounterClass timer;
    RelativeLayout buyLifeLayout, buyCoinsOneLayout, buyCoinsTwoLayout, buyCoinsThreeLayout;
	
	
	/** ------------ create iab purchase objects -------------*/
	IabHelper mHelper;
	
	/**
	 * Product ids passed to the billing helper; mConsumeFinishedListener maps each one to the 10,
	 * 20 or 30 coins it credits.
	 */
	static final String ITEM_SKU_ONE_DOLLAR= "com.whizpool.telralin.test.onedollar"; //For 10 coin
	static final String ITEM_SKU_TWO_DOLLAR= "com.whizpool.telralin.test.twodollar"; //For 20 coin
	static final String ITEM_SKU_THREE_DOLLAR= "com.whizpool.telralin.test.threedollar"; //For 30 coin
	
	/**
	 * Remembers which coin pack was tapped; onTouch sets it before buyCoins, and the inventory and
	 * consume callbacks read it because they carry no item of their own.
	 */
	PurchaseType currentPurchaseItem;
	enum PurchaseType { eItem1, eItem2, eItem3};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopscreen);
		
		/** Global exception handler for Entire App */
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this,SplashActivity.class));
		
		// Views must be bound before the lines below set their text, otherwise coinsBtn and
		// livesTv would be null.
		uInit();
		
		// Session values are stored as strings, so parseInt throws if either one is empty or not
		// numeric.
		int lives = Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives());
		int coins = Integer.parseInt(Commons.USER_SESSION_DEFAULT.getCoins());
		
		coinsBtn.setText(""+coins);
		setLives(livesTv,Commons.USER_SESSION_DEFAULT.getLives());
		
		// A timer starts only when time remains and lives are below the maximum of 5; with 5 lives
		// no timer is created.
		if(Commons.TIME_LEFT_AUTOMATIC_LIVES != 0 && lives < 5) {
			timer=new CounterClass(timeToNextLifeTv, Commons.TIME_LEFT_AUTOMATIC_LIVES, 1000, false);
			// Registers this activity so onCountTimerFinished runs when the countdown ends.
			timer.setOnCountTimerEndedListener(this);
			timer.start();
		}
		
		// mHelper is created here, so every later billing call relies on onCreate having run.
		initializeInAppBilling();
		
		
		/** After entire initialization checking for App Licensing */
		AppLicenseManager appLicenseManager = new AppLicenseManager(context);
		appLicenseManager.setOnAppLicenseListener(new AppLicenseManager.OnAppLicenseListener() {
			@Override
			public void onAppLicenseCallback(boolean licensed) {}
		});
		appLicenseManager.checkAppLicensing();
		
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for down and up keeps this view receiving the rest of the gesture; any
		// other action returns false.
		boolean touchResult = true;
		switch(event.getAction()) {
			
			case MotionEvent.ACTION_DOWN: {
				// Feedback happens on press, but the action waits for the release so that a
				// cancelled tap does nothing.
				Utils.playSoundButtonTap(context);
				Utils.scaleDownAnimation(context, v);
				break;
			}
			
			case MotionEvent.ACTION_UP: {
				Utils.scaleUpAnimation(context, v);
				// A finger slid off the button before it is lifted aborts the tap.
				if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
					// The bounds are in view coordinates, so a release at x = -3, or past
					// getWidth(), skips the action switch.
					break;
				}
				switch(v.getId()) {
					case R.id.layout_buy_life:
						
						/** Checking for is life is already full for this user or not */
						if(Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives()) < 5) {
							refillLives();
						}
						else {
							Utils.showToast_msg(context, getString(R.string.cant_buy_lives));		
						}
						
						break;
						
					case R.id.layout_buy_coins_one:
						// The pack is chosen before buyCoins because buyCoins and the later
						// callbacks read it from this field.
						currentPurchaseItem=PurchaseType.eItem1;
						buyCoins();
						break;
						
					case R.id.layout_buy_coins_two:
						currentPurchaseItem=PurchaseType.eItem2;
						buyCoins();
						break;
					
					case R.id.layout_buy_coins_three:
						currentPurchaseItem=PurchaseType.eItem3;
						buyCoins();
						break;
					
					// The cancel button only closes the shop.
					case R.id.btn_Cancel:
						finish();
						break;
				}
				break;		
			}
			default:{
				touchResult = false;
				break;	
			}
		}
		return touchResult;
	}
	
	
	// It's important to dispose of the helper here
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The timer may never have been created if lives were full when the screen opened.
		if(timer != null)
		timer.cancel();
		
		// The helper is nulled after dispose, so the null check in buyCoins sees it as gone.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Only results that the helper does not claim go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	public void onCountTimerFinished() {
		// If the session lives are null or empty, nothing is updated and no new timer starts.
		String currentLives = Commons.USER_SESSION_DEFAULT.getLives();
		if(currentLives != null && !currentLives.isEmpty() ) {
			
			// At 5 or more lives the countdown stops at 00:00 and is not restarted.
			if( Integer.parseInt(currentLives) >= 5 ) {
				timeToNextLifeTv.setText("00:00");
			}
			else {
				if(timer != null)
				timer = null;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timeToNextLifeTv.invalidate();
				timeToNextLifeTv.setText("04:59");
				livesTv.setText(Commons.USER_SESSION_DEFAULT.getLives());
				// Each finish starts a new timer with this activity as the listener, so the
				// countdowns chain until lives reach 5.
				timer=new CounterClass(timeToNextLifeTv, Commons.TIME_LEFT_AUTOMATIC_LIVES, 1000, false);
				timer.setOnCountTimerEndedListener(this);
				timer.start();
			}
		}
	}
	
	
    /**
     * -------------------- Initializing In App Billing Plans--------------
     */
    private void initializeInAppBilling() {
	
    	String base64EncodedPublicKey = Commons.PUBLIC_KEY_IN_APP_BILLING;
    	
        // The helper is built with the billing key from Commons; startSetup must run before any
        // purchase or inventory query.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {

                // A failed setup is only logged, and later billing calls are still attempted.
                if (!result.isSuccess()) {
                	// There was a problem.
        			Log.d(getClass().getSimpleName(), "In-app Billing setup failed: " + result);
        			
        		}
            }
        });
    }
    
    /** Refilling lives costs 3 of the user's coins;
    *  lives are set back to the maximum and the new coins and lives values are stored.
    */
    private void refillLives() {
    	
    	DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
    	int currentCoins = Integer.parseInt(Commons.USER_SESSION_DEFAULT.getCoins());
    	
    	// At least 3 coins are needed; for example, 7 coins become 4, and lives are set to 5
    	// whatever the previous count was.
    	if(currentCoins >= 3) {
    		// The database returns the new balance, which becomes both the session value and the
    		// coins button text.
    		int coins = dbHelper.reduceUserCoins(Commons.USER_SESSION_DEFAULT, 3);
    		Commons.USER_SESSION_DEFAULT.setCoins(coins+"");
    		
    		int lives = 5;
    		Commons.USER_SESSION_DEFAULT.setLives(lives+"");
    		// The session is updated first because updateUserLife stores the lives from it.
    		dbHelper.updateUserLife(Commons.USER_SESSION_DEFAULT);
    		
    		setLives(livesTv,Commons.USER_SESSION_DEFAULT.getLives()); // updating 5 lives
    		// The maximum is also stored in preferences under preferenceTotalLives.
    		Utils.savePreferences(context, "preferenceTotalLives", lives+"");

    		Utils.showToast_msg(context, context.getResources().getString(R.string.life_added));
    		
    		coinsBtn.setText(coins+"");
    		// With lives now full, the countdown text is reset and any running timer is cancelled.
    		timeToNextLifeTv.setText("00:00");
    		if(timer != null)
    		timer.cancel();
    		
    		// Records the refill as an analytics event.
    		FlurryAgent.logEvent("Lives Refilled");
    		
    	}
    	else {
    		Utils.showToast_msg(context, context.getString(R.string.not_enough_coins_for_life));
    	}
    }
    
    /**
     * Starts the in-app purchase flow for the currently selected coins item.
     */
    private void buyCoins() {
    	
    	// The random 36-character string becomes the purchase's developer payload.
    	RandomString objRandonString = new RandomString(36);
		
    	
    	// flagEndAsync clears the helper's in-progress flag so a new flow can start; 10001 below
    	// is the request code that onActivityResult passes back to the helper.
    	if (mHelper != null) mHelper.flagEndAsync();
    	
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
    	if(currentPurchaseItem == PurchaseType.eItem1)
    		mHelper.launchPurchaseFlow(this, ITEM_SKU_ONE_DOLLAR, 10001, 
                mPurchaseFinishedListener, objRandonString.nextString());
    	
    	else if(currentPurchaseItem == PurchaseType.eItem2)
    		mHelper.launchPurchaseFlow(this, ITEM_SKU_TWO_DOLLAR, 10001, 
                mPurchaseFinishedListener, objRandonString.nextString());
    	
    	else if(currentPurchaseItem == PurchaseType.eItem3)
    		mHelper.launchPurchaseFlow(this, ITEM_SKU_THREE_DOLLAR, 10001, 
                mPurchaseFinishedListener, objRandonString.nextString());
      }
    
    /** Callback/ listener for End of the in-app billing purchase process. Upon Completion you can see Purchase object
     *  containing information like SKU, DeveloperPayload and the status of purchase.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	
        // Any failure, including a cancelled purchase, only shows a toast; on success, consumption
        // starts through the inventory query in consumeItem.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
            	Utils.showToast_msg(context, getString(R.string.did_not_purchased));
            	return;
            }
            
            consumeItem();
            }
    };
    
    /**
     * Finds the owned purchase for the SKU that matches currentPurchaseItem and consumes it, so
     * the same pack can be bought again.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
    = new IabHelper.QueryInventoryFinishedListener() {
       public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
        
            if (result.isFailure()) {
            	Utils.showToast_msg(context, getString(R.string.purchase_failure));
            	return;
            }
            else {
                
                if(currentPurchaseItem == PurchaseType.eItem1)
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU_ONE_DOLLAR), mConsumeFinishedListener);
            	
            	else if(currentPurchaseItem == PurchaseType.eItem2)
            		mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU_TWO_DOLLAR), mConsumeFinishedListener);
            	
            	else if(currentPurchaseItem == PurchaseType.eItem3)
            		mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU_THREE_DOLLAR), mConsumeFinishedListener);
            }
        }
         
    };
    
    /** Called when the asynchronous consumption of a purchase has finished;
     * on success the purchased coins are added to the user's account.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			
            // Coins are credited only after consumption succeeds: 10, 20 or 30 for the three
            // packs, chosen by currentPurchaseItem.
            if (result.isSuccess()) {
			  
         	  // Holds the pack description that is sent as a parameter of the analytics event.
         	  Map<String, String> eventParams = new HashMap<String, String>();
         	   
         	  if(currentPurchaseItem == PurchaseType.eItem1) {
                addCoinsToUserAccount(10);
                eventParams.put("Purchase Type", "10 coins for 1 dollars");
         	  }
         	  else if(currentPurchaseItem == PurchaseType.eItem2) {
         		addCoinsToUserAccount(20);
         		eventParams.put("Purchase Type", "20 coins for 2 dollars");
       	      }
       	      else if(currentPurchaseItem == PurchaseType.eItem3) {
       	    	addCoinsToUserAccount(30);
       	    	eventParams.put("Purchase Type", "30 coins for 3 dollars");
       	      }
         	  
         	  FlurryAgent.logEvent("Coins Purchased", eventParams);
         	  
         	 Utils.showToast_msg(context, getString(R.string.coins_added)); 
         	 
            }
            else {
            	Utils.showToast_msg(context, getString(R.string.purchase_failure));
            }
		}
        
    };

    // Queries the inventory so the purchased item can be consumed
    public void consumeItem() {
        // The query is asynchronous, and its result arrives in mReceivedInventoryListener.
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
    
    /** This method is called after in-app purchase is completed.
    * Here we add coins to the existing coins for the user.
    */
    private void addCoinsToUserAccount(int noOfCoins) {
    	
    	DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
    	// addUserCoins returns the new total; for example, 4 coins plus a 20-coin pack gives 24,
    	// which is stored in the session and shown on coinsBtn.
    	int coins = dbHelper.addUserCoins(Commons.USER_SESSION_DEFAULT, noOfCoins);
    	Commons.USER_SESSION_DEFAULT.setCoins(coins+"");
    	
		coinsBtn.setText(coins+"");
		
    }

	/**
	 * Shows the given text, but computes the bar from the session lives rather than from the lives
	 * argument; 5 or more fills it to 100, otherwise each life adds 20, so 3 lives give 3*100/5 =
	 * 60.
	 */
	private void setLives(TextView livesTv, String lives) {
		
		livesTv.setText(lives);
		
		int currentLives = Integer.parseInt(Commons.USER_SESSION_DEFAULT.getLives());
		
		if(currentLives >= 5) {
			livesProgress.setProgress(100);
		}
		else {
			int perc = currentLives * 100 / 5;
			livesProgress.setProgress(perc);
		}

	}
	
	
	/**
	 * Binds every view, applies the fonts and the title stroke, and routes the four buy layouts
	 * and the cancel button to onTouch.
	 */
	private void uInit() {
		
		// -------- Variable Initialization --------------
		context = this;
		
        shopLbl = (EFStrokeTextView) findViewById(R.id.lbl_shop);
		timeToNextLifeLbl = (TextView) findViewById(R.id.lbl_time_to_next_life);
		timeToNextLifeTv = (TextView) findViewById(R.id.tv_time_to_next_life);
		buyLifeLayout = (RelativeLayout) findViewById(R.id.layout_buy_life);
		buyLifeLbl = (TextView) findViewById(R.id.lbl_buy_life);
		livesTv = (TextView) findViewById(R.id.tv_lives);
		buyCoinsOneLayout = (RelativeLayout) findViewById(R.id.layout_buy_coins_one);
		buyCoinsTwoLayout = (RelativeLayout) findViewById(R.id.layout_buy_coins_two);
		buyCoinsThreeLayout = (RelativeLayout) findViewById(R.id.layout_buy_coins_three);
		buyCoinsOneLbl = (TextView) findViewById(R.id.lbl_buy_coins_one);
		buyCoinsTwoLbl = (TextView) findViewById(R.id.lbl_buy_coins_two);
		buyCoinsThreeLbl = (TextView) findViewById(R.id.lbl_buy_coins_three);
		coinsOneLbl = (TextView) findViewById(R.id.lbl_coins_one);
		coinsTwoLbl = (TextView) findViewById(R.id.lbl_coins_two);
		coinsThreeLbl = (TextView) findViewById(R.id.lbl_coins_three);
		cancelBtn = (Button) findViewById(R.id.btn_Cancel);
		coinsBtn = (Button) findViewById(R.id.btn_coins);
		livesProgress = (ProgressBar) findViewById(R.id.progress_lives);
		
		// ---------------- Loading Animation --------------
		animScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
		
		// ---------------- Adding the fonts in the different text views and buttons --------------
		Utils.setForteFont(context, shopLbl);
		Utils.setFont(context, timeToNextLifeLbl);
		Utils.setCountdownFont(context, timeToNextLifeTv);
		Utils.setFont(context, buyLifeLbl);
		Utils.setFont(context, buyCoinsOneLbl);
		Utils.setFont(context, buyCoinsTwoLbl);
		Utils.setFont(context, buyCoinsThreeLbl);
		Utils.setFont(context, coinsOneLbl);
		Utils.setFont(context, coinsTwoLbl);
		Utils.setFont(context, coinsThreeLbl);
		Utils.setFont(context, cancelBtn);
		Utils.setFont(context, livesTv);
		Utils.setFont(context, coinsBtn);
		
		// ---------------- Attaching the on touch listener on the button and image --------------
		buyLifeLayout.setOnTouchListener(this);
		buyCoinsOneLayout.setOnTouchListener(this);
		buyCoinsTwoLayout.setOnTouchListener(this);
		buyCoinsThreeLayout.setOnTouchListener(this);
		cancelBtn.setOnTouchListener(this);

		// System click sounds are turned off because onTouch plays its own tap sound.
		buyLifeLayout.setSoundEffectsEnabled(false);
		buyCoinsOneLayout.setSoundEffectsEnabled(false);
		buyCoinsTwoLayout.setSoundEffectsEnabled(false);
		buyCoinsThreeLayout.setSoundEffectsEnabled(false);
		cancelBtn.setSoundEffectsEnabled(false);
		
		//for stroke color  and width
		shopLbl.setStrokeWidth(2);
		shopLbl.setStrokeColor(context.getResources().getColor(R.color.txt_stroke_menu_title));
	}
}
