package galnotro.brazil.radio;

/**
 * STAND-IN for the JavaScript (web view) ad's adapter, which can't be had here.
 * Shows a plain "JavaScript ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class JavascriptAd extends PlaceholderAd {

	public JavascriptAd() {
		super("JavaScript");
	}
}
