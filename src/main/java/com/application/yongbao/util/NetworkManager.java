/*
 * Runs each HTTP request on a new background thread and hands the outcome, as an ApiResult, to the
 * CustomCallBack's NetworkCallback on the main thread. getRestful sends a GET and
 * postRestfulWithHeader sends an empty POST with the session cookie; both go through
 * postRestfulWithDataHeader. When a Context is given, the cookie is read from Utility's
 * preferences and written back there, so later requests reuse the session that a reply set. I/O
 * and JSON errors do not escape the thread and instead show up as a code of -1 or a null JSON
 * object.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.application.yongbao.object.ApiResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    private CustomCallBack mCustomCallBack;
    /**
     * Bound to the main looper, so callbacks run on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public NetworkManager(CustomCallBack customCallBack){
        mCustomCallBack = customCallBack;
    }

    public void getRestful(String apiName, URL url) {
        postRestfulWithDataHeader(apiName, url, false, null, null);
    }

    public void postRestfulWithHeader(String apiName, URL url, Context context) {
        // An empty string, not null, forces a POST with a zero-length body, and the context makes
        // it carry the cookie.
        postRestfulWithDataHeader(apiName, url, false, "", context);
    }

    // A null data makes a GET; a context sends and saves the session cookie.
    public void postRestfulWithDataHeader(String apiName, URL url, boolean isJson, String data, Context context) {
        // Each call starts its own thread, so replies to concurrent calls can arrive in any order.
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            int responseCode = -1;
            JSONObject jsonObj = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a 301 or 302 is reported under its own code
                // instead of the target's.
                connection.setInstanceFollowRedirects(false);
                SharedPreferences preferences = null;
                if (null != context) {
                    preferences = Utility.getPreferences(context);
                    String cookie = preferences.getString("cookie", null);
                    if (null != cookie) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                }
                if (null != data) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    if (isJson) {
                        connection.setRequestProperty("Content-Type", "application/json");
                    }
                    // The body must be written before getResponseCode, which sends the request and
                    // reads the status.
                    connection.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
                }

                // If connecting fails before a status arrives, the IOException skips this
                // assignment and the code stays -1.
                responseCode = connection.getResponseCode();
                String setCookie = connection.getHeaderField("Set-Cookie");
                if (null != preferences && null != setCookie) {
                    // Only the name=value part is saved; e.g. "SESSION=abc; Path=/" is stored as
                    // "SESSION=abc".
                    preferences.edit().putString("cookie", setCookie.split(";")[0]).apply();
                }
                // For statuses of 400 and above, getInputStream throws IOException, so jsonObj
                // stays null while the code is already set.
                jsonObj = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // the body is not JSON, as for a site's front page
            }

            String domain = url.getProtocol() + "://" + url.getAuthority();
            // The elapsed time covers connecting, sending and reading the body.
            ApiResult result = new ApiResult(apiName, responseCode, domain, String.valueOf(System.currentTimeMillis() - startTime), jsonObj);
            mHandler.post(() -> mCustomCallBack.getNetworkCallback().onNetworkResult(result));
        }).start();
    }
}
