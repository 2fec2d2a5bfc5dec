/*
 * A dialog that edits the post filter kept in the hosting Sources activity's filterPrefs. It
 * covers date or popularity ordering, a day count and a popularity metric (likes, reposts,
 * comments or views). onCreateView inflates the layout, wires FilterCheckedListener and
 * FilterSeekListener, then loads the saved values into the widgets. The save button writes the
 * values back and asks the activity to refresh before dismissing. The widget fields are
 * package-visible so both listeners can read and change them.
 */
package com.vk.vkgrabber;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressWarnings("ConstantConditions")
public class FilterPostDialog extends DialogFragment implements View.OnClickListener {
    public static String keyFilterPost = "filterPost";
    public static String keyFilterPostDate = "filterPostDate";
    public static String keyFilterCountDay = "filterCountDay";
    public static String keyFilterError = "filterError";
    /**
     * Any stored string other than keyFilterPostDate is read back in onCreateView as popularity
     * mode.
     */
    private static String keyFilterPostPopularity = "filterPostPopularity";

    /**
     * Assigned in onCreateView by casting getActivity(), so the dialog must be hosted by Sources;
     * onClick relies on it being set.
     */
    private Sources activity;

    CheckBox dateCheck, popularityCheck;
    TextView countDayLabel;
    SeekBar countDaySeek;
    RadioButton likesRadio, repostsRadio, commentsRadio, viewsRadio;

    /**
     * Both listeners are built together with the fragment and only reach the widget fields at
     * event time, after onCreateView has assigned them.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new FilterCheckedListener(this);

    private SeekBar.OnSeekBarChangeListener seekListener = new FilterSeekListener(this);

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.tv_dialogFilterSave) {
            // One editor collects all values; each apply() commits its pending edits in memory and
            // writes them in the background.
            final SharedPreferences.Editor editor = activity.filterPrefs.edit();

            editor.putString(keyFilterPost, dateCheck.isChecked() ? keyFilterPostDate : keyFilterPostPopularity).apply();
            // Progress is stored raw, while the label shows progress + 1, so a stored 4 is
            // displayed as 5.
            editor.putInt(keyFilterCountDay, countDaySeek.getProgress()).apply();
            // The radios are tested independently, so if more than one were checked, the last one
            // tested (views) would be the value saved.
            if (likesRadio.isChecked()) editor.putString("filterMethod", "filterMethodLikes").apply();
            if (repostsRadio.isChecked())
                editor.putString("filterMethod", "filterMethodReposts").apply();
            if (commentsRadio.isChecked())
                editor.putString("filterMethod", "filterMethodComments").apply();
            if (viewsRadio.isChecked())
                editor.putString("filterMethod", "filterMethodViews").apply();

            // The activity reloads with the new filter before the dialog closes.
            activity.onRefresh();
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_filter_post, container);

        // requestFeature has effect only before the window's content is set, so it is called while
        // the view is still being created.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        activity = (Sources) getActivity();

        dateCheck = view.findViewById(R.id.cb_dialogFilterDate);
        popularityCheck = view.findViewById(R.id.cb_dialogFilterPopularity);
        countDayLabel = view.findViewById(R.id.tv_dialogFilterCountDay);
        countDaySeek = view.findViewById(R.id.sb_dialogFilterCountDay);
        likesRadio = view.findViewById(R.id.rb_dialogFilterLikes);
        repostsRadio = view.findViewById(R.id.rb_dialogFilterReposts);
        commentsRadio = view.findViewById(R.id.rb_dialogFilterComments);
        viewsRadio = view.findViewById(R.id.rb_dialogFilterViews);

        dateCheck.setOnCheckedChangeListener(checkedListener);
        popularityCheck.setOnCheckedChangeListener(checkedListener);
        countDaySeek.setOnSeekBarChangeListener(seekListener);

        view.findViewById(R.id.tv_dialogFilterSave).setOnClickListener(this);

        // The default keyFilterPostDate starts a fresh install in date mode with the popularity
        // controls disabled. The listeners are already attached, so these setChecked calls may
        // fire FilterCheckedListener, which applies the same states.
        if (activity.filterPrefs.getString(keyFilterPost, keyFilterPostDate).equals(keyFilterPostDate)) {
            dateCheck.setChecked(true);
            popularityCheck.setChecked(false);
            countDaySeek.setEnabled(false);
            likesRadio.setEnabled(false);
            repostsRadio.setEnabled(false);
            commentsRadio.setEnabled(false);
            viewsRadio.setEnabled(false);
        } else {
            dateCheck.setChecked(false);
            popularityCheck.setChecked(true);
            countDaySeek.setEnabled(true);
            likesRadio.setEnabled(true);
            repostsRadio.setEnabled(true);
            commentsRadio.setEnabled(true);
            viewsRadio.setEnabled(true);
        }

        // setProgress fires FilterSeekListener only when the value differs from the current
        // progress; otherwise the label keeps its inflated text.
        int countDay = activity.filterPrefs.getInt(keyFilterCountDay, 4);
        countDaySeek.setProgress(countDay);

        // A stored method that matches no case leaves the radios as inflated.
        switch (activity.filterPrefs.getString("filterMethod", "filterMethodLikes")) {
            case "filterMethodLikes":
                likesRadio.setChecked(true);
                break;
            case "filterMethodReposts":
                repostsRadio.setChecked(true);
                break;
            case "filterMethodComments":
                commentsRadio.setChecked(true);
                break;
            case "filterMethodViews":
                viewsRadio.setChecked(true);
                break;
        }

        return view;
    }
}
