package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VKGalleryDocTest {

    @Test
    public void picksTheUsersDocsFromVk() throws Exception {
        String userId = VkHost.signIn(RuntimeEnvironment.getApplication());
        ActivityController<VKGalleryDoc> controller = Robolectric.buildActivity(VKGalleryDoc.class).setup();
        VKGalleryDoc gallery = controller.get();
        VkHost.settle();

        RecyclerView list = gallery.findViewById(R.id.rv_vkGalleryDoc);
        assertTrue(list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        HashMap first = (HashMap) gallery.docs.get(0);
        assertEquals(first.get(VKGalleryDoc.titleKey), ((TextView) row.itemView.findViewById(R.id.tv_vkGalleryDocTitle)).getText().toString());

        ((CheckBox) row.itemView.findViewById(R.id.cb_vkGalleryDoc)).setChecked(true);
        gallery.findViewById(R.id.tv_vkGalleryDocAdd).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList picked = (ArrayList) shadowOf(gallery).getResultIntent().getSerializableExtra(VKGalleryDoc.arrAttachVideoKey);
        assertEquals("doc" + userId + "_" + first.get(VKGalleryDoc.docIdKey), ((HashMap) picked.get(0)).get(VKGalleryDoc.docAttachKey));
    }

    @Test
    public void aDocWithoutASizeInVksReplyIsListedAtZeroSize() throws Exception {
        VkHost.signIn(RuntimeEnvironment.getApplication());
        VKGalleryDoc gallery = Robolectric.buildActivity(VKGalleryDoc.class).setup().get();
        VkHost.settle();
        JSONObject reply = VkHost.api(gallery, "docs.get", "");
        reply.getJSONObject("response").getJSONArray("items").getJSONObject(0).remove("size");
        gallery.docs.clear();
        gallery.parseDocs(reply);

        RecyclerView list = gallery.findViewById(R.id.rv_vkGalleryDoc);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("0.0 mb ", ((TextView) row.itemView.findViewById(R.id.tv_vkGalleryDocSize)).getText().toString());
    }
}
