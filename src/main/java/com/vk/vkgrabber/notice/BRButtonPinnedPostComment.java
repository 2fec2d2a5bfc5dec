/*
 * Turns taps on the pinned-post comment notification's buttons into work. The receiver maps each
 * incoming action string to a NoticeActions value and starts ServiceButtonNotice with it, except
 * the photo action, which opens the author's profile page directly. The service reads the account,
 * group, comment and position from Notice.NOTICE_PREFS and acts on the one action it was given. It
 * then reports back to ServiceGetPinnedPostComments with a broadcast whose action is that class's
 * name, and stops itself. Values missing from the preferences are read as null, or -1 for the
 * position, and are passed on unchecked.
 */
package com.vk.vkgrabber.notice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiRequest;
import com.vk.api.wall.WallDeleteComment;
import com.vk.vkgrabber.Notice;
import com.vk.vkgrabber.services.ServiceGetPinnedPostComments;

import java.util.HashMap;

public class BRButtonPinnedPostComment extends BroadcastReceiver {

    public BRButtonPinnedPostComment() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the photo case uses these preferences, to read the comment author's id.
        SharedPreferences prefs = context.getSharedPreferences(Notice.NOTICE_PREFS, Context.MODE_PRIVATE);

        Intent serviceIntent = null;
        // Intents without an action, and actions that match no case, are ignored.
        if (intent.getAction() != null) {

            switch (intent.getAction()) {
                // The four button cases do no work themselves; they only forward a NoticeActions
                // value to ServiceButtonNotice.
                case ("actionAutoDelete"):
                    serviceIntent = new Intent(context, ServiceButtonNotice.class);
                    serviceIntent.setAction(NoticeActions.ACTION_AUTO_DELETE);
                    context.startService(serviceIntent);
                    break;
                case ("actionNext"):
                    serviceIntent = new Intent(context, ServiceButtonNotice.class);
                    serviceIntent.setAction(NoticeActions.ACTION_NEXT);
                    context.startService(serviceIntent);
                    break;
                case ("actionRemove"):
                    serviceIntent = new Intent(context, ServiceButtonNotice.class);
                    serviceIntent.setAction(NoticeActions.ACTION_REMOVE);
                    context.startService(serviceIntent);
                    break;
                case ("actionClose"):
                    serviceIntent = new Intent(context, ServiceButtonNotice.class);
                    serviceIntent.setAction(NoticeActions.ACTION_CLOSE);
                    context.startService(serviceIntent);
                    break;
                case ("actionPhoto"):
                    // The "-" default stands for no saved id. Any id beginning with "-", including
                    // that default, opens nothing; otherwise the id is appended to the vk.com
                    // profile URL.
                    String authorId = prefs.getString(ServiceGetPinnedPostComments.extraUserId, "-");
                    if (!authorId.substring(0, 1).equals("-")) {
                        Uri address = Uri.parse("http://vk.com/id" + authorId);
                        Intent profileIntent = new Intent(Intent.ACTION_VIEW, address);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a receiver's context rather than from an activity.
                        profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(profileIntent);
                    }
                    break;
            }
        }

    }

    /**
     * Short-lived service that handles one button action, using the account, group, comment and
     * position saved in Notice.NOTICE_PREFS, and then stops itself.
     */
    public static class ServiceButtonNotice extends Service {

        /**
         * Both fields are overwritten from the intent and the preferences on every start command,
         * so no state carries over between commands.
         */
        private String lastAction;
        private int position;

        @Override
        public void onCreate() {
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            SharedPreferences prefs = getSharedPreferences(Notice.NOTICE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String accountId = prefs.getString(ServiceGetPinnedPostComments.extraAccountId, null);
            String groupId = prefs.getString(ServiceGetPinnedPostComments.extraGroupId, null);
            String commentId = prefs.getString(ServiceGetPinnedPostComments.extraCommentId, null);
            // With no saved position this is -1, and that -1 is sent unchanged in the delete
            // broadcasts below.
            position = prefs.getInt(ServiceGetPinnedPostComments.POSITION, -1);

            lastAction = intent.getAction();

            if (lastAction != null && lastAction.equals(NoticeActions.ACTION_UNAVAILABLE)) {
                Toast.makeText(this, "Пока не доступно", Toast.LENGTH_SHORT).show();
            }

            // Deletes the comment asynchronously, then at once shows the toast and tells
            // ServiceGetPinnedPostComments to drop the entry at the saved position, without
            // waiting for the API result. The owner id is the group id with "-" prefixed, so group
            // 123 becomes -123.
            if (lastAction != null && lastAction.equals(NoticeActions.ACTION_REMOVE)) {
                HashMap<String, String> vkParams = new HashMap<>();
                vkParams.put(WallDeleteComment.OWNER_ID, "-" + groupId);
                vkParams.put(WallDeleteComment.COMMENT_ID, commentId);
                vkParams.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(this, accountId));
                new ApiRequest(this).callAsync(WallDeleteComment.METHOD, vkParams);

                Toast.makeText(this, "Удалено", Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent(ServiceGetPinnedPostComments.class.getName()).putExtra(AccountPrefs.ACCOUNT_ID_KEY, accountId).putExtra(ServiceGetPinnedPostComments.actionExtra, ServiceGetPinnedPostComments.actionDeletePinnedPost).putExtra(ServiceGetPinnedPostComments.POSITION, position));
            }

            if (lastAction != null && lastAction.equals(NoticeActions.ACTION_NEXT)) {
                // Re-reads the saved position and advances it by one, so a missing position (-1)
                // becomes 0. The new value is stored only when editor.apply() runs after this
                // broadcast has been sent.
                int nextPosition = prefs.getInt(ServiceGetPinnedPostComments.POSITION, -1) + 1;
                editor.putInt(ServiceGetPinnedPostComments.POSITION, nextPosition);

                sendBroadcast(new Intent(ServiceGetPinnedPostComments.class.getName()).putExtra(ServiceGetPinnedPostComments.actionExtra, ServiceGetPinnedPostComments.actionUpdateNotice).putExtra(AccountPrefs.ACCOUNT_ID_KEY, accountId));
                Toast.makeText(this, "Дальше", Toast.LENGTH_SHORT).show();
            }

            // Sends the same delete broadcast as the remove branch, but makes no API call and
            // shows no toast.
            if (lastAction != null && lastAction.equals(NoticeActions.ACTION_AUTO_DELETE)) {
                sendBroadcast(new Intent(ServiceGetPinnedPostComments.class.getName()).putExtra(AccountPrefs.ACCOUNT_ID_KEY, accountId).putExtra(ServiceGetPinnedPostComments.actionExtra, ServiceGetPinnedPostComments.actionDeletePinnedPost).putExtra(ServiceGetPinnedPostComments.POSITION, position));
            }
            // The only pending edit is the position from the next branch. stopSelf and
            // START_NOT_STICKY end the service after this single command and keep the system from
            // restarting it.
            editor.apply();
            stopSelf();
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means clients cannot bind, so the service works only through start
            // commands.
            return null;
        }

    }
}
