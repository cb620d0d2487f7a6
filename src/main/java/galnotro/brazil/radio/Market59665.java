/*
 * Opens the store page named by a string resource. MarketLauncher decides whether to use Amazon,
 * another store or Google Play, and each branch builds a store URI plus a web fallback from the
 * same link.
 */
package galnotro.brazil.radio;

import android.content.Context;
import android.widget.Toast;

public class Market59665 {

	public void runIntent(Context context) {
		Context ctx = context.getApplicationContext();
		final String marketLink = ctx.getResources().getString(R.string.Market59665_sublink);
		if (MarketLauncher.isAmazonStore()) {
			String appId = MarketLauncher.amazonAppId(marketLink);
			// An empty id gives the user a short toast instead.
			if (appId.length() > 0) {
				String marketUri = "amzn://apps/" + appId;
				String webUri = "http://www.amazon.com/gp/mas/dl/"
						+ appId;
				MarketLauncher.launchMarket(context, marketUri, webUri);
			} else
				Toast.makeText(context,
						R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
						.show();
		} else if (MarketLauncher.isOtherStore()) {
			String otherAppStoreId = MarketLauncher.otherStoreId(context, marketLink);
			// When no id is found, nothing is opened and the user gets no message.
			if (otherAppStoreId != null && !otherAppStoreId.equals("")) {
				MarketLauncher.launchMarket(context, otherAppStoreId, otherAppStoreId);
			}
		} else {
			final boolean appsLink = marketLink.startsWith("details?")
					|| marketLink.startsWith("developer?");
			final String marketUri = "market://" + marketLink;
			final String webUri = appsLink ? "http://play.google.com/store/apps/"
					+ marketLink : "http://play.google.com/store/"
					+ marketLink;
			MarketLauncher.launchMarket(context, marketUri, webUri);
		}
	}
}
