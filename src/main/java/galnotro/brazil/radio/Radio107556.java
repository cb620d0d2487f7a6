/*
 * Runs a list screen for a radio playlist: it builds the playlist from resource arrays or gets it
 * from Radio107556_PlaylistManager, shows it through a PlaylistAdapter, and drives playback
 * through a bound AudioService. onStart binds the service and registers three broadcast receivers,
 * and onStop saves the playlist, unbinds the service and unregisters the receivers, so service and
 * manager broadcasts reach the screen only between those two calls. Playback broadcasts are acted
 * on only while isPlayingPlaylist() reports that the service holds this Activity's playlist, and
 * the playlist and audioService fields are the state every handler shares. Loading and expanding
 * are requests to the manager service, whose answers come back as PLAYLIST_* broadcasts that
 * replace the playlist and hand it to the service. Menu and button actions send intents to the
 * services, and track info goes from a progress dialog to a background task to the info dialog.
 */
package galnotro.brazil.radio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that the play, pause and stop buttons wired up in onCreate
 * all route their taps to the single onClick method below, which switches on the view id.
 */
public class Radio107556 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Service Connection and callbacks
     */
    private AudioService audioService = null; // Reference to local audio Service
    /**
     * Set true only in onServiceConnected; cleared in onServiceDisconnected and in onStop, so it
     * tells whether audioService came from a live binding.
     */
    private boolean serviceBound = false; // Are we bound to Service
    /**
     * Set before each bindService call in onStart and playTrack, so a second onStart does not bind
     * again while a connection is still pending; onStop unbinds when either this or serviceBound
     * is set.
     */
    private boolean bindRequested = false; // Are we trying to bind to Service
    /**
     * Receives the AudioService once bindService succeeds and reconciles the local playlist with
     * the one the service already holds, so a service that kept playing while the screen was away
     * is not handed a fresh copy.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder boundService)
        {
            // The binder handed back by AudioService must be a ServiceBinder; any other binder
            // type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) boundService).getService();
            serviceBound = true;

            // Runs before the playlist hand-off below, so it only redraws when the service's
            // playlist already matches this one; PLAYLIST_LOADED and STATE_CHANGED broadcasts
            // refresh again later.
            refreshPlaybackUi();

            // Blink the time display while the Service is paused on this playlist
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Pausing stops the time updater, so the blinking time text is what shows the
                // pause after a reconnect; the blinker is stopped again on Stopped, Preparing and
                // Playing broadcasts.
                if (blinker != null)
                    blinker.start();
            }

            // With no local playlist yet (for example while the manager is still loading it)
            // nothing is handed over here; the PLAYLIST_LOADED branch of PlaylistManagerReceiver
            // does it later.
            if (playlist != null && audioService != null)
            {
                final Playlist audioPlaylist = audioService.getPlaylist();

                // If the Service doesn't have a Playlist yet, assign the local
                // Playlist to it.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // A service with no playlist, or an empty one, takes the local playlist;
                    // setAutoPlay(false) follows the same reset-then-autoplay-off pattern used
                    // before every hand-off in this class.
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    audioService.setAutoPlay(false);
                }
                else // Service has non-empty Playlist
                {
                    // Preserve AudioService playlist data
                    if (playlist.matchesSource(audioPlaylist))
                    {
                        // When both lists come from the same source the service's object is
                        // adopted instead, so its current index and playback state survive; the
                        // adapter is re-pointed so rows show that same object.
                        playlist = audioPlaylist;

                        audioService.reset();
                        audioService.setAutoPlay(false);

                        // The list adapter is null until bindListAdapter has run, which on the
                        // expandable path only happens after a manager broadcast.
                        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }

                if (pendingRestore)
                {
                    playTrack(0);
                    pendingRestore = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder boundService)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).getService();
            cacheBound = true;
            // Points the bound cache service at this screen's own cache file name, keeping its
            // cache entries apart from those of other screens.
            cacheService.switchCacheFile("Radio107556_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Blinker
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each run flips the time text once: blinkVisible starts false, so the first tick hides
        // the text, the second shows it, and so on while the BlinkController keeps calling.
        @Override
        public final void run()
        {
            if (timeText != null)
            {
                // Callers that stop the blinker also force the text VISIBLE, because the blink may
                // have ended on an invisible tick.
                if (blinkVisible)
                    timeText.setVisibility(View.VISIBLE);
                else
                    timeText.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Broadcast Receivers
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts;
         * every one is ignored unless the service is playing this Activity's playlist, so another
         * screen's playback never changes these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("galnotro.brazil.radio.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateStr = intent.getStringExtra("galnotro.brazil.radio.extra.STATE");
                    intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);

                    // Enum valueOf needs the STATE extra to hold an exact constant name; a missing
                    // extra throws NullPointerException and an unknown name throws
                    // IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(stateStr))
                    {
                        case Stopped: // Reset to initial state
                        {
                            // onStop nulls seekBar, so it is looked up again here; on layouts
                            // without a seek bar it stays null and only the time text is reset.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && timeText != null)
                            {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            // A Stopped state blanks the title unless it already shows the "no
                            // track" string, so that message is kept rather than replaced by an
                            // empty line.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        }

                        case Preparing:
                        {
                            // The title is taken from the service while the next track is being
                            // prepared, so it changes before any audio starts.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinker != null && timeText != null)
                            {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            break;
                        }

                        case Playing:
                        {
                            // Retrieve trackTitle from Service and display it
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);

                            // Playback resumed, so any pause blink is ended and the text left
                            // visible; the time itself is kept moving by refreshPlaybackUi above,
                            // which restarts timeUpdater.
                            if (blinker != null && timeText != null)
                            {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // Only the blinker starts here; timeUpdater stops rescheduling itself
                            // once the service no longer reports isPlaying.
                            if (blinker != null)
                                blinker.start();
                            break;
                        }

                        default:
                            break;
                    }

                    // After every state change the list is redrawn, so row indicators for the
                    // current track follow the new state.
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                // Update SeekBar progress (passed in extra field)
                else if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position arrives in milliseconds and is used unchanged both as SeekBar
                    // progress and for the formatted time, so the seek bar's max is expected to be
                    // in milliseconds as well.
                    final int seekPosition = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0); //msec
                    if (seekBar != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                        setTimeText(TimeFormatter.format(seekPosition));
                }

                else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle = intent.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the "no track" string; a non-empty text while
                    // the service is Stopped becomes empty, unless the title already shows "no
                    // track", in which case the new text is kept.
                    if (trackTitle == null || trackTitle.length() == 0)
                        trackTitle = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                }

                else if ("galnotro.brazil.radio.broadcast.ERROR".equals(action))
                {
                    // Service errors replace the track title; a broadcast without a message leaves
                    // the title unchanged.
                    final String errStr = intent.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
                    if (errStr != null)
                        setTrackTitle(errStr);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("galnotro.brazil.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the answers to loadPlaylist and expandPlaylist requests; the loaded playlist itself
     * is read from Radio107556_PlaylistManager.getPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because afterwards
                // isSamePlaylist would compare against the new object; true when the service has
                // no playlist or holds one the same as the old local playlist.
                final boolean pushToService = (audioService != null && audioService.getPlaylist() == null) || (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist));

                // The manager's playlist carries its own modes, so the repeat mode and order
                // chosen on screen are read first and copied onto it; with no previous playlist
                // repeat falls back to OFF.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder order = getShuffleMode();

                // Take over the Playlist loaded by the PlaylistManager
                final Playlist remotePlaylist = Radio107556_PlaylistManager.getPlaylist();
                if (remotePlaylist != null)
                {
                    // From here on the field holds the manager's object, so syncServicePlaylist,
                    // the adapter and savePlaylist all see the same instance.
                    playlist = remotePlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setOrder(order);

                    // syncServicePlaylist may already hand the playlist to the service; the
                    // pushToService block below hands it over again when the earlier check allowed
                    // it.
                    syncServicePlaylist(playlist);

                    bindListAdapter(getListView());

                    // A freshly loaded playlist is written back at once through the manager under
                    // PLAYLIST_FILENAME.
                    savePlaylist();

                    // pushToService implies audioService was non-null when it was computed, so this
                    // dereference relies on the Service staying bound in between.
                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.reset();
                    }

                    // Refresh status items
                    refreshPlaybackUi();

                    // Same pause-blink rule as in onServiceConnected, for a playlist that arrives
                    // after the service was already bound and paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, for example one older than the age limit passed to
                // loadPlaylist, so the playlist is rebuilt by expanding the resource arrays.
                expandPlaylist();
            }
            else if ("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same take-over as PLAYLIST_LOADED except that no savePlaylist call follows,
                // since expandPlaylist asked the manager with SAVE_AFTER_EXPANDING set.
                final boolean pushToService = (audioService != null && audioService.getPlaylist() == null) || (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder order = getShuffleMode();

                // Take over the Playlist expanded by the PlaylistManager
                final Playlist expandedPlaylist = Radio107556_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setOrder(order);

                    syncServicePlaylist(playlist);

                    bindListAdapter(getListView());

                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.reset();
                    }
                }
                // The refresh spinner is hidden whether or not a playlist came back, so a null
                // result does not leave it spinning.
                hideRefreshing();
            }
            else if ("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusStr = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra must be an exact PlaylistStatus name, or valueOf throws;
                    // only an expansion error needs handling here, to stop the spinner started by
                    // expandPlaylist.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio107556 host; // Reference to enclosing Activity

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final Radio107556 activity = host;
        }
    }

    /**
     * Runnables
     */
    private Runnable timeUpdater = new Runnable() {
        // Refreshes the seek bar and time once, then posts itself again after 1000 ms while the
        // service reports isPlaying; refreshPlaybackUi removes any pending copy before posting, so
        // only one loop runs.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int millis = audioService.getPosition();
                    // A position of -1 means the service has no position; progress is still set to
                    // -1 and the time shows "0:00".
                    if (millis != -1)
                    {
                        seekBar.setProgress(millis);
                        setTimeText(TimeFormatter.format(millis));
                    }
                    else
                    {
                        seekBar.setProgress(millis);
                        setTimeText("0:00");
                    }

                    // The loop is posted on the seek bar when there is one and on the time text
                    // otherwise; onStop removes callbacks only from timeText.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    final int millis = audioService.getPosition();
                    if (millis != -1)
                        setTimeText(TimeFormatter.format(millis));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeText.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * CacheSyncTask
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio107556 host; // Reference to enclosing Activity

        /**
         * Walks every item of the playlist on the background thread and brings cache entries into
         * line with the cache settings and the service's playback state; it returns true when any
         * entry changed, and cancel() stops the loop at the next item.
         */
        @Override
        protected final Boolean doInBackground(final Object[] params)
        {
            final Radio107556 activity = host;
            boolean needUpdateUI = false;

            // Needs both the playlist and the cache service; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once per run, so a setting changed mid-run only applies to the next run.
                final boolean keepCached = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // isCurrent is only ever used together with currentPlaylist below, so its
                    // value does not matter when the service is playing another playlist.
                    final boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int numTracks = activity.playlist.size();
                    for (int idx = 0; idx < numTracks && !isCancelled(); ++idx)
                    {
                        final AudioItem item = activity.playlist.getItem(idx);
                        if (item != null)
                        {
                            final String fromUri = item.getUri();
                            final boolean isCurrent = item.isSameAs(currentItem);

                            // Only items the cache already knows are reconciled; unknown addresses
                            // are left alone.
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.isCached())
                                {
                                    // Drop the cached flag when the file is not kept on disk
                                    if (!keepCached || !activity.cachedFileExists(fromUri))
                                    {
                                        activity.cacheService.setCached(fromUri, false);
                                        needUpdateUI = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.getState();
                                // With auto download on, a QUEUED entry is downloaded when the
                                // item is downloadable and not a stream, using the same arguments
                                // as the plain download menu action.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item != null && item.isDownloadable() && !item.getTrackType().isStream())
                                        activity.cacheService.download(item.getUri(), false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        !(currentPlaylist && isCurrent))
                                {
                                    // An entry left as PLAYING or STREAMING that is no longer the
                                    // service's current track is set to STOPPED, for example after
                                    // the service moved to the next track.
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needUpdateUI = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its entry as it
                            // was.
                            if (currentPlaylist && isCurrent)
                            {
                                // State should be playing/streaming/paused
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        needUpdateUI = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        needUpdateUI = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    needUpdateUI = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the cached flag is reconciled, since there is
                    // no playback state to copy.
                    final int numTracks = activity.playlist.size();
                    for (int idx = 0; idx < numTracks && !isCancelled(); ++idx)
                    {
                        final AudioItem item = activity.playlist.getItem(idx);
                        if (item != null)
                        {
                            final String fromUri = item.getUri();

                            if (activity.cacheService.hasItem(fromUri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.isCached())
                                {
                                    if (!keepCached || !activity.cachedFileExists(fromUri))
                                    {
                                        activity.cacheService.setCached(fromUri, false);
                                        needUpdateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // onPostExecute redraws the list only when this is true.
            return Boolean.valueOf(needUpdateUI);
        }

        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // A cancelled run changes nothing on screen, even if it had set some cache entries
            // already.
            if (!isCancelled() && result.booleanValue())
            {
                final BaseAdapter adapter = (BaseAdapter) host.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Defines
     */
    private static final int DIALOG_RESOLVE_LOCATION_ERROR = 0;
    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu actions are told apart by group id, which onContextItemSelected switches on,
     * while each item's own id carries the list row it was opened on.
     */
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD_ITEM = 12;
    private static final int MENU_ITEM_STOP_DOWNLOAD_ITEM = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_TRACK = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET_ITEM = 18;
    private static final int MENU_ITEM_DELETE_DOWNLOADED_ITEM = 19;

    private static final int DEFAULT_IMAGE_RESID = R.drawable.radio107556_background_image;
    private static final int BACKGROUND_FROSTING_COLOR = 0x7F333333;
    /**
     * -1 marks the colour as not read yet; onCreate fills it from ActionBarHelper.getThemeColor
     * once per instance.
     */
    int themeColor = -1;

    /**
     * The one file name used for loading, saving and expanding, so all three requests work on the
     * same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio107556_playlist.json";

    private static final String STREAM_ID = "radio_playlist_481062_522223_107556";
    /**
     * The playlist's folder; for asset tracks the info dialog opens folder + "/" + uri inside the
     * app assets.
     */
    private static final String STREAM_FOLDER = "Radio107556/" + STREAM_ID;

    private static boolean sFlag = true;

    /**
     * UI Elements
     */
    private TextView titleText;
    /**
     * seekBar and titleText are nulled in onStop and looked up again lazily by the code that next
     * needs them.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private ImageView backgroundImage;
    private TextView timeText;

    /**
     * Playlist
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Added to every ListView position before it is used as a playlist index, in onListItemClick
     * and both context-menu methods.
     */
    private int listOffset;
    private CacheSyncTask cacheTask;

    /**
     * Track info
     */
    AudioItem trackInfoItem; // Captured for track info request
    /**
     * Cancelled from the progress dialog's cancel listener and in onDestroy; each listener sets it
     * back to null when its result arrives.
     */
    TrackInfoTask infoTask; // Allows user to cancel request
    /**
     * Read from the ScrollView in onSaveInstanceState and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo; // If a track info dialog is showing
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View trackInfoView;

    /**
     * Misc state
     */
    private static ActionBarHelper.ThemeBuilder themeHelper = new ActionBarHelper.ThemeBuilder();
    /**
     * Filled by onSaveInstanceState and onRestoreInstanceState and applied once in onResume, after
     * which it is cleared.
     */
    private Parcelable listState;
    /**
     * Null until the options menu is built, or when refresh was removed from it; showRefreshing
     * then records startProgress instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Mirrors the last text given to setTrackTitle, saved across recreation and compared with the
     * "no track" string by the receivers.
     */
    private String statusText;
    private boolean playlistExpandable, notificationAllowed, ringtoneAllowed, alarmAllowed;
    /**
     * Only shareAllowed starts true; the ringtone, notification and alarm flags start false, and
     * each gates its own context-menu item.
     */
    private boolean shareAllowed = true;
    private boolean shareProviderShown;
    private boolean pendingRestore;
    private boolean retainingConfig;
    /**
     * startProgress remembers a spinner requested before the menu existed; needRefreshAction
     * decides whether the Refresh item stays in the menu.
     */
    private boolean startProgress, needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which replaces its text instead of creating one per
     * message.
     */
    private Toast toast = null;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkVisible = false;
    /**
     * Used to post dialog changes out of onPrepareDialog so they run after the current showDialog
     * call returns.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;

    /**
     * Broadcast Receivers
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Initialization methods
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Builds the views, restores the saved dialog and status state, then either builds the
        // playlist directly or asks the manager for it; the service binding and receivers come
        // later, in onStart.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The control bar is a ViewStub that is given the radio controls layout and inflated at
        // once; a null result hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the ids from its own XML, which the
            // findViewById calls below depend on.
            stub.setInflatedId(ViewStub.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
            else
            {
                final TextView titleText = (TextView) stubView.findViewById(R.id.track_title);
                if (titleText != null)
                {
                    try
                    {
                        // If the colour string fails to parse, the title keeps the layout's
                        // colour.
                        titleText.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (final IllegalArgumentException e)
                    {
                    }
                }
            }
        }

        // Each button is looked up once and registered with this Activity; a layout without a
        // given button just skips it.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        if (themeColor == -1)
            themeColor = ActionBarHelper.getThemeColor(this);

        // Set up Action Bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The action bar gets options and a theme built for the "list" screen, then the stored
            // theme colour.
            ActionBarHelper.applyOptions(actionBar, false, themeHelper.build(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeColor);
        }

        // Set up context menu for ListView
        final ListView listView = getListView();
        // Long-pressing a row now opens onCreateContextMenu.
        registerForContextMenu(listView);

        // Load the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.load(backgroundImage, getResources(), DEFAULT_IMAGE_RESID);

        // Set up frosting for TextViews
        final View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
            frostingView.setBackgroundColor(BACKGROUND_FROSTING_COLOR);

        // showingInfo is true when the info dialog was open or a fetch was still running at
        // recreation; it only affects the load age limit below.
        String savedStatus = null;
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text through setTrackTitle also refills the title view before
            // any service data arrives.
            savedStatus = statusText = savedInstanceState.getString("StatusText");
            if (savedStatus != null)
                setTrackTitle(savedStatus);
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get playlist data
        pendingRestore = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Radio107556_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the track types and files arrays whether the list must be expanded by
            // the manager or can be built locally.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107556_track_types, R.array.Radio107556_track_files);
            if (!playlistExpandable)
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder(STREAM_FOLDER)
                        .addTracks(this, R.array.Radio107556_track_files, R.array.Radio107556_track_titles, R.array.Radio107556_track_descriptions, R.array.Radio107556_track_types)
                        .setSource(Playlist.PlaylistSource.AUTOMATIC)
                        .setOrder(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                bindListAdapter(listView);
            }
            else // Load remote playlist now
            {
                // An expandable list gets a Refresh item in the options menu.
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being shown
                final long timeout = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
                // Only sends the request; the playlist arrives later as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, which onStart registers.
                loadPlaylist(timeout);
            }
        }
        else
        {
            // After recreation the restored playlistExpandable and needRefreshAction values are
            // kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio107556_track_types, R.array.Radio107556_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets startProgress, and
            // onCreateOptionsMenu shows the spinner.
            if (Radio107556_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Make media volume the default for this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityTracker is told about each lifecycle step, here and in every other lifecycle
        // method of this class.
        ActivityTracker.activityCreated(this);

        ActivityHelper.setUp(this);

        // Save rotation information
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    @Override
    protected void onStart()
    {
        // Each start binds to AudioService and registers the receivers if onStop released them,
        // then redraws the controls from whatever state is known.
        super.onStart();

        ActivityTracker.activityStarted(this);

        ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);

        this.playerType = PodcastPreferences.getPlayMode(this);

        // Connect to AudioService
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and a player type extra; onClick's play
            // intent sends the same PLAYER_TYPE value.
            final Intent intent = new Intent("galnotro.brazil.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection is
            // reported asynchronously in audioConnection.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register AudioServiceReceiver
        if (audioServiceReceiver == null)
        {
            // The playback receiver's filter; TRACK_CHANGED is also registered here.
            final IntentFilter intentFilter = new IntentFilter("galnotro.brazil.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("galnotro.brazil.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("galnotro.brazil.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("galnotro.brazil.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are created only when null, and onStop unregisters and nulls them, so each
            // start registers each receiver once.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register SetRingtoneReceiver
        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("galnotro.brazil.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Registered with the other receivers, so manager answers that arrive after onStop are not
        // seen by this instance.
        if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("galnotro.brazil.radio.Radio107556.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // Refresh controls
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        // Coming back from a stopped state, an expandable playlist is refreshed from the manager's
        // status: EXPANDED expands again and SAVED reloads with a one-day limit; any other status
        // does nothing.
        super.onRestart();

        // Re-expand or reload the playlist depending on the PlaylistManager's status
        if (playlistExpandable)
        {
            ActivityTracker.activityRestarted();

            final PlaylistStatus status = Radio107556_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reset ListView selection state
        if (listState != null)
        {
            // Restores the list scroll state saved by onSaveInstanceState once, then clears it so
            // later resumes keep the user's position.
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.activityResumed(this);
    }

    @Override
    public void onBackPressed()
    {
        ActivityTracker.backPressed(this);
        super.onBackPressed();
    }

    // Save position so next Resume has a state
    @Override
    protected void onPause()
    {
        // Saves the scroll position and current track each time the screen pauses, so
        // bindListAdapter can return to them.
        ActivityTracker.activityPaused(this);
        super.onPause();
        savePlaylistState();
        // Cleared on every pause; onRetainNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        // Releases in order: save the playlist, cancel the cache task, unbind the service,
        // unregister the receivers, then stop the blinker and the time updater.
        super.onStop();

        // Save the current playlist unless the PlaylistManager already has it
        if (playlistExpandable && !Radio107556_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) also interrupts doInBackground, and the task's onPostExecute skips the list
        // refresh once cancelled.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the bind was only requested, since bindService registered the
        // connection either way.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The time updater and the blinker stop with the screen; onStart's rebind starts them again.
        if (blinker != null)
            blinker.stop();
        if (timeText != null)
        {
            // Removes timeUpdater from the time text; refreshPlaybackUi posts it again when
            // playback is seen on the next start.
            timeText.removeCallbacks(timeUpdater);
            timeText.setVisibility(View.VISIBLE);
        }

        // A null titleText makes refreshPlaybackUi rewrite the title on the next refresh, since it
        // only calls setTrackTitle when the reference is null.
        titleText = null;
        seekBar = null;

        // Clears startProgress too, so a stopped screen does not restore a spinner.
        hideRefreshing();

        ActivityTracker.activityStopped(this);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track info request and drops the references held to the service, the
        // selected item and the background image.
        ActivityTracker.activityDestroyed(this);
        super.onDestroy();

        // Set references and listeners to null so resources are GC'd
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null)
        {
            // Both the drawable and the background are cleared so the image view holds no bitmap
            // after destroy.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Outgoing state methods
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that a configuration change is under way; onPause clears the flag again.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Every key written here is read back by onCreate or onRestoreInstanceState under the same
        // name.
        super.onSaveInstanceState(outState);

        // Save ListView state
        listState = getListView().onSaveInstanceState();
        // Also kept in the listState field, which onResume applies if the Activity resumes without
        // being recreated.
        outState.putParcelable("listState", listState);

        // Save info for which track we're getting info about, if any
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Save showing and scrollY state for track info dialog if showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the info dialog is showing and its view exists;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Start progress indicator (if Refresh available) after configChange
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        // Kept so a recreated screen rebuilds the same menu without recomputing whether the
        // playlist is expandable.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Remember whether the playlist can be expanded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);

        // The stored state is applied in onResume, after the list adapter may have been set.
        listState = savedState.getParcelable("listState");
    }

    /**
     * Playlist methods
     */
    private void expandPlaylist()
    {
        // Set up Intent
        final Intent intent = new Intent("galnotro.brazil.radio.Radio107556.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107556_PlaylistManager.class);

        // 0. Replace existing Playlist with unexpanded Playlist so PlaylistManager can expand it.
        final Playlist playlist = new Playlist.PlaylistBuilder(this)
                .setFolder(STREAM_FOLDER)
                .setSource(Playlist.PlaylistSource.AUTOMATIC)
                .setOrder(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        // The builder result is checked before use; the local playlist here hides the field, so
        // the field keeps the old list until PLAYLIST_EXPANDED replaces it.
        if (playlist != null)
        {
            // 1. Tell PlaylistManager its current playlist is this new playlist
            Radio107556_PlaylistManager.setPlaylist(playlist);

            // 2. Add arrays of playlist data to Intent
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107556_track_files);
            // Only resource ids travel in the intent, and the manager reads the same four arrays
            // the local builder in onCreate uses.
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107556_track_titles);
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107556_track_descriptions);
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107556_track_types);

            // 3. Set up bundle with secondary data
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch
            // makes no savePlaylist call of its own.
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // Start expanding
            startService(intent);

            // Show refresh indicator
            showRefreshing();
        }
        else
        {
            // On failure the old playlist field is shown again so the list is not left empty.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Creates the adapter on first use and re-points the existing one afterwards, then restores
     * the scroll position saved by savePlaylistState.
     */
    private void bindListAdapter(final ListView audioList)
    {
        if (audioList != null)
        {
            if (this.getListAdapter() == null)
            {
                // The adapter keeps a reference to the current playlist object; whenever the field
                // is replaced, setPlaylist must follow.
                final PlaylistAdapter audioAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio107556);
                setListAdapter(audioAdapter);
            }
            else
            {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // Defaults of 0 and 0 put the first row at the top when nothing was saved yet.
                final int index = preferences.getInt("listIndex", 0);
                final int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Start the first track if a restore is pending
            if (pendingRestore && playlist != null && this.audioService != null)
            {
                // A pending restore starts track 0 only when the service is stopped, or paused on
                // a different playlist, so a paused track of this playlist is not restarted.
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                    playTrack(0);
                pendingRestore = false;
            }
        }
    }

    // Hands the new Playlist to the Service, keeping the Service's current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Needs both the service and a new playlist; with either missing the service keeps what it
        // has.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service playlist is the same object as the playlist field, its state is
                // still copied below but no index search is done.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A service playing another playlist keeps it, and this method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service playlist's own index is trusted when the item at it is the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first as an item and then by its address.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // For example, if the service's current item sits at row 5 of the new
                            // list, the new list's index becomes 5; if neither search finds it the
                            // index is -1.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.getUri());
                        }
                        else
                            index = -1;
                    }

                    // An index that fails isValidIndex leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service already had a playlist, so
                // indicators on the new list match the service.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // The reconciled playlist replaces the service's playlist and the service is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }

    /**
     * Hands the local playlist to the service, then starts the track with a play intent carrying
     * its index; the list row and the index must refer to the same playlist.
     */
    private void playTrack(final int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        // The adapter's item at the same position is used as the check that the index exists.
        final AudioItem item = (AudioItem) this.getListAdapter().getItem(track);

        if (item != null && audioService != null)
        {
            // (Re)assign the local Playlist to AudioService to prevent playing the wrong Playlist.
            audioService.setPlaylist(playlist);
            // reset and setAutoPlay(false) run before the play intent, the same order used before
            // every other hand-off in this class.
            audioService.reset();
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", track);

            startService(intent);

            // Forces the next refreshPlaybackUi to set the title from the service's new track.
            titleText = null; // Null the local TextView reference so we'll refresh it with the correct Playlist item

            // Bind to Service
            if (!serviceBound)
            {
                bindRequested = true;
                // Binding with the play intent; onServiceConnected then refreshes the controls
                // once connected.
                bindService(intent, audioConnection, BIND_AUTO_CREATE); // Wait to restore playlist indicators until after Bound
            }
            else
                refreshPlaybackUi();
        }
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id)
    {
        // The row position is turned into a playlist index by adding listOffset; negative results
        // are ignored.
        final int track = listOffset + position;
        if (track >= 0)
            playTrack(track);
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and stored preferences, then shows
     * the message if there is one; options-menu callers pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
    {
        // I. AudioService
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);

        // II. SharedPreferences
        final SharedPreferences preferences = getSharedPreferences("galnotro.brazil.radio.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name in the shared "AudioActivity" preferences, so renaming a
                // RepeatMode constant makes older stored values unreadable by name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // III. Toast
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the order to both the local and the service playlist object, which may be one and
     * the same, then stores it and shows the message.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, final String message)
    {
        // I. Playlist
        if (playlist != null)
            playlist.setOrder(order);
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
            audioPlaylist.setOrder(order);

        // II. SharedPreferences
        final SharedPreferences preferences = getSharedPreferences("galnotro.brazil.radio.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // III. Toast
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.PlaylistOrder getShuffleMode()
    {
        // order starts null, so the block below always runs: the local playlist's order wins, then
        // the service's, then SEQUENTIAL.
        Playlist.PlaylistOrder order = null;

        // I.  Playlist
        if (order == null)
        {
            if (playlist != null)
                order = playlist.getOrder();
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL; // Fallback
        }

        return order;
    }

    private void savePlaylistState()
    {
        // Records the first visible row and its top offset; for example, with row 7 first and 12
        // pixels scrolled off, index 7 and top -12 are stored and setSelectionFromTop(7, -12)
        // restores the same view.
        final int index = this.getListView().getFirstVisiblePosition();
        final View listItem = this.getListView().getChildAt(0);
        final int top = (listItem == null) ? 0 : listItem.getTop();

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Without a playlist only the scroll position is stored.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Menu methods
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Builds the share item first, then the shared default items, then keeps or removes
        // Refresh depending on needRefreshAction.
        final MenuInflater inflater = this.getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderShown)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                // When the share provider is shown it gets a fixed history file name and an intent
                // built from the current track.
                final ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Inflate other menu items onto Menu after Share provider
        inflater.inflate(R.menu.default_options_menu, menu);

        // Keep Refresh only when the playlist can be refreshed
        if (needRefreshAction)
        {
            // Keeping the Refresh item lets showRefreshing turn it into a spinner; a spinner
            // requested earlier is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If refreshing was started before the menu existed, use menu item as indeterminate progress indicator
            if (startProgress)
                showRefreshing();
        }
        else
        {
            // With no refresh action, refreshMenuItem stays null, so showRefreshing only sets
            // startProgress.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;
        final int id = item.getItemId();
        // Cases that leave consumed false pass the item on to ActionBarHelper and then to super.
        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                consumed = true;
                break;

            // Saves the scroll position before re-expanding so the rebuilt list reopens where the
            // user was.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                consumed = true;

                break;

            case R.id.share:
            {
                startActivity(buildShareIntent());
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The three repeat choices are only consumed while a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            default:
                break;
        }

        // ActionBarHelper gets the item only when no case consumed it, and super only when
        // ActionBarHelper returned false.
        return consumed || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * The gate used by the receivers, the controls and the button handlers: true only when both
     * objects exist and the service's playlist is the same as the local one.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The menu is built for the long-pressed row; its raw position becomes each item's id, and
        // onContextItemSelected adds listOffset again.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.getTitle());

                // Track info is offered only when the row has an item; the other items depend on
                // their flags.
                menu.add(MENU_ITEM_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A phone ringtone additionally needs a phone radio, checked through hasPhoneService.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(MENU_ITEM_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_ITEM_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MENU_ITEM_SHARE, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        boolean consumed = false;

        // The item id carries the row position, and -1 sends the item straight to super.
        final int index = item.getItemId();
        if (index != -1)
        {
            final int position = listOffset + index;

            // The group id names the action; an unknown group returns super's answer directly.
            switch (item.getGroupId())
            {
                case MENU_ITEM_SET_RINGTONE:
                    // The flag is checked again at selection time; the item is consumed either
                    // way.
                    if (ringtoneAllowed)
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    consumed = true;
                    break;

                case MENU_ITEM_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    consumed = true;
                    break;

                case MENU_ITEM_SET_ALARM_SOUND:
                    if (alarmAllowed)
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    consumed = true;
                    break;

                case MENU_ITEM_SHARE:
                    // Shares the selected row's text rather than the service's current track,
                    // which buildShareIntent would use.
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String trackTitle = buildNowPlayingText(selectedItem);
                                // Only an empty string falls back to the app title.
                                // buildNowPlayingText returns an empty string, never null, for an
                                // item with no text.
                                if (trackTitle.length() == 0)
                                    trackTitle = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeColor));

                                // A plain-text send intent lets the user pick any app that accepts
                                // shared text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    consumed = true;
                    break;

                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // Track info is fetched while the progress dialog is prepared
                            trackInfoItem = selectedItem;
                            trackInfoItem.getTrackType().isStream();

                            // The first showDialog creates the progress dialog in onCreateDialog;
                            // onPrepareDialog then starts the fetch for trackInfoItem.
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    consumed = true;
                    break;

                case MENU_ITEM_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isStream())
                        {
                            // With a bound cache service the download starts directly; otherwise
                            // the same request goes to AudioCacheService as an intent, and the
                            // third download argument matches the AUTOPLAY extra.
                            if (cacheService != null)
                                cacheService.download(selectedItem.getUri(), false, true);
                            else
                            {
                                final Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_ITEM_DOWNLOAD_ITEM:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isStream())
                        {
                            if (cacheService != null)
                                cacheService.download(selectedItem.getUri(), false, false);
                            else
                            {
                                final Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_ITEM_STOP_DOWNLOAD_ITEM:
                    // Stopping a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.getUri());
                    }
                    consumed = true;
                    break;

                case MENU_ITEM_DELETE_DOWNLOADED_ITEM:
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // Deletion also falls back to an intent when the cache service is not
                            // bound.
                            if (cacheService != null)
                                cacheService.deleteCache(selectedItem.getUri());
                            else
                            {
                                final Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", selectedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Both play actions go through playTrack, which hands the whole playlist to the
                // service.
                case MENU_ITEM_PLAY:
                    playTrack(position);

                    consumed = true;
                    break;

                case MENU_ITEM_PLAY_TRACK:
                    playTrack(position);

                    consumed = true;
                    break;

                case MENU_ITEM_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and Stop act only when the row is the current index of the
                        // playlist the service is playing; any other row is consumed without
                        // effect.
                        final boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentItem)
                        {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    consumed = true;
                    break;

                case MENU_ITEM_STOP:
                    if (audioService != null && playlist != null)
                    {
                        final boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentItem)
                        {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    consumed = true;
                    break;

                // Reset clears the service's current item when the row is current, and in both
                // cases sets the cache priority of the row's address to 0 if the cache is bound.
                case MENU_ITEM_RESET_ITEM:
                    if (audioService != null && playlist != null)
                    {
                        boolean needRefresh = false;

                        final boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentItem)
                        {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            audioService.clearCurrent();
                            if (cacheService != null)
                                cacheService.setPriority(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (needRefresh)
                        {
                            final BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    consumed = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            consumed = super.onContextItemSelected(item);

        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        // Builds each dialog once; later showDialog calls reuse it until removeDialog drops it.
        switch (id)
        {
            case DIALOG_RESOLVE_LOCATION_ERROR:
                // The location-error dialog comes from DialogFactory.
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent so the AlertDialog can host it; the reference is kept
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops reopening the dialog after it is
                                // closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running task and removes the
                // dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true); // Interrupt the request
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo* fields each time it is shown, including after
        // recreation.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty or null title shows the "no title" string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }

                TextView artist;
                TextView album;
                TextView year;
                TextView shoutcast;
                TextView description;
                ScrollView scrollView;
                View heading;
                View line;

                // Show ARTIST heading, line and text if available
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text only when
                // non-empty, and hides all three otherwise; the same pattern repeats for album,
                // year, Shoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                // Show ALBUM heading, line and text if available
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                // Show YEAR heading, line and text if available
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                // Show SHOUTCAST heading, line and text if available
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                // Show DESCRIPTION heading, line and text if available
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore scroll position after description has been set
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the new description has been laid
                            // out; scrolling at once could be clamped to the old, shorter content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Start fetching info for the selected track, then show the track info dialog
            if (trackInfoItem != null)
            {
                // Streams get Shoutcast metadata through MetadataTask; other tracks are read as
                // assets or files for artist, album and year.
                if (trackInfoItem.getTrackType().isStream()) // Getting stream metadata
                {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;

                    final MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                        @Override
                        public final void onMetadataLoaded(final ShoutcastMetadata metadata)
                        {
                            // Replace the progress dialog with the track info dialog
                            removeDialog(DIALOG_PROGRESS);

                            trackInfoItem = null;

                            // Missing or empty metadata shows only the item title and an empty
                            // Shoutcast section.
                            if (metadata == null || metadata == ShoutcastMetadata.empty())
                            {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                final String endl = System.getProperty("line.separator");

                                // A song title is added under the station title after two line
                                // separators, for example "Station", a blank line, then "Song".
                                if (metadata.getSongTitle().length() > 0)
                                    trackInfoTitle = item.getTitle() + endl + endl + metadata.getSongTitle();
                                else
                                    trackInfoTitle = item.getTitle();

                                // Status != 0 picks the online string; each listener, peak, max
                                // and bitrate value goes on its own line after it.
                                trackInfoShoutcast =
                                        (metadata.getStatus() != 0 ?
                                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endl +
                                                getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + endl +
                                                getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + endl +
                                                getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + endl +
                                                getString(R.string.metadata_bitrate, metadata.getBitrate());
                            }
                            // Stream metadata carries no artist, album or year, so those sections
                            // are hidden.
                            trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;

                            // Set before showDialog so onPrepareDialog fills the fields instead of
                            // skipping them.
                            showingTrackInfo = true;
                            infoTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // The task is stored before execute so the progress dialog's cancel listener
                    // can interrupt it.
                    final MetadataTask task = new MetadataTask(listener);
                    infoTask = task;
                    task.execute(item.getUri());
                }
                else // Getting MediaMetadataRetriever track info
                {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;

                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfoLoaded(final TrackInfo trackInfo)
                        {
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoItem = null;

                            trackInfoTitle = item.getTitle();
                            // A null result hides artist, album and year.
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.getArtist();
                                trackInfoAlbum = trackInfo.getAlbum();
                                trackInfoYear = trackInfo.getYear();
                            }
                            else
                                trackInfoArtist = trackInfoAlbum = trackInfoYear = "";

                            trackInfoShoutcast = "";

                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            infoTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset tracks are opened from the app's assets; all others are handed to
                    // FileTrackInfoTask by address.
                    if (item.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try
                        {
                            final String fileName = item.getUri();
                            final String sourceFolder = (playlist != null) ? playlist.getFolder() : null;
                            // The folder is joined with a slash: folder "a" and uri "b.mp3" give
                            // "a/b.mp3", and a null or empty folder gives "b.mp3".
                            final String assetPath = sourceFolder != null && !"".equals(sourceFolder) ? sourceFolder + "/" + fileName
                                    : fileName;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is compressed or absent.
                            final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (final IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            // The fallback shows the info dialog with only the item's own title
                            // and description, posted so the dialog swap runs after this
                            // showDialog call returns.
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoItem = null;

                                        infoTask = null;

                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    }
                    else
                    {
                        final FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else
            {
                // With no item selected, the progress dialog is removed and a toast shown, again
                // posted to run after showDialog.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio107556.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    /**
     * Intent calls methods
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Misc methods
     */
    private boolean hasPhoneService()
    {
        // True unless the device reports no phone radio
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True if the cache holds a file on disk for the given address
    private boolean cachedFileExists(final String uri)
    {
        // Short-circuits on a null cache service or an empty address before building the cache
        // path.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Checks storage, playlist, item and stream type in turn and sends the item with its folder
     * and type to SetRingtoneService; each failure shows its own toast.
     */
    private void setAsRingtone(final int trackNumber, final int ringtoneType)
    {
        // 1. If SDCard not mounted, tell user.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // 2. If playlist is available, try to find item.  Otherwise, tell user we have no playlist.
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackNumber))
                    audioItem = playlist.getItem(trackNumber);

                // 3. If audio item retrieved, check whether it can be used
                if (audioItem != null)
                {
                    // 4. If item is a live stream, it can't be set.  Tell user.
                    if (audioItem.getTrackType().isStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    // 5. OK.  Now can set cellular ringtone if we have a phone service
                    else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds pass even without a phone radio; only the
                        // phone ringtone needs one.
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        // 6. Pass audioItem, its folder and the type to SetRingtoneService for processing
                        intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String ringtoneTypeName(final int ringtoneType)
    {
        String typeString = "";

        // Only the three RingtoneManager types used by the context menu are accepted; any other
        // value throws.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeString;
    }

    /**
     * Builds the share text from the service's track when it has one, else from the local current
     * item, else "listening to" the app name.
     */
    private Intent buildShareIntent()
    {
        String shareString = "";

        // The service branch is taken whenever it has a track, even when it is playing another
        // playlist.
        if (audioService != null && audioService.hasTrack())
        {
            final String trackTitle = audioService.getNowPlayingText();
            // The "no track" string is not shared; for example, "Song" gives the listening_to text
            // with "Song", and a remote item's address is appended after a space.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                shareString = getString(R.string.listening_to, trackTitle);

            final AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote())
            {
                if (shareString.length() > 0)
                    shareString += " ";
                shareString += audioItem.getUri(); // Append the item's address
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
            shareString = buildNowPlayingText(playlist.getCurrentItem());

        // An empty result at this point falls back to the app name.
        if (shareString.length() == 0)
            shareString = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeColor));

        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareString);

        return send;
    }

    /**
     * Formats an item as title plus an optional parenthesised list of artist, album and year, then
     * the address for remote items, and wraps the result in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            nowPlaying = audioItem.getTitle();
            // A titled item comes first; an untitled one falls back to its address alone.
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // For example, title "T" with artist "A" and year "Y" but no album gives "T (A,
                // Y)", and album and year only give "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                        nowPlaying += year;

                    nowPlaying += ")";
                }

                // Append the item's address
                if (audioItem.isRemote())
                {
                    // Remote items get their address after a space, for example "T (A) " followed
                    // by the address.
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.getUri();
                }
            }
            else
            {
                // Filename only
                final String file = audioItem.getUri();
                // An untitled item with no address gives an empty string.
                if (file != null && file.length() > 0)
                    nowPlaying = audioItem.getUri();
                else
                    nowPlaying = "";
            }
        }

        // An item with no text gives an empty string, so callers fall back to the app title.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Implements OnClickListener interface.
     */

    @Override
    public void onClick(final View view)
    {
        // Handles the control buttons and the shuffle and repeat indicator boxes by view id; a
        // null view does nothing.
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands the local playlist to the service before starting it, as
                    // playTrack does, and starts at the playlist's current index or 0 without a
                    // playlist.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.reset();

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.prev)
            {
                // When the service is playing this playlist, Previous and Next are sent to the
                // service; otherwise only the local selection moves and the list is redrawn.
                if (this.isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    // Step back the local Playlist when another Playlist is playing
                    playlist.previous();

                    final BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    // Step forward the local Playlist when another Playlist is playing
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    final BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (id == R.id.indicator_shuffle_box)
            {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows which one is now
                // on.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * UI Helper methods
     */

    private void showRefreshing()
    {
        // With the Refresh item present its action view becomes the spinner; otherwise
        // startProgress records the request for onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }
        else
            startProgress = true;
    }

    private void hideRefreshing()
    {
        // Clearing the action view brings the plain Refresh icon back.
        if (this.refreshMenuItem != null)
            this.refreshMenuItem.setActionView(null);
        startProgress = false;
    }

    private void refreshPlaybackUi()
    {
        // Does nothing unless the service is playing this playlist, so another playlist's track is
        // never shown here.
        if (this.audioService != null && isPlayingPlaylist())
        {
            // Retrieve trackTitle from Service and display it
            if (this.audioService.hasTrack())
            {
                // The title is only written when titleText is null, which onStop and playTrack
                // arrange to force a rewrite.
                if (this.titleText == null)
                    setTrackTitle(this.audioService.getNowPlayingText());

                // -1 again means no position, shown as "0:00".
                final int position = this.audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (this.audioService.isPlaying() && this.timeText != null)
                {
                    // Starts the once-a-second time loop, in place of any loop already running;
                    // timeUpdater stops rescheduling itself when playback stops.
                    this.timeText.removeCallbacks(this.timeUpdater);
                    this.timeText.postDelayed(this.timeUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            // The play and pause buttons follow isPlaying on every refresh, even when there is no
            // track.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The timeout is the largest age in milliseconds a saved playlist may have; 0 is passed from
     * onCreate while track info is being shown.
     */
    private void loadPlaylist(final long timeout)
    {
        // Ask the PlaylistManager to load the saved playlist
        final Intent intent = new Intent("galnotro.brazil.radio.Radio107556.PlaylistManager.action.LOAD", null, this, Radio107556_PlaylistManager.class);
        intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    private void savePlaylist()
    {
        // Ask the PlaylistManager to save the current playlist
        final Intent intent = new Intent("galnotro.brazil.radio.Radio107556.PlaylistManager.action.SAVE", null, this, Radio107556_PlaylistManager.class);
        intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through its static setter before the SAVE request; the
        // intent itself carries only the file name.
        Radio107556_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        // Pause replaces Play only while playing this playlist, so exactly one of the two buttons
        // is visible.
        final boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is made once and reused; each message updates its text and shows it again.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTimeText(final String text)
    {
        // Looked up lazily, so calls before the controls exist, or on layouts without the time
        // view, are ignored.
        if (this.timeText == null)
            this.timeText = (TextView) findViewById(R.id.time_current);

        if (this.timeText != null)
            timeText.setText(text);
    }

    private void setTrackTitle(final String text)
    {
        // statusText is recorded even when the title view is missing, since onSaveInstanceState
        // and the receivers read it.
        this.statusText = text;

        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setText(text);
    }

}
