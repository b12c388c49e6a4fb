/*
 * Runs each start request on IntentService's worker thread. onHandleIntent reads the parcelled
 * item, the folder and the type from the intent. setSound streams the item's bytes from the app's
 * assets or from a URL into a new MediaStore audio row, then makes that row the default sound. The
 * reply action starts as the error action and becomes the success action only once setSound
 * returns, so every request gets exactly one local broadcast.
 */
package com.cyrevik.ali_jaber;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the device's shared audio and sets it as the ringtone, notification or
 * alarm sound (RingtoneManager's type 1, 2 or 4), then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.cyrevik.ali_jaber.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.cyrevik.ali_jaber.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.cyrevik.ali_jaber.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both actions are sent with category DEFAULT, so a receiver's filter must list that category
     * to match.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.cyrevik.ali_jaber.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.cyrevik.ali_jaber.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing item leaves the error action in place.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        String action = BROADCAST_ERROR;
        if (item != null && item.hasUrl()) {
            // Without the extra the type is the ringtone (1). setSound treats any value other than
            // alarm or notification as a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                action = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Opens the source before anything is written. A URL "bell.mp3" with folder "tones" opens the
     * asset "tones/bell.mp3". It then inserts the row, copies the bytes and sets the default. A
     * failure after the insert deletes the row and rethrows, and the source is closed in every
     * case.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when it is set.
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try {
            // The display name is the URL's last path segment: "a/b/song.mp3" gives "song.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the extension. When the extension is unknown the column is
            // left unset.
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Each type picks its standard shared folder and sets the matching IS_ flag.
            String directory;
            if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means no row exists, so the catch below has nothing to delete.
            if (uri == null) throw new IOException("Unable to add " + name + " to the media store");
            OutputStream out = resolver.openOutputStream(uri);
            try {
                // Copies in 8 KiB chunks until read returns -1. out is closed even when a read or
                // write fails.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                out.close();
            }
            // Runs only after out is closed, so the default is set to a fully written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // The copy is not left behind when the sound could not be set.
            if (uri != null) resolver.delete(uri, null, null);
            throw e;
        } finally {
            in.close();
        }
    }
}
