/*
 * Keeps a map of cached audio items keyed by source URI, starts downloads for items that are
 * missing, and saves and loads that map through helper services, passing their results on as local
 * broadcasts. Work arrives through onStartCommand actions or through the AudioCacheManager methods
 * on a bound instance. onCreate registers four receivers that handle replies from FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Status changes in the current map go
 * through itemStatusChanged, which stamps lastChangeTime, and saves compare that stamp with
 * lastSaveTime. Foreground state follows activeDownloadCount: download() raises it, and each
 * counted result lowers it, saving and leaving the foreground when it reaches zero.
 */
package com.sylario.indianlove;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements AudioCacheManager {
    /**
     * Given to each map this service creates or adopts, so that a deletion the map performs is
     * reported as a DELETED broadcast or as an error message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, success) -> {
        if(success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            // The error text comes from a string resource, formatted with the path that could not
            // be deleted.
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    LocalBroadcastManager broadcastManager;
    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this
     * line; otherwise this first map would receive null. A second map can replace this one in
     * onCreate, switchCache or a merge load.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The file name the current map is saved under. startSaver rejects an empty name, so an empty
     * value means nothing is saved. It is also compared with the AUDIO_CACHE_FILENAME extra of
     * downloader broadcasts to tell whether an event belongs to this map.
     */
    String currentFileName = "";
    /**
     * Static, so it outlives one service instance. It stays null until the first putCacheMap with
     * a non-empty key creates it. It is a ConcurrentHashMap because other components can read it
     * by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Milliseconds of the last status change or completed load; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED reply arrives for savingFileName. Both stamps start at 0, so nothing
     * counts as unsaved until the first change.
     */
    private long lastSaveTime;
    /**
     * URIs handed to FileDownloader or reported as DOWNLOADING. It is created lazily and set back
     * to null when the last entry is removed, so every reader must allow null.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight, or empty if none. Saver replies are accepted only for this name,
     * and a second save of the same name is refused while it is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty if none. loadCache refuses to start a second load of
     * this name, and CANCELLED and ERROR replies are matched against it.
     */
    private String loadingFileName;
    /**
     * When it is non-empty at the time a save reply arrives, that load is started and this field
     * is cleared, so a load can wait for a save to finish.
     */
    private String pendingLoadFileName = "";
    /**
     * This count goes up once for each download that download() starts. It goes
     * down on DOWNLOADED, CANCELLED or ERROR for downloads that are pending or that belong to the
     * current map. It is clamped at 0 because those events can arrive for downloads that were
     * never counted. When it reaches 0, the map is saved and the service leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * If set, it is told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener statusListener;

    /**
     * Each receiver field is null while not registered. onCreate registers a receiver only if its
     * field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so progress updates and the foreground notification share one
     * builder and keep whatever fields the last call set.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles the four command actions by name. SET_ITEM and any other action do nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests are waiting.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.sylario.indianlove.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sylario.indianlove.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sylario.indianlove.extra.AUTOPLAY", false);
            PendingIntent intentOnFinish
                    = intent.getParcelableExtra("com.sylario.indianlove.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, intentOnFinish);
        } else if(action.equals("com.sylario.indianlove.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
            deleteItem(fromUri);
        } else if(action.equals("com.sylario.indianlove.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty, the
            // name stays empty or null and startSaver ignores the request.
            if((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.sylario.indianlove.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. For example, lastChangeTime 5000 and lastSaveTime 7000 means the save is
            // skipped.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.sylario.indianlove.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // loadCache ignores an empty name and a name that is already loading, so repeating
            // this action while a load is running starts nothing new.
            loadCache(filename);
        } else if(action.equals("com.sylario.indianlove.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this instance.
        return new ServiceBinder<>(this);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind again, when clients
        // bind after all of them had unbound.
        return true;
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Order matters here: the broadcast manager must exist before the receivers are registered,
     * and the listener must be attached to the current map before any status change happens.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a notification must name an existing channel, and the builder uses
        // "audio_cache". The channel is low importance, hidden on the lock screen, and shows no
        // badge, light or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
        // Replaces a null map, or the shared EMPTY map, with a fresh one so the next line has a
        // real map to attach the listener to.
        if(audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Without this listener, status changes would not update lastChangeTime, so
        // hasUnsavedChanges would stay false and saveIfChanged would never save.
        audioCacheMap.statusListener = internalStatusListener;

        // One receiver covers all five downloader events; its onReceive branches on the action.
        if(downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(
                    "com.sylario.indianlove.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.sylario.indianlove.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.sylario.indianlove.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.sylario.indianlove.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.sylario.indianlove.FileDownloader.broadcast.ERROR");
            // A filter matches an intent only if it lists every category the intent carries. The
            // replies built by createReply carry CATEGORY_DEFAULT, so they would not be delivered
            // without this category.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.sylario.indianlove.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.sylario.indianlove.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.sylario.indianlove.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Clearing the name here means a reply left over from an earlier instance cannot
                // match a save.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.sylario.indianlove.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.sylario.indianlove.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.sylario.indianlove.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.sylario.indianlove.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Likewise, no stale loader reply can match until loadCache sets a name.
                loadingFileName = "";
            }
        }

        // Receives replies from AudioCacheUpdater, which marks downloads in maps other than the
        // current one.
        if(updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.sylario.indianlove.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.sylario.indianlove.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.sylario.indianlove.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The receivers are removed first so that no reply changes state during teardown. The save
     * runs next, while audioCacheMap is still set, and the listeners are detached last.
     */
    public void onDestroy() {
        if(downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must come before audioCacheMap is nulled. saveCache hands the current map to
        // startSaver, which rejects a null map.
        saveIfChanged();

        // The map can stay reachable in the static cacheMaps. Detaching both listeners stops it
        // from calling back into this destroyed service.
        if(audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;

        super.onDestroy();
    }

    /**
     * Used only from onCreate onward, so it does not matter that it is declared after the field
     * that builds the first map.
     */
    private CacheStatusListener internalStatusListener = this::itemStatusChanged;

    /**
     * Adding a URI that is already present has no effect, because the collection is a set.
     */
    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
           pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each call counts one more active download. Reusing the same notification id means repeated
     * calls update one foreground notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void itemStatusChanged(String fromUri, CacheItem.CacheStatus status) {
        // The time is stamped before anything is notified, so any save that a listener triggers
        // already sees the change as unsaved.
        lastChangeTime = System.currentTimeMillis();
        {
            Intent intent = new Intent();
            intent.setAction("com.sylario.indianlove.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name; receivers can turn it back with
            // CacheStatus.valueOf.
            intent.putExtra("com.sylario.indianlove.extra.STATUS", status.name());
            intent.putExtra("com.sylario.indianlove.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
        }
        if(statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Stores the map under its file name. A null or empty key is ignored, and a null value removes
     * the key; for example, putCacheMap("a", null) drops "a".
     */
    public static void putCacheMap(String key, AudioCacheMap val) {
        if(key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (val != null) {
                    cacheMaps.put(key, val);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key, before any map has been stored, or when the name is
        // unknown.
        return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    /**
     * Later calls return the same builder, so text or progress set by one caller stays until
     * another call overwrites it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on only if the download was started for
     * the current file name, or if the current map already holds the URI. This check keeps events
     * from other maps from changing this map.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.sylario.indianlove.extra.AUDIO_CACHE_FILENAME");
            // Compared at receive time, so if switchCache has changed currentFileName since the
            // download began, this is false and only containsItem can admit the event.
            boolean belongsToCurrentCacheMap
                    = (filename != null && filename.equals(currentFileName));
            // DOWNLOADING is tested in its own if and the other actions in an else-if chain. The
            // action is a single value, so at most one branch runs.
            if ("com.sylario.indianlove.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The downloaded file must be either in the current map
                    // or queued for download by the current map.
                    if(belongsToCurrentCacheMap || audioCacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.sylario.indianlove.extra.TO_PATH");
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI here lets the later DOWNLOADED, CANCELLED or ERROR
                        // event lower the count, and it makes download() return early for this
                        // URI.
                        addPendingDownload(fromUri);
                        Intent internalIntent = new Intent();
                        internalIntent.setAction("com.sylario.indianlove.AudioCache.broadcast.DOWNLOADING");
                        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        internalIntent.putExtra("com.sylario.indianlove.extra.FROM_URI", fromUri);
                        internalIntent.putExtra("com.sylario.indianlove.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(internalIntent);
                    }
                }
            }
            if ("com.sylario.indianlove.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(belongsToCurrentCacheMap || audioCacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.sylario.indianlove.extra.TO_PATH");
                        // The status change comes after the downloaded flag, and it stamps
                        // lastChangeTime through the listener. That is what makes the
                        // saveIfChanged below actually save the flag.
                        audioCacheMap.setItemDownloaded(fromUri, true);
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.sylario.indianlove.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentOnFinish
                                    = intent.getParcelableExtra("com.sylario.indianlove.extra.AUTOPLAY_INTENT");
                            // If the owner of the PendingIntent has cancelled it, send throws
                            // CanceledException; the exception is ignored and nothing is played.
                            if (intentOnFinish != null) {
                                try {
                                    intentOnFinish.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // This must be worked out before the URI is removed from pendingDownloads,
                        // because isPendingDownload reads that set.
                        boolean updateActiveDownloadCount = (belongsToCurrentCacheMap
                                || isPendingDownload(fromUri));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(updateActiveDownloadCount) {
                            --activeDownloadCount;
                            // Example: one active download gives 1 to 0, which saves and removes
                            // the notification. An event that was never counted gives 0 to -1,
                            // which is clamped back to 0.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For an event that belongs to another map, the item is handed to
                    // AudioCacheUpdater with the downloader's extras plus the map name, key and
                    // path. This also runs when the current map holds the URI, because the named
                    // file must be updated as well.
                    if (!belongsToCurrentCacheMap) {
                        // Let the AudioCacheUpdater task update the cache.
                        String path = intent.getStringExtra("com.sylario.indianlove.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.sylario.indianlove.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if(intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.sylario.indianlove.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.sylario.indianlove.extra.KEY", fromUri);
                            updateIntent.putExtra("com.sylario.indianlove.extra.PATH", path);
                            // Starting a service from the background needs startForegroundService
                            // on API 26 and later, and the started service must then call
                            // startForeground within the system time limit.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent
                            );
                        }
                    }
                }
            } else if ("com.sylario.indianlove.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(belongsToCurrentCacheMap || audioCacheMap.containsItem(fromUri)) {
                        // Both values default to 0 when the extra is missing.
                        long bytesCopied = intent
                                .getLongExtra("com.sylario.indianlove.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent
                                .getLongExtra("com.sylario.indianlove.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.sylario.indianlove.extra.TO_PATH");
                        String fname = "";
                        if(toPath != null) {
                            fname = toPath;
                            // Keeps only the last path segment for the notification text, trying
                            // '/' first and then '\\'. For example, "/cache/a.mp3" becomes
                            // "a.mp3", and a path with neither separator is shown whole.
                            int pos = fname.lastIndexOf('/');
                            if(pos < 0) {
                                pos = fname.lastIndexOf('\\');
                            }
                            if(pos >= 0) {
                                fname = fname.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(fname)
                                .setProgress((int) totalBytes, (int) bytesCopied, false)
                                .build();
                        // Notifying with the id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.sylario.indianlove.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The downloaded file must be either in the current map
                // or queued for download by the current map.
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(belongsToCurrentCacheMap || audioCacheMap.containsItem(fromUri)) {
                        // The bookkeeping is the same as for DOWNLOADED, but without the file
                        // flag, autoplay or updater handoff.
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean updateActiveDownloadCount = (belongsToCurrentCacheMap
                                || isPendingDownload(fromUri));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(updateActiveDownloadCount) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.sylario.indianlove.FileDownloader.broadcast.ERROR".equals(action)) {
                // The downloaded file must be either in the current map
                // or queued for download by the current map.
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(belongsToCurrentCacheMap || audioCacheMap.containsItem(fromUri)) {
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.sylario.indianlove.extra.ERROR_MESSAGE");
                        // The downloader's message goes out in the FILE extra of the ERROR
                        // broadcast. If there is no message, broadcastError sends an empty FILE
                        // instead.
                        if(message != null && message.length() > 0) {
                            Intent internalIntent = new Intent();
                            internalIntent.setAction("com.sylario.indianlove.AudioCache.broadcast.ERROR");
                            internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            internalIntent.putExtra("com.sylario.indianlove.extra.FILE", message);
                            broadcastManager.sendBroadcast(internalIntent);
                        } else {
                            broadcastError();
                        }
                        boolean updateActiveDownloadCount = (belongsToCurrentCacheMap
                                || isPendingDownload(fromUri));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(updateActiveDownloadCount) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only replies whose FILENAME equals savingFileName and then clears it, so that
     * another save of that name can start and a waiting load can run.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.sylario.indianlove.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // Stamped when the reply arrives. With a change at 1000 and this reply at
                    // 1500, hasUnsavedChanges turns false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    {
                        Intent internalIntent = new Intent();
                        internalIntent.setAction("com.sylario.indianlove.AudioCache.broadcast.SAVED");
                        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        internalIntent.putExtra("com.sylario.indianlove.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(internalIntent);
                    }
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if("com.sylario.indianlove.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if("com.sylario.indianlove.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. These lower the active count only for URIs that are still
     * pending in this service, because only those were counted here.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.sylario.indianlove.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.sylario.indianlove.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sylario.indianlove.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentOnFinish
                                = intent.getParcelableExtra("com.sylario.indianlove.extra.AUTOPLAY_INTENT");
                        if (intentOnFinish != null) {
                            try {
                                intentOnFinish.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    // This must be checked before the URI is removed from pendingDownloads below.
                    boolean updateActiveDownloadCount = isPendingDownload(fromUri);
                    if(updateActiveDownloadCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Even when the URI was not counted, listeners still learn that the file
                        // exists at the path.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if("com.sylario.indianlove.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates only release the count; no broadcast is sent for
                // them.
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isPendingDownload(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.sylario.indianlove.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isPendingDownload(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED reply either merges a named map into the current one and deletes its file,
            // or, for the current file name alone, makes the loaded map current.
            if("com.sylario.indianlove.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sylario.indianlove.extra.MERGE_AND_DELETE", false);
                    boolean loaded = mergeAndDelete;
                    if (mergeAndDelete) {
                        loaded = false;
                        if (filename.length() > 0) {
                            // A merge needs a different file than the current one and a map
                            // already registered under that name. If either is missing, nothing is
                            // adopted and no LOADED broadcast is sent.
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    loaded = true;
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = internalStatusListener;
                                        if (map != audioCacheMap && audioCacheMap != null) {
                                            // The current map's items are merged into the loaded
                                            // map, and the loaded map then becomes current and is
                                            // registered under currentFileName.
                                            map.merge(audioCacheMap);
                                        }
                                        audioCacheMap = map;
                                        putCacheMap(currentFileName, audioCacheMap);
                                    }
                                    File file = getFileStreamPath(filename);
                                    String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The file's contents now live in the merged map, so the
                                        // file is deleted. The result is ignored.
                                        new FileDeleteTask(success -> {}).execute(filePath);
                                    }
                                    // Recorded so the merged file is known to be gone; see
                                    // markNotFound.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        // This removal does not touch the new entry, because
                                        // filename differs from currentFileName, which was checked
                                        // above.
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        loaded = true;
                        // When no map is registered under the name, switchCache calls loadCache
                        // again. That call does nothing, because loadingFileName still equals this
                        // name until it is cleared below.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                    }
                    if (loaded) {
                        // A load counts as a change, so the merged or switched map is written at
                        // the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Merge loads leave loadingFileName unchanged; only a direct load of the
                        // current file clears it.
                        if (!mergeAndDelete) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.sylario.indianlove.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if("com.sylario.indianlove.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sylario.indianlove.extra.MERGE_AND_DELETE", false);
                // For a merge, the missing file is recorded regardless of loadingFileName. For a
                // direct load, only the load in flight is reported as an error and released.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if("com.sylario.indianlove.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sylario.indianlove.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not broadcast, and they leave loadingFileName as it
                // is.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Writes true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; for example, "x.cache" becomes key "notfound_x.cache". A null or empty name
     * writes nothing, and apply saves in the background.
     */
    private static void markNotFound(Context context, String filename) {
        String preferenceName = "AudioCacheService";
        if(filename != null && filename.length() > 0) {
            SharedPreferences.Editor editor = null;
            SharedPreferences prefs = context.getSharedPreferences(preferenceName, MODE_PRIVATE);
            if(prefs != null) {
                editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_"
                            + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * @return A local broadcast with the given action that carries the extras of the request that
     * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater answers with it.
     */
    static Intent createReply(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The receivers above read request extras such as FROM_URI, FILENAME, KEY and
        // AUTOPLAY_INTENT from replies; copying all the request's extras carries them back.
        reply.putExtras(request);
        return reply;
    }

    /**
     * Tells listeners that a map was loaded or merged under this file name.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sylario.indianlove.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylario.indianlove.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, so a listener cannot tell from this broadcast
     * which of the two was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sylario.indianlove.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylario.indianlove.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for the current map's downloads and for updater replies alike, with the source URI and
     * the local path.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sylario.indianlove.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylario.indianlove.extra.FROM_URI", fromUri);
        intent.putExtra("com.sylario.indianlove.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sylario.indianlove.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylario.indianlove.extra.FROM_URI", fromUri);
        intent.putExtra("com.sylario.indianlove.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file already exists locally and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sylario.indianlove.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylario.indianlove.extra.FROM_URI", fromUri);
        intent.putExtra("com.sylario.indianlove.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sylario.indianlove.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylario.indianlove.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the URI or file and a readable message.
     */
    void broadcastErrorMessage(String fileOrUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sylario.indianlove.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylario.indianlove.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sylario.indianlove.extra.FILE", fileOrUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under filename the current one. If none is registered, a fresh
     * empty map is created, registered and a load requested, and the mergeWithExisting flag is not
     * used. currentFileName is updated last in both cases.
     */
    void switchCache(String filename, boolean mergeWithExisting) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            audioCacheMap.statusListener = internalStatusListener;
            putCacheMap(filename, audioCacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            // The old map's items go into the adopted map only when asked, and never when the two
            // are the same object.
            if(mergeWithExisting && audioCacheMap != null && map != audioCacheMap) {
                map.merge(audioCacheMap);
            }
            audioCacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Refuses an empty name and the name already loading. loadingFileName is set before the loader
     * starts, so that its reply can be matched.
     */
    void loadCache(String filename) {
        if(filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sylario.indianlove.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // If this was the deferred load, it is no longer deferred.
            if(filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Tolerates a null set and a null URI, and returns false for both.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private boolean hasUnsavedChanges() {
         // A save is needed only when the last change is strictly newer; equal stamps count as
         // saved.
         return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName, so this does nothing while that name is empty.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    void saveCache(String filename) {
        startSaver(filename, audioCacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A second save of the name already being saved is dropped until its reply clears
        // savingFileName. A different name starts at once and takes over savingFileName, so
        // replies for the earlier name no longer match.
        if(filename != null && filename.length() > 0
                && cacheMap != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the name, so the map is registered under that name
            // before the saver starts.
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.sylario.indianlove.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // ---- AudioCacheManager ----

    static int getDefaultCacheSize() {
        // Passed as the first constructor argument of each AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Without a map, which is the case after onDestroy, nothing counts as cached.
     */
    public boolean isCached(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(fromUri);
        }
        return false;
    }

    public boolean containsItem(String fromUri) {
        if(audioCacheMap != null) {
            return audioCacheMap.containsItem(fromUri);
        }
        return false;
    }

    /**
     * Checks run in order: a pending URI returns true without new work; an existing cached file
     * returns READY and ALREADY_IN_CACHE; otherwise, if a network is available, the download
     * starts. Returns false for an empty URI, a missing map or no network.
     */
    public boolean download(String fromUri, boolean overwrite,
                                boolean autoplay, PendingIntent intentOnFinish) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If the map lists the item but its file is gone, this shortcut is skipped and the
            // file is downloaded again.
            if(!overwrite && audioCacheMap.isCached(fromUri)) {
                String toPath = audioCacheMap.getCachePath(fromUri);
                File file = new File(toPath);
                if(file.exists()) {
                    audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Shown and counted only for a download that starts, since only its result
                // lowers the count again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(audioCacheMap.getCacheDirectory());
                // The result is ignored; the call also succeeds when the directory already exists.
                dir.mkdirs();

                String ext = audioCacheMap.getExtension(fromUri);
                // The extension is stored on the item before getCachePath is called below to build
                // TO_PATH.
                audioCacheMap.setExtension(fromUri, ext);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sylario.indianlove.extra.FROM_URI", fromUri);
                intent.putExtra("com.sylario.indianlove.extra.TO_PATH", audioCacheMap.getCachePath(fromUri));
                intent.putExtra("com.sylario.indianlove.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sylario.indianlove.extra.AUTOPLAY", autoplay);
                // Records which map started the download, so its receiver can test it against
                // currentFileName later.
                intent.putExtra("com.sylario.indianlove.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.sylario.indianlove.extra.TIMESTAMP", System.currentTimeMillis());
                if(intentOnFinish != null) {
                    intent.putExtra("com.sylario.indianlove.extra.AUTOPLAY_INTENT", intentOnFinish);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the already-cached shortcut above is skipped.
                intent.putExtra("com.sylario.indianlove.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                // Replies of this type are listed as unacceptable for the download.
                intent.putStringArrayListExtra("com.sylario.indianlove.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);
                // Once recorded, repeated calls for this URI return true at the first check until
                // a result removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public boolean requestDownload(String fromUri) {
        // A plain download: the cached file is reused if present, with no autoplay and no
        // callback.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true for any cached item with a path, even though an existing file is deleted later
     * and its result arrives through the callback.
     */
    public boolean deleteItem(final String fromUri) {
        if (audioCacheMap != null && fromUri != null
                && fromUri.length() > 0
                && audioCacheMap.isCached(fromUri)) {
            String path = audioCacheMap.getCachePath(fromUri);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(success -> {
                        if(success) {
                            // On success, the item stays in the map but is marked not downloaded
                            // and READY.
                            audioCacheMap.setItemDownloaded(fromUri, false);
                            audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the item is reset at once without a delete
                    // task.
                    audioCacheMap.setItemDownloaded(fromUri, false);
                    audioCacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public CacheItem getItem(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(fromUri);
        }
        // Without a map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public void setItemProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (audioCacheMap != null) {
            // Like the setters below, this does nothing when there is no map.
            audioCacheMap.setItemProgress(fromUri, progress, status);
        }
    }

    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemStatus(fromUri, status);
        }
    }

    public void setItemSize(String fromUri, int size) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemSize(fromUri, size);
        }
    }

    public void setItemDownloaded(String fromUri, boolean downloaded) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemDownloaded(fromUri, downloaded);
        }
    }

    public String getCachePath(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getCachePath(fromUri);
        }
        // Like the other getters below, returns an empty string rather than null when there is no
        // map.
        return "";
    }

    public String getCacheFileName(String fromUri) {
        if(audioCacheMap != null) {
            return audioCacheMap.getCacheFileName(fromUri);
        }
        return "";
    }

    public String getCacheDirectory() {
        if(audioCacheMap != null) {
            return audioCacheMap.getCacheDirectory();
        }
        return "";
    }

}
