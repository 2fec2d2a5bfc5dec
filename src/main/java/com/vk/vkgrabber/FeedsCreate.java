/*
 * Lets the user build a new named feed or edit an existing one, where a feed is a set of group
 * ids, and stores it in the account's feed SharedPreferences. onCreate reads the mode extra. In
 * new mode it starts a GroupSearchRequest. In edit mode it fills in and locks the name and builds
 * a SavedGroupsCallback for it. Search input goes through a DebouncedTextWatcher, and results show
 * through a FeedsCreateFindAdapter over groupItems. addGroup and removeGroup change selectedGroups
 * and refresh the count label and save button, while back and save clicks both end up in onClick.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FeedsCreate extends Activity implements View.OnClickListener {

    /**
     * Intent extra key for the screen mode. onCreate calls equals on its value, so the extra must
     * be present, and any value other than newModeValue is handled as edit mode.
     */
    public static String modeKey = "mode";
    public static String newModeValue = "new";
    public static String editModeValue = "edit";

    public static String feedsNameKey = "feedsName";


    /**
     * Read only by the back handler: the save prompt appears only when this is true and at least
     * one group is selected.
     */
    public boolean changed = false;
    /**
     * Each entry is a group map with its id under GroupListParser.groupIdKey, and saving writes
     * just those ids.
     */
    public ArrayList<HashMap<String, String>> selectedGroups = new ArrayList();
    ArrayList groupItems = new ArrayList();

    RecyclerView recyclerView;

    TextInputLayout searchLayout;
    EditText searchInput;
    ProgressBar searchProgress;

    FrameLayout saveButton;
    private TextView groupCountView;
    private EditText nameInput;


    /**
     * Keeps the count label and the save button in step: the button is hidden at zero groups and
     * shown otherwise.
     */
    final void updateCount() {
        int groupCount = selectedGroups.size();
        groupCountView.setText(String.valueOf(groupCount));
        saveButton.setVisibility((groupCount > 0) ? View.VISIBLE : View.GONE);
    }


    public final void addGroup(HashMap group) {
        selectedGroups.add(group);
        updateCount();
    }


    /**
     * Removes the first entry whose id equals the given group's id, so a different map instance
     * for the same group still matches. The group must be in the list: with no match the loop ends
     * with i equal to size, and ArrayList.remove throws IndexOutOfBoundsException.
     */
    public final void removeGroup(HashMap group) {
        String groupId = (String) group.get(GroupListParser.groupIdKey);

        int i;
        for (i = 0; i < selectedGroups.size(); i++) {
            if (((HashMap) selectedGroups.get(i)).get(GroupListParser.groupIdKey).equals(groupId)) {
                break;
            }
        }

        selectedGroups.remove(i);
        updateCount();
    }


    @Override
    public void onBackPressed() {
        // Sends the system back key through the on-screen back button so both get the same save
        // prompt.
        findViewById(R.id.iv_feedsCreateBack).performClick();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_feedsCreateBack: {
                // Leaving with changes and at least one group asks first: the negative button gets
                // a FinishOnClickListener and the positive one a ButtonClickListener. Otherwise
                // the screen just closes.
                if (changed && !selectedGroups.isEmpty()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.feedsCreateDialogSaveTitle);
                    alert.setMessage(R.string.feedsCreateDialogSaveMessage);

                    alert.setNegativeButton(R.string.feedsCreateDialogSaveClose, new FinishOnClickListener(this));
                    alert.setPositiveButton(R.string.feedsCreateDialogSave, new ButtonClickListener(this));
                    alert.create().show();
                }
                else {
                    finish();
                }
                break;
            }

            case R.id.fl_feedsCreateSave: {
                // Names made only of whitespace are rejected, e.g. "  " becomes "" once every \s
                // is removed. The stored name keeps its spaces exactly as typed.
                if (nameInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
                    Toast.makeText(this, R.string.feedsCreateNameErr, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Feeds are kept per account: the prefs file name is FeedsFragment.feedsPrefix
                    // followed by the account id.
                    SharedPreferences feedsPrefs = getSharedPreferences(FeedsFragment.feedsPrefix + AccountPrefs.getAccountId(this), MODE_PRIVATE);

                    SharedPreferences.Editor feedsEditor = feedsPrefs.edit();

                    String name = nameInput.getText().toString();

                    // The set returned by getStringSet must not be modified, so the names are
                    // copied into newNamesSet before the new name is added. A name that is already
                    // present stays in the set once.
                    Set<String> namesSet = (feedsPrefs.getStringSet(FeedsFragment.feedsKey, new HashSet<>()));
                    Set<String> groupsSet = new HashSet<>();
                    Set<String> newNamesSet = new HashSet<>();

                    newNamesSet.addAll(namesSet);

                    if (!selectedGroups.isEmpty()) {
                        newNamesSet.add(name);

                        for (int i = 0; i < selectedGroups.size(); i++) {
                            HashMap group = (HashMap) selectedGroups.get(i);
                            groupsSet.add((String) group.get(GroupListParser.groupIdKey));
                        }

                        // In one apply, writes the updated name list under feedsKey and this
                        // feed's group ids under a key equal to its name, replacing any earlier
                        // group set for that name.
                        feedsEditor.remove(FeedsFragment.feedsKey)
                                .remove(name)
                                .putStringSet(FeedsFragment.feedsKey, newNamesSet)
                                .putStringSet(name, groupsSet)
                                .apply();

                        // RESULT_OK is set only when something was written, and the screen closes
                        // either way.
                        setResult(RESULT_OK);
                    }

                    finish();
                }
                break;
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeds_create);

        final String mode = getIntent().getStringExtra(modeKey);
        // The feed name is read with FeedsFragment.feedsNameKey, not with this class's own
        // feedsNameKey.
        String name = getIntent().getStringExtra(FeedsFragment.feedsNameKey);

        saveButton = (FrameLayout) findViewById(R.id.fl_feedsCreateSave);
        groupCountView = (TextView) findViewById(R.id.tv_feedsCreateGroupCount);
        nameInput = (EditText) findViewById(R.id.et_feedsCreateName);
        searchLayout = (TextInputLayout) findViewById(R.id.til_feedsCreateSearch);
        searchInput = (EditText) findViewById(R.id.et_feedsCreateSearch);
        searchProgress = (ProgressBar) findViewById(R.id.pb_feedsCreateSearch);
        recyclerView = (RecyclerView) findViewById(R.id.rv_feedsCreate);

        searchInput.addTextChangedListener(new DebouncedTextWatcher(FeedsCreate.this));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FeedsCreateFindAdapter(this, groupItems));

        findViewById(R.id.iv_feedsCreateBack).setOnClickListener(FeedsCreate.this);
        saveButton.setOnClickListener(FeedsCreate.this);

        // Edit mode shows the existing name and disables the field, so the key the groups are
        // saved under stays the same on save.
        if (mode.equals(newModeValue)) {
            new GroupSearchRequest(FeedsCreate.this);
        }
        else {
            nameInput.setText(name);
            nameInput.setEnabled(false);

            new SavedGroupsCallback(this, name);
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        super.onStart();
        // Tints the search spinner with colorCapri. SRC_ATOP keeps the drawable's shape and
        // replaces only its color.
        searchProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);
    }

}
