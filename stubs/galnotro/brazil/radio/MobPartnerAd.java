package galnotro.brazil.radio;

/**
 * STAND-IN for the MobPartner SDK, which can't be had here.
 * Shows a plain "MobPartner ad placeholder" instead of an ad, with no network access (PlaceholderAd).
 */
public class MobPartnerAd extends PlaceholderAd {

	public MobPartnerAd() {
		super("MobPartner");
	}
}
