package galnotro.brazil.radio;

/**
 * STAND-IN for the LeadBolt SDK, which can't be had here.
 * Shows a plain "LeadBolt ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class LeadBoltAd extends PlaceholderAd {

	public LeadBoltAd() {
		super("LeadBolt");
	}
}
