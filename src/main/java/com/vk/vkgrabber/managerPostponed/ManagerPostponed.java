/*
 * Edits the postponed-manager settings of one feed, named by the feed id in the launch intent, and
 * starts or stops the background service for it. onCreate binds the views, then loadSettings fills
 * them from SettingsLoader and only afterwards attaches the text and checkbox listeners, so the
 * initial fill does not mark the screen dirty. The dirty flag decides whether Back asks to save.
 * The running flag in the feed's state preferences decides whether the start view starts the
 * service or broadcasts a stop. Saving passes this activity to SettingsLoader together with the
 * account and feed ids.
 */
package com.vk.vkgrabber.managerPostponed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.common.AccountUtils;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.data.SettingsLoader;
import com.vk.vkgrabber.dialogs.ProFeatureDialog;
import com.vk.vkgrabber.dialogs.ScreenTracker;
import com.vk.vkgrabber.grabber.FeedKeys;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants;
import com.vk.vkgrabber.help.Help;
import com.vk.vkgrabber.services.ServiceManagerPostponed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ManagerPostponed extends Activity implements View.OnClickListener {
    /**
     * Stored in the shared account preferences; once it is true, onStart stops animating the help
     * icon.
     */
    private static String helpSeenKey = "managerPostponedHelp";
    /**
     * Per-feed running flag in statePrefs. A missing key reads as false, so stopping removes the
     * key instead of writing false.
     */
    public static String runningKey = "managerPostponed";

    public String feedId;
    /**
     * Set by any edit to the three text fields or the two checkboxes; cleared only after a save
     * made while starting.
     */
    public boolean dirty = false;
    /**
     * statePrefs is per account and feed; feedsPrefs is per account and maps a feed name to its
     * set of sources.
     */
    public SharedPreferences statePrefs;
    public SharedPreferences feedsPrefs;

    public TextView feedsNameView;
    public TextView sourcesCountView;
    public TextView dayMonPostsView;
    public TextView dayTuePostsView;
    public TextView dayWebPostsView;
    public TextView dayThuPostsView;
    public TextView dayFriPostsView;
    public TextView daySatPostsView;
    public TextView daySunPostsView;
    public EditText textReplaceFullEdit;
    public EditText signStartEdit;
    public EditText signEndEdit;

    public CheckBox linkRemoveBox;
    public CheckBox hashtagRemoveBox;

    public TextView startButton;

    /**
     * One list of post times per weekday, loaded in loadSettings. The start check treats all seven
     * lists being empty as nothing scheduled.
     */
    public ArrayList<String> monTimes;
    public ArrayList<String> tueTimes;
    public ArrayList<String> webTimes;

    public ArrayList<String> thuTimes;
    public ArrayList<String> friTimes;
    public ArrayList<String> satTimes;
    public ArrayList<String> sunTimes;

    /**
     * Shared by all three text fields; only the after-change callback marks the screen dirty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            dirty = true;
        }
    };

    /**
     * Shared by both checkboxes; any toggle marks the screen dirty, even one that returns a box to
     * its loaded value.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            dirty = true;
        }
    };

    @Override
    public void onBackPressed() {
        //Same path as the back view
        findViewById(R.id.iv_managerPostponedBack).performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_managerPostponedDayMon:
                // Each weekday row passes its own time list and its own count label to
                // DayTimesEditor.
                DayTimesEditor.edit(this, monTimes, dayMonPostsView);
                break;

            case R.id.ll_managerPostponedDayTue:
                DayTimesEditor.edit(this, tueTimes, dayTuePostsView);
                break;

            case R.id.ll_managerPostponedDayWeb:
                DayTimesEditor.edit(this, webTimes, dayWebPostsView);
                break;

            case R.id.ll_managerPostponedDayThu:
                DayTimesEditor.edit(this, thuTimes, dayThuPostsView);
                break;

            case R.id.ll_managerPostponedDayFri:
                DayTimesEditor.edit(this, friTimes, dayFriPostsView);
                break;

            case R.id.ll_managerPostponedDaySat:
                DayTimesEditor.edit(this, satTimes, daySatPostsView);
                break;

            case R.id.ll_managerPostponedDaySun:
                DayTimesEditor.edit(this, sunTimes, daySunPostsView);
                break;

            case R.id.iv_managerPostponedHelp:
                startActivity(new Intent(this, Help.class)
                        .putExtra(Help.typeExtraKey, getResources().getString(R.string.helpTypeManagerPostponed)));

                //Help seen, stop the help icon animation
                getSharedPreferences(AccountUtils.prefsName, 0).edit().putBoolean(helpSeenKey, true).apply();
                break;

            case R.id.iv_managerPostponedBack:
                // With unsaved edits, a dialog offers to close without saving (negative) or to
                // save and then close (positive). With no edits, the screen just finishes.
                if (dirty) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.managerPostponedDialogSaveTitle);
                    dialog.setMessage(R.string.managerPostponedDialogSaveMessage);
                    dialog.setNegativeButton(R.string.managerPostponedDialogSaveClose, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ManagerPostponed.this.finish();
                        }
                    });
                    dialog.setPositiveButton(R.string.feedsCreateDialogSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Save result
                            saveSettings();
                            ManagerPostponed.this.finish();
                        }
                    });

                    AlertDialog alert = dialog.create();
                    alert.show();
                } else {
                    finish();
                }
                break;

            case R.id.ll_managerPostponedLentaInfo:
                LentaInfo.show(this);
                break;

            case R.id.tv_managerPostponedStart:
                // Not running: validate the settings, then start. Running: stop.
                if (!statePrefs.getBoolean(runningKey, false)) {
                    //Prevent start when not filled feeds or days
                    if (feedsPrefs.getStringSet(feedsNameView.getText().toString(), new HashSet<String>()).isEmpty() || (
                            monTimes.isEmpty() && tueTimes.isEmpty() && webTimes.isEmpty() &&
                            thuTimes.isEmpty() && friTimes.isEmpty() && satTimes.isEmpty() && sunTimes.isEmpty())) {
                        // The sources set is looked up under the name currently shown in
                        // feedsNameView. For example, a feed with sources but all seven time lists
                        // empty fails the second test, shows the error and returns with nothing
                        // started or saved.
                        Toast.makeText(this, R.string.managerPostponedSaveErr, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without pro, only the feature dialog is shown and the running flag stays
                    // unset. With pro, the service is started and the flag written before
                    // updateStartButton runs, so the button shows the stop state; pending edits
                    // are saved after that.
                    if (((GeneralClass) getApplication()).isProEnabled()) {
                        startService(new Intent(this, ServiceManagerPostponed.class));
                        statePrefs.edit().putBoolean(runningKey, true).apply();
                        updateStartButton();

                        if (dirty) {
                            saveSettings();
                            dirty = false;
                        }
                    } else {
                        ProFeatureDialog.show(this, "needProManagerPostponed");
                    }
                } else {
                    // The stop broadcast uses the service's class name as its action and carries
                    // the account and feed ids that identify this feed's task.
                    statePrefs.edit().remove(runningKey).apply();
                    sendBroadcast(new Intent(ServiceManagerPostponed.class.getName())
                            .putExtra(ServiceManagerPostponed.actionExtra, ServiceManagerPostponed.stopAction)
                            .putExtra(AccountUtils.accountIdKey, AccountUtils.getAccountId(this))
                            .putExtra(FeedKeys.feedIdKey, feedId));
                    updateStartButton();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_postponed);

        // feedId keys both the state preferences and the settings load and save. For example,
        // account 42 and feed 7 give a state file name of statePrefsName followed by 42_7.
        feedId = getIntent().getStringExtra(FeedKeys.feedIdKey);
        statePrefs = getSharedPreferences(FeedKeys.statePrefsName + AccountUtils.getAccountId(this) + "_" +
                feedId, 0);
        feedsPrefs = getSharedPreferences(GrabberConstants.feedsPrefsName + AccountUtils.getAccountId(this), 0);

        feedsNameView = (TextView) findViewById(R.id.tv_managerPostponedFeedsName);
        sourcesCountView = (TextView) findViewById(R.id.tv_managerPostponedFeedsSourcesCount);
        dayMonPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayMonPosts);
        dayTuePostsView = (TextView) findViewById(R.id.tv_managerPostponedDayTuePosts);
        dayWebPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayWebPosts);
        dayThuPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayThuPosts);
        dayFriPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayFriPosts);
        daySatPostsView = (TextView) findViewById(R.id.tv_managerPostponedDaySatPosts);
        daySunPostsView = (TextView) findViewById(R.id.tv_managerPostponedDaySunPosts);
        textReplaceFullEdit = (EditText) findViewById(R.id.et_managerPostponedTextReplaceFull);
        signStartEdit = (EditText) findViewById(R.id.et_managerPostponedSignStart);
        signEndEdit = (EditText) findViewById(R.id.et_managerPostponedSignEnd);

        linkRemoveBox = (CheckBox) findViewById(R.id.cb_managerPostponedLinkRemove);
        hashtagRemoveBox = (CheckBox) findViewById(R.id.cb_managerPostponedHashtagRemove);

        startButton = (TextView) findViewById(R.id.tv_managerPostponedStart);

        findViewById(R.id.ll_managerPostponedLentaInfo).setOnClickListener(this);
        findViewById(R.id.ll_managerPostponedDayMon).setOnClickListener(this);
        findViewById(R.id.ll_managerPostponedDayTue).setOnClickListener(this);
        findViewById(R.id.ll_managerPostponedDayWeb).setOnClickListener(this);
        findViewById(R.id.ll_managerPostponedDayThu).setOnClickListener(this);
        findViewById(R.id.ll_managerPostponedDayFri).setOnClickListener(this);
        findViewById(R.id.ll_managerPostponedDaySat).setOnClickListener(this);
        findViewById(R.id.ll_managerPostponedDaySun).setOnClickListener(this);
        findViewById(R.id.iv_managerPostponedBack).setOnClickListener(this);
        findViewById(R.id.iv_managerPostponedHelp).setOnClickListener(this);
        startButton.setOnClickListener(this);

        // Must come after the view lookups, because loadSettings writes into these views and
        // attaches their listeners.
        loadSettings();

        ScreenTracker.track(this, "managerPostponed", true);
    }

    private void loadSettings() {
        // Raw map from the loader. Every key read below must be present, because the strings are
        // dereferenced and the checkbox values are compared with equals.
        HashMap values = (new SettingsLoader(this).load(AccountUtils.getAccountId(this), feedId));

        String taskName = (String) values.get("taskName");
        String textReplaceFull = (String) values.get("textReplaceFull");
        String signStart = (String) values.get("signStart");
        String signEnd = (String) values.get("signEnd");
        // A checkbox is on only when its stored value is "1"; any other value leaves it off.
        boolean linkRemove = values.get("linkRemove").equals("1");
        boolean hashtagRemove = values.get("hashtagRemove").equals("1");
        monTimes = (ArrayList<String>) values.get("monTime");
        tueTimes = (ArrayList<String>) values.get("tueTime");
        webTimes = (ArrayList<String>) values.get("webTime");
        thuTimes = (ArrayList<String>) values.get("thuTime");
        friTimes = (ArrayList<String>) values.get("friTime");
        satTimes = (ArrayList<String>) values.get("satTime");
        sunTimes = (ArrayList<String>) values.get("sunTime");

        // An empty task name leaves the name and sources labels as laid out. Otherwise every digit
        // in the sources label is replaced with the count; for example, a label of Sources: 0 with
        // 12 stored sources becomes Sources: 12.
        if (!taskName.isEmpty()) {
            feedsNameView.setText(taskName);
            int sourcesCount = feedsPrefs.getStringSet(taskName, new HashSet<String>()).size();
            String sources = sourcesCountView.getText().toString().replaceAll("\\d", String.valueOf(sourcesCount));
            sourcesCountView.setText(sources);
        }

        //Fill
        if (!textReplaceFull.isEmpty()) {
            // An empty stored value skips setText, so the field keeps what the layout gives it.
            textReplaceFullEdit.setText(textReplaceFull);
        }
        if (!signStart.isEmpty()) {
            signStartEdit.setText(signStart);
        }
        if (!signEnd.isEmpty()) {
            signEndEdit.setText(signEnd);
        }

        linkRemoveBox.setChecked(linkRemove);
        hashtagRemoveBox.setChecked(hashtagRemove);

        // Each label is the shared prefix, a space, and the size of that day's list; for example,
        // three Monday times give the prefix followed by 3.
        dayMonPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + monTimes.size());
        dayTuePostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + tueTimes.size());
        dayWebPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + webTimes.size());
        dayThuPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + thuTimes.size());
        dayFriPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + friTimes.size());
        daySatPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + satTimes.size());
        daySunPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + sunTimes.size());

        //Set Start button state
        updateStartButton();

        //Mark change
        textReplaceFullEdit.addTextChangedListener(textWatcher);
        signStartEdit.addTextChangedListener(textWatcher);
        signEndEdit.addTextChangedListener(textWatcher);

        linkRemoveBox.setOnCheckedChangeListener(checkChangeListener);
        hashtagRemoveBox.setOnCheckedChangeListener(checkChangeListener);
    }

    private void updateStartButton() {
        // Reads the same stored flag as the start handler, so the label follows the saved state
        // rather than asking the service.
        if (statePrefs.getBoolean(runningKey, false)) {
            startButton.setText(R.string.tv_managerPostponedStop);
            startButton.setTextColor(getResources().getColor(R.color.colorOrange));
        } else {
            startButton.setText(R.string.tv_managerPostponedStart);
            startButton.setTextColor(Color.WHITE);
        }
    }

    private void saveSettings() {
         // Passes this activity, not the loaded map, to the save, along with the account and feed
         // ids.
         new SettingsLoader(this).save(this, AccountUtils.getAccountId(this), feedId);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The help icon keeps animating on every start until help has been opened once. Returning
        // from Help runs onStart again, which then clears the animation.
        if (getSharedPreferences(AccountUtils.prefsName, 0).getBoolean(helpSeenKey, false)) {
            findViewById(R.id.iv_managerPostponedHelp).clearAnimation();
        } else {
            findViewById(R.id.iv_managerPostponedHelp).setAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.anim_help));
        }
    }
}
