/*
 * Lists the groups the current account administers, one row per group. Each row shows status from
 * several stores: scheduler task counts from TaskDatabase, postponed-post counts from
 * AccountStore, notice flags from a per-group Notice preference file, and a manager-running flag
 * from a per-account, per-group preference file. Both databases are opened for reading once in the
 * constructor and queried again on every bind. Each menu view is tagged with the group id, and
 * onClick combines that id with the view id to open the group page or a per-group screen, passing
 * the id as an extra.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;

public final class GroupsAdminAdapter extends RecyclerView.Adapter<GroupAdminViewHolder> implements View.OnClickListener {


    private VKGrabber grabber;
    private ArrayList<HashMap<String, String>> items;


    /**
     * These readable handles are held for the adapter's whole lifetime, and every bind queries
     * through them.
     */
    private SQLiteDatabase taskDb;
    private SQLiteDatabase postStackDb;


    public GroupsAdminAdapter(final VKGrabber grabber, final ArrayList<HashMap<String, String>> items) {
        this.grabber = grabber;
        this.items = items;

        TaskDatabase taskDatabaseHelper = new TaskDatabase(grabber);
        taskDb = taskDatabaseHelper.getReadableDatabase();

        AccountStore accountStoreHelper = new AccountStore(grabber);
        postStackDb = accountStoreHelper.getReadableDatabase();
    }


    @Override
    public final int getItemCount() {
        return items.size();
    }


    @Override
    public final GroupAdminViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.groups_admin_row, parent, false);
        return new GroupAdminViewHolder(this, rowView);
    }


    @Override
    public final void onBindViewHolder(final GroupAdminViewHolder holder, final int position) {
        final String groupId = items.get(position).get(GroupParser.groupId);
        // The preference file name is adminTag + account id + "_" + group id, so one group under
        // two accounts gets two files. For example, account 7 and group 42 give adminTag followed
        // by "7_42".
        final String prefsKey = GroupsAdminFragment.adminTag + AccountPrefs.getAccountId(grabber) + "_" + groupId;
        final SharedPreferences groupAdminPrefs = grabber.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

        holder.nameView.setText(items.get(position).get(GroupParser.groupName));
        // The id line puts "id" before the number, so group 42 shows as "id42".
        String fullGroupId = "id" + groupId;
        holder.idView.setText(fullGroupId);
        holder.membersCountView.setText(items.get(position).get(GroupParser.membersCount));


        // The account id here is read from grabber.prefs with "" as the default. An empty result
        // hides both the scheduler block and its icon.
        HashMap<String, String> taskCounts = TaskDatabase.getTaskCounts(taskDb, grabber.prefs.getString(AccountPrefs.ACCOUNT_ID_KEY, ""), groupId);
        if (!taskCounts.isEmpty()) {
            // The running count must parse as an integer. Only a positive value shows the
            // scheduler icon, while the block with running and total counts shows whenever the map
            // is non-empty.
            int countOn = Integer.parseInt(taskCounts.get(TaskDatabase.keyCountOn));
            if (countOn > 0) {
                holder.schedulerTaskIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.schedulerTaskIcon.setVisibility(View.GONE);
            }

            holder.menuSchedulerLayout.setVisibility(View.VISIBLE);
            holder.menuSchedulerRunningView.setText(taskCounts.get(TaskDatabase.keyCountOn));
            holder.menuSchedulerAllView.setText(taskCounts.get(TaskDatabase.keyCountAll));
        }
        else {
            holder.menuSchedulerLayout.setVisibility(View.GONE);
            holder.schedulerTaskIcon.setVisibility(View.GONE);
        }


        // The stack icon and its count show only for a positive count: 3 shows "3", and 0 hides
        // both.
        final int postponedCount = AccountStore.countGroupRows(postStackDb, AccountPrefs.getAccountId(grabber), groupId);
        if (postponedCount > 0) {
            holder.postponedSackIcon.setVisibility(View.VISIBLE);
            holder.menuStackAllView.setVisibility(View.VISIBLE);
            holder.menuStackAllView.setText(String.valueOf(postponedCount));
        }
        else {
            holder.postponedSackIcon.setVisibility(View.GONE);
            holder.menuStackAllView.setVisibility(View.GONE);
        }


        // Any value other than "0" is shown with a plus sign, so "12" becomes "+12". The text is
        // also cleared when hidden, so a recycled row shows no old number.
        if (!items.get(position).get(GroupParser.subscribed).equals("0")) {
            holder.membersCountSignedView.setVisibility(View.VISIBLE);
            holder.membersCountSignedView.setText("+" + items.get(position).get(GroupParser.subscribed));
        }
        else {
            holder.membersCountSignedView.setVisibility(View.GONE);
            holder.membersCountSignedView.setText("");
        }

        // Unsubscribes follow the same rule with a minus sign, so "5" shows "-5".
        if (!items.get(position).get(GroupParser.unsubscribed).equals("0")) {
            holder.membersCountRemoveView.setVisibility(View.VISIBLE);
            holder.membersCountRemoveView.setText("-" + items.get(position).get(GroupParser.unsubscribed));
        }
        else {
            holder.membersCountRemoveView.setVisibility(View.GONE);
            holder.membersCountRemoveView.setText("");
        }


        // onClick reads these tags to know which group a menu tap belongs to.
        holder.menuSchedulerIcon.setTag(groupId);
        holder.menuNoticeIcon.setTag(groupId);
        holder.menuCalendarIcon.setTag(groupId);
        holder.menuStackIcon.setTag(groupId);
        holder.menuManagerPostponedIcon.setTag(groupId);


        // The cache path is app dir + cache dir name + agCacheDir + group id.
        String cacheKey = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.agCacheDir + groupId;
        holder.photoView.setTag(groupId);

        String photoString = items.get(position).get(GroupParser.photo100);
        ImageLoader.load(holder.photoView, photoString, cacheKey);


        // Notice flags live in a file named Notice.prefKeyPrefix + group id, with no account id in
        // the name. A missing key reads as false and hides the icon.
        SharedPreferences noticeGroupPrefs = grabber.getSharedPreferences(Notice.prefKeyPrefix + groupId, Context.MODE_PRIVATE);
        boolean isSuggestedNewsNewsExists = noticeGroupPrefs.getBoolean(Notice.suggestedNoticeKey, false);
        if (isSuggestedNewsNewsExists) {
            holder.suggestedNewsIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.suggestedNewsIcon.setVisibility(View.GONE);
        }

        boolean isGroupsRequestExists = noticeGroupPrefs.getBoolean(Notice.groupsRequestNoticeKey, false);
        if (isGroupsRequestExists) {
            holder.groupsRequestIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.groupsRequestIcon.setVisibility(View.GONE);
        }


        // Unlike the notice flags, the manager flag comes from the per-account file opened at the
        // top of this method.
        final boolean isManagerPostponeExists = groupAdminPrefs.getBoolean(ManagerPostponed.runningKey, false);
        if (isManagerPostponeExists) {
            holder.managerPostponedIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.managerPostponedIcon.setVisibility(View.GONE);
        }

        holder.itemLayout.setTag(groupId);
    }


    @Override
    public final void onClick(final View v) {
        // The group id tag set during binding identifies the group, and each branch below acts on
        // that id.
        final String groupId = (String) v.getTag();

        int pos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (groupId.equals(items.get(i).get(GroupParser.groupId))) {
                pos = i;
                break;
            }
        }

        switch (v.getId()) {
            // A row tap opens the group's club page through a view intent.
            case R.id.ll_groupAdminItemClick:
                String url = "http://vk.com/club" + groupId;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                grabber.startActivity(intent);
                break;

            // Photo taps are accepted but do nothing.
            case R.id.iv_groupAdminPhoto:
                break;

            case R.id.iv_groupAdminMenuNotice:
                grabber.startActivity(new Intent(grabber, Notice.class)
                        .putExtra(GroupsAdminFragment.groupIdKey, groupId));
                break;

            case R.id.iv_groupAdminMenuCalendar:
                grabber.startActivity(new Intent(grabber, PublishCalendar.class)
                        .putExtra(GroupsAdminFragment.groupIdKey, groupId));
                break;

            // The stack screen is the only one that also gets the account id; the other screens
            // get just the group id.
            case R.id.iv_groupAdminMenuStack:
                grabber.startActivity(new Intent(grabber, PostponedStack.class)
                        .putExtra(AccountPrefs.ACCOUNT_ID_KEY, AccountPrefs.getAccountId(grabber))
                        .putExtra(GroupsAdminFragment.groupIdKey, groupId));
                break;

            case R.id.iv_groupAdminMenuScheduler:
                grabber.startActivity(new Intent(grabber, Scheduler.class)
                        .putExtra(GroupsAdminFragment.groupIdKey, groupId));
                break;

            case R.id.iv_groupAdminMenuManagerPostponed:
                grabber.startActivity(new Intent(grabber, ManagerPostponed.class)
                        .putExtra(GroupsAdminFragment.groupIdKey, groupId));
                break;
        }
    }
}
