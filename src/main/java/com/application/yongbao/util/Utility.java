/*
 * Keeps process-wide static state for the networking code: the chosen API server in a private
 * "yongbao" preferences file, lists of domains that passed and failed testing, and the host list
 * that JsonParser fills. testApiServer ties these together by issuing a domain test for each
 * stored host, and it clears both result lists first when isFirst is true. The getters return the
 * live lists, so callers share and can modify the same objects.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.UrlInfo;

import java.util.ArrayList;

public class Utility {
    private static final String API_SERVER = "api_server";
    private static ArrayList<UrlInfo> urlInfoList = new ArrayList<>();
    private static ArrayList<UrlInfo> failUrlList = new ArrayList<>();
    // the domains and ips that JsonParser.setVersionData stores
    static ArrayList<String> hostList = new ArrayList<>();

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("yongbao", Context.MODE_PRIVATE);
    }

    public static String getApiServer(Context context) {
        // Falls back to the build-time BuildConfig.API_SERVER_1 until setApiServer has stored a
        // value.
        return getPreferences(context).getString(API_SERVER, BuildConfig.API_SERVER_1);
    }

    public static void setApiServer(Context context, String apiServer) {
        getPreferences(context).edit().putString(API_SERVER, apiServer).apply();
    }

    public static void addUrlList(UrlInfo urlInfo) {
        urlInfoList.add(urlInfo);
    }

    /**
     * Returns the list itself, not a copy; the tests clear it through this getter.
     */
    public static ArrayList<UrlInfo> getUrlInfoList() {
        return urlInfoList;
    }

    public static void addFailUrlList(UrlInfo urlInfo) {
        failUrlList.add(urlInfo);
    }

    public static ArrayList<UrlInfo> getFailUrlList() {
        return failUrlList;
    }

    public static void testApiServer(ApiManager apiManager, boolean isFirst) {
        // With isFirst false, a later round adds to the results already gathered.
        if (isFirst) {
            urlInfoList.clear();
            failUrlList.clear();
        }

        // With no hosts known, one test runs for an empty host; in the tests, testDomain("")
        // records the default API server's domain.
        if (hostList.isEmpty()) {
            apiManager.testDomain("");
        }
        for (String host : hostList) {
            apiManager.testDomain(host);
        }
    }
}
