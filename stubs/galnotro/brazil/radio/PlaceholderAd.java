package galnotro.brazil.radio;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * STAND-IN, shared by the stand-ins for the ad networks' SDKs (AdMobAd ... JavascriptAd), which
 * can't be had here. No SDK is called and nothing goes over the network: show puts a plain grey
 * box saying "<network> ad placeholder" into the view it is given, and the lifecycle calls only
 * note the pause or take the box away.
 */
abstract class PlaceholderAd extends AdNetwork {
	private final String name;
	private TextView placeholder;
	boolean paused;

	PlaceholderAd(String name) {
		this.name = name;
	}

	@Override
	public void show(Activity activity, View adView) {
		if (!(adView instanceof ViewGroup))
			return;
		final ViewGroup holder = (ViewGroup) adView;
		placeholder = new TextView(activity);
		placeholder.setText(name + " ad placeholder");
		placeholder.setTextColor(Color.DKGRAY);
		placeholder.setBackgroundColor(Color.LTGRAY);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setPadding(8, 8, 8, 8);
		holder.removeAllViews();
		holder.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		holder.setVisibility(View.VISIBLE);
		shown = true;
	}

	/** The network's name: the ad holder's child for this network carries it as its tag. */
	@Override
	public String getViewTag() {
		return name;
	}

	@Override
	public void onPause(Activity activity) {
		paused = true;
	}

	@Override
	public void onResume(Activity activity) {
		paused = false;
	}

	@Override
	public void onDestroy(Activity activity) {
		if (placeholder != null && placeholder.getParent() instanceof ViewGroup)
			((ViewGroup) placeholder.getParent()).removeView(placeholder);
		placeholder = null;
		shown = false;
	}
}
