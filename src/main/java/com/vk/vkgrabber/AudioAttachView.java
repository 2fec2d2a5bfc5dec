/*
 * Shows a post's audio attachments as rows in a given LinearLayout, filled once when the object is
 * constructed. Each row carries its index into the attachment list as its tag, so the shared click
 * handler can find the entry again. Rows for restricted content are drawn half transparent.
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

public final class AudioAttachView implements View.OnClickListener {
    private PostponedStack stack;
    private LinearLayout container;
    private ArrayList attachments;

    public AudioAttachView(PostponedStack context, LinearLayout container, ArrayList attachments){
        this.stack = context;
        this.container = container;
        this.attachments = attachments;
        populate();
    }

    private void populate(){
        // Old rows are removed first, so filling the same container a second time does not
        // duplicate entries.
        container.removeAllViews();
        for (int i = 0; i < attachments.size(); i++) {
            LinearLayout attachAudioLayout = (LinearLayout) LayoutInflater.from(stack).inflate(R.layout.post_attach_audio_row, null);
            TextView audio = (TextView) attachAudioLayout.findViewById(R.id.tv_attachAudio);
            // The artist is in bold, followed by " -" and the title. The parts are joined as HTML
            // before parsing.
            audio.setText(Html.fromHtml("<strong>" + ((HashMap) attachments.get(i)).get(AttachmentParser.audioArtist) + "</strong>" +
                    " -" + ((HashMap) attachments.get(i)).get(AttachmentParser.audioTitle)));
            attachAudioLayout.setOnClickListener(this);
            attachAudioLayout.setTag(i);

            String contentRestricted = (String) ((HashMap) attachments.get(i)).get(AttachmentParser.audioContentRestricted);
            // Only the exact string "1" dims the row to 0.5 alpha; any other value keeps it
            // opaque.
            attachAudioLayout.setAlpha((contentRestricted.equals("1")) ? 0.5f : 1f);
            container.addView(attachAudioLayout);
        }

    }

    @Override public void onClick(View v) {
        int pos = (int) v.getTag();
        // Exactly "0" selects the audioNotAccess message; any other value selects audioTaken.
        Toast.makeText(stack, (((HashMap) attachments.get(pos)).get(AttachmentParser.audioContentRestricted).equals("0"))
                ? R.string.audioNotAccess
                : R.string.audioTaken, Toast.LENGTH_SHORT).show();
    }
}
