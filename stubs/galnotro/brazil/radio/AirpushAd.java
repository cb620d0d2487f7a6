package galnotro.brazil.radio;

/**
 * STAND-IN for the Airpush SDK, which can't be had here.
 * Shows a plain "Airpush ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class AirpushAd extends PlaceholderAd {

	public AirpushAd() {
		super("Airpush");
	}
}
