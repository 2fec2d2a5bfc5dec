package com.vk.vkgrabber;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog that lists the watermark images found in the app's watermark folder; tapping one makes it
 * the feed's watermark (WtMarkAdapter2 saves the choice in FeedsMenu's settings and dismisses).
 * Must be shown from a FeedsMenu.
 */
public class MarkAddDialog extends DialogFragment {
    private ArrayList marks = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wt_mark_add, container);
        if (getDialog().getWindow() != null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        FeedsMenu feedsMenu = (FeedsMenu) getActivity();
        String markDirPath = VKGrabber.appDirPath + VKGrabber.watermarkDir;

        // Same listing as PostCreateWTMark: jpg, jpeg and png files among the first 25 entries,
        // with the size in whole kilobytes.
        String[] list = new File(markDirPath).list();
        for (int i = 0; list != null && i < list.length; i++) {
            if ((list[i].matches(".+\\.jpg") || list[i].matches(".+\\.jpeg") || list[i].matches(".+\\.png")) && i < 25) {
                HashMap row = new HashMap();
                row.put("markName", list[i]);
                row.put("markSize", String.valueOf(new File(markDirPath + list[i]).length() / 1024));
                marks.add(row);
            }
        }

        // Tells the user where to put the images; the empty-list note shows only when none is found.
        TextView pathView = (TextView) view.findViewById(R.id.tv_dialogWtMarkAddPath);
        pathView.setText(getResources().getString(R.string.tv_dialogWtMarkAddPath) + " " + markDirPath);
        view.findViewById(R.id.tv_dialogWtMarkAddEmpty).setVisibility(marks.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_dialogWtMarkAdd);
        recyclerView.setLayoutManager(new LinearLayoutManager(feedsMenu));
        recyclerView.setAdapter(new WtMarkAdapter2(feedsMenu, this, marks));
        return view;
    }
}
