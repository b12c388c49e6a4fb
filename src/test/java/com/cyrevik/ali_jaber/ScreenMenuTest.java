/*
 * Runs the Audio23690 screen under Robolectric and drives its options menu, row context menus and
 * dialogs through clicks. A local HTTP server stands in for remote files and for a stream's status
 * page. setUp clears the shared playlist, starts the server and builds an AppHost. Most tests save
 * a five-track list with save, start the screen, pick or handle menu entries, and run the services
 * the app started with host.runAll. The gate and halfway semaphores let a test hold a server
 * answer midway; holdBackground and runBackground keep AsyncTask work until the test chooses to
 * run it.
 */
package com.cyrevik.ali_jaber;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** The screen's options menu, its rows' context menu and its dialogs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = ScreenMenuTest.ManagedDialogs.class)
public class ScreenMenuTest {
    /** Android's managed dialogs: Robolectric's prepares one only on its first show and keeps removed ones. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The shadowed activity, which the reflector calls into.
         */
        @RealObject
        Activity real;

        /**
         * Calls Activity's own implementation through the reflector, bypassing ShadowActivity's
         * version of the method.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    static final String FILE = "Audio23690_playlist.json";
    final Application app = RuntimeEnvironment.getApplication();
    AppHost host;
    ActivityController<Audio23690> controller;
    Audio23690 activity;
    HttpServer server;
    String base;
    /** The stream's status page /7.html; null answers 404. */
    volatile String page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
    /**
     * Counts requests for the status page, 404 answers included, so a test can show that a failed
     * page is not fetched again.
     */
    final AtomicInteger pageHits = new AtomicInteger();
    /** Each answer sends its first half, then waits for a permit before the rest. */
    final Semaphore gate = new Semaphore(1000);
    /**
     * Released by each answer after its first half, so a test can wait until a transfer is known
     * to be under way.
     */
    final Semaphore halfway = new Semaphore(0);
    /**
     * Runnables held by holdBackground's executor; runBackground runs them in arrival order.
     */
    final List<Runnable> background = new ArrayList<>();
    /**
     * Counts the adapter's change notifications in the prefetch test; it is zeroed before each
     * held background run.
     */
    final AtomicInteger redraws = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        Audio23690_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new AppHost(app);
        // Port 0 takes a free port, and base is built from the one bound; the cached pool lets
        // held answers block without stalling other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean status = "/7.html".equals(exchange.getRequestURI().getPath());
                String text = page;
                if (status) pageHits.incrementAndGet();
                // A null page gives a 404 with no body, counted in pageHits all the same.
                if (status && text == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // Other paths answer with 65536 zero bytes, the size the download test expects of
                // the cached file.
                byte[] body = status ? text.getBytes("UTF-8") : new byte[65536];
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    halfway.release();
                    // Waits at most 10 seconds for a permit and then sends the rest either way,
                    // since the result of tryAcquire is not checked.
                    gate.tryAcquire(10, SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees any answer still held so the server can stop.
        gate.release(1000);
        server.stop(0);
    }

    String url(String name) {
        return base + "/audio/" + name + ".mp3";
    }

    /** Saves the list the screen loads on start: file, title, description, type per track; the first has tags. */
    void save(String... tracks) throws IOException {
        // Entries come in groups of four, so entry i goes to array i % 4 at slot i / 4; with eight
        // entries, a[0] holds entries 0 and 4. A length that is not a multiple of four overruns
        // the arrays.
        String[][] a = new String[4][tracks.length / 4];
        for (int i = 0; i < tracks.length; i++) a[i % 4][i / 4] = tracks[i];
        Playlist playlist = new Playlist.Builder("Audio23690/playlist_232793_62321_23690", "Audio23690")
                .addTracks(a[0], a[1], a[2], a[3]).build();
        // Tags go on the first track only; share shows them once playback is stopped.
        AudioItem first = playlist.itemAt(0);
        first.artist = "Artist";
        first.album = "Album";
        first.year = "1999";
        DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0));
        new Playlist.Storage(playlist).write(out);
        out.close();
    }

    void startWithTracks() throws Exception {
        // Five tracks by row: 0 the tagged asset, 1 a remote file, 2 a stream on this server, 3 an
        // asset that is not shipped, 4 another remote file.
        save("track1.wav", "Tagged", "An asset", "asset", url("song"), "Song", "A remote file", "url",
                base + "/;stream", "Radio", "A live stream", "stream", "missing.wav", "Missing", "Not shipped", "asset",
                url("other"), "Other", "Another file", "url");
        start();
    }

    void start() throws Exception {
        // setup takes the activity through create, start and resume; runAll then runs the services
        // it started.
        controller = Robolectric.buildActivity(Audio23690.class).setup();
        activity = controller.get();
        host.runAll();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the task is done, finished or cancelled. */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls for about 10 seconds at most, 1000 rounds of 10 ms, idling the main looper each
        // round; the task's status turns FINISHED only when its completion runs there.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    ListView rows() {
        idle();
        // The view found by R.id.recycler has a ListView holding the rows as its first child;
        // idling first lets pending adapter updates land.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** Long-presses the row and picks its context menu entry of that group; false when none is offered. */
    boolean pick(int row, int group) {
        // The context menu appears as an AlertDialog whose list items are the menu entries, and
        // group ids tell the entries apart.
        rows().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /** Hands the context item handler an entry of the group for the row, as the framework would. */
    boolean handle(int group, int row) {
        // The row is passed as the item id of a RoboMenu entry, so no long-press or dialog is
        // involved.
        return activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, ""));
    }

    String sent() {
        // Takes the next activity the screen started and requires it to be a share.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    String share() {
        menu(R.id.share);
        return sent();
    }

    @Test
    public void shareSendsThePlayingOrCurrentTrackElseTheScreenAndARowItsTrack() throws Exception {
        startWithTracks();
        // Nothing has played yet, so the text names only the screen.
        assertEquals("Listening to Audio", share());
        assertTrue(pick(1, 4));
        assertEquals("Listening to Song " + url("song"), sent());
        // Clicking the row plays it, and runAll lets the player service start.
        rows().getChildAt(0).performClick();
        host.runAll();
        assertEquals("Listening to Tagged track1.wav", share());
        // stopped: the current track, with its tags
        menu(R.id.stop);
        host.runAll();
        assertEquals("Listening to Tagged (Artist, Album, 1999) track1.wav", share());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        start();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRebuildsTheListFromTheTrackArraysAndStopSavesIt() throws Exception {
        startWithTracks();
        assertEquals("Tagged", text(rows().getChildAt(0), R.id.row_title));
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        // While the rebuild runs, the refresh item shows an expanded action view; it collapses
        // once the rebuild is done.
        assertTrue(refresh.isActionViewExpanded());
        host.runAll();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows().getChildCount());
        assertEquals("First Track", text(rows().getChildAt(0), R.id.row_title));
        // The saved file holds only the rebuilt tracks, with no trace of the earlier list.
        String saved = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
        assertTrue(saved.contains("Third Track"));
        assertFalse(saved.contains("Tagged"));
        // The file is deleted so that its reappearance after pause and stop shows that stopping
        // saved the list.
        app.deleteFile(FILE);
        controller.pause().stop();
        host.runAll();
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    /** Opens the row's track info: the progress dialog gives way to the info dialog, whose content is returned. */
    View trackInfo(int row) throws Exception {
        // Group 6 opens track info; when a task was started, it is run to completion.
        assertTrue(pick(row, 6));
        if (activity.infoTask != null) finish(activity.infoTask);
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any progress dialog shown for the fetch must be hidden by now.
            if (dialog instanceof ProgressDialog) assertFalse(dialog.isShowing());
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndAFileTracksTags() throws Exception {
        DataSource song = DataSource.toDataSource(url("song"));
        // Tags are given for the remote file only, so the asset row shows none of the tag fields.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        startWithTracks();
        View info = trackInfo(0);
        assertEquals("Tagged", text(info, R.id.title_text));
        assertEquals("An asset", text(info, R.id.description_text));
        assertFalse(shown(info, R.id.artist_text) || shown(info, R.id.year_heading));
        info = trackInfo(1);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertTrue(shown(info, R.id.year_heading) && !shown(info, R.id.shoutcast_text));
        // an asset that cannot be opened
        info = trackInfo(3);
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not shipped", text(info, R.id.description_text));
        assertFalse(shown(info, R.id.artist_text));
    }

    @Test
    public void streamInfoShowsTheShoutcastLinesAndAFailedPageIsNotAskedAgain() throws Exception {
        startWithTracks();
        View info = trackInfo(2);
        // As the assertions read the page 12,1,30,100,9,128,Band - Song: 12 listeners, 30 peak,
        // 100 max, 9 unique, 128 kbps, the 1 shown as Online, and the last field added under the
        // title after a blank line.
        assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        // With the last field empty only the title shows, and the 0 in second place reads as
        // Offline.
        page = "<html><body>0,0,30,100,0,64,</body></html>";
        info = trackInfo(2);
        assertEquals("Radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline\nListeners: 0 (0 unique)\n"));
        // From here the page answers 404, and both later opens show the plain info.
        page = null;
        for (int i = 0; i < 2; i++) {
            info = trackInfo(2);
            assertEquals("Radio", text(info, R.id.title_text));
            assertFalse(shown(info, R.id.shoutcast_text));
            assertEquals("A live stream", text(info, R.id.description_text));
        }
        // Three hits: two successful pages and one failed one, so after the 404 the page is not
        // requested again.
        assertEquals(3, pageHits.get());
    }

    @Test
    public void cancelledProgressCancelsTheFetchAndTheOpenDialogSurvivesRecreation() throws Exception {
        String description = "";
        // Eighty lines make the info text tall enough to scroll 300 pixels.
        for (int i = 0; i < 80; i++) description += "line\n";
        save(base + "/;stream", "Radio", "A live stream", "stream", "track1.wav", "Long", description, "asset");
        start();
        // With no permits, the status page answer is held after half its body, so the progress
        // dialog stays up.
        gate.drainPermits();
        assertTrue(pick(0, 6));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf(progress).getMessage());
        TrackInfoTask task = activity.infoTask;
        // Cancelling the progress dialog cancels the task; once the answer is let through, the
        // task ends without showing an info dialog, so the progress dialog is still the latest.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        gate.release(1000);
        finish(task);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());

        // recreated while the asset's info is fetched, before the playlist is back: the fetch starts again
        holdBackground();
        // The asset's info task is created, but its background work is held, so the activity is
        // recreated with the fetch unfinished.
        assertTrue(pick(1, 6));
        recreate();
        // Running the held work after recreation still leads to the info dialog on the new
        // activity.
        runBackground();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Long", text(info, R.id.title_text));
        info.scrollTo(0, 300);
        assertEquals(300, info.getScrollY());
        // A second recreation keeps the dialog open at its scroll position of 300.
        recreate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        info = dialog.findViewById(R.id.scrollview);
        assertEquals("Long", text(info, R.id.title_text));
        assertEquals(300, info.getScrollY());
    }

    void recreate() throws Exception {
        controller.recreate();
        activity = controller.get();
        host.runAll();
    }

    /** Keeps AsyncTasks' background work until runBackground. */
    void holdBackground() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                background.add(command);
            }
        });
    }

    void runBackground() {
        while (!background.isEmpty()) background.remove(0).run();
        idle();
    }

    /** Answers the screen's storage permission request as the system's permission dialog does. */
    void answerPermissionRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        if (grant) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The answer goes back as the result of the activity the request started, carrying the
        // requested names and one matching grant result.
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    @Test
    public void setSoundAsksForStorageFirstARefusalChangesNothingAndAGrantSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        assertTrue(pick(0, 3));
        // Refused, so no alarm sound is written.
        answerPermissionRequest(false);
        host.runAll();
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        // with the rationale: its dialog, then the request
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertTrue(pick(0, 3));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage access is needed to save the sound.", shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermissionRequest(true);
        host.runAll();
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        // with both permissions the other entries set their sounds at once
        for (int type = 1; type <= 2; type++) {
            assertNull(sound(type));
            assertTrue(pick(0, type));
            host.runAll();
            assertNotNull(sound(type));
        }
    }

    /** The user's write-settings grant to the app, as the system's settings screen keeps it. */
    void writeSettings(int mode) {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // Sets the write-settings app op for this uid and package; ERRORED stands for not granted
        // and ALLOWED for granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndTheSoundIsSetOnReturn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        // Storage is granted but write settings is not, so the notification entry first asks to
        // open the settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(pick(0, 2));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.cyrevik.ali_jaber", settings.intent.getDataString());
        // The grant is made while the settings screen is open; the returned result then lets the
        // sound be set.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.runAll();
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void streamOrUnmountedStorageGiveTheirToastAndNoTelephonyNoRingtone() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        startWithTracks();
        assertTrue(pick(0, 2));
        // Storage is not mounted yet in this test, so the notification entry only shows a toast.
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is the stream, which cannot become a sound.
        assertTrue(pick(2, 3));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        host.runAll();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        assertTrue(pick(0, 1));
        // With no phone, the ringtone entry is no longer offered, while the notification entry
        // still is.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(0, 1));
        assertTrue(pick(0, 2));
    }

    @Test
    public void downloadDeleteAndDownloadThenPlayThroughTheBoundCache() throws Exception {
        startWithTracks();
        AudioCacheService cache = cache();
        // Group 12 downloads row 1; group 19 later deletes it, and the deletion is polled for up
        // to 5 seconds.
        assertTrue(handle(12, 1));
        host.runAll();
        File file = new File(cache.getFilePath(url("song")));
        assertTrue(cache.isInCache(url("song")));
        assertEquals(65536, file.length());
        assertTrue(handle(19, 1));
        for (int i = 0; i < 500 && cache.isInCache(url("song")); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(cache.isInCache(url("song")));
        assertFalse(file.exists());

        // Group 11 downloads row 4 and then plays it.
        assertTrue(handle(11, 4));
        host.runAll();
        assertTrue(cache.isInCache(url("other")));
        AudioService player = host.get(AudioService.class);
        assertEquals("Other", player.getTrackTitle());
        assertTrue(player.isPlaying());
        // the downloaded file plays, not the url
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        // The player's private MediaPlayer is read by reflection to check that its data source is
        // the cached file.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url("other"))), shadowOf(mediaPlayer).getDataSource());
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadGoesByIntentWhenTheCacheIsNotBound() throws Exception {
        // Binding is refused, so the download request has to go out as a started service intent.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        startWithTracks();
        assertTrue(handle(12, 1));
        host.runAll();
        assertTrue(cache().isInCache(url("song")));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        startWithTracks();
        gate.drainPermits();
        assertTrue(handle(12, 1));
        // The download service is delivered by hand and left running, blocked on the held answer.
        IntentService downloader = (IntentService) host.deliver(shadowOf(app).getNextStartedService());
        // Waits until half the body has been sent before cancelling with group 13.
        assertTrue(halfway.tryAcquire(10, SECONDS));
        assertTrue(handle(13, 1));
        host.deliver(shadowOf(app).getNextStartedService());
        // The answer is released only after the cancel has been delivered, so the download stops
        // part way.
        gate.release(1000);
        host.finish(downloader);
        idle();
        AudioCacheService cache = cache();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url("song")).state);
        assertFalse(cache.isInCache(url("song")));
        assertFalse(new File(cache.getFilePath(url("song"))).exists());
        assertFalse(AudioCacheTest.inForeground(cache));
    }

    @Test
    public void playPauseStopAndRestartEntriesDriveThisListsPlayback() throws Exception {
        start();
        AudioService player = host.get(AudioService.class);
        AudioCacheService cache = cache();
        assertTrue(handle(14, 1));
        host.runAll();
        assertEquals("Second Track", player.getTrackTitle());
        assertTrue(handle(15, 2));
        host.runAll();
        assertEquals("Third Track", player.getTrackTitle());
        // Five seconds of clock time move playback forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.getPosition() > 0);
        // A saved progress of 5000 for the same file; restarting with group 18 resets both it and
        // the position to 0 and keeps playing.
        cache.setProgress("track3.wav", 5000);
        assertTrue(handle(18, 2));
        idle();
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getItem("track3.wav").progress);
        assertTrue(player.isPlaying());
        assertTrue(handle(16, 2));
        host.runAll();
        assertTrue(player.isPaused());
        assertTrue(handle(17, 2));
        host.runAll();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void prefetchOnStartMendsCachedItemsMarksThePlayedRowAndRedraws() throws Exception {
        // An existing temporary file backs one entry; the other points at the same name plus
        // .gone, which does not exist.
        String back = File.createTempFile("back", ".mp3", app.getCacheDir()).getPath();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setStatus(url("song"), CacheItem.Status.DOWNLOADED);
        saved.setDownloaded(url("song"), true);
        saved.setPath(url("song"), back + ".gone");
        saved.setStatus(url("other"), CacheItem.Status.DOWNLOADED);
        saved.setPath(url("other"), back);
        saved.save(app, "audio_cache.dat", new BasicCancelToken());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the check runs once its start is done
        holdBackground();
        startWithTracks();
        AudioCacheService cache = cache();
        rows().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws.incrementAndGet();
            }
        });
        rows().getChildAt(0).performClick();
        host.runAll();
        // After a restart the check finds the missing file and disables that entry, keeps the
        // other, and marks the playing asset PLAYING.
        prefetchOnRestart();
        assertFalse(cache.getItem(url("song")).enabled);
        assertTrue(cache.getItem(url("other")).enabled);
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("track1.wav").state);
        assertTrue(redraws.get() > 0);
        rows().getChildAt(1).performClick();
        host.runAll();
        prefetchOnRestart();
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(url("song")).state);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem("track1.wav").state);
        activity.findViewById(R.id.pause).performClick();
        host.runAll();
        prefetchOnRestart();
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(url("song")).state);
        // stopped, every item as it should be: nothing changes, nothing is redrawn
        menu(R.id.stop);
        host.runAll();
        prefetchOnRestart();
        // Nothing changed on this pass, so the adapter reported no change.
        assertEquals(0, redraws.get());
    }

    void prefetchOnRestart() throws Exception {
        controller.pause().stop().restart().resume();
        host.runAll();
        // Zeroed after the restart's own work, so only changes made by the held check are counted.
        redraws.set(0);
        runBackground();
    }

    @Test
    public void firstStartOpensTheSharedCacheAndMergesTheOldFileOnce() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);
        shared.save(app, "audio_cache.dat", new BasicCancelToken());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://127.0.0.1/b.mp3", CacheItem.Status.DOWNLOADED);
        old.save(app, "Audio23690_cache.dat", new BasicCancelToken());
        start();
        AudioCacheService cache = cache();
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("http://127.0.0.1/a.mp3").state);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("http://127.0.0.1/b.mp3").state);
        File oldFile = app.getFileStreamPath("Audio23690_cache.dat");
        // The old file is removed off the main thread, so its deletion is polled for up to 5
        // seconds.
        for (int i = 0; i < 500 && oldFile.exists(); i++) Thread.sleep(10);
        assertFalse(oldFile.exists());
        // a later screen does not merge again
        Robolectric.buildActivity(Audio23690.class).setup();
        Intent started;
        // Drains every started service intent; none may be for the AudioCacheLoader.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().endsWith("AudioCacheLoader"));
        }
    }
}
