/*
 * Builds requests for the version, keep-session, domain-test and IP-lookup endpoints and hands
 * each to NetworkManager under a name tag. Replies come back through onNetworkResult, because the
 * constructor registers this object as the CustomCallBack network callback. onNetworkResult
 * branches on HTTP code, JSON "status" and that tag, then reports to the ApiCallback held by the
 * same CustomCallBack. Two fields carry state between calls: isLoginAgain allows get_app_version
 * one retry, and isCreate, set by getVersion, decides whether a successful version reply starts
 * Utility.testApiServer.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.os.Handler;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.ApiResult;
import com.application.yongbao.object.UrlInfo;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager implements CustomCallBack.NetworkCallback {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private CustomCallBack mCustomCallBack;
    private NetworkManager mNetworkManager;

    private final String API_URL_PATH = "/app/api";
    private final String GET_APP_VERSION = "/getAppVersion";
    private final String KEEP_SESSION = "/keepSession";
    private final String IP_URL = "https://api.myip.com/";

    /**
     * Retry flag for get_app_version: the first failure sets it and resends, and a second failure
     * clears it and reports. A version success or a test_domain success also clears it.
     */
    private boolean isLoginAgain = false;
    private boolean isCreate = false;
    private Handler mHandler;

    public ApiManager(Context context, CustomCallBack customCallBack){
        mContext = context;
        mCustomCallBack = customCallBack;
        // Registration routes NetworkManager's results, through mCustomCallBack, back to
        // onNetworkResult on this instance.
        mCustomCallBack.setNetworkCallback(this);
        mNetworkManager = new NetworkManager(mCustomCallBack);
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Always posts to API_SERVER_1, not the server stored through Utility, so a version check does
     * not depend on a domain chosen earlier.
     */
    public void getVersion(boolean isFirst){
        isCreate = isFirst;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("webSiteType", BuildConfig.WEBSITE_TYPE);
            jsonObj.put("marketingGroup", BuildConfig.FLAVOR);
            jsonObj.put("deviceType", "2");
            URL url = new URL(BuildConfig.API_SERVER_1+API_URL_PATH+GET_APP_VERSION);
            // The "get_app_version" tag is the only way onNetworkResult can tell this reply from
            // the others.
            mNetworkManager.postRestfulWithDataHeader("get_app_version", url, true, jsonObj.toString(), mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void testDomain(String domain) {
        mHandler.sendEmptyMessage(2);
        try {
            String host = "";
            // An empty domain falls back to the stored server. The GET goes to the bare host with
            // no API path, so only reachability is tested.
            if (domain.equals("")) {
                host = Utility.getApiServer(mContext);
            } else {
                host = domain;
            }

            URL url = new URL(host);
            mNetworkManager.getRestful("test_domain", url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void keepSession(){
        try {
            // Unlike getVersion, this uses the stored server, so it follows whichever domain
            // Utility currently returns.
            String host = Utility.getApiServer(mContext)+API_URL_PATH+KEEP_SESSION;
            URL url = new URL(host);
            mNetworkManager.postRestfulWithHeader("keep_session", url, mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void getIpInfo() {
        try {
            URL url = new URL(IP_URL);
            mNetworkManager.getRestful("get_ip_info", url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkResult(ApiResult result) {
        CustomCallBack.ApiCallback apiCallback = mCustomCallBack.getApiCallback();
        // With no ApiCallback registered, the result is dropped entirely, including the
        // get_app_version retry.
        if (null != apiCallback) {
            int responseCode = result.getResponseCode();
            String apiName = result.getApiName();
            String domain = result.getDomain();
            String responseTime = result.getResponseTime();
            JSONObject jsonObj = result.getJsonObj();

            try {
                if (responseCode == 200) {
                    if (null != jsonObj) {
                        if (jsonObj.has("status")) {
                            String statusCode = jsonObj.getString("status");
                            if (statusCode.equals("200")) {
                                if (apiName.equals("get_app_version")) {
                                    JSONArray domainArray = jsonObj.getJSONArray("domains");
                                    JSONArray ipArray = jsonObj.getJSONArray("ips");
                                    JsonParser.setVersionData(jsonObj, domainArray, ipArray);
                                    // A retry always calls getVersion(true). So getVersion(false)
                                    // that fails once and then succeeds on the retry still runs
                                    // testApiServer.
                                    if (isCreate) {
                                        Utility.testApiServer(this, true);
                                    }

                                    if (isLoginAgain) {
                                        isLoginAgain = false;
                                    }
                                }

                                // Every reply with status "200" is reported as success with an
                                // empty message, whatever its tag.
                                apiCallback.onApiResult(true, apiName, "");
                            } else {
                                // Trace: the first non-200 status sets isLoginAgain and resends,
                                // and a second one clears it and reports that status. This makes
                                // at most two requests per version check.
                                if (apiName.equals("get_app_version")) {
                                    // retry once before reporting the failure
                                    if (isLoginAgain) {
                                        isLoginAgain = false;
                                        apiCallback.onApiResult(false, apiName, statusCode);
                                    } else {
                                        isLoginAgain = true;
                                        getVersion(true);
                                    }
                                } else {
                                    apiCallback.onApiResult(false, apiName, statusCode);
                                }
                            }
                        } else {
                            // A JSON body without a "status" key counts as success.
                            apiCallback.onApiResult(true, apiName, "");
                        }
                    } else {
                        // A 200 with no JSON body is acted on only for test_domain; any other tag
                        // gets no callback.
                        if (apiName.equals("test_domain")) {
                            if (isLoginAgain) {
                                isLoginAgain = false;
                            }

                            Utility.addUrlList(new UrlInfo(domain, responseTime));
                            // Only the reply that makes the list size 1 triggers the callback. If
                            // three domains answer, the list holds three entries but the caller is
                            // told once.
                            if (Utility.getUrlInfoList().size() == 1) {
                                apiCallback.onApiResult(true, apiName, "");
                            }
                        }
                    }
                } else if (responseCode == 301 || responseCode == 302) {
                    // Redirects count as a reachable domain for test_domain; for any other tag a
                    // 301 or 302 produces no callback.
                    if (apiName.equals("test_domain")) {
                        if (isLoginAgain) {
                            isLoginAgain = false;
                        }

                        Utility.addUrlList(new UrlInfo(domain, responseTime));
                        if (Utility.getUrlInfoList().size() == 1) {
                            apiCallback.onApiResult(true, apiName, "");
                        }
                    }
                } else {
                    if (apiName.equals("get_app_version")) {
                        // retry once before reporting the failure
                        if (isLoginAgain) {
                            isLoginAgain = false;
                            apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                        } else {
                            isLoginAgain = true;
                            getVersion(true);
                        }
                    } else if (!apiName.equals("keep_session")) {
                        if (apiName.equals("test_domain")) {
                            // The failing domain is recorded with an empty response time, since it
                            // has no timing to keep.
                            Utility.addFailUrlList(new UrlInfo(domain, ""));
                            apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                        } else {
                            apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
