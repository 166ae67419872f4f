package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the update server.
 */
public final class Downloader {
    /** Any answer other than 200 throws. */
    public InputStream getStream(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        if (code != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + code + ": " + url);
        }
        return connection.getInputStream();
    }
}
