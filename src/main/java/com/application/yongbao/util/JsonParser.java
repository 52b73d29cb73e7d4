/*
 * Replaces Utility's host list with the version reply's domains followed by its ips, each in array
 * order; jsonObj is not read.
 */
package com.application.yongbao.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    public static void setVersionData(JSONObject jsonObj, JSONArray domains, JSONArray ips) throws JSONException {
        // Clearing first means that a repeated version call does not duplicate hosts.
        Utility.hostList.clear();
        for (JSONArray jsonArray : new JSONArray[]{domains, ips}) {
            for (int i = 0; i < jsonArray.length(); i++) {
                Utility.hostList.add(jsonArray.getString(i));
            }
        }
    }
}
