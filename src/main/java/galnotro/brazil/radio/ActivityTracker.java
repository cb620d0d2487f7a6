package galnotro.brazil.radio;

import android.app.Activity;

/**
 * Hears each step of the screens' lifecycle and passes on those that the ad networks take part
 * in (AdManager's lifecycle side).
 */
public class ActivityTracker {

	/**
	 * Runs for every screen created, not once per app, so both AdManager calls repeat with each
	 * new screen.
	 */
	public static void activityCreated(Activity activity) {
		AdManager.initStartApp(activity);
		AdManager.checkAdNetworks();
	}

	public static void activityStarted(Activity activity) {
		// The ad networks need nothing when a screen starts.
	}

	/**
	 * The percentages are reset before the networks are checked again, so the check works from the
	 * reset values.
	 */
	public static void activityRestarted() {
		AdManager.resetPercentages();
		AdManager.checkAdNetworksAgain();
	}

	public static void activityResumed(Activity activity) {
		AdManager.onActivityResume(activity);
	}

	public static void backPressed(Activity activity) {
		// Nor when the back key is pressed.
	}

	public static void activityPaused(Activity activity) {
		AdManager.onActivityPause(activity);
	}

	public static void activityStopped(Activity activity) {
		// Nor when a screen stops.
	}

	public static void activityDestroyed(Activity activity) {
		AdManager.onActivityDestroy(activity);
	}
}
