/*
 * Shows a title-and-message alert with no buttons, so the user leaves it only by cancelling.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;

public final class GroupsNotFoundDialog {
    /**Окно, если список групп пуст**/
    public static void show(VKGrabber activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle(R.string.tv_dialogGroupsNotFoundTitle);
        dialog.setMessage(R.string.tv_dialogGroupsNotFoundDesc);

        dialog.show();
    }
}
