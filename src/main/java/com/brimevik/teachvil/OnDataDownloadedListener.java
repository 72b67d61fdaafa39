/*
 * Callback receiving the JSON a download produced, which may be empty.
 */
package com.brimevik.teachvil;

import org.json.JSONObject;

public interface OnDataDownloadedListener {
    void onDataDownloadedListener(JSONObject jsonObject);
}
