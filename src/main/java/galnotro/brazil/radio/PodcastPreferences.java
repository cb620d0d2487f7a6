/*
 * Shows the podcast settings screen and keeps each list preference's summary equal to its chosen
 * entry. The change listener is registered in onResume and removed in onPause, so summaries update
 * only while the screen is in front. getPlayMode reads the same DEFAULT_PLAY_MODE key for other
 * code.
 */
package galnotro.brazil.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements
		OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyOptions(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			// Home is still shown through applyOptions but does not respond to taps.
			actionBar.setHomeButtonEnabled(false);
		}
		// The key must match both the XML resource and getPlayMode; a mismatch gives null and
		// onResume then fails.
		playModePreference = (ListPreference) getPreferenceScreen()
				.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Tells the tracker only. The change listener added in onResume is removed in onPause.
		ActivityTracker.activityStopped(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// getEntry returns null when no value is stored; the summary is then left empty.
		final CharSequence playMode = playModePreference.getEntry();
		playModePreference.setSummary(playMode);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp != null)
			sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys with no preference on this screen give null, and instanceof skips them.
		final Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			CharSequence entry = listPref.getEntry();
			pref.setSummary(entry);
		}
	}

	/**
	 * With no stored value the result is STREAM. The stored string must be a PlayerType constant
	 * name, because valueOf throws IllegalArgumentException for anything else.
	 */
	public static PlayerType getPlayMode(Context context) {
		PlayerType result = PlayerType.STREAM;
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (settings != null) {
			final String playMode = settings.getString(
					"DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			result = PlayerType.valueOf(playMode);
		}
		return result;
	}
}
