package com.mivatra.sdfawertasdafasd;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner and interstitial calls: shows no ad.
 */
public class AdHelper {

	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	public static void refreshAds() {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void updateInterstitials() {
	}
}
