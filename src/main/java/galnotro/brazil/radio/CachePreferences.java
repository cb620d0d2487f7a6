package galnotro.brazil.radio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's default shared preferences. The getters take no context,
 * so the class keeps the application context that AudioCacheService hands it when it is created
 * (every caller runs while that service exists).
 */
public class CachePreferences {

	/**
	 * Null until init() runs, so the getters only work once AudioCacheService has been created.
	 */
	private static Context context;

	static void init(Context c) {
		// The application context, so this static field keeps no activity or service alive after
		// it ends.
		context = c.getApplicationContext();
	}

	/** Whether new tracks are downloaded into the cache (on unless turned off). */
	public static boolean isCacheEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CACHE_ENABLED", true);
	}

	/** Whether tracks left queued are downloaded without being asked for again (off unless turned on). */
	public static boolean isAutoDownloadEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AUTO_DOWNLOAD_ENABLED", false);
	}
}
