/*
 * Lists friends from maps keyed by RepostFriendsListFragment constants, showing the name, an
 * online marker, a choice checkbox and a cached photo. onClick keeps the selection in step in
 * three places: the row's checkbox, the map's keyChoice flag as "1" or "0", and the activity's
 * friends collection of user ids. At most 10 ids can be chosen. After each successful toggle the
 * activity's updateCount is called.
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

public final class RepostFriendsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private RepostFriends activity;
    private ArrayList friends;

    public RepostFriendsAdapter(RepostFriends activityContext, ArrayList listItems) {
        activity = activityContext;
        friends = listItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.repost_friends_row, parent, false);
        return new RepostFriendHolder(this, rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RepostFriendHolder friendHolder = (RepostFriendHolder) holder;

        // The user id is set as the row layout's tag so onClick can find the row again. It also
        // serves as the file name of the cached photo.
        String userId = (String) (((HashMap) friends.get(position)).get(RepostFriendsListFragment.keyUserId));

        friendHolder.nameText.setText((String) ((HashMap) friends.get(position)).get(RepostFriendsListFragment.keyUserName));
        friendHolder.layout.setTag(userId);

        // keyOnline and keyChoice must be present as strings, because equals is called on the
        // value. Any value other than "1" counts as false.
        boolean isUserOnline = ((String) ((HashMap) friends.get(position)).get(RepostFriendsListFragment.keyOnline)).equals("1");
        if(isUserOnline){
            friendHolder.onlineIcon.setVisibility(View.VISIBLE);
        } else {
            // Both branches set the visibility because a recycled holder may still show the
            // previous row's state. INVISIBLE keeps the icon's space in the layout.
            friendHolder.onlineIcon.setVisibility(View.INVISIBLE);
        }

        boolean isUserChosen = ((String) ((HashMap) friends.get(position)).get(RepostFriendsListFragment.keyChoice)).equals("1");
        // Restoring the state from the map, not from the view, keeps the box right after the
        // holder is recycled for another friend.
        friendHolder.checkBox.setChecked(isUserChosen);

        String userPhotoDir = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.userCacheDir;
        String userPhotoName = userId;
        String userPhotoPath = userPhotoDir + userPhotoName;
        String userPhotoUrl = (String) (((HashMap) friends.get(position)).get(RepostFriendsListFragment.keyPhoto100));
        ImageLoader.load(friendHolder.photo, userPhotoUrl, userPhotoPath);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onClick(View v) {
        // Only views with a tag act. The search by user id gives the row index, since the holder's
        // position is not stored.
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        String userId = tag.toString();

        int rowPosition = -1;
        for (int i = 0; i < friends.size(); i ++) {

            String ownerId = (String) (((HashMap) friends.get(i)).get(RepostFriendsListFragment.keyUserId));
            if(ownerId.equals(userId)){
                rowPosition = i;
                break;
            }

        }

        // Only the row layout id is handled. Any other tagged view passes through the switch with
        // no effect.
        switch (v.getId()) {
            case R.id.ll_repostFriend:
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_repostFriendChoice);

                if(checkBox.isChecked()){
                    checkBox.setChecked(false);

                    ((HashMap) friends.get(rowPosition)).put(RepostFriendsListFragment.keyChoice, "0");
                    activity.friends.remove(((HashMap) friends.get(rowPosition)).get(RepostFriendsListFragment.keyUserId));
                } else {
                    // The cap counts the chosen ids. With 9 chosen, a tap adds the 10th. With 10
                    // chosen, a toast is shown and the method returns before updateCount, leaving
                    // the box unchecked.
                    if(activity.friends.size() < 10) {
                        checkBox.setChecked(true);

                        ((HashMap) friends.get(rowPosition)).put(RepostFriendsListFragment.keyChoice, "1");
                        activity.friends.add(((HashMap) friends.get(rowPosition)).get(RepostFriendsListFragment.keyUserId));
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
