package galnotro.brazil.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Builds the screens' dialog 0: the station's address could not be resolved. */
public class DialogFactory {

	public static Dialog create(Activity activity) {
		// The title repeats the calling screen's title, and OK with no listener just dismisses the
		// dialog.
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getTitle())
				.setMessage(R.string.unable_to_resolve_location)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
