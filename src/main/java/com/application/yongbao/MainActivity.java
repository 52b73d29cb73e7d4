/*
 * Shows a single TextView as the whole screen and appends one line for each API outcome that the
 * CustomCallBack's ApiCallback reports, giving the name, success flag and code. It starts by
 * asking for the app version and the IP info. When a domain test succeeds, it takes the first
 * entry of Utility's URL list, labels it the fastest domain, saves it as the API server and then
 * calls keepSession. A main-looper Handler prints "testing domains" for messages whose what is 2.
 */
package com.application.yongbao;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.application.yongbao.util.ApiManager;
import com.application.yongbao.util.CustomCallBack;
import com.application.yongbao.util.Utility;

public class MainActivity extends Activity {
    private TextView mTextView;
    private ApiManager mApiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTextView = new TextView(this);
        setContentView(mTextView);

        CustomCallBack customCallBack = new CustomCallBack();
        customCallBack.setApiCallback((isSuccess, apiName, code) -> {
            mTextView.append(apiName + " " + isSuccess + " " + code + "\n");
            // Each successful test_domain result that reaches this callback repeats the save and
            // the keepSession call, so the saved server is whichever entry is first in the list at
            // that moment.
            if (isSuccess && apiName.equals("test_domain")) {
                String domain = Utility.getUrlInfoList().get(0).getDomain();
                mTextView.append("fastest domain " + domain + "\n");
                Utility.setApiServer(this, domain);
                // mApiManager is read when the callback runs, not when it is built, so the
                // assignment below is already in place.
                mApiManager.keepSession();
            }
        });
        mApiManager = new ApiManager(this, customCallBack);
        mApiManager.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 2) {
                mTextView.append("testing domains\n");
            }
            // Returning true marks every message as handled, so other codes are consumed without
            // output.
            return true;
        }));
        mApiManager.getVersion(true);
        mApiManager.getIpInfo();
    }
}
