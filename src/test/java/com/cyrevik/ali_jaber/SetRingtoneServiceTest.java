/*
 * Starts SetRingtoneService with an intent naming an audio item and a ringtone type, lets AppHost
 * run it, and checks both the broadcasts it sends back and the default sound it leaves behind. A
 * success must leave a MediaStore row under the external audio URI with the matching flag, the
 * directory for that type and the track's exact bytes; the URL case is served by a local
 * HttpServer on a free port. A missing item or an unreadable asset must broadcast ERROR and leave
 * the alarm sound unset and the media store empty.
 */
package com.cyrevik.ali_jaber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions all start with this prefix.
     */
    private static final String PREFIX = "com.cyrevik.ali_jaber.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(app);
    /**
     * Filled by AppHost.record for the RINGTONE_SET and ERROR actions; received() strips the
     * prefix from each.
     */
    private final List<Intent> broadcasts = AppHost.record(app, PREFIX, "RINGTONE_SET", "ERROR");

    /** Runs the service on the intent as Android would and delivers its broadcasts. */
    private void run(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // A null item leaves the extra out, which is the case the error test uses; the folder
        // extra is always sent as null.
        if (item != null) intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        app.startService(intent);
        host.runAll();
    }

    /** The broadcast actions, without the prefix. */
    private String received() {
        String actions = "";
        // Each action is followed by a space, so two successes read as RINGTONE_SET RINGTONE_SET
        // with a trailing space.
        for (Intent intent : broadcasts) actions += intent.getAction().substring(PREFIX.length()) + " ";
        return actions;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Checks that the sound of this type is a media store row with the flag set and these bytes. */
    private void assertSound(int type, String flag, String directory, byte[] bytes) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The failure message is the URI itself, so a row in the wrong place shows in the report.
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"));
        Cursor cursor = app.getContentResolver().query(uri, new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Column 0 is the requested flag and must be 1; column 1 is RELATIVE_PATH, which must be
        // the directory with a trailing slash, such as Ringtones/.
        assertEquals(1, cursor.getInt(0));
        assertEquals(directory + "/", cursor.getString(1));
        cursor.close();
        assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void assetAndUrlTracksBecomeRingtoneAndNotificationSound() throws Exception {
        // The served bytes come from track3.wav, so the URL download can be compared byte for
        // byte.
        final byte[] remote = read(app.getAssets().open("track3.wav"));
        // Port 0 lets the system pick a free port, read back below with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/remote.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The content length is sent up front from the byte count, before the body is
                // written.
                exchange.sendResponseHeaders(200, remote.length);
                OutputStream out = exchange.getResponseBody();
                out.write(remote);
                out.close();
            }
        });
        server.start();
        try {
            run(new AudioItem("Track 2", "track2.wav", "Second", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
            run(new AudioItem("Remote", "http://127.0.0.1:" + server.getAddress().getPort() + "/music/remote.wav", "Third",
                    AudioItem.Source.URL), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Stopping in finally frees the port even when a run throws.
            server.stop(0);
        }

        assertEquals("RINGTONE_SET RINGTONE_SET ", received());
        assertSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones", read(app.getAssets().open("track2.wav")));
        assertSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications", remote);
    }

    @Test
    public void missingItemOrUnreadableTrackBroadcastsErrorAndChangesNoSound() throws Exception {
        run(null, RingtoneManager.TYPE_ALARM);
        // missing.wav is not among the assets, so reading it fails and must end in ERROR.
        run(new AudioItem("Gone", "missing.wav", "Not shipped", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals("ERROR ERROR ", received());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Zero rows under the external audio URI show that neither failure inserted a file.
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
