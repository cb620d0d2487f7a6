package galnotro.brazil.radio;

import android.app.Activity;
import android.view.View;

/** One ad network's adapter: shows its ad in the view given, and follows the screen's lifecycle. */
public abstract class AdNetwork {
	/** Told when this network fails to show its ad. */
	AdFallbackListener listener;
	/** Whether the ad is showing. */
	boolean shown;

	/** Shows the ad in adView, the child of the screen's ad holder that carries getViewTag(). */
	public abstract void show(Activity activity, View adView);

	/** The tag of the view in the ad holder that this network's ad goes into. */
	public abstract String getViewTag();

	/**
	 * Each lifecycle call carries the screen, the same kind of object show() was given.
	 */
	public abstract void onPause(Activity activity);

	public abstract void onResume(Activity activity);

	public abstract void onDestroy(Activity activity);
}
