/*
 * Strips Pro-only settings when hasSession() is false, and keeps the publication counters. The
 * constructor triggers resetUserData, which walks each stored account's groups and feeds, tells
 * three services to abort, clears related stores, disables every scheduled task and leaves only
 * the current account. The static methods keep a daily count, an all-time count and an advert flag
 * in the AccountPrefs.PREFS_NAME preferences. getDailyCount starts a new period once the stored
 * day has passed.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vk.api.AccountPrefs;

import java.util.Calendar;
import java.util.HashSet;

/**
 * Сброс данных, доступных только в Pro, и счётчики публикаций.
 */
public final class ResetHelper
{
    /**
     * The application object whose prefs and named preferences resetUserData edits.
     */
    private VKGrabber grabber;
    /**
     * Preference keys in AccountPrefs.PREFS_NAME. "tps" is the start time of the daily period,
     * "cpp" the daily count and "cppall" the all-time count.
     */
    private static String taskStampKey = "tps";
    private static String taskCountKey = "cpp";
    private static String taskCountAllKey = "cppall";
    private static String advertShownKey = "isAdvertShow";

    public ResetHelper(VKGrabber vkGrabber) {
        grabber = vkGrabber;
        // The check runs during construction, so creating a ResetHelper is enough to apply the
        // reset.
        if(!android.support.a.a.a.hasSession()) {
            resetUserData();
        }
    }

    /**
     * Clears per-group notice keys and per-feed watermark keys for every stored account, then
     * performs the global resets. The editor for grabber.prefs is taken first but applied only at
     * the very end.
     */
    private void resetUserData() {
        SharedPreferences.Editor prefsEdit = grabber.prefs.edit();
        for(String pagesStr : AccountPrefs.getAccountIds(grabber)) {
            // Перебираем страницы.
            for(String groupId : grabber.prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix +pagesStr, new HashSet<String>())) {
                // Перебираем группы.
                SharedPreferences.Editor noticeEdit = grabber.getSharedPreferences(Notice.prefKeyPrefix +groupId, Context.MODE_PRIVATE).edit();
                // Предложенные новости.
                noticeEdit.remove(Notice.suggestedAutoPostKey).apply();
                // Запросы в группу.
                noticeEdit.remove(Notice.groupsRequestApproveKey).apply();
            }
            // The watermark key is removed from preferences named with the id from getAccountId,
            // which is the current account, joined to each feed id of the account being walked.
            for(String feedId : grabber.getSharedPreferences(FeedsFragment.feedsPrefix + pagesStr, Context.MODE_PRIVATE).getStringSet(FeedsFragment.feedsKey, new HashSet <String>())) {
                // Перебираем ленты.
                // Водяной знак.
                grabber.getSharedPreferences(FeedsMenu.prefsPrefixKey+AccountPrefs.getAccountId(grabber)+"_"+feedId, Context.MODE_PRIVATE).edit().remove(FeedsMenu.waterMarkResourceKey).apply();
            }
        }
        // Обновляем уведомления.
        grabber.sendBroadcast(new Intent(ServiceSuggestedNews.class.getName()) .putExtra(ServiceSuggestedNews.actionKey, ServiceSuggestedNews.abortKey));
        grabber.sendBroadcast(new Intent(ServiceGroupRequest.class.getName()) .putExtra(ServiceGroupRequest.groupActionExtra, ServiceGroupRequest.groupAbortExtra));
        grabber.sendBroadcast(new Intent(ServiceManagerPostponed.class.getName()) .putExtra(ServiceManagerPostponed.managerActionExtra, ServiceManagerPostponed.managerAbortExtra));
        // Очищаем выбранные группы.
        PostGroupSelect.trimSelectedGroups(grabber);
        // Очищаем время публикации.
        PublishTimeSaver.dropAllTimes(grabber);
        // Удаляем аккаунты.
        new AccountStore(grabber).dropAllGroups();
        // Отключаем все таски.
        new TaskDatabase(grabber).disableAllTasks(grabber);
        // Оставляем только текущий аккаунт.
        HashSet<String> defaultSet = new HashSet <String>();
        // The account id set is replaced only after every step that walks the accounts has run.
        // The new set holds one id, the current account.
        defaultSet.add(AccountPrefs.getAccountId(grabber));
        prefsEdit.remove(AccountPrefs.ACCOUNT_IDS_KEY).putStringSet(AccountPrefs.ACCOUNT_IDS_KEY, defaultSet).apply();
    }

    public static void incrementCounters(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        // Each counter is read, incremented and written with its own apply; for example, a daily
        // count of 3 and a total of 10 become 4 and 11.
        int countPerPeriod = prefs.getInt(taskCountKey, 0);
        prefs.edit().putInt(taskCountKey, ++countPerPeriod).apply();
        int scheduledAllCount = prefs.getInt(taskCountAllKey, 0);
        prefs.edit().putInt(taskCountAllKey, ++scheduledAllCount).apply();
    }

    public static void setAdvertShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(advertShownKey, isShown).apply();
    }

    /**
     * Returns the count for the current period and starts or ends the period as a side effect. A
     * zero count stamps the current time as the period start. Otherwise the stamp's year, month
     * and day are each compared with today's; if any is smaller, the count key is removed and 0 is
     * returned, so the next call reads 0 and stamps a new start.
     */
    public static int getDailyCount(Context context) {
        Calendar calendar = Calendar.getInstance();
        int count = 0;
        SharedPreferences prefs = context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        count = prefs.getInt(taskCountKey, 0);
        if(count == 0) {
            // Счетчик равен нулю. Устанавливаем время.
            editor.putLong(taskStampKey, calendar.getTimeInMillis()).apply();
        } else {
            // Время уже установлено. Нужно сравнить.
            Calendar timeStamp = Calendar.getInstance();
            timeStamp.setTimeInMillis(prefs.getLong(taskStampKey, 0));
            int year = timeStamp.get(Calendar.YEAR);
            int month = timeStamp.get(Calendar.MONTH);
            int day = timeStamp.get(Calendar.DAY_OF_MONTH);
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            // For example, a stamp on day 10 checked on day 11 of the same month gives 10 < 11,
            // and the count resets.
            if(year < currentYear || month < currentMonth || day < currentDay) {
                // Счетчик устанавливаем в 0.
                count = 0;
                editor.remove(taskCountKey).apply();
            }
        }
        return count;
    }

    public static int getCountAll(Context context) {
        return context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE).getInt(taskCountAllKey, 0);
    }

    /**
     * Defaults to false when setAdvertShown has never been called.
     */
    public static boolean isAdvertShown(Context context) {
        return context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(advertShownKey, false);
    }
}
