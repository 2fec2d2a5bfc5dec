package com.vk.vkgrabber;

import java.util.ArrayList;

/**
 * Called once with the collected results of a batch.
 */
public interface ItemsCallback {
    void onItemsLoaded(ArrayList result);
}
