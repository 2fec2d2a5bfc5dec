/*
 * Callback receiving the groups just scheduled and the chosen time.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;

public interface TimeSelectListener {
    void onScheduled(ArrayList<String> selectedGroups, String selectedDate);
}
