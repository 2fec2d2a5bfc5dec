/*
 * Provides a horizontal group picker view and static helpers over the group-id sets kept in
 * SharedPreferences. bind reads an account's admin groups: one group is stored directly as the
 * selection and the view hides; otherwise PostGroupSelectAdapter shows the choices.
 * trimSelectedGroups cuts each stored selection down to at most one group for every account and
 * feed, and hasSelectedGroups tells whether a selection exists.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.api.AccountPrefs;

import java.util.HashSet;
import java.util.Set;

public class PostGroupSelect extends FrameLayout
{
    public static String GROUP_IDS_KEY="groupIdsSelect";

    private Context context;
    private RecyclerView groupList;

    public PostGroupSelect(Context context, AttributeSet attr)
    {
        super(context, attr);

        this.context=context;
        LayoutInflater.from(this.context).inflate(R.layout.post_group_select,this);

        groupList=(RecyclerView)findViewById(R.id.rv_postGroupSelect);
        groupList.setLayoutManager(new LinearLayoutManager(this.context,LinearLayoutManager.HORIZONTAL,false));
    }

    /**
     * For each account, and for each feed group listed under that account's feed prefs, it opens
     * the prefs file named prefix + userId + "_" + groupId and removes ids until at most one is
     * left. Which id survives depends on HashSet iteration order.
     */
    public static void trimSelectedGroups(Context context)
    {
        Set<String> accounts;
        Set<String> groups;

        Set<String> groupIds;
        String groupId;

        accounts=AccountPrefs.getAccountIds(context);
        for(String userId:accounts)
        {
            groups=context.getSharedPreferences(FeedsFragment.feedsPrefix+userId,Context.MODE_PRIVATE)
                    .getStringSet(FeedsFragment.feedsKey,new HashSet<String>());
            for(String accountGroupId:groups)
            {
                // The copy is needed because the set returned by getStringSet must not be
                // modified.
                groupIds=new HashSet<String>(context.getSharedPreferences(FeedsMenu.prefsPrefixKey+userId+"_"+accountGroupId,Context.MODE_PRIVATE)
                        .getStringSet(GROUP_IDS_KEY,new HashSet<String>()));
                while(groupIds.size()>1)
                {
                    groupId=groupIds.iterator().next();
                    groupIds.remove(groupId);
                }
                context.getSharedPreferences(FeedsMenu.prefsPrefixKey+userId+"_"+accountGroupId,Context.MODE_PRIVATE)
                        .edit().remove(GROUP_IDS_KEY).putStringSet(GROUP_IDS_KEY, new HashSet<>(groupIds)).apply();
            }
        }
    }

    /**
     * True when the selection set in these prefs has at least one id.
     */
    public static boolean hasSelectedGroups(SharedPreferences prefs)
    {
        Set<String> groupIds;

        groupIds=prefs.getStringSet(GROUP_IDS_KEY, new HashSet<String>());
        return !groupIds.isEmpty();
    }

    /**
     * With exactly one admin group that set is saved as the feed's selection and the view hides.
     * With zero or several groups the view is shown with an adapter.
     */
    public final void bind(SharedPreferences accNoticePrefs, SharedPreferences feedNoticePrefs)
    {
        String userId;
        Set<String> groupIds;

        int visibility;
        PostGroupSelectAdapter adapter;

        userId=accNoticePrefs.getString(AccountPrefs.ACCOUNT_ID_KEY,"");
        groupIds=accNoticePrefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix+userId,new HashSet<String>());

        if(groupIds.size()==1)
        {
            visibility=View.GONE;
            feedNoticePrefs.edit().putStringSet(GROUP_IDS_KEY,groupIds).apply();
        }
        else
        {
            visibility=View.VISIBLE;
            adapter=new PostGroupSelectAdapter(context, accNoticePrefs,feedNoticePrefs,userId);
            groupList.setAdapter(adapter);
        }
        setVisibility(visibility);
    }
}
