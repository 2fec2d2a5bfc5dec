/*
 * Runnable that fetches the requester's photo, puts it into the notification's custom layout and
 * posts the notification under the given id. GroupRequestNotifier starts it on its own thread
 * because it opens a network stream.
 */
package com.vk.vkgrabber;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

final class NotificationImageLoader implements Runnable {

    private HashMap<String, String> data;
    private RemoteViews views;
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    private int notificationId;

    NotificationImageLoader(HashMap<String, String> items, RemoteViews remoteViews,
            Notification.Builder builder, NotificationManager manager, int id)
    {
        data = items;
        views = remoteViews;
        this.builder = builder;
        notificationManager = manager;
        notificationId = id;
    }

    @Override
    public final void run() {
        try {
            // Any IOException from opening or reading the URL is swallowed, and the notification
            // is then never posted.
            String url = data.get(UserParser.photo50);
            views.setImageViewBitmap(
                    R.id.iv_noticeUserRequestPhoto,
                    BitmapFactory.decodeStream(new URL(url).openStream())
            );
            Notification notification = builder.build();
            // The custom layout is set as bigContentView, so it shows when the notification is
            // expanded.
            notification.bigContentView = views;
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        } catch (IOException ignored) {
        }
    }
}
