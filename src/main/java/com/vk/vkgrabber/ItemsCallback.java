/*
 * Receives the list of JSON objects once a batch of items has loaded.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ItemsCallback {
    void onItemsLoaded(ArrayList<JSONObject> result);
}
