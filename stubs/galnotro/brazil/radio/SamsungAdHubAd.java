package galnotro.brazil.radio;

/**
 * STAND-IN for the Samsung AdHub SDK, which can't be had here.
 * Shows a plain "Samsung AdHub ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class SamsungAdHubAd extends PlaceholderAd {

	public SamsungAdHubAd() {
		super("Samsung AdHub");
	}
}
