package galnotro.brazil.radio;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Random;

/**
 * This class choose what ad network to use (depending on percentages given) and creates an object that point to the given ad network. Also note that IQuity currently isn't used.
 */
public final class AdManager implements AdFallbackListener {
	private static AdMobAd adMobAd;
	private static MillennialMediaAd millennialMediaAd;
	private static MobPartnerAd mobPartnerAd;
	private static AppLovinAd appLovinAd;
	private static AdZerkAd adZerkAd;
	private static LeadBoltAd leadBoltAd;
	private static StaticAd staticAd;
	private static Airpush360Ad airpush360Ad;
	private static AmazonAd amazonAd;
	private static SamsungAdHubAd samsungAdHubAd;
	private static StartAppAd startAppAd;
	private static AirpushAd airpushAd;
	private static AdIQuityAd adIQuityAd;
	private static JavascriptAd javascriptAd;
	private static int fallbackIndex;
	private static boolean adMobDisabled;
	private static final boolean leadBoltEnabled = false;
	private static final boolean adsEnabled = true;
	private static int adMobPercentage = -1;
	private static int millennialMediaPercentage = -1;
	private static int mobPartnerPercentage = -1;
	private static int adZerkPercentage = -1;
	private static int javascriptAdPercentage = -1;
	private static int staticAdPercentage = -1;
	private static int leadBoltPercentage = -1;
	private static int adIQuityPercentage = -1;
	private static int amazonPercentage = -1;
	private static int samsungAdHubPercentage = -1;
	private static int appLovinPercentage = -1;
	private static int startAppPercentage = -1;
	private static int airpushPercentage = -1;
	private static int airpush360Percentage = -1;
	private static int adMobCutOff = -1;
	private static int millennialMediaCutOff = -1;
	private static int mobPartnerCutOff = -1;
	private static int adZerkCutOff = -1;
	private static int javascriptAdCutOff = -1;
	private static int leadBoltCutOff = -1;
	private static int adIQuityCutOff = -1;
	private static int amazonCutOff = -1;
	private static int samsungAdHubCutOff = -1;
	private static int appLovinCutOff = -1;
	private static int startAppCutOff = -1;
	private static int airpushCutOff = -1;
	private static int airpush360CutOff = -1;
	private static int staticAdCutOff = -1;
	private static boolean cutOffsInitialized;
	// Highest index tried when falling back to another ad network.
	private static final int maxFallbackIndex = Math.max(countAdNetworks(), 9);

	/**
	 * Resets the cut-off points if AdMob was disabled, and enables AdMob again.
	 */
	static void resetPercentages() {
		// Cut-offs only depend on AdMob being disabled. When it was not disabled, the existing
		// cut-offs stay valid and are kept.
		if (adMobDisabled) {
			// this needs to be reset so that the cutOffs get recalculated on chooseAd()
			cutOffsInitialized = false;
			adMobCutOff = -1;
			millennialMediaCutOff = -1;
			mobPartnerCutOff = -1;
			adZerkCutOff = -1;
			javascriptAdCutOff = -1;
			leadBoltCutOff = -1;
			adIQuityCutOff = -1;
			amazonCutOff = -1;
			samsungAdHubCutOff = -1;
			appLovinCutOff = -1;
			startAppCutOff = -1;
			airpushCutOff = -1;
			airpush360CutOff = -1;
			staticAdCutOff = -1;
		}
		adMobDisabled = false;
	}

	@Override
	public final void resetFallbackIndex() {
		fallbackIndex = 0;
	}
	/**
	 * Tries to show interstitial ads from all possible ad adapters. If it fails it goes to the next ad adapter.
	 *
	 * @param activity    The calling activity
	 * @param adView    The one holding the ad to be shown.
	 */
	@Override
	public final void showNextFallback(Activity activity, View adView) {
		if (adView == null) {
			return;
		}
		AdNetwork adNetwork = null;
		// fallbackIndex is advanced with the scan, so a repeated call starts after the slot
		// tried last time. Only slots 1 (AdMob, unless disabled), 4 (LeadBolt, when enabled) and 8
		// (StartApp) map to a network; every other index is passed over.
		for (int i = ++fallbackIndex; i <= maxFallbackIndex; i = ++fallbackIndex) {
			if (!adMobDisabled && (i == 1)) {
				adNetwork = getAdMobAd();
				break;
			}
			if (leadBoltEnabled && (i == 4)) {
				adNetwork = getLeadBoltAd();
				break;
			}
			if (i == 8) {
				adNetwork = getStartAppAd();
				break;
			}
		}
		// When no slot up to maxFallbackIndex yields a network, nothing is shown and the fallback
		// chain ends.
		if (adNetwork != null) {
			adNetwork.listener = this;
			adNetwork.shown = false;
		}
		if (adNetwork != null) {
			View v = AdViewUtils.findAdView(adView, adNetwork.getViewTag());
			// The ad is only shown when the holder view contains a child carrying this network's
			// tag.
			if (v != null) {
				adNetwork.show(activity, v);
			}
		}
	}

	/**
	 * Chooses which ad network to be shown based on the percentage given for displaying ads from each ad adapter.
	 * The cutoff points are calculated while they are not initialized.
	 *
	 * @return The chosen ad adapter, or null if none was chosen
	 */
	public final AdNetwork chooseAd() {
		AdNetwork adNetwork = null;
		if (adsEnabled) {
			// Draws a value in 0..99, so a cut-off of 100 covers every draw and a cut-off of 50
			// covers half of them.
			int random = new Random().nextInt(100);
			int networkCount = countAdNetworks();
			// Sum of the percentages of the enabled ad networks.
			int percentageSum = 0;
			if (!adMobDisabled) {
				percentageSum += adMobPercentage;
			}
			if (leadBoltEnabled) {
				percentageSum += leadBoltPercentage;
			}
			percentageSum += startAppPercentage;
			// if the percentages don't add up to 100, 100 is divided equally among the enabled ad networks and the remaining percentage is added to the first enabled one.
			if ((percentageSum != 100) && (networkCount > 0)) {
				int remainingToDivide = 100 % networkCount;
				int realAdPercentage;
				if (networkCount != 1) {
					realAdPercentage = 100 / networkCount;
				} else {
					realAdPercentage = 100;
				}
				if (!adMobDisabled) {
					adMobPercentage = realAdPercentage + remainingToDivide;
					remainingToDivide = 0;
				}
				if (leadBoltEnabled) {
					leadBoltPercentage = realAdPercentage + remainingToDivide;
					remainingToDivide = 0;
				}
				startAppPercentage = realAdPercentage + remainingToDivide;
			}
			// Cut-offs are cumulative bounds in the order AdMob, LeadBolt, StartApp. For example,
			// AdMob 50 and StartApp 50 give adMobCutOff 50 and startAppCutOff 100. They are
			// computed once, until resetPercentages clears them.
			if (!cutOffsInitialized) {
				// StartApp percentage is always the "last" one.
				int currentAdPercentage = 0;
				if (!adMobDisabled) {
					adMobCutOff = currentAdPercentage + adMobPercentage;
					currentAdPercentage += adMobPercentage;
				}
				if (leadBoltEnabled) {
					leadBoltCutOff = (currentAdPercentage + leadBoltPercentage);
					currentAdPercentage += leadBoltPercentage;
				}
				startAppCutOff = currentAdPercentage + startAppPercentage;
			}
			// The order of these checks must match the order used to build the cut-offs. Each
			// check only holds when the draw is at or above the previous bound.
			if (!adMobDisabled && (random < adMobCutOff)) {
				adNetwork = getAdMobAd();
			} else if (leadBoltEnabled && (random < leadBoltCutOff)) {
				adNetwork = getLeadBoltAd();
			} else if (random < startAppCutOff) {
				adNetwork = getStartAppAd();
			}
			// A freshly chosen network reports failures back here and restarts the fallback chain
			// from the beginning.
			if (adNetwork != null) {
				adNetwork.listener = this;
				adNetwork.shown = false;
				fallbackIndex = 0;
			}
		}
		return adNetwork;
	}

	/**
	 * The result is between 1 and 3, because StartApp is always counted. It is never zero, so the
	 * division in chooseAd is always defined.
	 */
	private static int countAdNetworks() {
		int networkCount = 0;
		if (!adMobDisabled) {
			networkCount++;
		}
		if (leadBoltEnabled) {
			networkCount++;
		}
		// startapp is always enabled.
		networkCount++;
		return networkCount;
	}

	static void checkAdNetworks() {
		// The current ad networks need no work here.
	}

	static void checkAdNetworksAgain() {
		// The current ad networks need no work here.
	}

	/**
	 * Only adapters that have already been created receive lifecycle calls. Networks that were
	 * never chosen stay null and are skipped.
	 */
	static void onActivityPause(Activity activity) {
		if (adMobAd != null) {
			adMobAd.onPause(activity);
		}
		if (millennialMediaAd != null) {
			millennialMediaAd.onPause(activity);
		}
		if (mobPartnerAd != null) {
			mobPartnerAd.onPause(activity);
		}
		if (appLovinAd != null) {
			appLovinAd.onPause(activity);
		}
		if (adZerkAd != null) {
			adZerkAd.onPause(activity);
		}
		if (leadBoltAd != null) {
			leadBoltAd.onPause(activity);
		}
		if (staticAd != null) {
			staticAd.onPause(activity);
		}
		if (airpush360Ad != null) {
			airpush360Ad.onPause(activity);
		}
		if (amazonAd != null) {
			amazonAd.onPause(activity);
		}
		if (samsungAdHubAd != null) {
			samsungAdHubAd.onPause(activity);
		}
		if (startAppAd != null) {
			startAppAd.onPause(activity);
		}
		if (airpushAd != null) {
			airpushAd.onPause(activity);
		}
		if (adIQuityAd != null) {
			adIQuityAd.onPause(activity);
		}
		if (javascriptAd != null) {
			javascriptAd.onPause(activity);
		}
	}

	static void onActivityResume(Activity activity) {
		if (adMobAd != null) {
			adMobAd.onResume(activity);
		}
		if (millennialMediaAd != null) {
			millennialMediaAd.onResume(activity);
		}
		if (mobPartnerAd != null) {
			mobPartnerAd.onResume(activity);
		}
		if (appLovinAd != null) {
			appLovinAd.onResume(activity);
		}
		if (adZerkAd != null) {
			adZerkAd.onResume(activity);
		}
		if (leadBoltAd != null) {
			leadBoltAd.onResume(activity);
		}
		if (staticAd != null) {
			staticAd.onResume(activity);
		}
		if (airpush360Ad != null) {
			airpush360Ad.onResume(activity);
		}
		if (amazonAd != null) {
			amazonAd.onResume(activity);
		}
		if (samsungAdHubAd != null) {
			samsungAdHubAd.onResume(activity);
		}
		if (startAppAd != null) {
			startAppAd.onResume(activity);
		}
		if (airpushAd != null) {
			airpushAd.onResume(activity);
		}
		if (adIQuityAd != null) {
			adIQuityAd.onResume(activity);
		}
		if (javascriptAd != null) {
			javascriptAd.onResume(activity);
		}
	}

	static void onActivityDestroy(Activity activity) {
		if (adMobAd != null) {
			adMobAd.onDestroy(activity);
		}
		if (millennialMediaAd != null) {
			millennialMediaAd.onDestroy(activity);
		}
		if (mobPartnerAd != null) {
			mobPartnerAd.onDestroy(activity);
		}
		if (appLovinAd != null) {
			appLovinAd.onDestroy(activity);
		}
		if (adZerkAd != null) {
			adZerkAd.onDestroy(activity);
		}
		if (leadBoltAd != null) {
			leadBoltAd.onDestroy(activity);
		}
		if (staticAd != null) {
			staticAd.onDestroy(activity);
		}
		if (airpush360Ad != null) {
			airpush360Ad.onDestroy(activity);
		}
		if (amazonAd != null) {
			amazonAd.onDestroy(activity);
		}
		if (samsungAdHubAd != null) {
			samsungAdHubAd.onDestroy(activity);
		}
		if (startAppAd != null) {
			startAppAd.onDestroy(activity);
		}
		if (airpushAd != null) {
			airpushAd.onDestroy(activity);
		}
		if (adIQuityAd != null) {
			adIQuityAd.onDestroy(activity);
		}
		if (javascriptAd != null) {
			javascriptAd.onDestroy(activity);
		}
	}

	static void initStartApp(Context context) {
		StartAppAd.init(context, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
	}

	/**
	 * Adapters are created lazily and then reused for the lifetime of the process through static
	 * fields.
	 */
	private static AdNetwork getAdMobAd() {
		if (adMobAd == null) {
			adMobAd = new AdMobAd();
		}
		return adMobAd;
	}

	private static AdNetwork getLeadBoltAd() {
		if (leadBoltAd == null) {
			leadBoltAd = new LeadBoltAd();
		}
		return leadBoltAd;
	}

	private static AdNetwork getStartAppAd() {
		if (startAppAd == null) {
			startAppAd = new StartAppAd("YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
		}
		return startAppAd;
	}
}
