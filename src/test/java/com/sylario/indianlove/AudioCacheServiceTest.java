/*
 * Runs AudioCacheService and the workers it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) end to end under Robolectric, against a local HTTP server
 * that answers each path with a short text body. Every local broadcast of the service is recorded,
 * so a test can check the order of action names. Started workers don't run by themselves: run
 * takes them from the application's started-service queue, calls onHandleIntent, then idles the
 * main looper so posted work and broadcasts are delivered. Each test first installs a new empty
 * cache map under its own file name through useCache.
 */
package com.sylario.indianlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra names are built by joining these prefixes with short names, so they must
     * match what the service puts on its intents.
     */
    private static final String PREFIX = "com.sylario.indianlove.AudioCache.";
    private static final String EXTRA = "com.sylario.indianlove.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(
            Context.NOTIFICATION_SERVICE);
    /**
     * Each recorded broadcast in arrival order; tests mostly read the last or the second-to-last
     * one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    // Starts a new LocalBroadcastManager, since the static one keeps the receivers of the
    // services of earlier tests, and collects its broadcasts of the given actions.
    static void collectLocalBroadcasts(Context context, List<Intent> into, String prefix,
                                       String... names) throws Exception {
        // Setting the static field to null makes the next getInstance build a new manager, which
        // depends on the support library keeping its singleton in a field named mInstance.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // A filter rejects an intent that carries a category it lacks, so the default category is
        // added to let intents carrying it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    @Before
    public void setUp() throws Exception {
        // Done before the service is built below, so the service's sends go to a manager that has
        // only this receiver on it.
        collectLocalBroadcasts(app, broadcasts, PREFIX + "broadcast.", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE");
        // Runs each FileDeleteTask on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which uri reads back. A path ending in .html
        // is served as text/html and a path starting with /missing gets 404, which gives the
        // failure test its two failure kinds; any other path is audio/mpeg.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the words audio of and the path, so /song.mp3 gives a body of 18 bytes.
            byte[] body = ("audio of " + path).getBytes();
            exchange.getResponseHeaders().add("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only create is run here; every test then sends its own start intents through the
        // controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Makes the map registered under filename the current one, with no load.
    private AudioCacheMap useCache(String filename, int maxItems) {
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        // The map is registered under the file name before the switch, so the switch finds it, and
        // returning it lets a test seed items or later check which map an update reached.
        AudioCacheService.putCacheMap(filename, map);
        service.switchCache(filename, false);
        return map;
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + extra, value);
        // onStartCommand runs at once on the test thread; the idle after it delivers what the
        // service posted to the main looper, local broadcasts among them.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays Android's part: runs the next service of that type that was started, as its worker
    // thread would.
    private Intent run(Class<? extends android.app.Service> type) throws Exception {
        Intent intent;
        // Starts of other types are thrown away while the loop passes them, so a later run for
        // that type will not find them.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // A new instance is built from the intent, and onHandleIntent is called by reflection
        // because it is protected, so the worker's job runs on the test thread before run returns.
        Object started = Robolectric.buildService(type, intent).create().get();
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(started, intent);
        idle();
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Cuts off the shared prefix, so tests compare short names such as DOWNLOADED.
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    /**
     * The AUTOPLAY flag is true only when a PendingIntent is passed. Only the FileDownloader the
     * service started is run here; tests that need the saver or updater run it themselves.
     */
    private void download(String fromUri, PendingIntent autoplay) throws Exception {
        controller.withIntent(new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay))
                .startCommand(0, 1);
        run(FileDownloader.class);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesTheCache() throws Exception {
        useCache("download.json", 10);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // Each FileDownloader progress broadcast is a cue to read the progress value that the
        // download notification shows right then.
        List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.sylario.indianlove.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        String fromUri = uri("/song.mp3");
        download(fromUri, autoplay);

        File file = new File(service.getCachePath(fromUri));
        assertEquals("audio of /song.mp3", new String(Files.readAllBytes(file.toPath())));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(fromUri).status);
        assertTrue(service.isCached(fromUri));
        assertTrue(actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        // The last progress shown must equal the file's size in bytes, 18 for the body of
        // /song.mp3.
        assertEquals((int) file.length(), (int) progress.get(progress.size() - 1));
        // The autoplay PendingIntent is a broadcast, so sending it shows up as the first broadcast
        // intent of the application.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The save runs in its own worker that the download started, so SAVED only turns up after
        // this run.
        run(AudioCacheSaver.class);
        assertTrue(actions().contains("SAVED"));
        assertTrue(AudioCacheLoader.load(app, "download.json").isCached(fromUri));
    }

    @Test
    public void downloadOfACachedFileGivesAlreadyInCache() throws Exception {
        useCache("again.json", 10);
        String fromUri = uri("/again.mp3");
        download(fromUri, null);
        // Sent with start rather than download, since for a URI already in the cache no
        // FileDownloader is started for run to find.
        start("DOWNLOAD", "FROM_URI", fromUri);
        assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
        // No download runs, so the download notification is not left showing.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedDownloadGivesAnErrorAndNoFile() throws Exception {
        useCache("failed.json", 10);
        // broadcasts is cleared on each pass so that the ERROR check sees only that path's
        // broadcasts.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            broadcasts.clear();
            String fromUri = uri(path);
            download(fromUri, null);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(fromUri).status);
            assertTrue(actions().contains("ERROR"));
            assertFalse(new File(service.getCachePath(fromUri)).exists());
            assertFalse(service.isCached(fromUri));
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        useCache("delete.json", 10);
        String fromUri = uri("/deleted.mp3");
        download(fromUri, null);
        File file = new File(service.getCachePath(fromUri));
        assertTrue(file.exists());

        // DELETE goes through a FileDeleteTask, which the executor set in setUp runs inline, so
        // the file is gone by the time start returns.
        start("DELETE", "FROM_URI", fromUri);
        assertFalse(file.exists());
        assertEquals("DELETED", actions().get(actions().size() - 1));
        assertFalse(service.isCached(fromUri));
    }

    @Test
    public void boundServiceTellsAndSetsItemState() {
        // Binding returns the ServiceBinder that hands over the service itself, used here through
        // the AudioCacheManager type with no download and no cache file.
        @SuppressWarnings("unchecked")
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent()))
                .getService();
        String fromUri = "http://example.org/a/song.ogg?x=1";
        assertFalse(manager.containsItem(fromUri));
        manager.setItemProgress(fromUri, 40, CacheItem.CacheStatus.DOWNLOADING);
        manager.setItemSize(fromUri, 1000);
        manager.setItemDownloaded(fromUri, true);
        // Delivers the STATUS_CHANGE broadcasts the setters posted.
        idle();

        CacheItem item = manager.getItem(fromUri);
        assertEquals(40, item.progress);
        assertEquals(1000, item.size);
        assertTrue(manager.containsItem(fromUri) && manager.isCached(fromUri));
        // The extension comes from the URI's path with the query left out, and the cache path is
        // that file name resolved against the cache directory.
        assertTrue(manager.getCacheFileName(fromUri).endsWith(".ogg"));
        assertEquals(new File(manager.getCacheDirectory(), manager.getCacheFileName(fromUri)).getPath(),
                manager.getCachePath(fromUri));
        // The last broadcast still reports DOWNLOADING, the status set by setItemProgress,
        // although size and the downloaded flag were set after it.
        Intent change = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.STATUS_CHANGE", change.getAction());
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(fromUri, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        // With room for only two items, downloading first and then second and reading first again
        // with getItem leaves second as the least recently used item.
        useCache("full.json", 2);
        String first = uri("/first.mp3");
        String second = uri("/second.mp3");
        download(first, null);
        download(second, null);
        File firstFile = new File(service.getCachePath(first));
        File secondFile = new File(service.getCachePath(second));
        service.getItem(first);

        // Adding a third item overflows the map, so second is dropped and its file deleted.
        service.setItemStatus(uri("/third.mp3"), CacheItem.CacheStatus.QUEUED);
        idle();
        assertFalse(secondFile.exists());
        assertFalse(service.containsItem(second));
        assertTrue(service.containsItem(first));
        // The DELETED broadcast is second to last, since one more broadcast follows it.
        Intent deleted = broadcasts.get(broadcasts.size() - 2);
        assertEquals(PREFIX + "broadcast.DELETED", deleted.getAction());
        assertEquals(second, deleted.getStringExtra(EXTRA + "FROM_URI"));

        // A file that can't be deleted gives an error with its path.
        firstFile.delete();
        // A directory with content under the file's name can't be removed by File.delete; adding
        // fourth then drops first, the least recently used item, and its delete fails.
        assertTrue(new File(firstFile, "inside").mkdirs());
        service.setItemStatus(uri("/fourth.mp3"), CacheItem.CacheStatus.QUEUED);
        idle();
        // The error extra is the unable_to_delete_file string formatted with the absolute path.
        assertEquals(app.getString(R.string.unable_to_delete_file, firstFile.getAbsolutePath()),
                broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheLoadsBackWhenSwitchedTo() throws Exception {
        useCache("saved.json", 10).setItemDownloaded("http://example.org/kept.mp3", true);
        // SAVE_CACHE only starts an AudioCacheSaver; the file is written when run calls it.
        start("SAVE_CACHE", "FILENAME", "saved.json");
        run(AudioCacheSaver.class);
        assertEquals("SAVED", actions().get(actions().size() - 1));

        // With the registered map cleared, switching to the file leaves the item uncached until
        // the AudioCacheLoader started by the switch has run.
        AudioCacheService.putCacheMap("saved.json", null);
        service.switchCache("saved.json", false);
        assertFalse(service.isCached("http://example.org/kept.mp3"));
        run(AudioCacheLoader.class);
        assertEquals("LOADED", actions().get(actions().size() - 1));
        assertTrue(service.isCached("http://example.org/kept.mp3"));
    }

    @Test
    public void loadOfAMissingFileGivesAnError() throws Exception {
        // Nothing was ever saved as missing.json, so the load ends in an ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "missing.json");
        run(AudioCacheLoader.class);
        assertEquals("ERROR", actions().get(actions().size() - 1));
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFilesItems() throws Exception {
        useCache("current.json", 10).setItemDownloaded("http://example.org/current.mp3", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemDownloaded("http://example.org/other.mp3", true);
        // The other map is written straight to other.json without going through the service.
        AudioCacheSaver.save(app, "other.json", other);

        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // MERGE_AND_DELETE makes the loader merge the file into the current map rather than
        // replace it, then delete the file and set a notfound flag for its name in the service's
        // preferences.
        app.startService(merge);
        run(AudioCacheLoader.class);
        assertEquals("LOADED", actions().get(actions().size() - 1));
        assertTrue(service.isCached("http://example.org/current.mp3"));
        assertTrue(service.isCached("http://example.org/other.mp3"));
        assertFalse(app.getFileStreamPath("other.json").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.json", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedThere() throws Exception {
        AudioCacheMap earlier = useCache("earlier.json", 10);
        String fromUri = uri("/earlier.mp3");
        // The download is asked for while earlier.json is current, and later.json is switched in
        // before the downloader runs.
        controller.withIntent(new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri))
                .startCommand(0, 1);
        useCache("later.json", 10);
        run(FileDownloader.class);
        // The result goes through an AudioCacheUpdater with SET_DOWNLOADED to the earlier map and
        // to its saved file; the current map gets no item, though the file lies at the path the
        // service gives for the URI.
        Intent update = run(AudioCacheUpdater.class);

        assertEquals("com.sylario.indianlove.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertTrue(earlier.isCached(fromUri));
        assertTrue(AudioCacheLoader.load(app, "earlier.json").isCached(fromUri));
        assertFalse(service.containsItem(fromUri));
        assertTrue(new File(service.getCachePath(fromUri)).exists());
        assertEquals("DOWNLOADED", actions().get(actions().size() - 1));
    }

    @Test
    public void destroyWithUnsavedChangesSavesTheCache() {
        useCache("destroyed.json", 10);
        // Changing an item without saving and then destroying the service makes it start an
        // AudioCacheSaver for the current file name.
        service.setItemStatus("http://example.org/changed.mp3", CacheItem.CacheStatus.READY);
        controller.destroy();
        Intent saver = shadowOf(app).getNextStartedService();
        assertNotNull(saver);
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("destroyed.json", saver.getStringExtra(EXTRA + "FILENAME"));
    }
}
