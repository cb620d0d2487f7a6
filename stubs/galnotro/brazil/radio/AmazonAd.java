package galnotro.brazil.radio;

/**
 * STAND-IN for the Amazon Mobile Ads SDK, which can't be had here.
 * Shows a plain "Amazon ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class AmazonAd extends PlaceholderAd {

	public AmazonAd() {
		super("Amazon");
	}
}
