/*
 * Tracks which group each source's posts are taken from, stored in per-source SharedPreferences
 * under groupIdsKey. bindGroups either saves the only available group as the selection and hides
 * itself, or shows a horizontal GroupSelectAdapter list. trimSelectedGroups cuts every source's
 * stored selection down to at most one id, and hasSelectedGroups reports whether a selection
 * exists.
 */
package com.vk.vkgrabber.sources;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.common.AccountUtils;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.GroupSelectAdapter;
import com.vk.vkgrabber.grabber.FeedsMenu;
import com.vk.vkgrabber.grabber.GrabberConstants;
import com.vk.vkgrabber.grabber.GrabberConstants2;

import java.util.HashSet;
import java.util.Set;

public class PostGroupSelect extends FrameLayout {

    /**
     * Key of the selected group id set inside each per-source preferences file, whose name is
     * FeedsMenu.prefsNamePrefix, the account, "_" and the source.
     */
    public static String groupIdsKey = "groupIdsSelect";
    private Context context;
    private RecyclerView groupRecycler;


    public PostGroupSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(this.context).inflate(R.layout.post_group_select, this);
        groupRecycler = (RecyclerView) findViewById(R.id.rv_postGroupSelect);
        groupRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Walks every account and every source listed under SOURCES_KEY. The id that survives is
     * whichever the HashSet iterator returns first, so it is not predictable. An empty selection
     * is written back empty.
     */
    public static void trimSelectedGroups(Context context) {
        for (String account : AccountUtils.getUserIds(context)) {

            Set<String> favs = context.getSharedPreferences(GrabberConstants.SOURCES_PREFS_PREFIX + account, Context.MODE_PRIVATE)
                    .getStringSet(GrabberConstants.SOURCES_KEY, new HashSet<>());

            for (String fav : favs) {
                SharedPreferences favPrefs = context.getSharedPreferences(FeedsMenu.prefsNamePrefix + account + "_" + fav, Context.MODE_PRIVATE);
                //копия, чтобы не менять набор, хранящийся в SharedPreferences
                Set<String> groups = new HashSet<>(favPrefs.getStringSet(groupIdsKey, new HashSet<>()));

                //удаление всех групп, кроме одной
                while (groups.size() > 1) {
                    groups.remove(groups.iterator().next());
                }

                //сохранение набора по новой
                favPrefs.edit()
                        .remove(groupIdsKey)
                        .putStringSet(groupIdsKey, new HashSet<>(groups))
                        .apply();
            }
        }
    }

    //выбрана ли группа
    public static boolean hasSelectedGroups(SharedPreferences prefs) {
        // A file with no stored selection yields the empty default, so the result is false.
        Set<String> selectedGroups = prefs.getStringSet(groupIdsKey, new HashSet<>());
        return !selectedGroups.isEmpty();
    }

    public void onDataCleared() {

    }


    //отображение групп, из которых берутся посты
    public void bindGroups(SharedPreferences prefs, SharedPreferences favPrefs) {
        final String userId = prefs.getString(AccountUtils.KEY_USER_ID, "");
        final int visibility;
        final Set<String> groupIds = prefs.getStringSet(GrabberConstants2.GROUP_IDS_PREFIX + userId, new HashSet<String>());
        // With exactly one group there is nothing to choose, so that group is saved as the
        // selection and the view hides. With none or several, the selection list is shown.
        if (groupIds.size() == 1) {
            visibility = View.GONE;
            favPrefs.edit().putStringSet(groupIdsKey, groupIds).apply();
        } else {
            visibility = View.VISIBLE;
            groupRecycler.setAdapter(new GroupSelectAdapter(context, prefs, favPrefs, userId));
        }
        setVisibility(visibility);
    }
}
