package galnotro.brazil.radio;

/**
 * STAND-IN for the AdMob (Google Mobile Ads) SDK, which can't be had here.
 * Shows a plain "AdMob ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class AdMobAd extends PlaceholderAd {

	public AdMobAd() {
		super("AdMob");
	}
}
