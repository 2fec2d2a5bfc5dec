/*
 * Screen for building a named feed out of groups, either from scratch or by editing one already
 * saved. Typing in the search field restarts a debounce timer. When the timer finishes it starts
 * ResolveGroupTask, which resolves a link or short name to one group, switches to SearchGroupsTask
 * on error code 100, or lists the user's own groups when the field is blank. Results go into
 * foundGroups, the list GroupsAdapter shows. The public addGroup and removeGroup change
 * selectedGroups. Saving writes the feed name and its group ids to per-user shared preferences,
 * which LoadFeedTask reads back in edit mode.
 */
package com.vk.vkgrabber.grabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountUtils;
import com.vk.api.ErrorLogger;
import com.vk.api.ApiRequest;
import com.vk.api.execute.ExecuteParams;
import com.vk.api.groups.GroupsByIdParams;
import com.vk.api.groups.GroupsGetParams;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.GroupsAdapter;
import com.vk.vkgrabber.parsers.GroupParser;
import com.vk.vkgrabber.parsers.ItemParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsCreate extends Activity implements View.OnClickListener {
    public static String MODE_EXTRA = "mode";
    public static String MODE_NEW = "new";
    public static String MODE_EDIT = "edit";
    public static String FEEDS_NAME_EXTRA = "feedsName";
    // interface
    private FrameLayout saveButton;
    private TextView groupCount;
    private EditText nameInput;
    private TextInputLayout searchLayout;
    private EditText searchInput;
    private ProgressBar searchProgress;
    private RecyclerView groupsList;
    // data
    public ArrayList<HashMap<String, Object>> selectedGroups = new ArrayList<>();
    /**
     * Rows shown in the list. Each timer finish clears it, and whichever request follows refills
     * it.
     */
    private ArrayList<HashMap<String, Object>> foundGroups = new ArrayList<>();
    // utility
    public boolean modified = false;
    public GeneralClass app;

    public void noOp() {
    }

    /**
     * Appends the group and refreshes the counter, so the save button appears once a group is
     * chosen.
     */
    public void addGroup(HashMap<String, Object> groupData) {
        selectedGroups.add(groupData);
        updateGroupCount();
    }

    /**
     * Finds the first selected entry whose id string equals the given group's id, so a different
     * map for the same group still matches. It then drops that entry and refreshes the counter.
     */
    public void removeGroup(HashMap<String, Object> groupData) {
        String groupId = (String) groupData.get(GroupParser.ID);
        int groupPos = -1;
        // find group position
        for (int i = 0; i < selectedGroups.size(); i++) {
            if (selectedGroups.get(i).get(GroupParser.ID).equals(groupId)) {
                groupPos = i;
                break;
            }
        }
        selectedGroups.remove(groupPos);
        updateGroupCount();
    }

    /**
     * Keeps the counter and the save button in step with selectedGroups. The button is hidden at
     * zero, so saving needs at least one group.
     */
    private void updateGroupCount() {
        int count = selectedGroups.size();
        groupCount.setText(String.valueOf(count));
        // show or hide save button if needed
        if (count > 0) saveButton.setVisibility(View.VISIBLE);
        else saveButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the back button's click handler, so both share the
        // save prompt.
        findViewById(R.id.iv_feedsCreateBack).performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_feedsCreateBack:
                // Only unsaved changes with at least one group open the dialog; otherwise the
                // screen closes at once.
                if (modified && !selectedGroups.isEmpty()) {
                    // ask user to save feeds or discard changes
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.feedsCreateDialogSaveTitle);
                    builder.setMessage(R.string.feedsCreateDialogSaveMessage);
                    builder.setNegativeButton(R.string.feedsCreateDialogSaveClose, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            finish();
                        }

                        public void noOp() {

                        }
                    });
                    builder.setPositiveButton(R.string.feedsCreateDialogSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // Saving from the dialog reuses the save button's handler, so the name
                            // check still applies, and a blank name keeps the screen open.
                            saveButton.performClick();
                        }

                        public void noOp() {

                        }
                    });
                    AlertDialog saveDialog = builder.create();
                    saveDialog.show();
                    break;
                }
                finish();
                break;
            case R.id.fl_feedsCreateSave:
                // validate name field
                if (nameInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
                    Toast.makeText(this, R.string.feedsCreateNameErr, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Feeds live in one preferences file per account, named FEEDS_PREFS followed by
                // the user id. FEEDS_SET holds all feed names, and each name is itself the key for
                // that feed's set of group ids.
                SharedPreferences preferences = getSharedPreferences(GrabberConstants.FEEDS_PREFS + AccountUtils.getUserId(this), MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // get prefs
                String feedName = nameInput.getText().toString();
                Set<String> allFeeds = preferences.getStringSet(GrabberConstants.FEEDS_SET, new HashSet<String>());
                // The set returned by getStringSet must not be modified, so its contents are
                // copied into a new set before the name is added.
                Set<String> allFeedsEdit = new HashSet<>();
                Set<String> feedGroups = new HashSet<>();
                allFeedsEdit.addAll(allFeeds);
                // save feed
                if (!selectedGroups.isEmpty()) {
                    // Because this is a set, saving an existing name again does not duplicate it;
                    // only that feed's group set is replaced.
                    allFeedsEdit.add(feedName);
                    for (int i = 0; i < selectedGroups.size(); i++) {
                        // Selected groups with ids "1" and "2" are saved as the set {"1", "2"}
                        // under the feed name.
                        String groupId = (String) selectedGroups.get(i).get(GroupParser.ID);
                        feedGroups.add(groupId);
                    }
                    editor.remove(GrabberConstants.FEEDS_SET).remove(feedName).putStringSet(GrabberConstants.FEEDS_SET, allFeedsEdit).putStringSet(feedName, feedGroups).apply();
                    // RESULT_OK is set only when something was saved; finishing with no groups
                    // leaves the default result.
                    setResult(RESULT_OK);
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeds_create);
        app = (GeneralClass) getApplication();
        // get extra values
        String mode = getIntent().getStringExtra(MODE_EXTRA);
        String feedName = getIntent().getStringExtra(GrabberConstants.FEED_NAME_EXTRA);
        // init interface
        saveButton = (FrameLayout) findViewById(R.id.fl_feedsCreateSave);
        groupCount = (TextView) findViewById(R.id.tv_feedsCreateGroupCount);
        nameInput = (EditText) findViewById(R.id.et_feedsCreateName);
        searchLayout = (TextInputLayout) findViewById(R.id.til_feedsCreateSearch);
        searchInput = (EditText) findViewById(R.id.et_feedsCreateSearch);
        searchProgress = (ProgressBar) findViewById(R.id.pb_feedsCreateSearch);
        groupsList = (RecyclerView) findViewById(R.id.rv_feedsCreate);
        // init search
        searchInput.addTextChangedListener(new SearchTextWatcher());
        // init view
        groupsList.setLayoutManager(new LinearLayoutManager(this));
        groupsList.setAdapter(new GroupsAdapter(this, foundGroups));
        // listeners
        findViewById(R.id.iv_feedsCreateBack).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // New mode starts with the blank-field request, which lists the user's groups; edit mode
        // loads the saved feed.
        if (mode.equals(MODE_NEW)) {
            new ResolveGroupTask();
        } else {
            loadFeed(feedName);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Resources resources = getResources();
        searchProgress.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);
    }

    private void loadFeed(String name) {
        nameInput.setText(name);
        // The name is locked in edit mode because it is the preference key; a new name would be
        // saved as a second feed beside the old one.
        nameInput.setEnabled(false);
        new LoadFeedTask(name);
    }

    private class SearchTextWatcher implements TextWatcher {
        /**
         * Each text change restarts a 1500 ms countdown, so a request starts only after typing
         * pauses that long. The 500 ms interval only paces onTick, which does nothing.
         */
        private SearchDebounceTimer searchTimer = new SearchDebounceTimer(1500, 500);

        @Override
        public void afterTextChanged(Editable editable) {
            searchTimer.restart();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        public void noOp() {

        }
    }

    private class SearchDebounceTimer extends CountDownTimer {

        SearchDebounceTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Old results are cleared before any request, and the notify below empties the list at
            // once while the new request runs.
            foundGroups.clear();
            // filled field = search groups
            if (!searchInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
                new ResolveGroupTask();
            } else {
                // groups list request on empty field when nothing is selected
                if (selectedGroups.isEmpty()) {
                    new ResolveGroupTask();
                } else {
                    // show selected groups
                    foundGroups.addAll(selectedGroups);
                }
            }
            groupsList.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        void restart() {
            // Cancelling before starting resets the countdown to its full length instead of
            // letting the earlier run finish.
            cancel();
            start();
        }

        public void noOp() {

        }
    }

    private class ResolveGroupTask implements ApiRequest.ApiCallback {
        /**
         * Text captured when the request was sent. onSuccess branches on it rather than on the
         * live field, which may have changed in the meantime.
         */
        private String query;

        ResolveGroupTask() {
            searchProgress.setVisibility(View.VISIBLE);
            query = searchInput.getText().toString();
            // group search request on filled field
            if (!query.replaceAll("\\s", "").isEmpty()) {
                Pattern pattern = Pattern.compile("vk.com/.+/?");
                Matcher matcher = pattern.matcher(query);
                boolean found = matcher.find();
                String groupId = query;
                if (found) {
                    groupId = matcher.group().replaceAll("vk.com/", "").replaceFirst("^club(?=\\d)", "").replaceAll("/", "");
                }
                // resolve domain
                HashMap<String, String> params = new HashMap<>();
                params.put(GroupsByIdParams.GROUP_ID, groupId);
                params.put(GroupsByIdParams.FIELDS, "activity,ban_info,verified,can_see_all_posts,members_count");
                new ApiRequest(FeedsCreate.this).send(this, GroupsByIdParams.METHOD, params);
            } else {
                // request groups list
                HashMap<String, String> params = new HashMap<>();
                params.put(GroupsGetParams.FIELDS, "activity,ban_info,verified,can_see_all_posts,members_count");
                params.put(GroupsGetParams.EXTENDED, "1");
                new ApiRequest(FeedsCreate.this).send(this, GroupsGetParams.METHOD, params);
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray responseArray;
                if (!query.replaceAll("\\s", "").isEmpty()) {// group search request on filled field
                    responseArray = response.getJSONArray("response");
                    foundGroups.addAll(GroupParser.parse(responseArray));
                    groupsList.getAdapter().notifyDataSetChanged();
                } else {// group search request on empty field
                    // The groups list comes wrapped in an object whose items array is parsed by
                    // ItemParser, unlike the plain array returned by the id lookup.
                    responseArray = response.getJSONObject("response").getJSONArray("items");
                    foundGroups.addAll(ItemParser.parse(responseArray));
                    groupsList.getAdapter().notifyDataSetChanged();
                }
                // The spinner is hidden only after a successful parse; on a JSON error the raw
                // response is logged through ErrorLogger.
                searchProgress.setVisibility(View.GONE);
            } catch (JSONException err) {
                ErrorLogger.log(ErrorLogger.TAG_FEEDS_CREATE, err.toString(), response.toString());
            }
        }

        @Override
        public void onError(JSONObject response, int code, String message, String original) {
            // Error code 100 from the id lookup switches to a full-text group search with the same
            // field text; any other error only stops the spinner.
            if (code == 100) new SearchGroupsTask();
            else searchProgress.setVisibility(View.GONE);
        }

        @Override
        public void noOp() {
        }
    }

    /**
     * Sends one script to the execute method. The script searches up to 24 groups by the field
     * text, fetches each one by id inside the script, and returns them as one array.
     */
    private class SearchGroupsTask implements ApiRequest.ApiCallback {
        /**
         * Backslashes are escaped before quotes so the query stays inside the script's string
         * literal; the reverse order would double the backslashes added for the quotes. For
         * example, a"b becomes a\"b.
         */
        SearchGroupsTask() {
            // group search request
            String script = "var groups = [];" +
                    "var groupIds = API.groups.search({q:\"" + searchInput.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\", count:24}).items@.id;" +
                    "var i = 0;" +
                    "while(i < groupIds.length){" +
                    "var group = API.groups.getById({group_id:groupIds[i], fields:\"activity,ban_info,verified,can_see_all_posts,members_count\"})[0];" +
                    "groups.push(group);" +
                    "i = i + 1;" +
                    "}" +
                    "return groups;";
            HashMap<String, String> params = new HashMap<>();
            params.put(ExecuteParams.CODE, script);
            new ApiRequest(FeedsCreate.this).send(this, ExecuteParams.METHOD, params);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray responseArray = response.getJSONArray("response");
                foundGroups.addAll(GroupParser.parse(responseArray));
                groupsList.getAdapter().notifyDataSetChanged();
                searchProgress.setVisibility(View.GONE);
            } catch (JSONException err) {
                ErrorLogger.log(ErrorLogger.TAG_FEEDS_CREATE, err.toString(), response.toString());
            }
        }

        @Override
        public void onError(JSONObject response, int code, String message, String original) {
            searchProgress.setVisibility(View.GONE);
            // The error is shown on the search field's input layout rather than as a toast.
            searchLayout.setError(message);
        }

        @Override
        public void noOp() {
        }
    }

    /**
     * Used only in edit mode. It reads the feed's saved group ids and fetches their details, so
     * the list starts with the whole feed selected.
     */
    private class LoadFeedTask implements ApiRequest.ApiCallback {
        LoadFeedTask(String feedName) {
            searchProgress.setVisibility(View.VISIBLE);
            SharedPreferences preferences = getSharedPreferences(GrabberConstants.FEEDS_PREFS + AccountUtils.getUserId(FeedsCreate.this), MODE_PRIVATE);
            Set<String> feed = preferences.getStringSet(feedName, new HashSet<String>());
            // Ids are joined with a trailing comma in the set's iteration order, so {"1", "2"}
            // becomes "1,2,"; an unknown feed name gives an empty string.
            String feedGroups = "";
            // prepare group ids
            for (String groupId : feed) feedGroups += groupId + ",";
            HashMap<String, String> params = new HashMap<>();
            params.put(GroupsByIdParams.GROUP_IDS, feedGroups);
            params.put(GroupsByIdParams.FIELDS, "activity,ban_info,verified,can_see_all_posts,members_count");
            new ApiRequest(FeedsCreate.this).send(this, GroupsByIdParams.METHOD, params);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray responseArray = response.getJSONArray("response");
                foundGroups.addAll(GroupParser.parse(responseArray));
                // Copying the parsed groups into selectedGroups marks every loaded group as
                // chosen; updateGroupCount then shows the counter and the save button.
                selectedGroups.addAll(foundGroups);
                groupsList.getAdapter().notifyDataSetChanged();
                updateGroupCount();
                searchProgress.setVisibility(View.GONE);
            } catch (JSONException err) {
                ErrorLogger.log(ErrorLogger.TAG_FEEDS_CREATE, err.toString(), response.toString());
            }
        }

        @Override
        public void onError(JSONObject response, int code, String message, String original) {

        }

        @Override
        public void noOp() {
        }
    }
}
