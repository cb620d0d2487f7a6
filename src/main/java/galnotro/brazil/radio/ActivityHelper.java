package galnotro.brazil.radio;

import android.app.Activity;
import android.view.View;

/** Set-up that every station screen does at the end of onCreate. */
public class ActivityHelper {

	/** Shows the ad that AdManager picks in the screen's ad holder. */
	public static void setUp(Activity activity) {
		View holder = activity.findViewById(R.id.ad_holder);
		// A layout without an ad holder gets no ad, and no network is chosen for it.
		if (holder == null)
			return;
		AdNetwork ad = new AdManager().chooseAd();
		if (ad != null) {
			View adView = AdViewUtils.findAdView(holder, ad.getViewTag());
			// A network whose tagged view is not in this layout is skipped.
			if (adView != null)
				ad.show(activity, adView);
		}
	}
}
