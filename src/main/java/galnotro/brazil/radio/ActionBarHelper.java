package galnotro.brazil.radio;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/** Sets up the screens' action bars. */
public class ActionBarHelper {

	/** Shows or hides the title, and the "up" mark beside the app icon. */
	public static void applyOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		// Both flags are set on every call, so passing false hides what an earlier call showed.
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/** The colour of the station screens' action bars. */
	public static int getThemeColor(Context context) {
		return context.getResources().getColor(R.color.theme_color);
	}

	/** Shows or hides the title, and sets it. */
	public static void applyOptions(ActionBar actionBar, boolean showTitle, String title) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setTitle(title);
	}

	/** Colours the screen's action bar (when it is set up in onCreate). */
	public static void applyTheme(Activity activity, ActionBar actionBar, int color) {
		applyTheme(actionBar, color);
	}

	/** Colours the action bar; a screen without one (null) is left as it is. */
	public static void applyTheme(ActionBar actionBar, int color) {
		if (actionBar != null)
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	/** The options items every screen shares: the app icon ("home") closes the screen. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// The action bar reports a tap on the app icon with android.R.id.home. Any other item
		// returns false, so the screen's own handling can take it.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}

	/** The app's name, as the launcher shows it. */
	public static String getAppName(Context context, int themeColor) {
		// loadLabel gives a CharSequence that may be styled; toString drops the styling.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** Builds the action bar's title for a kind of screen ("list": a station's track list). */
	public static class ThemeBuilder {

		/** The screen's own label (its activity's title), else the app's name. */
		public String build(Context context, String screen) {
			if (context instanceof Activity) {
				CharSequence title = ((Activity) context).getTitle();
				// An empty title counts as none, so a screen with a blank label still shows a
				// name.
				if (title != null && title.length() > 0)
					return title.toString();
			}
			return getAppName(context, 0);
		}
	}
}
