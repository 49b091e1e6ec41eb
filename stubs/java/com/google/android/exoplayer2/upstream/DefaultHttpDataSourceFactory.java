// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory: opens HTTP connections with the app's
// user agent.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Returns a raw connection from open(); ExoPlayer's factory instead makes DataSource objects
 * through createDataSource().
 */
public class DefaultHttpDataSourceFactory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        return connection;
    }
}
