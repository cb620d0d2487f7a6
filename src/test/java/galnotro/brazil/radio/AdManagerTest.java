package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	private Activity activity;
	/**
	 * One manager for all tests, but its state is static: setUp resets every field so no test sees
	 * another's networks or counters.
	 */
	private final AdManager adManager = new AdManager();

	/** AdManager keeps its state in private statics and has no setters: set them as a test must. */
	private static void set(String field, Object value) throws Exception {
		Field f = AdManager.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		// Nulled so each test creates its networks afresh.
		for (String network : new String[] { "adMobAd", "leadBoltAd", "startAppAd" })
			set(network, null);
		set("adMobDisabled", false);
		set("fallbackIndex", 0);
		set("adMobPercentage", -1);
		set("startAppPercentage", -1);
	}

	@Test
	public void chooseAdFollowsPercentagesAndCutOffs() throws Exception {
		// Unset percentages are shared out: AdMob 50, StartApp 50, so both come up.
		boolean sawAdMob = false, sawStartApp = false;
		// With two networks at 50 each, missing one in 200 draws has a chance of 2^-199, so the
		// check does not flake.
		for (int i = 0; i < 200; i++) {
			AdNetwork ad = adManager.chooseAd();
			sawAdMob |= ad instanceof AdMobAd;
			sawStartApp |= ad instanceof StartAppAd;
			// Every chosen network reports back to the manager and starts unshown.
			assertSame(adManager, ad.listener);
			assertFalse(ad.shown);
		}
		assertTrue(sawAdMob && sawStartApp);

		// Percentages that add up to 100 are kept: the cut-offs then give one network only.
		set("adMobPercentage", 100);
		set("startAppPercentage", 0);
		for (int i = 0; i < 50; i++)
			assertTrue(adManager.chooseAd() instanceof AdMobAd);
		set("adMobPercentage", 0);
		set("startAppPercentage", 100);
		for (int i = 0; i < 50; i++)
			assertTrue(adManager.chooseAd() instanceof StartAppAd);

		// AdMob disabled: StartApp takes it all, until resetPercentages enables AdMob again.
		set("adMobPercentage", 100);
		set("startAppPercentage", 0);
		set("adMobDisabled", true);
		for (int i = 0; i < 50; i++)
			assertTrue(adManager.chooseAd() instanceof StartAppAd);
		// The restart resets percentages and re-enables AdMob; the percentages are set again after
		// it so the one draw that follows is certain.
		ActivityTracker.activityRestarted();
		set("adMobPercentage", 100);
		set("startAppPercentage", 0);
		assertTrue(adManager.chooseAd() instanceof AdMobAd);
	}

	@Test
	public void showNextFallbackWalksSlotsAndShowsTaggedView() throws Exception {
		LinearLayout holder = new LinearLayout(activity);
		FrameLayout adMobSlot = new FrameLayout(activity);
		adMobSlot.setTag("AdMob");
		FrameLayout startAppSlot = new FrameLayout(activity);
		startAppSlot.setTag("StartApp");
		holder.addView(adMobSlot);
		holder.addView(startAppSlot);

		adManager.showNextFallback(activity, holder);   // slot 1: AdMob
		assertEquals("AdMob ad placeholder", ((TextView) adMobSlot.getChildAt(0)).getText());
		assertEquals(0, startAppSlot.getChildCount());
		adManager.showNextFallback(activity, holder);   // slots 2..7 are empty: 8, StartApp
		assertEquals("StartApp ad placeholder", ((TextView) startAppSlot.getChildAt(0)).getText());
		// Each call starts after the slot tried last, so past StartApp's slot 8 the further calls
		// find nothing and the chain ends.
		for (int call = 3; call <= 8; call++)
			adManager.showNextFallback(activity, holder);
		set("startAppAd", null);
		// With startAppAd cleared and the chain ended, a further call creates no network.
		adManager.showNextFallback(activity, holder);
		assertNull(getStatic("startAppAd"));

		// From the start again, with AdMob disabled the first slot is StartApp's; a holder
		// without the network's tag shows nothing.
		adManager.resetFallbackIndex();
		set("adMobDisabled", true);
		// This holder's only slot has no tag, so the chosen network finds nowhere to show.
		LinearLayout untagged = new LinearLayout(activity);
		untagged.addView(new FrameLayout(activity));
		adManager.showNextFallback(activity, untagged);
		// The network is still created, just never shown.
		assertFalse(((AdNetwork) getStatic("startAppAd")).shown);
		assertEquals(0, ((FrameLayout) untagged.getChildAt(0)).getChildCount());
	}

	@Test
	public void trackerPassesPauseResumeDestroyToCreatedNetworks() throws Exception {
		LinearLayout holder = new LinearLayout(activity);
		FrameLayout slot = new FrameLayout(activity);
		slot.setTag("AdMob");
		holder.addView(slot);
		// Showing in AdMob's slot creates adMobAd only, so the tracker has exactly one network to
		// reach.
		adManager.showNextFallback(activity, holder);
		PlaceholderAd adMob = (PlaceholderAd) getStatic("adMobAd");
		assertEquals(1, slot.getChildCount());

		ActivityTracker.activityPaused(activity);
		assertTrue(adMob.paused);
		assertNull(getStatic("startAppAd"));   // never created, so passed over
		ActivityTracker.activityResumed(activity);
		assertFalse(adMob.paused);
		// Destroy takes the view out of its slot and marks the network unshown.
		ActivityTracker.activityDestroyed(activity);
		assertEquals(0, slot.getChildCount());
		assertFalse(adMob.shown);
	}

	/**
	 * Reads a private static as set() writes one.
	 */
	private static Object getStatic(String field) throws Exception {
		Field f = AdManager.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}
}
