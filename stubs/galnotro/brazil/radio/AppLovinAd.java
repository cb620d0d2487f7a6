package galnotro.brazil.radio;

/**
 * STAND-IN for the AppLovin SDK, which can't be had here.
 * Shows a plain "AppLovin ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class AppLovinAd extends PlaceholderAd {

	public AppLovinAd() {
		super("AppLovin");
	}
}
