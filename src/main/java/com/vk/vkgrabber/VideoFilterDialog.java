package com.vk.vkgrabber;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Video search filters: sort order, source, length, HD only and adult videos. Saving hands them to
 * VKGalleryVideo.applyFilter in the order VideoSearchRequest reads them (sort, source, length, hd,
 * adult), which repeats the search. Must be shown from a VKGalleryVideo.
 */
public class VideoFilterDialog extends DialogFragment implements View.OnClickListener {

    private VKGalleryVideo activity;

    private Spinner sortSpinner, sourceSpinner, lengthSpinner;
    private CheckBox hdCheck, adultCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_video_filter, container);
        if (getDialog().getWindow() != null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        activity = (VKGalleryVideo) getActivity();

        sortSpinner = (Spinner) view.findViewById(R.id.sp_dialogVideoFilterSort);
        sourceSpinner = (Spinner) view.findViewById(R.id.sp_dialogVideoFilterSource);
        lengthSpinner = (Spinner) view.findViewById(R.id.sp_dialogVideoFilterLength);
        hdCheck = (CheckBox) view.findViewById(R.id.cb_dialogVideoFilterHd);
        adultCheck = (CheckBox) view.findViewById(R.id.cb_dialogVideoFilterAdult);

        // Each spinner's position is the value the API takes ("0", "1", ...).
        sortSpinner.setSelection(Integer.parseInt(activity.videoOrder));
        sourceSpinner.setSelection(Integer.parseInt(activity.videoSource));
        lengthSpinner.setSelection(Integer.parseInt(activity.videoLength));
        hdCheck.setChecked(activity.videoHd.equals("1"));
        adultCheck.setChecked(activity.videoAdult.equals("1"));

        view.findViewById(R.id.tv_dialogVideoFilterSave).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_dialogVideoFilterSave) {
            activity.applyFilter(String.valueOf(sortSpinner.getSelectedItemPosition()),
                    String.valueOf(sourceSpinner.getSelectedItemPosition()),
                    String.valueOf(lengthSpinner.getSelectedItemPosition()),
                    hdCheck.isChecked() ? "1" : "0",
                    adultCheck.isChecked() ? "1" : "0");
            dismiss();
        }
    }
}
