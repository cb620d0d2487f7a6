package galnotro.brazil.radio;

import com.actionbarsherlock.app.ActionBar;

/** Sets up the screens' action bars. */
public class ActionBarHelper {

	/** Shows or hides the title, and the "up" mark beside the app icon. */
	public static void applyOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}
}
