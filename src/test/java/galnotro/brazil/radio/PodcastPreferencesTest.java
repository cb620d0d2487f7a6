package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	/** Opens Settings from the main screen, as a user would on a fresh install. */
	private ActivityController<PodcastPreferences> openFromMainScreen() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		String[] labels = main.getResources().getStringArray(R.array.main_sections);
		// Settings is found by its label, so the test follows the order in R.array.main_sections.
		int position = Arrays.asList(labels).indexOf("Settings");
		shadowOf(main.getListView()).performItemClick(position);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
		// The screen starts with the very intent the main screen sent.
		return Robolectric.buildActivity(PodcastPreferences.class, started).setup();
	}

	@Test
	public void freshInstallShowsStreamAndReturnsIt() {
		PodcastPreferences screen = openFromMainScreen().get();
		@SuppressWarnings("deprecation")
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary());
		assertEquals("Brazil Radio", screen.getSupportActionBar().getTitle());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));
	}

	@Test
	public void chosenModeIsStoredSummarisedAndReturned() {
		ActivityController<PodcastPreferences> controller = openFromMainScreen();
		PodcastPreferences screen = controller.get();
		// Row 0 opens the play mode list; item 1 is the entry summed up as "Download and play".
		shadowOf(screen.getListView()).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1);
		// The framework then dismisses the dialog through a post on its window that Robolectric
		// leaves unrun: dismiss it as that post would.
		dialog.dismiss();
		// Runs the posted work so the preference's change reaches its summary.
		shadowOf(Looper.getMainLooper()).idle();

		@SuppressWarnings("deprecation")
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Download and play", mode.getSummary());
		assertEquals("DOWNLOAD_AND_PLAY", PreferenceManager.getDefaultSharedPreferences(screen)
				.getString("DEFAULT_PLAY_MODE", null));
		assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(screen));

		// Shown again later, the screen still sums up the stored mode.
		controller.pause().stop().restart().start().resume();
		assertEquals("Download and play", mode.getSummary());
	}

	@Test
	public void unknownStoredModeLeavesSummaryEmpty() {
		// A stored value that names no entry (as one left by another version would): getEntry is
		// null, and the screen must still open.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_PLAY_MODE", "OLD_MODE").commit();
		// Opened straight away, so the bad stored value is read on the first create.
		PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
		@SuppressWarnings("deprecation")
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertNull(mode.getSummary());
	}
}
