/*
 * Sends a GET request to a URL on a background thread and parses the response body as a JSON
 * object, delivered through a CompletableFuture. Any failure, such as a bad URL, a timeout, a
 * non-200 status or an unparsable body, completes the future exceptionally with a RuntimeException
 * that keeps the cause.
 */
package com.dratelor.retail.stitch.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class HttpUtils {
    public static CompletableFuture<JSONObject> fetchJsonFromCloud(String urlStr) {
        // supplyAsync without an executor runs the request on the common ForkJoinPool, keeping the
        // network call off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                // Connecting and reading each give up after 5 seconds with a timeout exception.
                connection.setReadTimeout(5000);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP error code: " + responseCode);
                }
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder jsonContent = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which JSON tolerates because line
                    // breaks are only whitespace between tokens.
                    jsonContent.append(line);
                }
                return new JSONObject(jsonContent.toString());
            } catch (Exception e) {
                throw new RuntimeException("Failed to fetch JSON: " + e.getMessage(), e);
            } finally {
                // Runs on success and on failure alike, closing the reader before releasing the
                // connection.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
