package galnotro.brazil.radio;

import android.content.Context;

/**
 * STAND-IN for the StartApp SDK, which can't be had here.
 * Shows a plain "StartApp ad placeholder" instead of an ad, with no network access
 * (PlaceholderAd); the developer and app ids are taken and not used.
 */
public class StartAppAd extends PlaceholderAd {

	/** The SDK's set-up; the stand-in has nothing to set up. */
	public static void init(Context context, String developerId, String appId) {
	}

	public StartAppAd(String developerId, String appId) {
		super("StartApp");
	}
}
