/*
 * Downloads a post's small photo on a worker thread and puts it into the expanded auto-post
 * notification layout, then builds and posts the notification; SuggestedNotices starts one of
 * these for each auto-post notice. The notification is built and shown only after the download, so
 * if it throws an IOException (a malformed URL included), it is never shown.
 */
package com.vk.vkgrabber;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

final class AutoPostImageLoader implements Runnable {
    private HashMap data;
    private RemoteViews views;
    private Notification.Builder builder;
    private NotificationManager manager;
    private int notificationId;

    AutoPostImageLoader(HashMap data, RemoteViews views, Notification.Builder builder, NotificationManager manager, int notificationId) {
        this.data = data;
        this.views = views;
        this.builder = builder;
        this.manager = manager;
        this.notificationId = notificationId;
    }

    @Override
    public final void run() {
        try {
            String photo50 = (String) data.get(SearchResultParser.photo50);

            URL url = new URL(photo50);
            // decodeStream blocks on the network, which is why this runs off the main thread.
            views.setImageViewBitmap(R.id.iv_noticeSuggestedAutoPostPhoto, BitmapFactory.decodeStream(url.openStream()));
            Notification notice = builder.build();
            notice.bigContentView = views;
            if (manager != null) manager.notify(notificationId, notice);
        } catch (IOException ignored) {
        }
    }
}
