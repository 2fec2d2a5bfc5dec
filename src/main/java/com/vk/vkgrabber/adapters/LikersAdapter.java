package com.vk.vkgrabber.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.vkgrabber.ImageLoader;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.UserParser2;
import com.vk.vkgrabber.VKGrabber;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The users who liked a post: photo and name, one row each.
 */
public final class LikersAdapter extends RecyclerView.Adapter<LikersAdapter.LikerHolder> {

    private ArrayList<HashMap<String, String>> likers;

    public LikersAdapter(Activity activity, ArrayList<HashMap<String, String>> likers) {
        this.likers = likers;
    }

    static final class LikerHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView name;

        LikerHolder(View row) {
            super(row);
            photo = (ImageView) row.findViewById(R.id.iv_likesRowPhoto);
            name = (TextView) row.findViewById(R.id.tv_likesRowName);
        }
    }

    @Override
    public LikerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LikerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.likes_row, parent, false));
    }

    @Override
    public void onBindViewHolder(LikerHolder holder, int position) {
        HashMap<String, String> liker = likers.get(position);
        holder.name.setText(liker.get(UserParser2.firstName) + " " + liker.get(UserParser2.lastName));
        ImageLoader.load(holder.photo, liker.get(UserParser2.photo100),
                VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.userCacheDir + liker.get(UserParser2.userId));
    }

    @Override
    public int getItemCount() {
        return likers.size();
    }
}
