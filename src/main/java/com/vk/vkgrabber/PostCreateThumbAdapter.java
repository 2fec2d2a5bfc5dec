/*
 * Shows a row of items that copy their look from image views already inside the composer's smiles
 * dialog. Each item in the list is a tag. Binding finds the view carrying that tag in the smiles
 * container, copies its layout params, padding and drawable onto a plain ImageView, then adds a
 * light grey click selector. Clicks go to the composer's itemClickListener, which receives the
 * same tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public final class PostCreateThumbAdapter extends RecyclerView.Adapter {

    private PostCreate postCreate;
    private ArrayList items;

    public PostCreateThumbAdapter(PostCreate postCreate, ArrayList items) {
        this.postCreate = postCreate;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ImageView view = new ImageView(postCreate);
        return new PostCreateThumbHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each item must match the tag of a view in smilesContainer, because srcView is used here
        // without a null check.
        ImageView srcView = (ImageView) postCreate.smilesDialog.smilesContainer.findViewWithTag(items.get(position));
        ((PostCreateThumbHolder) holder).imageView.setLayoutParams(srcView.getLayoutParams());
        int srcPaddingLeft = srcView.getPaddingLeft();
        int srcPaddingTop = srcView.getPaddingTop();
        int srcPaddingRight = srcView.getPaddingRight();
        int srcPaddingBottom = srcView.getPaddingBottom();
        ((PostCreateThumbHolder) holder).imageView.setPadding(srcPaddingLeft, srcPaddingTop, srcPaddingRight, srcPaddingBottom);
        ((PostCreateThumbHolder) holder).imageView.setBackgroundResource(R.drawable.selector_click_light_grey);
        ((PostCreateThumbHolder) holder).imageView.setImageDrawable(srcView.getDrawable());
        ((PostCreateThumbHolder) holder).imageView.setTag(items.get(position));
        ((PostCreateThumbHolder) holder).imageView.setOnClickListener(postCreate.itemClickListener);
    }
}
