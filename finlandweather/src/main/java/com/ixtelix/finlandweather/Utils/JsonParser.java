package com.ixtelix.finlandweather.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Fetches the URL and returns its body as a JSONObject, or an empty JSONObject when the fetch or
     * the parse fails. The system property "weather.host", when set (e.g. http://127.0.0.1:8080),
     * takes the place of the URL's scheme and host.
     */
    public JSONObject getJSONFromUrl(String url) {
        String host = System.getProperty("weather.host");
        if (host != null) {
            url = url.replaceFirst("^https?://[^/]+", host);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read gives -1 at the end of the body; with a non-empty buffer it never gives 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // An empty object has no keys, so callers must handle every key being absent.
            return new JSONObject();
        }
    }
}
