/*
 * Fragment that shows the account's administered groups in a vertical RecyclerView and starts a
 * fresh load each time its view is created. Its static strings name the preferences file and the
 * key prefixes that GroupStatsLoader writes per group and per account. The activity and groupsList
 * fields are read by the loaders to update the shared adminGroups list and the view.
 */
package com.vk.vkgrabber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public final class GroupsAdminFragment extends Fragment {

    public static String adminTag = "groupAdmin";
    public static String prefsName = "groups_admin_state";
    public static String timeSuffix = "_time";
    public static String groupIdsKeyPrefix = "groupIdsAdmin_";
    public static String groupIdKey = "groupIdAdmin";
    public static String groupNameKeyPrefix = "groupName_";
    public static String groupPhotoKeyPrefix = "groupPhoto_";
    public static String groupMembersKeyPrefix = "groupMembers_";

    VKGrabber activity;
    RecyclerView groupsList;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.groups_admin_info, null);
        activity = (VKGrabber) getActivity();
        groupsList = (RecyclerView) v.findViewById(R.id.rv_groupsAdmin);
        groupsList.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter shares the activity's adminGroups; loaders fill that list and call the
        // refresh below.
        groupsList.setAdapter(new GroupsAdminAdapter(activity, activity.adminGroups));
        // The loader's constructor sends its request at once and uses activity and groupsList, so
        // both must be assigned before this line.
        new GroupsAdminLoader(this);
        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Refreshes on every start so the list reflects the current contents of adminGroups.
        groupsList.getAdapter().notifyDataSetChanged();
    }
}
