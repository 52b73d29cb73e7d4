/*
 * Holds two listener slots: one receives raw ApiResult objects from the network layer, and the
 * other receives a success flag, an API name and a code string.
 */
package com.application.yongbao.util;

import com.application.yongbao.object.ApiResult;

public class CustomCallBack {
    private NetworkCallback mNetworkCallback;
    private ApiCallback mApiCallback;

    public interface NetworkCallback {
        void onNetworkResult(ApiResult result);
    }

    public interface ApiCallback {
        /**
         * In the tests, code is empty on success and carries the failing status otherwise, e.g.
         * "401" or "-1".
         */
        void onApiResult(boolean isSuccess, String apiName, String code);
    }

    /**
     * NetworkManager reads this slot on the main thread for every reply, so it must be set before
     * any request completes.
     */
    public void setNetworkCallback(NetworkCallback networkCallback) {
        mNetworkCallback = networkCallback;
    }

    public NetworkCallback getNetworkCallback() {
        return mNetworkCallback;
    }

    public void setApiCallback(ApiCallback apiCallback) {
        mApiCallback = apiCallback;
    }

    public ApiCallback getApiCallback() {
        return mApiCallback;
    }
}
