package com.cyrevik.ali_jaber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url into a file over HttpURLConnection.
 */
public final class Downloader {
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesRead);

        /** The size the server announced, 0 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * The data goes to a ".part" file next to the target, which replaces the target only when
     * the download is complete; a stopped or failed download leaves the target as it was.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Kept in the target's folder, so renameTo moves the file within one filesystem.
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int code = connection.getResponseCode();
            // Only 2xx passes; a 3xx that the connection did not follow ends here as an error too.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops any parameters: "audio/mpeg; charset=x" gives "audio/mpeg". The comparison
                // ignores case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // This is -1 when the server sends no length; it is clamped to 0, the unknown value
            // setTotalBytes expects.
            long totalBytes = connection.getContentLengthLong();
            if (listener != null)
                listener.setTotalBytes(Math.max(totalBytes, 0));

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                long bytesRead = 0, reported = 0;
                int count;
                // stopped is tested before each read, so nothing more is read once the listener
                // asks to stop.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // With a threshold of 65536 and full 16384-byte reads, progress is reported
                    // about every fourth read.
                    if (listener != null && bytesRead - reported >= listener.getUpdateThreshold()) {
                        reported = bytesRead;
                        stopped = listener.onProgress(bytesRead);
                    }
                }
                // The last step is reported too, so even a small file shows its progress.
                if (!stopped && listener != null && bytesRead > reported)
                    stopped = listener.onProgress(bytesRead);
            } finally {
                out.close();
                in.close();
            }
            if (!stopped) {
                if (!partFile.renameTo(file))
                    throw new IOException("Unable to write " + file.getPath());
                complete = true;
            }
        } finally {
            // Runs on every exit: an error status, a rejected type, an IO failure, a stop or a
            // failed rename. A partial file is never left behind.
            if (!complete)
                partFile.delete();
            connection.disconnect();
        }
    }
}
