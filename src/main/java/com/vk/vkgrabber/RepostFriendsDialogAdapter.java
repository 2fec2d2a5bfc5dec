/*
 * Dialog version of the friend list: rows come from maps keyed by RepostFriendsDialogFragment
 * constants and show a title line, a body line, an online marker, a choice checkbox and a cached
 * photo. A tap on a row toggles that friend in three places at once: the checkbox, the map's
 * keyChoice flag and the activity's shared friends collection. The same cap of 10 chosen ids
 * applies. After each toggle the activity refreshes its count.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public final class RepostFriendsDialogAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private RepostFriends activity;
    private ArrayList friends;

    public RepostFriendsDialogAdapter(RepostFriends activityContext, ArrayList listItems) {
        activity = activityContext;
        friends = listItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.repost_friends_dialog_row, parent, false);
        return new RepostFriendDialogHolder(this, rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RepostFriendDialogHolder friendHolder = (RepostFriendDialogHolder) holder;

        // The user id tags the row layout for onClick and names the photo file under the user
        // cache directory.
        String userId = (String) (((HashMap) friends.get(position)).get(RepostFriendsDialogFragment.keyUserId));

        friendHolder.titleText.setText((String) ((HashMap) friends.get(position)).get(RepostFriendsDialogFragment.keyTitle));
        friendHolder.bodyText.setText((String) ((HashMap) friends.get(position)).get(RepostFriendsDialogFragment.keyBody));
        friendHolder.layout.setTag(userId);

        boolean isUserOnline = ((String) ((HashMap) friends.get(position)).get(RepostFriendsDialogFragment.keyOnline)).equals("1");
        if(isUserOnline){
            friendHolder.onlineIcon.setVisibility(View.VISIBLE);
        } else {
            // Set in both branches because holders are recycled. INVISIBLE keeps the icon's room
            // in the row.
            friendHolder.onlineIcon.setVisibility(View.INVISIBLE);
        }

        boolean isUserChosen = ((String) ((HashMap) friends.get(position)).get(RepostFriendsDialogFragment.keyChoice)).equals("1");
        // The checked state is read back from the map, so a recycled holder shows this friend's
        // choice rather than the previous one's.
        friendHolder.checkBox.setChecked(isUserChosen);

        String userPhotoDir = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.userCacheDir;
        String userPhotoName = userId;
        String userPhotoPath = userPhotoDir + userPhotoName;
        String userPhotoUrl = (String) (((HashMap) friends.get(position)).get(RepostFriendsDialogFragment.keyPhoto100));
        ImageLoader.load(friendHolder.photo, userPhotoUrl, userPhotoPath);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onClick(View v) {
        // Only the row layout has a tag. Clicking the photo gives a null tag and is ignored here.
        if (v.getTag() == null) {
            return;
        }
        String userId = v.getTag().toString();

        // Finds the row by comparing each map's user id with the tag. keyUserId must be non-null
        // in every map.
        int rowPosition = -1;
        for (int i = 0; i < friends.size(); i ++) {

            String ownerId = (String) (((HashMap) friends.get(i)).get(RepostFriendsDialogFragment.keyUserId));
            if(ownerId.equals(userId)){
                rowPosition = i;
                break;
            }

        }

        switch (v.getId()) {
            case R.id.ll_repostFriendDialog:
                // The checkbox is searched for inside the clicked row layout, so it must be a
                // child of ll_repostFriendDialog.
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_repostFriendDialogChoice);

                if(checkBox.isChecked()){
                    checkBox.setChecked(false);

                    ((HashMap) friends.get(rowPosition)).put(RepostFriendsDialogFragment.keyChoice, "0");
                    // Unchecking always succeeds. Only adding is capped.
                    activity.friends.remove(((HashMap) friends.get(rowPosition)).get(RepostFriendsDialogFragment.keyUserId));
                } else {
                    // With 10 ids already chosen, adding is refused with a toast. The early return
                    // skips updateCount, so nothing changes.
                    if(activity.friends.size() < 10) {
                        checkBox.setChecked(true);

                        ((HashMap) friends.get(rowPosition)).put(RepostFriendsDialogFragment.keyChoice, "1");
                        activity.friends.add(((HashMap) friends.get(rowPosition)).get(RepostFriendsDialogFragment.keyUserId));
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.repostFriendsCountErr), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                activity.updateCount();
                break;
        }
    }
}
