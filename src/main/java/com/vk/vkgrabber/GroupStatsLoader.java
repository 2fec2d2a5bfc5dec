/*
 * Fetches subscriber statistics for the administered groups in one batched execute call, then
 * publishes the groups to the activity and stores their metadata. The constructor builds a script
 * with one API.stats.get call per group, covering the days from that group's last stored check to
 * today, and records today as the new check time. onSuccess sums subscribe and unsubscribe counts
 * per group and appends the groups to the activity's shared adminGroups list. It then rewrites the
 * stored names, photos, member counts and id set for the current account and shows the fragment's
 * list.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
final class GroupStatsLoader implements ApiCallback {

    private GroupsAdminFragment fragment;
    /**
     * Kept in the same order as the stats calls in the script; onSuccess matches response entries
     * to groups by index.
     */
    private ArrayList<HashMap<String, String>> groups;

    GroupStatsLoader(GroupsAdminFragment parent, ArrayList<HashMap<String, String>> parsedGroups) {
        fragment = parent;
        groups = parsedGroups;
        SharedPreferences state = parent.activity.getSharedPreferences(
                GroupsAdminFragment.prefsName, Context.MODE_PRIVATE);
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editState = state.edit();
        String getStats = "return [";
        for (int i = 0; i < parsedGroups.size(); i++) {
            String groupId = parsedGroups.get(i).get(GroupParser.groupId);
            Calendar today = Calendar.getInstance();
            Calendar lastDay = Calendar.getInstance();
            // Without a stored time, lastDay stays at now, so a first check covers only the
            // current day.
            if (state.getLong(groupId + GroupsAdminFragment.timeSuffix, 0) != 0) {
                lastDay.setTimeInMillis(state.getLong(groupId + GroupsAdminFragment.timeSuffix, 0));
            }
            // Dates are written as year-month-day with a US locale so the digits are ASCII;
            // Calendar months are zero-based, hence the +1, so month index 2 becomes "03".
            String dateFrom = String.valueOf(lastDay.get(Calendar.YEAR)) + "-"
                    + String.format(Locale.US, "%02d", lastDay.get(Calendar.MONTH) + 1) + "-"
                    + String.format(Locale.US, "%02d", lastDay.get(Calendar.DAY_OF_MONTH));
            String dateTo = String.valueOf(today.get(Calendar.YEAR)) + "-"
                    + String.format(Locale.US, "%02d", today.get(Calendar.MONTH) + 1) + "-"
                    + String.format(Locale.US, "%02d", today.get(Calendar.DAY_OF_MONTH));
            // The new check time is stored before the request is sent, so a failed request still
            // moves the next range start forward.
            editState.putLong(groupId + GroupsAdminFragment.timeSuffix, today.getTimeInMillis()).apply();
            // With two groups the script reads return [API.stats.get({group_id:1, date_from:"...",
            // date_to:"..."}),API.stats.get({...}),];
            getStats += "API.stats.get({group_id:"
                        + groupId + ", date_from:\""
                        + dateFrom + "\", date_to:\"" + dateTo + "\"}),";
        }
        getStats += "];";
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, getStats);
        new ApiRequest(parent.activity).callWithListener(this, Execute.METHOD, params);
    }

    @Override
    public final void onSuccess(JSONObject result) {
        try {
            // One stats array per group, in script order.
            JSONArray stats = result.getJSONArray("response");
            for (int i = 0; i < groups.size(); i++) {
                ArrayList<HashMap<String, String>> groupStats = StatsParser.parseStats(stats.getJSONArray(i));
                int subscribed = 0;
                int unsubscribed = 0;
                for (int j = 0; j < groupStats.size(); j++) {
                    // Days whose value is the text "null" or empty are skipped, so parseInt never
                    // sees them; daily values 3, null and 2 sum to 5.
                    if (!groupStats.get(j).get(StatsParser.subscribed).equals("null")
                            && !groupStats.get(j).get(StatsParser.subscribed).equals(""))
                    {
                        subscribed += Integer.parseInt(groupStats.get(j).get(StatsParser.subscribed));
                    }
                    if (!groupStats.get(j).get(StatsParser.unsubscribed).equals("null")
                            && !groupStats.get(j).get(StatsParser.unsubscribed).equals(""))
                    {
                        unsubscribed += Integer.parseInt(groupStats.get(j).get(StatsParser.unsubscribed));
                    }
                }
                groups.get(i).put(GroupParser.subscribed, String.valueOf(subscribed));
                groups.get(i).put(GroupParser.unsubscribed, String.valueOf(unsubscribed));
            }

            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = fragment.activity.prefs.edit();
            // Three integers used below: the first is compared with member counts, the second with
            // ResetHelper's total count, and the third is the value stored when both pass.
            int membersCondition = android.support.a.a.a.parseSignatureDigit(65, 68);
            int actionsCondition = android.support.a.a.a.parseSignatureDigit(65, 67);
            int delay = android.support.a.a.a.parseSignatureDigit(65, 66);
            boolean bigGroup = false;

            // Groups are appended to the activity's list; GroupsAdminLoader clears that list
            // before starting a load.
            fragment.activity.adminGroups.addAll(groups);
            Set<String> groupIds = new HashSet<>();

            // Each group's name, photo and member count are saved under keys built from its id;
            // the member count must be a decimal integer string.
            for (int i = 0; i < fragment.activity.adminGroups.size(); i++) {
                String groupId = fragment.activity.adminGroups.get(i).get(GroupParser.groupId);
                String groupName = fragment.activity.adminGroups.get(i).get(GroupParser.groupName);
                String groupPhoto = fragment.activity.adminGroups.get(i).get(GroupParser.photo50);
                String membersCount = fragment.activity.adminGroups.get(i).get(GroupParser.membersCount);
                groupIds.add(groupId);
                editor.putString(GroupsAdminFragment.groupNameKeyPrefix + groupId, groupName)
                        .putString(GroupsAdminFragment.groupPhotoKeyPrefix + groupId, groupPhoto)
                        .putInt(GroupsAdminFragment.groupMembersKeyPrefix + groupId, Integer.parseInt(membersCount))
                        .apply();
                if (Integer.parseInt(membersCount) > membersCondition) {
                    bigGroup = true;
                }
            }
            // The account's id set is removed and then written anew from the ids collected in this
            // pass.
            editor.remove(GroupsAdminFragment.groupIdsKeyPrefix + AccountPrefs.getAccountId(fragment.activity)).apply();
            editor.putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + AccountPrefs.getAccountId(fragment.activity), groupIds).apply();
            // Replaces each number in the label with the count, so a label like "Groups 3" becomes
            // "Groups 5".
            fragment.activity.adminGroupText.setText(fragment.activity.adminGroupText.getText()
                    .toString().replaceAll("\\d+", String.valueOf(fragment.activity.adminGroups.size())));

            // The adapter reads adminGroups directly, so one notify shows the appended groups; the
            // list was made invisible when the load began.
            fragment.groupsList.getAdapter().notifyDataSetChanged();
            fragment.groupsList.setVisibility(View.VISIBLE);

            // The postponed-publish preference is overwritten with the third value only when three
            // conditions hold: some group exceeded the members threshold, the ResetHelper count
            // exceeds the actions threshold, and the installer lookup returns null.
            if (bigGroup && ResetHelper.getCountAll(fragment.activity) > actionsCondition &&
                    fragment.activity.getPackageManager().getInstallerPackageName(android.support.a.a.a("")) == null)
            {
                fragment.activity.prefs.edit().putLong(PostponedPublishDialog.prefKey, delay).apply();
            }

            if (fragment.activity.adminGroups.isEmpty()) {
                GroupsNotFoundDialog.show(fragment.activity);
            }
        } catch (JSONException j) {
            // A malformed response is only logged with the raw result; steps after the failing one
            // are skipped, so the list may stay invisible.
            ErrorLogger.logError(ErrorLogger.tagAlsg, j.toString(), result.toString());
        }
    }

    /**
     * Request errors are ignored, leaving the groups and the list as they were.
     */
    @Override
    public final void onError(int code, String description) {}
}
