package galnotro.brazil.radio;

import android.content.res.Resources;
import android.widget.ImageView;

/** Puts a drawable resource into an image view. */
public class ImageLoader {

	public static void load(ImageView view, Resources resources, int resId) {
		// Throws Resources.NotFoundException for an id with no drawable.
		view.setImageDrawable(resources.getDrawable(resId));
	}
}
