package galnotro.brazil.radio;

/**
 * STAND-IN for the Millennial Media SDK, which can't be had here.
 * Shows a plain "Millennial Media ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class MillennialMediaAd extends PlaceholderAd {

	public MillennialMediaAd() {
		super("Millennial Media");
	}
}
