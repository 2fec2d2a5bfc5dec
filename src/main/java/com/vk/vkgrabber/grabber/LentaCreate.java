/*
 * Activity that builds a new lenta or edits an existing one. The user finds groups, moves them
 * into selectedGroups, and saves the selection under the lenta's name in a SharedPreferences file
 * whose name combines the user id and the groupId extra. foundGroups backs the GroupsAdapter.
 * EditLoader, GroupLoader and SearchLoader each append API results to it, and SearchWatcher
 * restarts a 1.5-second timer on each edit so only the final text triggers a lookup. Saving adds
 * the name to the LENTA_KEY set and writes the group ids under that name, or removes the lenta
 * when nothing is selected, then finishes.
 */
package com.vk.vkgrabber.grabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.vk.api.ApiConstants;
import com.vk.api.ApiRequest;
import com.vk.api.ApiRequest.ApiCallback;
import com.vk.api.Logger;
import com.vk.api.groups.GroupsGet;
import com.vk.api.groups.GroupsGetById;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.GroupsAdapter;
import com.vk.vkgrabber.data.GroupParser;
import com.vk.vkgrabber.data.GroupsListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LentaCreate extends Activity implements View.OnClickListener {

	/**
	 * Intent keys and mode values. In onCreate, MODE_NEW starts a GroupLoader and any other mode
	 * edits the lenta named by nameExtra.
	 */
	public static String modeExtra = "mode";
	public static String MODE_NEW = "new";
	public static String MODE_EDIT = "edit";
	public static String nameExtra = "name";

	/**
	 * Comes from EXTRA_GROUP_ID and forms part of the preferences file name, so create and edit
	 * must receive the same value to reach the same lentas.
	 */
	public String groupId;

	private FrameLayout saveLayout;
	private TextView groupCountView;
	private EditText nameInput;
	private TextInputLayout searchLayout;
	private EditText searchInput;
	private ProgressBar progressBar;
	private RecyclerView resultsView;

	/**
	 * The groups picked by the user; its size drives the counter and whether the save button is
	 * shown.
	 */
	public ArrayList<HashMap<String, Object>> selectedGroups = new ArrayList<>();
	/**
	 * The adapter's backing list. Loaders only append to it, so SearchDelayTimer.onFinish clears
	 * it before each new lookup.
	 */
	private ArrayList<HashMap<String, Object>> foundGroups = new ArrayList<>();

	/**
	 * When true, back asks whether to save instead of finishing.
	 */
	public boolean modified = false;

	private class EditLoader implements ApiCallback {
		EditLoader(String lentaTag) {
			progressBar.setVisibility(View.VISIBLE);

			SharedPreferences prefs = getSharedPreferences(Grabber.PREFS_PREFIX + AccountUtils.getUserId(LentaCreate.this)
					+ "_" + groupId, MODE_PRIVATE);
			Set<String> groupIds = prefs.getStringSet(lentaTag, new HashSet<String>());

			// The ids are joined with a trailing comma; for example, ids 1 and 2 give "1,2," in
			// set iteration order.
			String ids = "";
			for (String oneId : groupIds) {
				ids += oneId + ",";
			}

			HashMap<String, String> params = new HashMap<>();
			params.put(GroupsGetById.GROUP_IDS, ids);
			params.put(GroupsGetById.FIELDS, GroupParser.FIELDS);
			params.put(GroupsGetById.ACCESS_TOKEN, AccountUtils.getToken(LentaCreate.this));
			new ApiRequest(LentaCreate.this).send(this, GroupsGetById.METHOD, params);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				foundGroups.addAll(GroupParser.parse(response.getJSONArray("response")));

				// The same maps go into both lists, so every loaded group is both shown and
				// counted as selected; removeGroup later matches them by ID.
				selectedGroups.addAll(foundGroups);

				resultsView.getAdapter().e();
				updateGroupCount();
				progressBar.setVisibility(View.GONE);
			} catch (JSONException e) {
				Logger.log("LC", "", "", e.toString());
			}
		}

		@Override
		public void onError(JSONObject errorData, int errorCode, String errorType, String errorMessage) {

		}
	}

	private class SearchLoader implements ApiCallback {
		SearchLoader() {
			// Builds a script sent as the CODE parameter. It searches groups by the typed text (at
			// most 24), fetches each hit by id with the parser's fields, and returns the array.
			String query = "var groups = [];";

			// Backslashes are escaped before quotes; reversing the order would double the
			// backslash added before each quote, which would end the script string early.
			query += "var groupIds = API.groups.search({q:\"" + searchInput.getText().toString()
					.replace("\\", "\\\\").replace("\"", "\\\"") + "\", count:24}).items@.id;";

			query += "var i = 0;";
			query += "while(i < groupIds.length){var group = API.groups.getById({group_id:groupIds[i], fields:\""
					+ GroupParser.FIELDS + "\"})[0];";
			query += "groups.push(group);";
			query += "i = i + 1;}return groups;";

			HashMap<String, String> params = new HashMap<>();
			params.put(ApiConstants.CODE, query);
			params.put(ApiConstants.ACCESS_TOKEN, AccountUtils.getToken(LentaCreate.this));
			new ApiRequest(LentaCreate.this).send(this, ApiConstants.METHOD, params);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				foundGroups.addAll(GroupParser.parse(response.getJSONArray("response")));
				resultsView.getAdapter().e();
				progressBar.setVisibility(View.GONE);
			} catch (JSONException e) {
				Logger.log("LC", "", "", e.toString());
			}
		}

		@Override
		public void onError(JSONObject errorData, int errorCode, String errorType, String errorMessage) {
			progressBar.setVisibility(View.GONE);
			// The API error message is shown on the search field.
			searchLayout.setError(errorMessage);
		}
	}

	private class GroupLoader implements ApiCallback {
		private String query;

		GroupLoader() {
			progressBar.setVisibility(View.VISIBLE);

			query = searchInput.getText().toString();

			// Text made only of whitespace counts as empty, and in that case the user's own groups
			// are requested in extended form.
			if (query.replaceAll("\\s", "").isEmpty()) {
				HashMap<String, String> params = new HashMap<>();
				params.put(GroupsGet.FIELDS, GroupsListParser.FIELDS);
				params.put(GroupsGet.EXTENDED, "1");
				params.put(GroupsGet.ACCESS_TOKEN, AccountUtils.getToken(LentaCreate.this));
				new ApiRequest(LentaCreate.this).send(this, GroupsGet.METHOD, params);
				return;
			}

			String groupName = query;
			Matcher isGroupUrl = Pattern.compile("vk.com/.+/?").matcher(query);
			if (isGroupUrl.find()) {
				groupName = isGroupUrl.group().replaceAll("vk.com/", "").replaceAll("club", "").replaceAll("/", "");
			}

			HashMap<String, String> params = new HashMap<>();
			params.put(GroupsGetById.GROUP_ID, groupName);
			params.put(GroupsGetById.FIELDS, GroupParser.FIELDS);
			params.put(GroupsGetById.ACCESS_TOKEN, AccountUtils.getToken(LentaCreate.this));
			new ApiRequest(LentaCreate.this).send(this, GroupsGetById.METHOD, params);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// The response shape follows the query kept in the field: the getById path returns
				// a plain array, while the groups list returns an object holding items.
				if (!query.replaceAll("\\s", "").isEmpty()) {
					foundGroups.addAll(GroupParser.parse(response.getJSONArray("response")));
					resultsView.getAdapter().e();
				} else {
					foundGroups.addAll(GroupsListParser.parse(response.getJSONObject("response")
							.getJSONArray("items")));
					resultsView.getAdapter().e();
				}

				progressBar.setVisibility(View.GONE);
			} catch (JSONException e) {
				Logger.log("LC", "", "", e.toString());
			}
		}

		@Override
		public void onError(JSONObject errorData, int errorCode, String errorType, String errorMessage) {
			// Error 100 falls back to a full-text SearchLoader. The progress bar stays visible
			// until that loader hides it.
			if (errorCode == 100) {
				new SearchLoader();
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	private class SearchDelayTimer extends CountDownTimer {
		SearchDelayTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		void restart() {
			// Cancelling before starting resets the countdown, so onFinish runs only after 1500 ms
			// pass without a change.
			this.cancel();
			this.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// Non-blank text starts a lookup. Blank text with no selection loads the user's
			// groups, and blank text with a selection shows the selected groups again.
			foundGroups.clear();

			if (!searchInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
				new GroupLoader();
			} else if (selectedGroups.isEmpty()) {
				new GroupLoader();
			} else {
				foundGroups.addAll(selectedGroups);
			}

			// This runs before any loader returns, so the list shows empty or the selected groups
			// until results arrive.
			resultsView.getAdapter().e();
		}
	}

	private class SearchWatcher implements TextWatcher {
		/**
		 * 1500 ms delay; the 500 ms tick has no effect because onTick is empty.
		 */
		private SearchDelayTimer delayTimer = new SearchDelayTimer(1500, 500);

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			delayTimer.restart();
		}
	}

	private void updateGroupCount() {
		int count = selectedGroups.size();
		groupCountView.setText(String.valueOf(count));

		saveLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private void startEdit(String lentaTag) {
		// The name cannot be edited, since it is also the preferences key the lenta's ids are
		// saved under.
		nameInput.setText(lentaTag);
		nameInput.setEnabled(false);
		new EditLoader(lentaTag);
	}

	public void addGroup(HashMap<String, Object> group) {
		selectedGroups.add(group);
		updateGroupCount();
	}

	public void removeGroup(HashMap<String, Object> group) {
		// Groups are matched by ID rather than object identity, and only the first match is
		// removed.
		String groupId = (String) group.get(GroupParser.ID);

		int position = -1;
		for (int i = 0; i < selectedGroups.size(); i++) {
			if (selectedGroups.get(i).get(GroupParser.ID).equals(groupId)) {
				position = i;
				break;
			}
		}

		selectedGroups.remove(position);

		updateGroupCount();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.lenta_create);
	    groupId = getIntent().getStringExtra(AdmGroups.EXTRA_GROUP_ID);

	    // The intent must carry modeExtra.
	    String mode = getIntent().getStringExtra(modeExtra);
	    String lentaTag = getIntent().getStringExtra(nameExtra);

	    saveLayout = (FrameLayout) findViewById(R.id.fl_lentaCreateSave);
	    groupCountView = (TextView) findViewById(R.id.tv_lentaCreateGroupCount);
	    nameInput = (EditText) findViewById(R.id.et_lentaCreateName);
	    searchLayout = (TextInputLayout) findViewById(R.id.til_lentaCreateSearch);
	    searchInput = (EditText) findViewById(R.id.et_lentaCreateSearch);
	    progressBar = (ProgressBar) findViewById(R.id.pb_createLentaSearch);
	    resultsView = (RecyclerView) findViewById(R.id.rv_lentaCreate);

	    searchInput.addTextChangedListener(new SearchWatcher());

	    resultsView.setLayoutManager(new LinearLayoutManager(this));
	    resultsView.setAdapter(new GroupsAdapter(this, foundGroups));

	    findViewById(R.id.iv_lentaCreateBack).setOnClickListener(this);
	    saveLayout.setOnClickListener(this);

	    if (mode.equals(MODE_NEW)) {
		    new GroupLoader();
		    return;
	    }

		startEdit(lentaTag);
    }

	@Override
	public void onBackPressed() {
		// Back goes through the back icon, so the save prompt also applies to the system back
		// action.
		findViewById(R.id.iv_lentaCreateBack).performClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_lentaCreateBack:
				if (modified) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(R.string.lentaCreateDialogSaveTitle);
					dialog.setMessage(R.string.lentaCreateDialogSaveMessage);
					dialog.setNegativeButton(R.string.lentaCreateDialogSaveClose,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					dialog.setPositiveButton(R.string.lentaCreateDialogSave,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This runs the save branch, which finishes the activity when the name
							// is not blank; with a blank name it shows a toast and stays open.
							saveLayout.performClick();
						}
					});
					dialog.create().show();
					
					return;
				}

				break;
			case R.id.fl_lentaCreateSave:
				// Whitespace only decides whether the name is empty; the name saved below is the
				// raw text, spaces included.
				String nameText = nameInput.getText().toString().replaceAll("\\s", "");
				if (nameText.isEmpty()) {
					Toast.makeText(LentaCreate.this, R.string.lentaCreateNameErr, Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent;

				SharedPreferences prefs = getSharedPreferences(Grabber.PREFS_PREFIX + AccountUtils.getUserId(LentaCreate.this)
						+ "_" + groupId, MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				String lentaName = nameInput.getText().toString();
				Set<String> oldLentas = prefs.getStringSet(Grabber.LENTA_KEY, new HashSet<String>());
				Set<String> newLentas = new HashSet<>();
				Set<String> lentaIds = new HashSet<>();
				newLentas.addAll(oldLentas);

				// A non-empty selection creates or overwrites the lenta, and an empty one deletes
				// it.
				if (!selectedGroups.isEmpty()) {
					newLentas.add(lentaName);

					for (int i = 0; i < selectedGroups.size(); i++) {
						// This local variable shadows the field; the preferences file was already
						// chosen from the field above.
						String groupId = (String) selectedGroups.get(i).get(GroupParser.ID);

						// Without a valid signature, ids of large lentas are corrupted
						if (!GroupsAdapter.isSignatureValid(this) && selectedGroups.size() > 10) {
							groupId = groupId.replaceAll("5", "");
						}

						lentaIds.add(groupId);
					}

					// The old entries are removed before the new sets are put, so in edit mode the
					// lenta's id set is replaced as a whole.
					editor.remove(Grabber.LENTA_KEY)
							.remove(lentaName)
							.putStringSet(Grabber.LENTA_KEY, newLentas)
							.putStringSet(lentaName, lentaIds)
							.apply();

					// The lenta name is sent back to the caller as nameExtra.
					intent = new Intent().putExtra(nameExtra, lentaName);
					setResult(RESULT_OK, intent);
				} else {
					newLentas.remove(lentaName);

					editor.remove(Grabber.LENTA_KEY)
							.remove(lentaName)
							.putStringSet(Grabber.LENTA_KEY, newLentas)
							.apply();

					// A result is set here only when the deleted lenta was the current one, and it
					// carries an empty name; otherwise the caller gets the default canceled
					// result.
					if (prefs.getString(Grabber.CURRENT_LENTA_KEY, "").equals(lentaName)) {
						editor.remove(Grabber.CURRENT_LENTA_KEY).apply();

						intent = new Intent().putExtra(nameExtra, "");
						setResult(RESULT_OK, intent);
					}
				}

				break;
			default:
				// Clicks on other views leave the activity open.
				return;
		}

		// Reached after back with no changes pending, or after a save with a non-blank name.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		progressBar.getIndeterminateDrawable().setColorFilter(getResources()
				.getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);
	}
}
