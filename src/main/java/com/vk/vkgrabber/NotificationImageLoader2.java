/*
 * Works like the auto-post loader but for the regular suggested-post layout. On a worker thread it
 * downloads the photo50 image and sets it on iv_noticeSuggestedPhoto, then builds the notification
 * with that layout as its expanded view and posts it under notificationId. If the download or the
 * URL parsing throws an IOException, nothing is shown.
 */
package com.vk.vkgrabber;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

final class NotificationImageLoader2 implements Runnable {
    private HashMap data;
    private RemoteViews views;
    private Notification.Builder builder;
    private NotificationManager manager;
    private int notificationId;

    NotificationImageLoader2(HashMap item, RemoteViews notice, Notification.Builder builder, NotificationManager manager, int notificationId) {
        data = item;
        views = notice;
        this.builder = builder;
        this.manager = manager;
        this.notificationId = notificationId;
    }

    @Override
    public final void run() {
        try {
            String photo50 = (String) data.get(SearchResultParser.photo50);

            URL url = new URL(photo50);
            views.setImageViewBitmap(R.id.iv_noticeSuggestedPhoto, BitmapFactory.decodeStream(url.openStream()));
            Notification notice = builder.build();
            // Only the expanded view is replaced; the collapsed form keeps the title and text set
            // on the builder.
            notice.bigContentView = views;
            if (manager != null) manager.notify(notificationId, notice);
        } catch (IOException ignored) {
        }
    }
}
