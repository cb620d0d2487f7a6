/*
 * Checks the store entry of the main list: a click on the item whose section class is Market59665
 * starts a VIEW intent on the market URI. When activities are resolved and only the web page
 * resolves, runIntent opens that page instead.
 */
package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void storeLinkOpensTheAppsStorePage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The item position is found by class name; a missing name would give -1.
		int store = java.util.Arrays.asList(main.getResources().getStringArray(R.array.main_section_classes))
				.indexOf("Market59665");
		shadowOf(main.getListView()).performItemClick(store);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("market://details?id=galnotro.brazil.radio"), opened.getData());
	}

	@Test
	public void storeLinkFallsBackToTheWebPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With checking on, a started intent must resolve; only the web intent is registered, so
		// the market link cannot resolve and runIntent must fall back.
		shadowOf(main.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=galnotro.brazil.radio"));
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		new Market59665().runIntent(main);
		assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
	}
}
