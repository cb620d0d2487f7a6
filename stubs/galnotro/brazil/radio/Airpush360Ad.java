package galnotro.brazil.radio;

/**
 * STAND-IN for the Airpush 360 SDK, which can't be had here.
 * Shows a plain "Airpush 360 ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class Airpush360Ad extends PlaceholderAd {

	public Airpush360Ad() {
		super("Airpush 360");
	}
}
