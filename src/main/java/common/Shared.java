package common;

import android.content.Context;

import config.ServerConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public final class Shared {
    private Shared() {
    }

    public static <T> List<T> listOfOne(T item) {
        return Collections.singletonList(item);
    }

    /** The HTTP status code of a GET of ServerConfig.serverUrl; throws when the server can't be asked. */
    public static int statusCode(Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.serverUrl).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
