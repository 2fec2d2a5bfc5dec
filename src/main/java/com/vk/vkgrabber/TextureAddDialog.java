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
 * Lists the texture images found in the app's texture folder; tapping one makes it the texture
 * (WtTextureAdapter saves the choice and dismisses). Opened from TextureSettingsDialog, its
 * target fragment.
 */
public class TextureAddDialog extends DialogFragment {
    private ArrayList textures = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wt_texture_add, container);
        if (getDialog().getWindow() != null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        VKGrabber vkGrabber = (VKGrabber) getActivity();
        String textureDirPath = VKGrabber.appDirPath + VKGrabber.watermarkTextureDir;

        // jpg, jpeg and png files among the first 25 entries, with the size in whole kilobytes.
        String[] list = new File(textureDirPath).list();
        for (int i = 0; list != null && i < list.length; i++) {
            if ((list[i].matches(".+\\.jpg") || list[i].matches(".+\\.jpeg") || list[i].matches(".+\\.png")) && i < 25) {
                HashMap row = new HashMap();
                row.put("textureName", list[i]);
                row.put("textureSize", String.valueOf(new File(textureDirPath + list[i]).length() / 1024));
                textures.add(row);
            }
        }

        TextView pathView = (TextView) view.findViewById(R.id.tv_dialogWtTextureAddPath);
        pathView.setText(getResources().getString(R.string.tv_dialogWtTextureAddPath) + " " + textureDirPath);
        view.findViewById(R.id.tv_dialogWtTextureAddEmpty).setVisibility(textures.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_dialogWtTextureAdd);
        recyclerView.setLayoutManager(new LinearLayoutManager(vkGrabber));
        recyclerView.setAdapter(new WtTextureAdapter(vkGrabber, (TextureSettingsDialog) getTargetFragment(), this, textures));
        return view;
    }
}
