/*
 * Lists a post's link attachments as rows in a LinearLayout, filled once from the constructor.
 * Each row shows its title and caption only when they are non-empty, and it carries its list index
 * as its tag. Tapping a row hands the link's URL to an ACTION_VIEW intent.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class LinkAttachView implements View.OnClickListener {
    private PostponedStack stack;
    private LinearLayout container;
    private ArrayList links;

    public LinkAttachView(PostponedStack stack, LinearLayout container, ArrayList links){
        this.stack = stack;
        this.container = container;
        this.links = links;
        populate();
    }

    private void populate(){
        // Clearing first lets the container be refilled without stacking old rows on top.
        container.removeAllViews();
        for (int i = 0; i < links.size(); i++) {
            LinearLayout attachLinkLayout = (LinearLayout) LayoutInflater.from(stack).inflate(R.layout.post_attach_link_row, null);

            TextView title = (TextView) attachLinkLayout.findViewById(R.id.tv_attachLinkTitle);
            TextView caption = (TextView) attachLinkLayout.findViewById(R.id.tv_attachLinkCaption);

            String tTitle = (String) ((HashMap) links.get(i)).get(AttachmentParser.linkTitle);
            String tCaption = (String) ((HashMap) links.get(i)).get(AttachmentParser.linkCaption);
            // Both strings must be non-null. An empty one hides its TextView with GONE, so the row
            // collapses instead of leaving a blank line.
            if(!tTitle.isEmpty()){
                title.setVisibility(View.VISIBLE);
                title.setText(tTitle);
            }
            else {
                title.setVisibility(View.GONE);
                title.setText("");
            }
            if(!tCaption.isEmpty()){
                caption.setVisibility(View.VISIBLE);
                caption.setText(tCaption);
            }
            else {
                caption.setVisibility(View.GONE);
                caption.setText("");
            }

            title.setText(tTitle);
            caption.setText(tCaption);
            attachLinkLayout.setOnClickListener(this);
            attachLinkLayout.setTag(i);
            container.addView(attachLinkLayout);
        }
    }

    @Override public void onClick(View v) {
        int i = (int) v.getTag();
        // The stored URL string is parsed as is; which activity opens depends on its scheme and on
        // the apps installed.
        Uri uri = Uri.parse((String) ((HashMap) links.get(i)).get(AttachmentParser.linkUrl));
        stack.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
