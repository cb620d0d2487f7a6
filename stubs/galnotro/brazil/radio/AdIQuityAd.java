package galnotro.brazil.radio;

/**
 * STAND-IN for the AdIQuity SDK, which can't be had here.
 * Shows a plain "AdIQuity ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class AdIQuityAd extends PlaceholderAd {

	public AdIQuityAd() {
		super("AdIQuity");
	}
}
