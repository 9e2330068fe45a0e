// Stand-in for RevMob's ad listener.
package com.revmob;

public interface RevMobAdsListener {

	void onRevMobAdClicked();

	void onRevMobAdDismiss();

	void onRevMobAdDisplayed();

	void onRevMobAdNotReceived(String message);

	void onRevMobAdReceived();

	void onRevMobEulaIsShown();

	void onRevMobEulaWasAcceptedAndDismissed();

	void onRevMobEulaWasRejected();

	void onRevMobSessionIsStarted();

	void onRevMobSessionNotStarted(String message);
}
