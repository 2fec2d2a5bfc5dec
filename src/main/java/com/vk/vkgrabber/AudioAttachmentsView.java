/*
 * Renders each audio attachment map as a tappable row in the given LinearLayout as soon as the
 * object is built, and answers taps with a short toast. renderAudios first clears the container
 * and then inflates one row per map, so a new instance over the same container replaces the
 * earlier rows. Each row's tag holds its list index, and onClick uses that index to look the map
 * up again.
 */
package com.vk.vkgrabber;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public final class AudioAttachmentsView implements View.OnClickListener  {
    private PublishCalendar calendar;
    private LinearLayout container;
    private ArrayList attachments;

    public AudioAttachmentsView(PublishCalendar calendar, LinearLayout container, ArrayList attachments) {
        this.calendar = calendar;
        this.container = container;
        this.attachments = attachments;
        renderAudios();
    }

    private void renderAudios() {
        container.removeAllViews();

        for (int i = 0; i < attachments.size(); i++) {
            LinearLayout row = (LinearLayout) LayoutInflater.from(calendar).inflate(R.layout.post_attach_audio_row, null);
            TextView tv_text = (TextView) row.findViewById(R.id.tv_attachAudio);

            @SuppressWarnings("unchecked")
            String artist = "<strong>" + (String)((HashMap)attachments.get(i)).get(AttachmentParser.audioArtist) + "</strong>";
            @SuppressWarnings("unchecked")
            String title = (String)((HashMap)attachments.get(i)).get(AttachmentParser.audioTitle);
            tv_text.setText(Html.fromHtml(artist + " -" + title));

            row.setOnClickListener(this);
            row.setTag(i);
            // Rows whose restricted flag equals "1" are drawn at half opacity, and any other value
            // leaves them opaque.
            float alpha = ((HashMap)attachments.get(i)).get(AttachmentParser.audioContentRestricted).equals("1")? 0.5f : 1f;
            row.setAlpha(alpha);
            container.addView(row);
        }
    }

    @Override public final void onClick(View view) {
        int num = (int) view.getTag();
        @SuppressWarnings("unchecked")
        int messageResId = ((HashMap)attachments.get(num)).get(AttachmentParser.audioContentRestricted).equals("0")?
                R.string.audioNotAccess : R.string.audioTaken;
        Toast.makeText(calendar, messageResId, Toast.LENGTH_SHORT).show();
    }
}
