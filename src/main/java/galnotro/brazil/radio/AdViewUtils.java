package galnotro.brazil.radio;

import android.view.View;

/**
 * Ad views are found by tag, not id: each network's slot is the view carrying the string its
 * getViewTag returns.
 */
public class AdViewUtils {

	/** The view inside the ad holder that carries the tag, or null when there is none. */
	public static View findAdView(View holder, String tag) {
		return holder.findViewWithTag(tag);
	}
}
