/*
 * Lists the saved accounts in a RecyclerView and handles three kinds of tap on a row: opening the
 * user's page, switching to that account, and removing it. Each row's account id is stored as the
 * tag of its layout, photo and remove icon, so onClick reads the account from whichever view was
 * tapped. Switching to an account, or removing the active one, finishes the hosting activity and
 * starts LoginActivity again. Removing any other account only drops it from the shared list and
 * asks the dialog to refresh its count.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AccountAdapter extends android.support.v7.widget.RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private AccountAddDialog listener;
    /**
     * Each element is a HashMap read through the UserParser.userId, UserParser.userName and
     * GroupListParser.photo100Key keys. The adapter keeps the caller's list object, so a removal
     * at the end of onClick also shrinks the caller's list.
     */
    private ArrayList accounts;

    public AccountAdapter(Context context, AccountAddDialog listener, ArrayList accounts) {
        this.context = context;
        this.listener = listener;
        this.accounts = accounts;
    }

    @Override
    public final int getItemCount() {
        return accounts.size();
    }

    @Override
    public final android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_account_add_row, parent, false);
        return new AccountAddHolder(this, view);
    }

    @Override
    public final void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        AccountAddHolder accountHolder = (AccountAddHolder)holder;
        String id = (String)((HashMap)accounts.get(position)).get(UserParser.userId);
        // The active account is highlighted and its remove icon is hidden. Its row also gets no
        // click listener below, so tapping it does nothing.
        if (id.equals(AccountPrefs.getAccountId(context))) {
            accountHolder.nameText.setTextColor(context.getResources().getColor(R.color.colorCapri));
            accountHolder.removeIcon.setVisibility(View.GONE);
        } else {
            accountHolder.nameText.setTextColor(context.getResources().getColor(R.color.colorBlack));
            accountHolder.removeIcon.setVisibility(View.VISIBLE);
        }
        if (id.equals(AccountPrefs.getAccountId(context))) {
            accountHolder.layout.setOnClickListener(null);
        } else {
            accountHolder.layout.setOnClickListener(this);
        }
        accountHolder.nameText.setText((String)((HashMap)accounts.get(position)).get(UserParser.userName));
        accountHolder.linkText.setText("https://vk.com/id" + id);

        // onClick finds the account only through the tapped view's tag, so each clickable view of
        // the row must carry the id.
        accountHolder.layout.setTag(id);
        accountHolder.photo.setTag(id);
        accountHolder.removeIcon.setTag(id);

        // The cache file is named after the account id, so each account's photo is cached in its
        // own file.
        String photoPath = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.audioCacheDir + id;
        String photoUrl = (String)((HashMap)accounts.get(position)).get(GroupListParser.photo100Key);
        ImageLoader.load(accountHolder.photo, photoUrl, photoPath);
    }

    @Override
    public final void onClick(View view) {

        // Every handled view carries an account id as its tag, set in onBindViewHolder.
        String id = (String)view.getTag();

        switch (view.getId()) {
            case R.id.iv_accountAddPhoto:
                Uri userPageUri = Uri.parse("http://vk.com/id" + id);
                context.startActivity(new Intent(Intent.ACTION_VIEW, userPageUri));
                break;

            case R.id.ll_accountAddItem:
                // Writing the tapped id makes that account the active one. The hosting activity is
                // then finished whether it is LoginActivity or VKGrabber, and a fresh
                // LoginActivity loads the new account.
                context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(AccountPrefs.ACCOUNT_ID_KEY, id).apply();
                if (context instanceof LoginActivity) {
                    ((LoginActivity)context).finish();
                }
                if (context instanceof VKGrabber) {
                    ((VKGrabber)context).finish();
                }
                context.startActivity(new Intent(context, LoginActivity.class));
                break;
            case R.id.iv_accountAddRemove:
                // Finds the list index of the removed account so the row can be dropped from the
                // adapter further down. The ids are compared because the tag carries the id, not
                // the position.
                int position = 0;
                for (int i=0; i<accounts.size(); i++) {
                    String curId = (String)((HashMap)accounts.get(i)).get(UserParser.userId);
                    if (id.equals(curId)) {
                        position = i;
                        break;
                    }
                }

                // Before the account's data is deleted, each admin group saved under
                // groupIdsKeyPrefix plus the id is sent a stop broadcast that carries the account
                // and group ids. When no set is stored, the empty default sends nothing.
                SharedPreferences groupPref = context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
                Set groupIds = groupPref.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + id, new HashSet());
                for (Object groupId : groupIds) {
                    Intent rmvIntent = new Intent(ServiceManagerPostponed.class.getName()).putExtra(ServiceManagerPostponed.managerActionExtra, ServiceManagerPostponed.managerStopExtra).putExtra(AccountPrefs.ACCOUNT_ID_KEY, id).putExtra(GroupsAdminFragment.groupIdKey, (String) groupId);
                    context.sendBroadcast(rmvIntent);
                }

                new AccountStore(context).dropGroupsById(id);
                new TaskDatabase(context).disableTasks(context, id);

                // The active id is read before removeAccount runs, so the check below still knows
                // whether the removed account was the active one.
                String activeId = AccountPrefs.getAccountId(context);
                AccountPrefs.removeAccount(context, id);

                // Removing the active account leaves no account to show, so the app restarts at
                // LoginActivity. Otherwise only the row is removed and the dialog updates its
                // count.
                if (id.equals(activeId)) {
                    if (context instanceof LoginActivity) {
                        ((LoginActivity)context).finish();
                    }
                    if (context instanceof VKGrabber) {
                        ((VKGrabber)context).finish();
                    }
                    context.startActivity(new Intent(context, LoginActivity.class));
                } else {
                    accounts.remove(position);
                    notifyDataSetChanged();
                    listener.updateCount();
                }
                break;
        }
    }
}
