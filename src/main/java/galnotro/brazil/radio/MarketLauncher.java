package galnotro.brazil.radio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens a store page: the store app where one takes the link, else the web page. */
public class MarketLauncher {

	/** This build is published on Google Play, not on the Amazon store. */
	public static boolean isAmazonStore() {
		return false;
	}

	/** Nor on another store. */
	public static boolean isOtherStore() {
		return false;
	}

	/** The app id of a details?id=... link, or "" where the link names none. */
	public static String amazonAppId(String marketLink) {
		int at = marketLink.indexOf("id=");
		return at < 0 ? "" : marketLink.substring(at + 3);
	}

	/** No other store is set up for this build, so there is no id for it. */
	public static String otherStoreId(Context context, String marketLink) {
		return null;
	}

	/**
	 * Tried in turn: the market uri, then the web uri, then a toast. From a context that is not an
	 * activity, startActivity needs FLAG_ACTIVITY_NEW_TASK, which is not set here.
	 */
	public static void launchMarket(Context context, String marketUri, String webUri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
