/*
 * Fetches one of three JSON documents over HTTP and parses it. The config comes from a fixed
 * address, while the now-playing and history addresses are read from ConfigSingleton, so those two
 * kinds work only after the config has been stored there. Any failure ends in null rather than an
 * exception: an unknown type, a network error, an HTTP error status or text that is not a JSON
 * object.
 */
package com.melnetor.mh1bak47f9;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the station's data. Runs the request on the calling thread, so callers use a worker
 * thread.
 */
public class APIManager {
    /**
     * The station's config address; the stand-in in stubs/ serves it on this machine.
     */
    static String configURL = "http://localhost:8642/config";

    /**
     * "Config" fetches the station config, "NowPlaying" and "History" the addresses that the
     * config gives. Returns the parsed object, or null when the request or the parse fails.
     */
    public static JSONObject getDataFromServer(String type) {
        String address;
        switch (type) {
            case "Config":
                address = configURL;
                break;
            case "NowPlaying":
                address = ConfigSingleton.getInstance().getStatusURL();
                break;
            case "History":
                address = ConfigSingleton.getInstance().getHistoryURL();
                break;
            // Any other string is never requested, including a different spelling such as
            // "config".
            default:
                return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Both timeouts are 10 s, so a stalled server makes the call give up instead of
            // holding the worker thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so they are added back; JSON does not depend on
                    // them.
                    body.append(line).append('\n');
                }
            } finally {
                connection.disconnect();
            }
            return new JSONObject(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
