package com.cyrevik.ali_jaber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html at the stream's host and port. Its body
 * holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String text, int code);
    }

    private final TrackInfoListener listener;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Keeps the stream's host and port. A url without a port gives -1, which URL takes as
            // the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Ten seconds for each, so a silent server ends the task instead of holding it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends the stream itself, not the page, to a client not named Mozilla.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 gives null, which onPostExecute reports through onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The info the page's body tells, or null when it is not in that format. */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped first. The limit of 7 keeps commas in the song title inside the last
        // field: "<body>5,1,9,100,4,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, STREAMSTATUS, is kept as online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The seventh field, SONGTITLE, is stored as streamName.
        info.streamName = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null from any failure above, including a bad page, becomes onError.
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onError();
        }
    }
}
