package galnotro.brazil.radio;

/**
 * STAND-IN for the Adzerk SDK, which can't be had here.
 * Shows a plain "Adzerk ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class AdZerkAd extends PlaceholderAd {

	public AdZerkAd() {
		super("Adzerk");
	}
}
