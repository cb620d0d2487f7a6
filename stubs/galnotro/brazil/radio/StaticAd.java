package galnotro.brazil.radio;

/**
 * STAND-IN for the static (house) ad's adapter, which can't be had here.
 * Shows a plain "Static ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class StaticAd extends PlaceholderAd {

	public StaticAd() {
		super("Static");
	}
}
