/*
 * Robolectric tests that drive ApiManager over HTTPS and check what reaches the ApiCallback and
 * Utility's URL lists. Each test records callback output as "name success code" strings. Network
 * replies are posted to the main looper, so waitFor sleeps and idles that looper in turns until a
 * condition holds. setUp empties Utility's static result lists so that each test's counts start
 * from zero.
 */
package com.application.yongbao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.yongbao.object.ApiResult;
import com.application.yongbao.util.ApiManager;
import com.application.yongbao.util.CustomCallBack;
import com.application.yongbao.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    private final List<String> results = new ArrayList<>();
    private ApiManager apiManager;

    @Before
    public void setUp() {
        CustomCallBack customCallBack = new CustomCallBack();
        customCallBack.setApiCallback((isSuccess, apiName, code) -> results.add(apiName + " " + isSuccess + " " + code));
        apiManager = new ApiManager(RuntimeEnvironment.getApplication(), customCallBack);
        // A Handler with no callback, so messages that ApiManager sends to it are dropped.
        apiManager.setHandler(new Handler(Looper.getMainLooper()));
        Utility.getUrlInfoList().clear();
        Utility.getFailUrlList().clear();
    }

    // Idles the main looper, where the replies arrive, until the condition holds.
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms allow about 15 seconds before the final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Posted callbacks run only when the paused main looper is idled; without this, no
            // reply would ever be delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void start() throws Exception {
        // setup() runs onCreate, which starts the version and IP calls.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the session has been kept and three hosts have been sorted into two passing
        // and one failing.
        waitFor(() -> screen.getText().toString().contains("keep_session")
                && Utility.getUrlInfoList().size() == 2 && Utility.getFailUrlList().size() == 1);
        assertEquals("https://backup.invalid", Utility.getFailUrlList().get(0).getDomain());
        System.out.println(screen.getText());
        String fastest = Utility.getUrlInfoList().get(0).getDomain();
        // (?s) lets .* cross newlines, so the pattern checks order: version success, then domain
        // testing, then the chosen domain, then a kept session.
        assertTrue(screen.getText().toString().matches("(?s).*get_app_version true.*testing domains.*"
                + "fastest domain " + fastest + "\n.*keep_session true.*"));
        assertEquals(fastest, Utility.getApiServer(activity));
    }

    @Test
    public void keepSessionNeedsAVersionCall() throws Exception {
        // With no version call yet there is no session cookie, so this first keepSession is
        // expected to fail with 401; after getVersion stores a cookie, the second one succeeds.
        apiManager.keepSession();
        waitFor(() -> results.size() == 1);
        apiManager.getVersion(false);
        waitFor(() -> results.size() == 2);
        apiManager.keepSession();
        waitFor(() -> results.equals(List.of("keep_session false 401", "get_app_version true ", "keep_session true ")));
    }

    @Test
    public void getIpInfo() throws Exception {
        apiManager.getIpInfo();
        waitFor(() -> results.equals(List.of("get_ip_info true ")));
    }

    @Test
    public void testDomainRecordsSuccessAndFailure() throws Exception {
        apiManager.testDomain("");
        apiManager.testDomain("https://backup.invalid");
        waitFor(() -> results.size() == 2);
        // Domain tests run on separate threads and may finish in either order, so containsAll is
        // used instead of an ordered comparison.
        assertTrue(results.containsAll(List.of("test_domain true ", "test_domain false -1")));
        assertEquals("https://api-server.example", Utility.getUrlInfoList().get(0).getDomain());
        assertEquals("https://backup.invalid", Utility.getFailUrlList().get(0).getDomain());
    }

    @Test
    public void versionFailureIsRetriedOnceThenReported() throws Exception {
        // Results are fed straight to onNetworkResult, skipping the network; a 500 on the first
        // version reply is expected to give no callback and to trigger a retry instead.
        apiManager.onNetworkResult(new ApiResult("get_app_version", 500, "", "", null));
        assertTrue(results.isEmpty());
        // A 200 whose JSON status is "400" is reported as a failure with that status, so the
        // body's status decides success, not the HTTP code.
        apiManager.onNetworkResult(new ApiResult("get_app_version", 200, "", "", new JSONObject("{\"status\":\"400\"}")));
        assertEquals(List.of("get_app_version false 400"), results);
        // the retry that the first failure sent succeeds and tests the stand-in's three domains
        waitFor(() -> Utility.getUrlInfoList().size() + Utility.getFailUrlList().size() == 3);
        assertEquals("get_app_version true ", results.get(1));
    }

    @Test
    public void httpCodesOtherThan200() throws Exception {
        // Both redirect codes are expected to enter the URL list, but only one test_domain line is
        // reported, while the redirect for get_ip_info and the 500 for keep_session give no
        // callback at all.
        apiManager.onNetworkResult(new ApiResult("test_domain", 301, "https://a.example", "5", null));
        apiManager.onNetworkResult(new ApiResult("test_domain", 302, "https://b.example", "9", null));
        apiManager.onNetworkResult(new ApiResult("get_ip_info", 302, "", "", null));
        apiManager.onNetworkResult(new ApiResult("keep_session", 500, "", "", null));
        assertEquals(List.of("test_domain true "), results);
        assertEquals(2, Utility.getUrlInfoList().size());
    }
}
