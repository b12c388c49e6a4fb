/*
 * Robolectric tests for two background tasks: MetadataFetchTask, which turns a served status page
 * into a ShoutcastInfo or an error, and UrlMetadataTask, which reads a track URL's tags through
 * MediaMetadataRetriever. Before each test a local HttpServer starts and answers /7.html with
 * whatever the page field holds at request time. The listeners built here append each callback to
 * reports. finish waits for a task and then idles the main looper, so the callbacks have run
 * before the asserts.
 */
package com.cyrevik.ali_jaber;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /** The body /7.html answers. */
    private volatile String page;
    /**
     * Every callback in arrival order: a ShoutcastInfo, a TrackMetadata or null, or the string
     * "error" for onError.
     */
    private final List<Object> reports = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The handler runs on the server's thread while tests assign page on theirs, which
                // is why page is volatile; page must be set before a task fetches.
                byte[] body = page.getBytes("UTF-8");
                // Sending the exact length means closing the body stream completes the response.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends or throws after 5 seconds; idling the main
        // looper then runs the posted result so the listener has been called.
        task.get(5, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MetadataFetchTask fetchTask() {
        return new MetadataFetchTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(ShoutcastInfo info) {
                reports.add(info);
            }

            @Override
            public void onError() {
                reports.add("error");
            }
        });
    }

    private TrackMetadataListener metadataListener() {
        return new TrackMetadataListener() {
            @Override
            public void onTrackMetadata(TrackMetadata metadata) {
                reports.add(metadata);
            }
        };
    }

    @Test
    public void pageInAnotherFormatOrWithANonNumberGivesError() throws Exception {
        page = "<html><body>Stream is up at 128 kbps</body></html>";
        MetadataFetchTask task = fetchTask();
        task.execute(base + "/stream");
        finish(task);
        // Same comma-separated shape but "many" in a numeric field.
        page = "<html><body>12,1,30,many,9,128,Song</body></html>";
        task = fetchTask();
        task.execute(base + "/stream");
        finish(task);

        // Each of the two pages gives exactly one onError and no onTrackInfo.
        assertEquals(2, reports.size());
        for (Object report : reports) assertEquals("error", report);
    }

    @Test
    public void urlTrackGivesTheTagsItHasAndNullWhenUnreadable() throws Exception {
        String url = base + "/track.mp3";
        // Only the album key is registered for this source, so artist and year read as null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        String broken = base + "/broken.mp3";
        // Makes the shadow retriever throw for this source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        UrlMetadataTask task = new UrlMetadataTask(metadataListener());
        task.execute(url);
        finish(task);
        task = new UrlMetadataTask(metadataListener());
        task.execute(broken);
        finish(task);

        assertEquals(2, reports.size());
        TrackMetadata metadata = (TrackMetadata) reports.get(0);
        assertNull(metadata.artist);
        assertEquals("Live", metadata.album);
        assertNull(metadata.year);
        // An unreadable track reports null metadata, not an error callback.
        assertNull(reports.get(1));
    }
}
