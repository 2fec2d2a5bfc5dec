/*
 * Shows the user's non-deactivated editor groups in a swipe-to-refresh list, each enriched with
 * its wall post count and summed like and subscriber stats. A refresh clears the shared list and
 * starts a GroupsLoader. Its response starts a StatsLoader, whose response calls applyGroups, and
 * each step is an asynchronous execute request fired from the previous callback. The stats window
 * for each group runs from the time saved on the previous load up to now, and that time is
 * overwritten as soon as the request is built. applyGroups fills the activity's adminGroups list
 * and picks the shown subset from a saved ID set.
 */
package com.vk.vkgrabber.grabber;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.api.ApiConstants;
import com.vk.api.ApiRequest;
import com.vk.api.ApiRequest.ApiCallback;
import com.vk.api.Logger;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapter.AdmGroupsAdapter;
import com.vk.vkgrabber.constants.GroupFields;
import com.vk.vkgrabber.constants.JsonUtils;
import com.vk.vkgrabber.dialogs.AnalyticsHelper;
import com.vk.vkgrabber.dialogs.GroupsEmptyHelper;
import com.vk.vkgrabber.dialogs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmGroups extends Fragment implements OnRefreshListener
{
  private VKGrabber grabber;
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView recyclerView;

  /**
   * This is the same list instance handed to the adapter in onCreateView; it is only cleared and
   * refilled in place, so the adapter keeps seeing this object.
   */
  private ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
  /**
   * Preferences file that holds, per group, the last stats time under the group ID plus
   * TIME_SUFFIX.
   */
  public static String PREFS_NAME = "adm_groups_state";
  public static String TIME_SUFFIX = "_time";
  public static String EXTRA_GROUP_DATA = "groupAdminData";
  /**
   * Combined with the user ID to key the set of chosen group IDs in the activity's prefs.
   */
  public static String KEY_PREFIX_IDS = "groupIdsAdmin_";
  public static String EXTRA_GROUP_ID = "groupIdAdmin";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.adm_groups, null);

    grabber = (VKGrabber) getActivity();

    recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_admGroups);
    recyclerView.setLayoutManager(new LinearLayoutManager(grabber));
    recyclerView.setAdapter(new AdmGroupsAdapter(grabber, groups));

    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_admGroups);
    refreshLayout.setOnRefreshListener(this);
    // Each time the view is built, the cache is cleared and the data is loaded again.
    onRefresh();
    return rootView;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    recyclerView.getAdapter().e();
  }

  // Loads the editable, non-deactivated groups of the user together with their wall post counts
  private class GroupsLoader implements ApiCallback
  {
    /**
     * Building the object sends the request at once; creating a GroupsLoader is what starts
     * loading.
     */
    GroupsLoader()
    {
      // The script runs server-side in one execute call: it takes up to 20 groups where the user
      // is editor, skips items that have a deactivated value, and pushes each kept group's wall
      // count, so groups and newsCount are parallel by index. Example: items A, B (deactivated), C
      // give groups [A, C] and newsCount [count of A, count of C].
      String code = "var groupsGet = API.groups.get({user_id:" + AccountUtils.getUserId(grabber)
        + ", extended:1, filter:\"editor\", fields:\"counters,description,members_count,activity,status,cover,verified\", count:20});"
        + "var groups = [];" + "var newsCount = [];" + "var groupIds = groupsGet.items@.id;" + "var deactivated = groupsGet.items@.deactivated;"
        + "var i = 0;" + "while(i < groupIds.length){" + "if(deactivated[i] == null){" + "groups.push(groupsGet.items[i]);"
        + "newsCount.push(API.wall.get({owner_id:\"-\"+groupIds[i], count:1}).count);" + "}" + "i = i+1;" + "}" + "return {groups:groups, newsCount:newsCount};";

      HashMap<String, String> masterData = new HashMap<String, String>();
      masterData.put(ApiConstants.CODE, code);
      masterData.put(ApiConstants.ACCESS_TOKEN, AccountUtils.getToken(grabber));
      new ApiRequest(grabber).execute(this, ApiConstants.METHOD_EXECUTE, masterData);
    }

    @Override
    public void onResponse(JSONObject jsonObject)
    {
      try
      {
        JSONArray groupJson = jsonObject.getJSONObject("response").getJSONArray("groups");
        JSONArray newsCountJson = jsonObject.getJSONObject("response").getJSONArray("newsCount");
        // With an empty list, the empty-groups helper is shown and no stats are requested.
        if (groupJson.length() > 0)
        {
          ArrayList<HashMap<String, String>> mainGroups = GroupFields.parse(groupJson);
          for (int i = 0; i < mainGroups.size(); i++)
          {
            // The try is per index, so a missing count loses only that group's NEWS_COUNT and not
            // the whole list.
            try
            {
              mainGroups.get(i).put(GroupFields.NEWS_COUNT, newsCountJson.getString(i));
            }
            catch (JSONException e)
            {
              Logger.log("AG",  "","", e.toString());
            }
          }

          // The stats request takes over the list; the shared groups list is only filled later, in
          // applyGroups.
          new StatsLoader(mainGroups);
        }
        else GroupsEmptyHelper.show(grabber);
      }
      catch (JSONException e)
      {
        Logger.log("AG",  "","", e.toString());
      }
    }

    @Override
    public void onError(JSONObject jsonObject, int i, String s1, String s2) {}
  }

  // Requests the stats of every group from the last saved time up to now
  private class StatsLoader implements ApiCallback
  {
    private ArrayList<HashMap<String, String>> groupList;

    /**
     * Builds one execute script that returns an array with one stats.get result per group, in the
     * same order as groups.
     */
    StatsLoader(ArrayList<HashMap<String, String>> groups)
    {
      groupList = groups;
      SharedPreferences grabberPrefs = grabber.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor grabberPrefsEditor = grabberPrefs.edit();

      String code = "return [";

      for (int i = 0; i < groups.size(); i++)
      {
        String groupId = groups.get(i).get(GroupFields.ID);
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        // A stored time of 0 means no earlier load, so calendar1 stays at now and the first window
        // is today to today.
        if (grabberPrefs.getLong(groupId + TIME_SUFFIX, 0) != 0)
          calendar1.setTimeInMillis(grabberPrefs.getLong(groupId + TIME_SUFFIX, 0));
        String year1 = String.valueOf(calendar1.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added, and %02d pads to two digits: month index 2
        // gives "03", and day 5 gives "05".
        String month1 = String.format(Locale.US, "%02d", calendar1.get(Calendar.MONTH) + 1);
        String day1 = String.format(Locale.US, "%02d", calendar1.get(Calendar.DAY_OF_MONTH));
        String year2 = String.valueOf(calendar2.get(Calendar.YEAR));
        String month2 = String.format(Locale.US, "%02d", calendar2.get(Calendar.MONTH) + 1);
        String day2 = String.format(Locale.US, "%02d", calendar2.get(Calendar.DAY_OF_MONTH));
        String date1 = year1 + "-" + month1 + "-" + day1;
        String date2 = year2 + "-" + month2 + "-" + day2;
        // Now is saved before the request is sent, so the next refresh starts from this moment
        // whatever this request returns.
        grabberPrefsEditor.putLong(groupId + TIME_SUFFIX, calendar2.getTimeInMillis()).apply();
        code = code + "API.stats.get({group_id:" + groupId + ", date_from:\"" + date1 + "\", date_to:\"" + date2 + "\"})" + ",";
      }
      code = code + "];";

      HashMap<String, String> masterData = new HashMap<String, String>();
      masterData.put(ApiConstants.CODE, code);
      masterData.put(ApiConstants.ACCESS_TOKEN, AccountUtils.getToken(grabber));
      new ApiRequest(grabber).execute(this, ApiConstants.METHOD_EXECUTE, masterData);
    }

    @Override
    public void onResponse(JSONObject jsonObject)
    {
      try
      {
        JSONArray response = jsonObject.getJSONArray("response");
        for (int i = 0; i < groupList.size(); i++)
        {
          // Index i of the response matches groupList index i, because the script was built in the
          // same loop order.
          JSONArray thisGroupStats = response.getJSONArray(i);
          ArrayList<HashMap<String, String>> thisGroupStatsList = JsonUtils.parse(thisGroupStats);
          int dayLastLikes = 0;
          int dayLastSp = 0;
          for (int j = 0; j < thisGroupStatsList.size(); j++)
          {
            // Sums likes over all returned day entries, skipping values that are the text "null"
            // or empty. Example: 3, "null", 4 gives 7. Subscribers are summed the same way on the
            // next line.
            if (!thisGroupStatsList.get(j).get(JsonUtils.KEY_LIKES).equals("null") && !thisGroupStatsList.get(j).get(JsonUtils.KEY_LIKES).equals("")) dayLastLikes = dayLastLikes + Integer.parseInt(thisGroupStatsList.get(j).get(JsonUtils.KEY_LIKES));
            if (!thisGroupStatsList.get(j).get(JsonUtils.KEY_SP).equals("null") && !thisGroupStatsList.get(j).get(JsonUtils.KEY_SP).equals("")) dayLastSp = dayLastSp + Integer.parseInt(thisGroupStatsList.get(j).get(JsonUtils.KEY_SP));
          }
          groupList.get(i).put(GroupFields.DAY_LIKES, String.valueOf(dayLastLikes));
          groupList.get(i).put(GroupFields.DAY_SP, String.valueOf(dayLastSp));
        }
        // applyGroups runs only after every group is filled; a JSONException anywhere skips it for
        // all groups.
        applyGroups(groupList);
      }
      catch (JSONException e)
      {
        Logger.log("AG",  "","", e.toString());
      }
    }

    @Override
    public void onError(JSONObject jsonObject, int i, String s1, String s2) {}
  }

  @Override
  public void onRefresh()
  {
    // This is the per-user cache directory. listFiles returns null when the directory does not
    // exist, and the NullPointerException that follows is caught, so a missing folder is simply
    // skipped.
    File directory = new File(VKGrabber.BASE_DIR + VKGrabber.SEPARATOR + VKGrabber.GROUPS_DIR + AccountUtils.getUserId(grabber) + "/");
    try
    {
      File[] groupFiles = directory.listFiles();
      for (File groupFile : groupFiles) groupFile.delete();
    }
    catch (NullPointerException e) {}

    groups.clear();
    recyclerView.getAdapter().e();
    recyclerView.setVisibility(View.INVISIBLE);
    new GroupsLoader();
    // The swipe spinner stops as soon as the request starts; the list stays invisible until
    // applyGroups shows it.
    refreshLayout.setRefreshing(false);
  }

  private void applyGroups(ArrayList<HashMap<String, String>> groupsLoaded)
  {
    // Writes go to the activity's prefs, not to PREFS_NAME.
    SharedPreferences.Editor grabberPrefsEditor = grabber.prefs.edit();
    final int maxGroups = 5;
    grabber.adminGroups.clear();
    grabber.adminGroups.addAll(groupsLoaded);
    groups.clear();
    // Empty means no selection has been saved yet for this user.
    final Set<String> groupIds = grabber.prefs.getStringSet(KEY_PREFIX_IDS + AccountUtils.getUserId(grabber), new HashSet<String>());
    Set<String> savedList = new HashSet<String>();
    if (groupIds.isEmpty())
    {
      // On first run, the first 5 loaded groups, or 20 for premium, are shown in load order and
      // their IDs are saved. Example: 8 groups without premium show 5, and the counter reads 5/8.
      int customMaxGroups = maxGroups;
      if (((GeneralClass) grabber.getApplication()).isPremium()) customMaxGroups = 20;
      for (int i = 0; i < grabber.adminGroups.size() && i < customMaxGroups; i++)
      {
        groups.add(grabber.adminGroups.get(i));
        savedList.add(grabber.adminGroups.get(i).get(GroupFields.ID));
      }
      grabberPrefsEditor.putStringSet(KEY_PREFIX_IDS + AccountUtils.getUserId(grabber), savedList).apply();
      grabber.groupCountView.setText(grabber.getResources().getString(R.string.tv_vkGrabberAdminGroup) + " " + groups.size() + "/" + grabber.adminGroups.size());
    }
    else
    {
      // Otherwise only saved IDs that are still among the loaded groups are shown, in the set's
      // iteration order. Saved IDs that are no longer returned drop out of the stored set.
      for (String groupId: groupIds)
        for (int i = 0; i < grabber.adminGroups.size(); i++)
          if (groupId.equals(grabber.adminGroups.get(i).get(GroupFields.ID)))
          {
            groups.add(grabber.adminGroups.get(i));
            savedList.add(grabber.adminGroups.get(i).get(GroupFields.ID));
          }
      grabberPrefsEditor.remove(KEY_PREFIX_IDS + AccountUtils.getUserId(grabber)).putStringSet(KEY_PREFIX_IDS + AccountUtils.getUserId(grabber), savedList).apply();
      grabber.groupCountView.setText(grabber.getResources().getString(R.string.tv_vkGrabberAdminGroup) + " " + groups.size() + "/" + grabber.adminGroups.size());
    }
    recyclerView.getAdapter().e();
    recyclerView.setVisibility(View.VISIBLE);
    // Analytics and the preference request happen only when at least one group is shown.
    if (!groups.isEmpty())
    {
      AnalyticsHelper.track(grabber, AnalyticsHelper.ADM_GROUPS, true);
      if (grabber.prefs.getString(PrefsHelper.KEY, "").isEmpty()) PrefsHelper.request(grabber);
    }
    else GroupsEmptyHelper.show(grabber);
  }
}
