package galnotro.brazil.radio;

import android.app.Activity;
import android.view.View;

/** Told by an ad network that failed to show its ad, so that the next network is tried. */
public interface AdFallbackListener {

	void resetFallbackIndex();

	/**
	 * Takes the same activity and view that AdNetwork.show() gets, so the next network can show in
	 * that place.
	 */
	void showNextFallback(Activity activity, View adView);
}
