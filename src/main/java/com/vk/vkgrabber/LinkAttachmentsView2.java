/*
 * Lists link attachments as rows in a container, each with a title and a caption, and opens the
 * link's URL through ACTION_VIEW when a row is tapped. Rendering happens in the constructor after
 * the container is cleared. Every row is tagged with its list index, so onClick can fetch the same
 * map and parse its linkUrl.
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

public final class LinkAttachmentsView2 implements View.OnClickListener  {
    private PublishCalendar calendar;
    private LinearLayout container;
    private ArrayList attachments;

    public LinkAttachmentsView2(PublishCalendar calendar, LinearLayout container, ArrayList attachments) {
        this.calendar = calendar;
        this.container = container;
        this.attachments = attachments;
        renderLinks();
    }

    private void renderLinks() {
        container.removeAllViews();

        for (int i = 0; i < attachments.size(); i++) {
            LinearLayout row = (LinearLayout) LayoutInflater.from(calendar).inflate(R.layout.post_attach_link_row, null);
            TextView tv_title = (TextView) row.findViewById(R.id.tv_attachLinkTitle);
            TextView tv_caption = (TextView) row.findViewById(R.id.tv_attachLinkCaption);
            @SuppressWarnings("unchecked")
            String title = (String)((HashMap)attachments.get(i)).get(AttachmentParser.linkTitle);
            @SuppressWarnings("unchecked")
            String caption = (String)((HashMap)attachments.get(i)).get(AttachmentParser.linkCaption);
            // An empty title or caption hides its TextView with GONE rather than INVISIBLE, so a
            // link with only a title reserves no space for a caption line.
            if(!title.isEmpty()) {
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(title);
            }
            else {
                tv_title.setVisibility(View.GONE);
                tv_title.setText("");
            }
            if(!caption.isEmpty()) {
                tv_caption.setVisibility(View.VISIBLE);
                tv_caption.setText(caption);
            }
            else {
                tv_caption.setVisibility(View.GONE);
                tv_caption.setText("");
            }
            tv_title.setText(title);
            tv_caption.setText(caption);

            row.setOnClickListener(this);
            row.setTag(i);
            container.addView(row);
        }
    }

    @Override public final void onClick(View view) {
        int num = (int) view.getTag();
        @SuppressWarnings("unchecked")
        Uri uri = Uri.parse((String)((HashMap)attachments.get(num)).get(AttachmentParser.linkUrl));
        calendar.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
