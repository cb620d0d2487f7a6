/*
 * Keeps an in-memory audio cache map inside an Android service and hands cache work to helper
 * services through intents and broadcasts. onStartCommand turns action intents into saveCache,
 * loadCache, download or deleteCache calls. Each of these starts AudioCacheSaver, AudioCacheLoader
 * or FileDownloader, or runs a FileDeleteTask, and returns before that work finishes. Results come
 * back as broadcasts to three receivers registered in onCreate, which update the map, clear the
 * in-flight state and re-broadcast under AudioCache actions. Switching files runs in order: the
 * current file is saved first, and the requested one is loaded only after the saver reports back.
 */
package galnotro.brazil.radio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>
 * AudioCacheService acts as owner of the AudioCacheMap instance and saves the cache data file upon service destruction.
 * It also maps out functionality to the audio cache and redirects calls to the AudioCacheMap object.
 * </p><p>
 * Status changes from the cache object are broadcast and passed on to the registered status listener.
 * </p>
 *
 * @see AudioCacheMap
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /*
    =========================================================================
    CLASS VARIABLES
    */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The receiver fields also mark registration: onCreate registers a receiver only while its
     * field is null, and onDestroy unregisters and nulls each one so it is never unregistered
     * twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private StatusListener statusListener;

    /**
     * Set when a saver or loader service is started, and cleared by that service's outcome
     * broadcast or in onDestroy.
     */
    private boolean saving, loading;

    /**
     * An empty loadedFilename means no cache file has been loaded yet, so switchCacheFile loads
     * directly instead of saving first. savingFilename and loadingFilename hold the file of the
     * operation in flight ("" when idle), and the receivers ignore broadcasts that name any other
     * file.
     */
    private String loadedFilename = "", savingFilename, loadingFilename;
    /**
     * File to load once the running save of loadedFilename reports back; "" means no switch is
     * waiting.
     */
    private String pendingFilename = "";

    /**
     * Set at construction so the delegating PlaylistLoader methods have a map before onCreate; it
     * is replaced on a LOADED broadcast and nulled in onDestroy.
     */
    private PlaylistLoader cacheMap = new AudioCacheMap();

    private final Handler handler = new Handler();

    /*
    =========================================================================
    CONSTRUCTORS
    */

    public AudioCacheService() {
        super();
    }

    /*
    =========================================================================
    METHODS
    */

    @Override
    public void onCreate() {
        // Initialised with this context before the receivers are registered, since download and
        // deleteCache read CachePreferences.isCacheEnabled.
        CachePreferences.init(this);
        // Instantiate cache object
        if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            // A null map or the shared EMPTY instance is replaced, so the listener below is
            // attached to a map owned by this service.
            cacheMap = new AudioCacheMap();
        }
        // Create and setup status listener
        cacheMap.setStatusListener(new PlaylistLoader.StatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.CacheState status) {
                broadcastStatusChange(filename, status);
                if (statusListener != null) statusListener.onStatusChanged(filename, status);
            }
        });
        // Create downloader broadcast receiver
        if (downloaderReceiver==null) {
            // The actions match the broadcasts FileDownloader sends, and CATEGORY_DEFAULT is added
            // so intents carrying that category still match the filter.
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("galnotro.brazil.radio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("galnotro.brazil.radio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        // Create saver service broadcast receiver
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("galnotro.brazil.radio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("galnotro.brazil.radio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                registerLocalReceiver(saverReceiver, filter);
                // The in-flight save state is reset together with registration, so no leftover
                // filename can trip saveCache's duplicate check.
                saving = false;
                savingFilename = "";
            }
        }
        // Create loader service broadcast receiver
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("galnotro.brazil.radio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("galnotro.brazil.radio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    } //..... end of onCreate method

    /**
     * From API 33 (TIRAMISU) a runtime-registered receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions use the
     * two-argument registration.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each branch compares with equals against a fixed action, so an unrecognised action falls
        // through and only the return below runs.
        final String action = intent.getAction();
        if(action.equals("galnotro.brazil.radio.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("galnotro.brazil.radio.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below uses the same fallback.
            saveCache((filename==null || filename.length()==0) ? "galnotro.brazil.radio_cache.dat" : filename);
        } else if(action.equals("galnotro.brazil.radio.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
            loadCache((filename==null || filename.length()==0) ? "galnotro.brazil.radio_cache.dat" : filename);
        } else if(action.equals("galnotro.brazil.radio.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("galnotro.brazil.radio.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("galnotro.brazil.radio.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("galnotro.brazil.radio.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
            // The AUTOPLAY flag is not acted on here; it is passed along so it reappears in the
            // ALREADY_IN_CACHE or DOWNLOADED broadcast for this URL.
            download(url, overwrite, autoplay);
        } else if(action.equals("galnotro.brazil.radio.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("galnotro.brazil.radio.extra.FROM_URI");
            deleteCache(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return Service.START_NOT_STICKY;
    }

    private void saveCache(String filename) {
        // A save of the file already being saved is dropped. For example, two SAVE_CACHE intents
        // for "x.dat" before the saver answers start only one AudioCacheSaver.
        if(filename==null || filename.length()==0 || cacheMap==null || filename.equals(savingFilename)) return;
        final Intent saver = new Intent(this, AudioCacheSaver.class);
        // The cast requires the map to be an AudioCacheMap; the whole map is parcelled into the
        // intent, so the saver writes the state as it stood at this call.
        saver.putExtra("galnotro.brazil.radio.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        saver.putExtra("galnotro.brazil.radio.extra.FILENAME", filename);
        // The in-flight state is set before startService, so a repeated call arriving meanwhile is
        // caught by the guard above.
        saving = true;
        savingFilename = filename;
        startService(saver);
    }

    final void loadCache(String filename) {
        if(filename==null || filename.length()==0 || cacheMap==null || filename.equals(loadingFilename)) return;
        final Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("galnotro.brazil.radio.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(loader);
        // A load of the pending file satisfies that pending request, so it is cleared here rather
        // than being started a second time after a save.
        if(filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Example: with "a.dat" loaded, switchCacheFile("b.dat") sets pendingFilename to "b.dat" and
     * saves "a.dat"; the SAVED broadcast for "a.dat" then calls loadCache("b.dat"). With nothing
     * loaded, "b.dat" is loaded at once.
     */
    public final void switchCacheFile(String filename) {
        if(filename==null || filename.length()==0) return;
        if(loadedFilename==null || loadedFilename.length()==0) {    // Nothing yet loaded.
            loadCache(filename);
        } else if(!filename.equals(loadedFilename)) {               // Hey... new cache requested!
            pendingFilename = filename;
            // If a save of loadedFilename is already running, saveCache returns early and the
            // pending file waits for that save's broadcast instead.
            saveCache(loadedFilename);                              // Saves current cache, pending file is loaded afterwards
        } else {                                                    // Do nothing.
            // Requesting the file already loaded drops any earlier pending switch, so it is not
            // loaded after a save that is still running.
            pendingFilename = "";
        }
    }


    /**
     * Returns true when the file is already on disk or a download was started. It returns false
     * for a null map, a null or empty URL, or caching disabled in CachePreferences.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        if(cacheMap==null || url==null || url.length()==0) {
            return false;
        } else if(!overwrite && cacheMap.isCached(url)) {
            final String filename = cacheMap.getPath(url);
            if((new File(filename)).exists()) {
                // The file is reported READY and announced with ALREADY_IN_CACHE, carrying the
                // autoplay flag, so no download takes place.
                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", url);
                intent.putExtra("galnotro.brazil.radio.extra.TO_PATH", filename);
                intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Checked after the shortcut, so files already on disk are still reported when caching is
        // disabled; only new downloads are refused.
        if(!CachePreferences.isCacheEnabled()) return false;

        // QUEUED is set before the path is assigned, and the status listener broadcasts it.
        cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

        // Get new unique filename and update cache map with it
        final File cacheDir = new File(cacheMap.getCacheDirectory());
        // The mkdirs result is ignored, because it is also false when the directory already
        // exists.
        cacheDir.mkdirs();
        // The target path is stored in the map before the downloader starts, so getPath and later
        // broadcasts refer to the same destination.
        final String filename = cacheMap.getTargetPath(url);
        cacheMap.setPath(url, filename);

        // Build download request
        final Intent loader = new Intent(this, FileDownloader.class);
        loader.putExtra("galnotro.brazil.radio.extra.FROM_URI", url);
        loader.putExtra("galnotro.brazil.radio.extra.TO_PATH", cacheMap.getPath(url));
        loader.putExtra("galnotro.brazil.radio.extra.ACCEPT_HEADER", "audio/*");
        loader.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", autoplay);
        // The downloader is always sent OVERWRITE false; the method's overwrite parameter only
        // decides whether the cached-file shortcut above is skipped.
        loader.putExtra("galnotro.brazil.radio.extra.OVERWRITE", false);

        // Reject HTML responses
        final ArrayList<String> mimes = new ArrayList<>();
        // FileDownloader receives this list as unacceptable MIME types, so an HTML page served
        // instead of audio is not stored.
        mimes.add("text/html");
        loader.putStringArrayListExtra("galnotro.brazil.radio.extra.UNACCEPTABLE_MIME_TYPES", mimes);

        // Start download service
        startService(loader);

        return true;
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL intent; other statuses, including QUEUED, are left
     * alone. FileDownloader's CANCELLED broadcast later sets the status through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if(cacheMap==null || url==null || url.length()==0) return;
        final CacheItem.CacheState status = cacheMap.getStatus(url);
        if(status==CacheItem.CacheState.QUEUED) {
            // Queued items are left as they are
        } else if(status==CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("galnotro.brazil.radio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", url);
            startService(intent);
        }
    }

    /**
     * Returns false when caching is disabled or the URL is not marked cached. Otherwise it returns
     * true, even before an asynchronous delete has finished; that outcome is reported by a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteCache(final String url) {
        if(cacheMap==null || url==null || url.length()==0 || !CachePreferences.isCacheEnabled()) return false;
        if(!cacheMap.isCached(url)) return false;

        final String path = cacheMap.getPath(url);
        // With no recorded path, true is returned and the map is left untouched.
        if(path==null || path.length()==0) return true;
        final File file = new File(path);
        // The file is already gone, so the entry is reset at once and no DELETED broadcast is
        // sent.
        if(!file.exists()) {
            cacheMap.setCached(url, false);
            cacheMap.setStatus(url, CacheItem.CacheState.READY);
        } else {
            // The file is deleted by FileDeleteTask and the callback may run after onDestroy,
            // which is why it checks the map for null before updating it.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean result) {
                    if(result) {
                        // A service destroyed meanwhile has no map left to update.
                        if(cacheMap!=null) {
                            cacheMap.setCached(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                        }
                        broadcastDeleted(url, path);
                    } else {
                        // A failed delete sends ERROR with the URL as FILE and a message formatted
                        // with the file's path.
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);
        }

        return true;
    }

    /**
     * Like the delegating methods below it, this falls back once onDestroy has nulled the map:
     * getters return "", CacheItem.empty(), CacheState.NONE or false, and setters do nothing.
     */
    @Override
    public final String getCacheDirectory() {
        return cacheMap!=null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String url) {
        return cacheMap!=null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String url) {
        return cacheMap!=null && cacheMap.hasItem(url);
    }

    @Override
    public final boolean isCached(String url) {
        return cacheMap!=null && cacheMap.isCached(url);
    }

    @Override
    public final void setCached(String url, boolean cached) {
        if(cacheMap!=null) cacheMap.setCached(url, cached);
    }

    @Override
    public final void setPriority(String url, int priority) {
        if(cacheMap!=null) cacheMap.setPriority(url, priority);
    }

    @Override
    public final CacheItem.CacheState getStatus(String url) {
        return cacheMap!=null ? cacheMap.getStatus(url) : CacheItem.CacheState.NONE;
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if(cacheMap!=null) cacheMap.setStatus(uri, status);
    }

    @Override
    public final void setStatusAt(String uri, int position, CacheItem.CacheState status) {
        if(cacheMap!=null) cacheMap.setStatusAt(uri, position, status);
    }

    @Override
    public final void setPath(String url, String filename) {
        if(cacheMap!=null) cacheMap.setPath(url, filename);
    }

    @Override
    public final String getPath(String url) {
        return cacheMap!=null ? cacheMap.getPath(url) : "";
    }

    @Override
    public final String getTempPath(String url) {
        return cacheMap!=null ? cacheMap.getTempPath(url) : "";
    }

    @Override
    public final String getTargetPath(String url) {
        return cacheMap!=null ? cacheMap.getTargetPath(url) : "";
    }


    @Override
    public final void setStatusListener(StatusListener listener) {
        // The listener is held by the service, not the map, so it outlives the map being replaced
        // on LOADED. Passing null stops the forwarding.
        statusListener = listener;
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver!=null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // savingFilename is reset before the final saveCache below, so the duplicate guard cannot
        // skip that save even when the same file was being saved.
        if(saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if(loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Save the currently loaded cache
        saveCache(loadedFilename);

        // The saveCache call above must come before cacheMap is nulled, because it parcels the map
        // and returns early on null; its outcome broadcast is not handled, since the receivers are
        // already gone. Detaching the listener stops the map calling back into the destroyed
        // service.
        if(cacheMap!=null) cacheMap.setStatusListener(null);
        cacheMap = null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Downloader broadcast receiver. Handles the broadcasts sent by FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();

            // Every branch ignores URLs the current map has no item for, as can happen after a
            // LOADED broadcast replaced the map the download was queued in. This first check is a
            // plain if, but an action matches at most one string, so only one branch ever runs.
            if("galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("galnotro.brazil.radio.extra.FROM_URI");
                if(url!=null && url.length()>0 && cacheMap.hasItem(url)) {
                    final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(url, filename);
                }
            }
            if("galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("galnotro.brazil.radio.extra.FROM_URI");
                if(url!=null && url.length()>0 && cacheMap.hasItem(url)) {
                    final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.TO_PATH");
                    // A finished download is marked cached. deleteCache resets the flag to
                    // false.
                    cacheMap.setCached(url, true);
                    // DOWNLOADED is re-broadcast with the autoplay flag carried through from the
                    // original download request.
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
                    broadcastDownloaded(url, filename, autoplay);
                }
            } else if("galnotro.brazil.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("galnotro.brazil.radio.extra.FROM_URI");
                if(url!=null && url.length()>0 && cacheMap.hasItem(url)) {
                    // A cancel only updates the status; the listener's STATUS_CHANGE broadcast is
                    // the only notice of it.
                    cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                }
            } else if("galnotro.brazil.radio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("galnotro.brazil.radio.extra.FROM_URI");
                if(url!=null && url.length()>0 && cacheMap.hasItem(url)) {
                    cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                    final String errorMsg = intent.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
                    // Without a message, broadcastError sends an empty FILE extra; otherwise the
                    // message itself is sent as the FILE extra of broadcastErrorForFile.
                    if(errorMsg==null || errorMsg.length()==0) {
                        broadcastError();
                    } else {
                        broadcastErrorForFile(errorMsg);
                    }
                }
            }
        }
    } //..... end of FileDownloaderReceiver class

    /**
     * Saver broadcast receiver. Handles the broadcasts sent by AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();

            if("galnotro.brazil.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
                // Only the outcome of the save in flight counts; a broadcast naming any other file
                // leaves the state as it is.
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFilename = "";
                    // The pending switch continues once the save has finished.
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("galnotro.brazil.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    // The pending load also starts after a cancelled save, so a switch goes ahead
                    // without the current file being written.
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("galnotro.brazil.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    // The pending load also starts after a failed save, so the switch is not
                    // blocked by the error.
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loader broadcast receiver. Handles the broadcasts sent by AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();

            if("galnotro.brazil.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
                // Only the load in flight counts; broadcasts for other files are ignored.
                if(filename!=null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The loaded map replaces the current one wholesale; statuses written to the
                    // previous map are not carried over.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("galnotro.brazil.radio.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFilename)) pendingFilename = "";

                    // Create and setup status listener nested class to implement StatusListener interface.
                    cacheMap.setStatusListener(new PlaylistLoader.StatusListener() {
                        @Override
                        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
                            broadcastStatusChange(filename, status);
                            if (statusListener != null) statusListener.onStatusChanged(filename, status);
                        }
                    });

                    broadcastLoaded(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if("galnotro.brazil.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
                // A cancelled or failed load leaves loadedFilename and the current map unchanged.
                if(filename==null || !filename.equals(loadingFilename)) return;
                broadcastCancelled(filename);
                loading = false;
                loadingFilename = "";
            } else if("galnotro.brazil.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
                if(filename==null || !filename.equals(loadingFilename)) return;
                broadcastError();
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /*
    =========================================================================
    BROADCAST METHODS
    */

    final void broadcastDownloading(String url, String filename) {
        // Each broadcast method sends an app-wide broadcast with CATEGORY_DEFAULT, so it matches
        // filters built like those in onCreate.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", url);
        intent.putExtra("galnotro.brazil.radio.extra.TO_PATH", filename);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filename, boolean autoplay) {
        // The extras mirror FileDownloader's DOWNLOADED broadcast, including the autoplay flag, so
        // listeners can start playback.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", url);
        intent.putExtra("galnotro.brazil.radio.extra.TO_PATH", filename);
        intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String filename, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so receivers must convert it back with
        // CacheItem.CacheState.valueOf.
        intent.putExtra("galnotro.brazil.radio.extra.STATUS", status.name());
        intent.putExtra("galnotro.brazil.radio.extra.FILE", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        // Sent only after the saver confirmed the save for the matching savingFilename.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Sent after the parcelled map has replaced the current one and its listener is attached.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Used for both cancelled saves and cancelled loads; the filename is the only way to tell
        // them apart.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filename) {
        // Carries both the URL and the removed path so listeners can drop either reference.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", url);
        intent.putExtra("galnotro.brazil.radio.extra.TO_PATH", filename);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE tells listeners that the error names no file.
        intent.putExtra("galnotro.brazil.radio.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorForFile(String file) {
        // The FILE extra holds whatever string the caller passes; the downloader receiver passes
        // the error message here.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        // The only error broadcast that sets ERROR_MESSAGE; deleteCache passes the URL as the
        // file.
        final Intent intent = new Intent();
        intent.setAction("galnotro.brazil.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("galnotro.brazil.radio.extra.FILE", file);
        sendBroadcast(intent);
    }

}
