/*
 * Sends a postponed wall post for a group and handles send errors. Manual and wall posts are gated
 * behind a daily count or a pro session. The constructor passes itself to WallPostSender2,
 * together with the user and group ids taken from the data map. When a manual post fails because
 * the service refused more scheduled posts, handlePostError checks local limits. It then either
 * stores the post on the account stack and schedules it for dispatch by ServicePostponed, or tells
 * the user why it cannot.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public final class PostponedPostSender {

    /**
     * Keys looked up in the data map when a failed post is stored on the stack.
     */
    public static String postIdKey = "postId";
    public static String groupIdSourceKey = "groupIdSource";
    public static String textKey = "text";
    public static String attachmentsKey = "attachments";
    public static String postponedDateKey = "postponedDate";

    /**
     * Values for source. Only handSource and wallSource count toward the daily limit, and only
     * handSource posts get error handling.
     */
    public static String handSource = "hand";
    public static String autoSource = "auto";
    public static String wallSource = "wall";

    Context context;
    HashMap data;
    String source;
    String attachments;

    public PostponedPostSender(Context context, HashMap data, String source, String attachments) {

        this.context = context;
        this.data = data;
        this.source = source;
        this.attachments = attachments;

        final String userId = (String) data.get(AccountPrefs.ACCOUNT_ID_KEY);
        final String groupId = (String) data.get(GroupsAdminFragment.groupIdKey);

        int requestCount = ResetHelper.getDailyCount(context);
        boolean isPro = ((AppClass) context.getApplicationContext()).hasSession();

        // Example: a manual post with a daily count of 25 and no session shows the pro dialog. An
        // auto post always proceeds, whatever the count.
        if(requestCount < 25 || isPro || (!source.equals(handSource) && !source.equals(wallSource))) {
            new WallPostSender2(this, userId, groupId);
        } else {
            NeedProDialog.show(context, "needProLimitPost");
        }
    }

    static void handlePostError(PostponedPostSender sender, String userId, String groupId, int errorCode, String errorMessage) {
        // Errors from any source other than hand are ignored entirely.
        if (sender.source.equals(handSource)) {
            // VK refused to schedule more posts: offer to keep the post on the local postponed stack
            if (errorCode == 214 && (errorMessage.equals(sender.context.getResources().getString(R.string.errSchedulePosts25))
                    || errorMessage.equals(sender.context.getResources().getString(R.string.errSchedulePosts150)))) {
                // Storing on the stack needs a session; without one, only the pro dialog is shown.
                if (!((AppClass) sender.context.getApplicationContext()).hasSession()) {
                    NeedProDialog.show(sender.context, "needProPostponedStack");
                    return;
                }
                String groupIdSource = (String) sender.data.get(groupIdSourceKey);
                String postId = (String) sender.data.get(postIdKey);
                String text = (String) sender.data.get(textKey);
                String postponedDate = (String) sender.data.get(postponedDateKey);
                Calendar calendar = Calendar.getInstance();
                // postponedDate holds seconds, so it is scaled to milliseconds. It must be a
                // numeric string, or Long.valueOf throws.
                calendar.setTimeInMillis(Long.valueOf(postponedDate) * 1000L);
                String dateText = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(calendar.getTime());
                // Both counts are read and the database is closed before any dialog or write;
                // storeOnStack then opens its own store.
                SQLiteDatabase database = new AccountStore(sender.context).getReadableDatabase();
                int totalCount = AccountStore.countGroupRows(database, userId, groupId);
                int dayCount = AccountStore.countPostsOnDay(database, userId, groupId, postponedDate);
                database.close();
                // The stack is full at 150 rows for this user and group, so nothing is stored.
                if (totalCount >= 150) {
                    Toast.makeText(sender.context, R.string.postponedPublishLimit300, Toast.LENGTH_SHORT).show();
                    return;
                }
                // If 24 or fewer posts are already on that day, one more may be added. The first
                // post for a day asks for confirmation, and later ones are stored directly. The
                // help dialog opens in both cases, even while the confirmation is still showing.
                if (dayCount < 25) {
                    if (dayCount == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(sender.context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.tv_postponedDialogVKLimitTitle);
                        builder.setMessage(R.string.tv_postponedDialogVKLimitMessage);
                        builder.setPositiveButton(R.string.tv_postponedDialogVKLimitContinue,
                                new PostponedLimitDialogListener(sender, userId, groupId, groupIdSource, postId, text, postponedDate, dateText));
                        builder.setNegativeButton(R.string.tv_postponedDialogVKLimitNoNeed, null);
                        builder.create().show();
                    } else {
                        sender.storeOnStack(userId, groupId, groupIdSource, postId, text, postponedDate, dateText);
                    }
                    HelpDialog.show(sender.context, "postponedOverLimit", false);
                } else {
                    Toast.makeText(sender.context, R.string.postponedPublishLimit50, Toast.LENGTH_SHORT).show();
                }
            } else if (!errorMessage.equals(sender.context.getResources().getString(R.string.errPublishDate))) {
                ErrorDialogHelper.showErrorDialog(sender.context, errorMessage);
            }
        }
    }

    /**
     * Records a dispatch entry in a new FaveDatabase. storeOnStack passes "0" as postIdAdmin for
     * posts kept on the local stack.
     */
    final void schedulePost(String groupId, String groupIdSource, String postId, String postIdAdmin, String publishTime) {
        FaveDatabase faveDatabase = new FaveDatabase(context);
        faveDatabase.addMark(groupId, groupIdSource, postId, postIdAdmin, publishTime);
    }

    /**
     * Writes the post to the account stack, schedules a dispatch entry with postIdAdmin "0", then
     * starts the service that sends it.
     */
    final void storeOnStack(String userId, String groupId, String groupIdSource, String postId, String text, String postponedDate, String dateText) {
        AccountStore accountStore = new AccountStore(context);
        accountStore.addPost(userId, groupId, groupIdSource, postId, text, postponedDate);
        schedulePost(groupId, groupIdSource, postId, "0", dateText);
        context.startService(new Intent(context, ServicePostponed.class));
        Toast.makeText(context, R.string.tv_postponedDialogVKLimitPostponedOnStack, Toast.LENGTH_SHORT).show();
    }

}
