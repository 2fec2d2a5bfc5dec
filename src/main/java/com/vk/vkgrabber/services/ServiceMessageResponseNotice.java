/*
 * Polls the conversation with peer -11111111 for an unread reply and posts a notification when one
 * arrives. onStartCommand reads the last known message id from the support dialog preferences and
 * starts a ResponseLoader, which asks the API for up to 100 messages. checkResponses then looks
 * for a message newer than that id, from that peer and still unread. On a match the service
 * notifies and stops itself. With no match, or on an API error, RetryTimer waits 60 seconds and
 * starts a new ResponseLoader, so polling repeats until a match or destruction.
 */
package com.vk.vkgrabber.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.messages.MessagesRequest;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.constants.Messages;
import com.vk.vkgrabber.SupportHelper;
import com.vk.vkgrabber.VKGrabber;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMessageResponseNotice extends Service {

    /**
     * Both values are 60000, so onTick does no real work and onFinish fires once after 60 seconds;
     * this single instance is restarted for every retry.
     */
    private RetryTimer retryTimer = new RetryTimer(60000, 60000);
    private String lastResponseId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("myL", "onCreate ServiceMessageResponseNotice");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("myL", "ServiceMessageResponseNotice onTaskRemoved");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("myL", "ServiceMessageResponseNotice onStartCommand");
        // The "0" default means that, with nothing stored, any message with a positive id counts
        // as newer.
        lastResponseId = getSharedPreferences(SupportHelper.supportDialogName, MODE_PRIVATE).getString(SupportHelper.messageIdKey, "0");
        new ResponseLoader();
        // START_STICKY lets the system recreate the service after it is killed, and this method
        // then rereads the id and starts polling again.
        return START_STICKY;
    }

    private class ResponseLoader implements ApiCallback {
        /**
         * Constructing the object sends the request at once; the same object receives the result
         * as its callback.
         */
        ResponseLoader() {
            HashMap<String, String>
                    params = new HashMap<>();
            params.put(MessagesRequest.COUNT, "100");
            params.put(MessagesRequest.PEER_ID, "-11111111");
            params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getCurrentAccessToken(ServiceMessageResponseNotice.this));

            new ApiRequest(ServiceMessageResponseNotice.this).callWithListener(this, MessagesRequest.METHOD, params);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                ArrayList<HashMap<String, Object>>
                        responses = Messages.parse(response.getJSONObject("response"));

                checkResponses(responses);

            } catch (JSONException e) {
                // A parse failure is only logged; this path schedules no retry.
                ErrorLogger.logError("SMRN", e.toString(), "");
            }
        }

        @Override
        public void onError(int code, String message) {
            retryTimer.start();
        }

    }

    private void checkResponses(ArrayList<HashMap<String, Object>> responses) {
        int
                responseId;
        String
                fromId,
                read,
                out;
        boolean found = false;
        // The scan runs from the last list entry to the first and stops at the first match; e.g.
        // with stored id 50, an unread message from the peer with id 51 matches.
        for (int i = responses.size() - 1; i > -1; i--) {
            responseId = Integer.parseInt((String) responses.get(i).get(Messages.ID));
            fromId = (String) responses.get(i).get(Messages.FROM_ID);
            read = (String) responses.get(i).get(Messages.READ_STATE);
            if (responseId > Integer.parseInt(lastResponseId) && fromId.equals("-11111111") && read.equals("0")) {
                // показать сообщение о новом ответе
                out = (String) responses.get(i).get(Messages.OUT);
                // OUT "0" marks an incoming message; an outgoing match still stops the service but
                // shows nothing.
                if (out.equals("0"))
                    showResponseNotification();
                found = true;
                stopSelf();
                break;
            }
        }
        if (!found)
            retryTimer.start();
    }

    private void showResponseNotification() {

        NotificationManager
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder
                builder = new Notification.Builder(ServiceMessageResponseNotice.this);
        builder.setSmallIcon(R.drawable.anim_notice)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
                .setContentTitle(getResources().getString(R.string.messageResponseTitle))
                .setContentText(getResources().getString(R.string.messageResponseText))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(PendingIntent.getActivity(ServiceMessageResponseNotice.this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/im?sel=-11111111")), PendingIntent.FLAG_CANCEL_CURRENT));
        Notification
                notification = builder.build();
        if (notificationManager != null)
            notificationManager.notify(VKGrabber.NOTICE_ID_MESSAGE_RESPONSE, notification);
    }

    private class RetryTimer extends CountDownTimer {

        RetryTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            new ResponseLoader();
        }

        @Override
        public void onTick(long duration) {

        }

    }

    @Override
    public void onDestroy() {
        Log.d("myL", "ServiceMessageResponseNotice onDestroy");
        // Cancelling stops a pending onFinish from sending a request after the service is gone.
        retryTimer.cancel();
        super.onDestroy();
    }


}
