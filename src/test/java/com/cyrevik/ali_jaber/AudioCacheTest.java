/*
 * Robolectric tests of the audio cache services, driven through AppHost against an HTTP server on
 * 127.0.0.1. /audio/ serves SIZE bytes of the current fill value and pauses halfway until the gate
 * is released, so a download can be observed in progress. /page.mp3 serves an HTML page, and any
 * other path gets the server's 404. Every broadcast of interest is collected into got, and await
 * pumps services and the main looper until the wanted one appears.
 */
package com.cyrevik.ali_jaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action and extra key used below; the keys are spelled out as plain strings.
     */
    static final String P = "com.cyrevik.ali_jaber.";
    static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILE = P + "extra.FILE";
    static final String FILENAME = P + "extra.FILENAME";
    /** The audio file: half of it, then a wait for the gate, then the rest. */
    static final int SIZE = 5 * 1024 * 1024;

    Application app;
    AppHost host;
    HttpServer server;
    String base;
    /**
     * Starts with no permits. Each release lets one paused response send its second half.
     */
    final Semaphore gate = new Semaphore(0);
    /**
     * volatile because the handler reads it on the server's pool threads. Changing it makes a
     * re-downloaded file distinguishable from the first copy.
     */
    volatile byte fill = 1;
    List<Intent> got;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Resets the service's static cacheMaps field to null before each test, so maps from an
        // earlier test are not seen.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new AppHost(app);
        // Port 0 takes a free port. The cached pool lets a handler block on the gate without
        // stalling other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] data = new byte[SIZE];
                Arrays.fill(data, fill);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares the full SIZE, so the client waits for the whole file while the second
                // half is held back.
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The flush sends the first half now, so progress can be reported before the
                    // gate opens.
                    out.write(data, 0, SIZE / 2);
                    out.flush();
                    // Waits up to 20 s for a permit. If none comes it sends the rest anyway.
                    gate.tryAcquire(20, TimeUnit.SECONDS);
                    out.write(data, SIZE / 2, SIZE - SIZE / 2);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            }
        });
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A 200 status with an HTML content type, so the test can check that the download
                // is rejected for its type even though the status is OK.
                byte[] page = "<html>error</html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registered before any service starts, so no broadcast is missed. last and await search
        // this list.
        got = AppHost.record(app, P, "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // Hands out spare permits so no handler thread stays blocked on the gate after the test.
        gate.release(100);
        server.stop(0);
    }

    /**
     * Searches from the end, so the newest broadcast of the action wins. Returns null when there
     * is none.
     */
    Intent last(String action) {
        for (int i = got.size() - 1; i >= 0; i--)
            if (got.get(i).getAction().equals(P + action)) return got.get(i);
        return null;
    }

    /** Routes started services and runs the main looper until the broadcast comes. */
    Intent await(String action) throws Exception {
        // A 20 s wall-clock limit makes a missing broadcast fail as "no <action>" instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Delivers newly started services without draining IntentService queues, so background
            // work keeps running while this loop polls.
            host.runAll(false);
            Intent intent = last(action);
            if (intent != null) return intent;
            assertTrue("no " + action, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * The component is forced onto AudioCacheService. The instance AppHost holds for that class is
     * returned, so later calls reach the same object.
     */
    AudioCacheService start(Intent intent) throws Exception {
        app.startService(intent.setClass(app, AudioCacheService.class));
        host.runAll(false);
        return host.get(AudioCacheService.class);
    }

    Intent cache(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    /**
     * Counts as foreground when a foreground notification was posted and no stop has followed it.
     */
    static boolean inForeground(Service service) {
        ShadowService shadow = shadowOf(service);
        return shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
    }

    /**
     * Returns null once the download notification has been cancelled.
     */
    Notification downloadNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    /**
     * While the server is paused, the service must be in the foreground with progress max SIZE and
     * the item DOWNLOADING. After the gate opens, all SIZE bytes land in cacheDir/audio, the item
     * is DOWNLOADED and enabled, and the foreground and notification are gone.
     */
    @Test
    public void downloadSavesTheUrlIntoTheCacheFolderWithProgressThenLeavesTheForeground() throws Exception {
        String url = base + "/audio/one.mp3";
        AudioCacheService service = start(cache("DOWNLOAD").putExtra(FROM_URI, url));
        await("FileDownloader.broadcast.PROGRESS");
        // half way: the server waits, the notification shows the progress
        assertTrue(inForeground(service));
        Notification notification = downloadNotification();
        assertEquals(SIZE, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 2 MiB is a lower bound under the 2.5 MiB sent before the pause, leaving room for bytes
        // not yet read.
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).state);
        gate.release();

        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        File file = new File(downloaded.getStringExtra(TO_PATH));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(SIZE, file.length());
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.enabled);
        assertEquals(file.getPath(), service.getFilePath(url));
        assertFalse(inForeground(service));
        assertNull(downloadNotification());

        // asked again: answered from the cache, no foreground
        got.clear();
        // No permit is released for this request, so it succeeds within the wait only if it is
        // answered from the cache without a fetch.
        start(cache("DOWNLOAD").putExtra(FROM_URI, url));
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertFalse(inForeground(service));
        // a request without a url starts nothing either
        start(cache("DOWNLOAD"));
        assertFalse(inForeground(service));

        // OVERWRITE fetches the file again
        fill = 2;
        gate.release();
        got.clear();
        start(cache("DOWNLOAD").putExtra(FROM_URI, url).putExtra(P + "extra.OVERWRITE", true));
        await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(2, Files.readAllBytes(file.toPath())[SIZE - 1]);
        assertFalse(inForeground(service));
    }

    /**
     * The page fails on its content type and the missing path fails on its 404. Each time, the
     * cache ERROR carries the URL in FILE and the same message as the downloader's ERROR, the item
     * is in ERROR and not cached, and the service is not in the foreground.
     */
    @Test
    public void anHtmlPageOrA404EndsInErrorWithTheUrlAndMessage() throws Exception {
        for (String url : new String[]{base + "/page.mp3", base + "/missing.mp3"}) {
            got.clear();
            AudioCacheService service = start(cache("DOWNLOAD").putExtra(FROM_URI, url));
            Intent error = await("AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(FILE));
            String message = last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(url.endsWith("page.mp3") ? "text/html" : "404"));
            assertEquals(message, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).state);
            assertFalse(service.isInCache(url));
            assertFalse(inForeground(service));
        }
    }

    @Test
    public void saveWritesTheCacheFileInTheForegroundAndAMissingFileDoesNotLoad() throws Exception {
        String url = base + "/audio/kept.mp3";
        // Released first, so this download runs straight through without pausing.
        gate.release();
        start(cache("DOWNLOAD").putExtra(FROM_URI, url));
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH);
        // Saving must have started AudioCacheSaver with a foreground notification.
        start(cache("SAVE_CACHE").putExtra(FILENAME, "t.dat"));
        assertEquals("t.dat", await("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        assertNotNull(shadowOf(host.get(AudioCacheSaver.class)).getLastForegroundNotification());
        // A separate map reads the file back, so the check covers what reached disk.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "t.dat", new BasicCancelToken());
        CacheItem item = saved.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.enabled);
        assertEquals(path, item.path);

        // none.dat was never written, so loading it must end in the cache ERROR broadcast.
        start(cache("LOAD_CACHE").putExtra(FILENAME, "none.dat"));
        assertNotNull(await("AudioCache.broadcast.ERROR"));
    }

    /**
     * The same file is loaded, rewritten with a new path and loaded again. The second load must
     * return "/second", so the file is read from disk again rather than the earlier map being
     * reused.
     */
    @Test
    public void aFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        String url = base + "/audio/a.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, "/first");
        map.save(app, "other.dat", new BasicCancelToken());
        start(cache("LOAD_CACHE").putExtra(FILENAME, "other.dat"));
        await("AudioCacheLoader.broadcast.LOADED");
        assertEquals("/first", AudioCacheService.getCacheMap("other.dat").getFilePath(url));
        map.setPath(url, "/second");
        map.save(app, "other.dat", new BasicCancelToken());
        got.clear();
        start(cache("LOAD_CACHE").putExtra(FILENAME, "other.dat"));
        await("AudioCacheLoader.broadcast.LOADED");
        assertEquals("/second", AudioCacheService.getCacheMap("other.dat").getFilePath(url));
    }

    /**
     * mkfifo makes slow.dat a named pipe, so the test needs mkfifo on the machine running it.
     * Opening a FIFO blocks until both ends are open, so the writer below waits for a reader of
     * slow.dat. The cancel and the service's destruction then happen while the read waits for
     * data.
     */
    @Test
    public void theLoaderReportsALoadCancelledAsItsServiceStopsAndARequestWithoutExtras() throws Exception {
        // a pipe holds the load open until the cancel has stopped the loader
        File pipe = app.getFileStreamPath("slow.dat");
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "slow.dat"));
        host.runAll(false);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
            app.startService(new Intent(P + "AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class));
            host.runAll(false);
            // Destroys the loader while its read is still waiting on the pipe.
            host.running.remove(AudioCacheLoader.class).destroy();
            // writeInt sends four zero bytes, which unblock the read once the service is gone.
            out.writeInt(0);
        }
        assertEquals("slow.dat", await("AudioCacheLoader.broadcast.CANCELLED").getStringExtra(FILENAME));

        // Without a FILENAME extra the loader must broadcast its ERROR.
        app.startService(new Intent(app, AudioCacheLoader.class));
        assertNotNull(await("AudioCacheLoader.broadcast.ERROR"));
    }

    /**
     * A download for other.dat finishes after that file is closed and cur.dat is made current. The
     * result must still be saved into other.dat, checked by loading it from disk, while the
     * service's current map does not count the URL as downloaded.
     */
    @Test
    public void aDownloadFinishedForAnotherCacheFileIsSavedIntoThatFile() throws Exception {
        String url = base + "/audio/other.mp3";
        AudioCacheService service = start(cache("START"));
        service.setCurrentFile("other.dat", false);
        service.download(url);
        // the screen switches files before the download is done
        service.closeCache("other.dat");
        service.setCurrentFile("cur.dat", false);
        gate.release();
        Intent saved = await("AudioCacheUpdater.broadcast.SAVED");
        String path = saved.getStringExtra(P + "extra.PATH");
        // DOWNLOADED is still broadcast although its cache file is no longer current.
        assertEquals(url, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        assertEquals(SIZE, new File(path).length());

        AudioCacheMap other = new AudioCacheMap(null);
        other.load(app, "other.dat", new BasicCancelToken());
        assertEquals(CacheItem.Status.DOWNLOADED, other.getState(url));
        assertTrue(other.isInCache(url));
        assertEquals(path, other.getFilePath(url));
        assertFalse(service.isDownloaded(url));
        assertFalse(inForeground(service));
    }

    /**
     * The three requests lack the source, the target, and both; each must give the
     * invalid-parameters message.
     */
    @Test
    public void fileDownloaderWithoutSourceOrTargetReportsInvalidParameters() throws Exception {
        Intent[] requests = {new Intent().putExtra(TO_PATH, app.getCacheDir().getPath()),
                new Intent().putExtra(FROM_URI, base + "/audio/x.mp3"), new Intent()};
        for (Intent request : requests) {
            got.clear();
            // Started directly rather than through AudioCacheService, so the downloader's own
            // parameter check is what answers.
            app.startService(request.setClass(app, FileDownloader.class));
            Intent error = await("FileDownloader.broadcast.ERROR");
            assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
    }
}
