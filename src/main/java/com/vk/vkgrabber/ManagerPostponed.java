/*
 * Edits one group's postponed-post task: its feed, the posting times for each weekday, text
 * replacement, start and end signatures, and two removal checkboxes. Settings load from
 * ManagerPostponedDatabase by account id and task id, and they are saved when the task starts with
 * pending changes or through the save dialog on leaving. The start/stop view starts
 * ServiceManagerPostponed and sets a running flag in per-task preferences. Stopping removes that
 * flag and broadcasts a stop intent. Edit listeners are attached only after the form is filled, so
 * loading does not count as a change.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ManagerPostponed extends Activity implements View.OnClickListener {

    /**
     * Boolean key in the per-task preferences; true means the task was started. Stopping removes
     * the key rather than writing false.
     */
    public static String runningKey = "managerPostponed";
    /**
     * Key in the account preferences, set once help has been opened; after that, onStart stops
     * animating the help icon.
     */
    private static String helpShownKey = "managerPostponedHelp";

    public TextView feedsNameView;
    public TextView sourcesCountView;
    /**
     * Per-weekday lists of time strings, taken as-is from the loaded settings. Each day dialog
     * receives the list object together with the matching count view.
     */
    public ArrayList<String> monTimes;
    public ArrayList<String> tueTimes;
    public ArrayList<String> webTimes;
    public ArrayList<String> thuTimes;
    public ArrayList<String> friTimes;
    public ArrayList<String> satTimes;
    public ArrayList<String> sunTimes;
    public EditText textReplaceView;
    public EditText signStartView;
    public EditText signEndView;
    public CheckBox linkRemoveBox;
    public CheckBox hashtagRemoveBox;
    /**
     * Per-account feeds file in which each feed name maps to a string set of sources; used here
     * for the source count and the start check.
     */
    public SharedPreferences feedsPrefs;

    /**
     * File named adminTag + account id + "_" + task id, so each account and group keeps its own
     * running flag.
     */
    private SharedPreferences taskPrefs;
    private String taskId;

    private TextView monPostsView;
    private TextView tuePostsView;
    private TextView webPostsView;
    private TextView thuPostsView;
    private TextView friPostsView;
    private TextView satPostsView;
    private TextView sunPostsView;
    private TextView toggleView;

    /**
     * Cleared in this file only when starting the task saves the pending changes.
     */
    public boolean hasUnsavedChanges = false;
    /**
     * Both the watcher and the listener hold this activity; they are attached at the end of
     * onCreate.
     */
    private TextWatcher textWatcher = new PostponedTextWatcher(this);
    private CompoundButton.OnCheckedChangeListener checkedListener = new PostponedCheckedListener(this);

    private void updateToggleView() {
        // Reads the stored flag each time, so the label follows the preferences: the stop text in
        // orange while running, and the start text in white otherwise.
        if (taskPrefs.getBoolean(runningKey, false)) {
            toggleView.setText(R.string.tv_managerPostponedStop);
            toggleView.setTextColor(getResources().getColor(R.color.colorOrange));
        } else {
            toggleView.setText(R.string.tv_managerPostponedStart);
            toggleView.setTextColor(Color.WHITE);
        }
    }

    final void saveTask() {
        // Saves under the current account id and this task id, using a new database helper for
        // each call.
        ManagerPostponedDatabase postponedDatabase = new ManagerPostponedDatabase(this);
        postponedDatabase.saveSettings(this, AccountPrefs.getAccountId(this), taskId);
    }

    @Override
    public void onBackPressed() {
        // Routes Back through the back icon so both paths share the unsaved-changes prompt.
        findViewById(R.id.iv_managerPostponedBack).performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_managerPostponedLentaInfo:
                ManagerPostponedLentsDialog.showLentsDialog(this);
                break;

            // Every weekday row opens the same dialog, passing that day's list and count view.
            case R.id.ll_managerPostponedDayMon:
                PostponedTimeDialog.showDaySetTimeDialog(this, monTimes, monPostsView);
                break;

            case R.id.ll_managerPostponedDayTue:
                PostponedTimeDialog.showDaySetTimeDialog(this, tueTimes, tuePostsView);
                break;

            case R.id.ll_managerPostponedDayWeb:
                PostponedTimeDialog.showDaySetTimeDialog(this, webTimes, webPostsView);
                break;

            case R.id.ll_managerPostponedDayThu:
                PostponedTimeDialog.showDaySetTimeDialog(this, thuTimes, thuPostsView);
                break;

            case R.id.ll_managerPostponedDayFri:
                PostponedTimeDialog.showDaySetTimeDialog(this, friTimes, friPostsView);
                break;

            case R.id.ll_managerPostponedDaySat:
                PostponedTimeDialog.showDaySetTimeDialog(this, satTimes, satPostsView);
                break;

            case R.id.ll_managerPostponedDaySun:
                PostponedTimeDialog.showDaySetTimeDialog(this, sunTimes, sunPostsView);
                break;

            case R.id.iv_managerPostponedBack:
            // With pending changes, the screen stays open and the dialog's cancel or save listener
            // decides what happens next.
            if (hasUnsavedChanges) {
                AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
                saveDialog.setTitle(R.string.managerPostponedDialogSaveTitle);
                saveDialog.setMessage(R.string.managerPostponedDialogSaveMessage);
                saveDialog.setNegativeButton(R.string.managerPostponedDialogSaveClose, new PostponedCancelListener(this));
                saveDialog.setPositiveButton(R.string.feedsCreateDialogSave, new PostponedSaveListener(this));
                saveDialog.create().show();
            } else {
                finish();
            }
            break;

            case R.id.iv_managerPostponedHelp:
                // The help type makes Help open and scroll to the matching item; the flag written
                // next stops the icon's animation on the next start.
                Intent helpIntent = new Intent(this, Help.class)
                        .putExtra(Help.typeExtra,getResources().getString(R.string.helpTypeManagerPostponed));
                startActivity(helpIntent);
                getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).edit().putBoolean(helpShownKey, true).apply();
                break;

            case R.id.tv_managerPostponedStart:
                if (!taskPrefs.getBoolean(runningKey, false)) {
                    // Starting needs at least one time on any weekday and a non-empty source set
                    // for the feed whose name is currently shown in feedsNameView.
                    boolean timesFilled = !monTimes.isEmpty() || !tueTimes.isEmpty() || !webTimes.isEmpty() || !thuTimes.isEmpty() ||
                            !friTimes.isEmpty() || !satTimes.isEmpty() || !sunTimes.isEmpty();
                    boolean feedsFilled = !feedsPrefs.getStringSet(feedsNameView.getText().toString(), new HashSet<String>()).isEmpty();
                    if (timesFilled && feedsFilled) {
                        // When android.support.a.a.a.hasSession() returns false, NeedProDialog is
                        // shown and nothing is started or saved.
                        if (!android.support.a.a.a.hasSession()) {
                            NeedProDialog.show(this, "needProManagerPostponed");
                            return;
                        } else {
                            Intent serviceIntent = new Intent(this, ServiceManagerPostponed.class);
                            startService(serviceIntent);
                            // The flag is written before updateToggleView, so the label switches
                            // to stop; pending edits are saved right after the service starts.
                            taskPrefs.edit().putBoolean(runningKey, true).apply();
                            updateToggleView();
                            if (hasUnsavedChanges) {
                                saveTask();
                                hasUnsavedChanges = false;
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.managerPostponedSaveErr, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Stopping does not save pending edits. The broadcast's action is the service
                    // class name, and it carries the stop action, the account id and the task id.
                    taskPrefs.edit().remove(runningKey).apply();
                    Intent stopServiceIntent = new Intent(ServiceManagerPostponed.class.getName())
                            .putExtra(ServiceManagerPostponed.managerActionExtra, ServiceManagerPostponed.managerStopExtra)
                            .putExtra(AccountPrefs.ACCOUNT_ID_KEY, AccountPrefs.getAccountId(this))
                            .putExtra(GroupsAdminFragment.groupIdKey, taskId);
                    sendBroadcast(stopServiceIntent);
                    updateToggleView();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_postponed);

        Intent postponedIntent = getIntent();
        // The task id keys both the preferences file name and the database lookup.
        taskId = postponedIntent.getStringExtra(GroupsAdminFragment.groupIdKey);
        taskPrefs = getSharedPreferences(GroupsAdminFragment.adminTag + AccountPrefs.getAccountId(this) + "_" + taskId, MODE_PRIVATE);
        feedsPrefs = getSharedPreferences(FeedsFragment.feedsPrefix + AccountPrefs.getAccountId(this), MODE_PRIVATE);

        feedsNameView = (TextView) findViewById(R.id.tv_managerPostponedFeedsName);
        sourcesCountView = (TextView) findViewById(R.id.tv_managerPostponedFeedsSourcesCount);

        monPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayMonPosts);
        tuePostsView = (TextView) findViewById(R.id.tv_managerPostponedDayTuePosts);
        webPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayWebPosts);
        thuPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayThuPosts);
        friPostsView = (TextView) findViewById(R.id.tv_managerPostponedDayFriPosts);
        satPostsView = (TextView) findViewById(R.id.tv_managerPostponedDaySatPosts);
        sunPostsView = (TextView) findViewById(R.id.tv_managerPostponedDaySunPosts);

        textReplaceView = (EditText) findViewById(R.id.et_managerPostponedTextReplaceFull);
        signStartView = (EditText) findViewById(R.id.et_managerPostponedSignStart);
        signEndView = (EditText) findViewById(R.id.et_managerPostponedSignEnd);

        linkRemoveBox = (CheckBox) findViewById(R.id.cb_managerPostponedLinkRemove);
        hashtagRemoveBox = (CheckBox) findViewById(R.id.cb_managerPostponedHashtagRemove);

        toggleView = (TextView) findViewById(R.id.tv_managerPostponedStart);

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

        toggleView.setOnClickListener(this);

        ManagerPostponedDatabase postponedDatabase = new ManagerPostponedDatabase(this);
        // The map must hold every key read below. The text values must be non-null because isEmpty
        // is called on them, and the day lists must be non-null because size is called on them.
        HashMap postponedSettings = postponedDatabase.loadSettings(AccountPrefs.getAccountId(this), taskId);

        String feedsName = (String) postponedSettings.get("taskName");
        String replaceText = (String) postponedSettings.get("textReplaceFull");
        String signStart = (String) postponedSettings.get("signStart");
        String signEnd = (String) postponedSettings.get("signEnd");
        // Only the string "1" checks a box; any other stored value leaves it unchecked.
        boolean linkRemove = postponedSettings.get("linkRemove").equals("1");
        boolean hashtagRemove = postponedSettings.get("hashtagRemove").equals("1");

        // Unchecked casts; these are the same list objects later passed to the day dialogs.
        monTimes = (ArrayList) postponedSettings.get("monTime");
        tueTimes = (ArrayList) postponedSettings.get("tueTime");
        webTimes = (ArrayList) postponedSettings.get("webTime");
        thuTimes = (ArrayList) postponedSettings.get("thuTime");
        friTimes = (ArrayList) postponedSettings.get("friTime");
        satTimes = (ArrayList) postponedSettings.get("satTime");
        sunTimes = (ArrayList) postponedSettings.get("sunTime");

        // An empty name leaves the layout's default text in both the name and count views.
        if (!feedsName.isEmpty()) {
            feedsNameView.setText(feedsName);
            // Every digit in the existing text is replaced by the set size: "Sources: 0" with 12
            // sources becomes "Sources: 12", but a template holding "00" would become "1212".
            String sourcesCountText = sourcesCountView.getText().toString().replaceAll("\\d", String.valueOf(feedsPrefs.getStringSet(feedsName, new HashSet<String>()).size()));
            sourcesCountView.setText(sourcesCountText);
        }

        // Empty values leave whatever the layout defines in the field.
        if (!replaceText.isEmpty()) {
            textReplaceView.setText(replaceText);
        }

        if (!signStart.isEmpty()) {
            signStartView.setText(signStart);
        }

        if (!signEnd.isEmpty()) {
            signEndView.setText(signEnd);
        }

        linkRemoveBox.setChecked(linkRemove);
        hashtagRemoveBox.setChecked(hashtagRemove);

        // Each label is the shared prefix, a space and the number of times for that day, for
        // example "... 3".
        monPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + monTimes.size());
        tuePostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + tueTimes.size());
        webPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + webTimes.size());
        thuPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + thuTimes.size());
        friPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + friTimes.size());
        satPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + satTimes.size());
        sunPostsView.setText(getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + sunTimes.size());

        updateToggleView();

        // Attached after the fields were filled above, so setText and setChecked during loading do
        // not mark the form as changed.
        textReplaceView.addTextChangedListener(textWatcher);
        signStartView.addTextChangedListener(textWatcher);
        signEndView.addTextChangedListener(textWatcher);
        linkRemoveBox.setOnCheckedChangeListener(checkedListener);
        hashtagRemoveBox.setOnCheckedChangeListener(checkedListener);

        HelpDialog.show(this,"managerPostponed", true);
    }

    @Override
    protected void onStart() {
        // Runs on every start, so coming back from Help clears the icon's animation.
        super.onStart();
        boolean helpShown= getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).getBoolean(helpShownKey, false);
        if (helpShown) {
            findViewById(R.id.iv_managerPostponedHelp).clearAnimation();
        } else {
            findViewById(R.id.iv_managerPostponedHelp).setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_help));
        }
    }

}
