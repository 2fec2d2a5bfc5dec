/*
 * Hosts the workspace for one admin group, whose data map arrives in the intent and whose ID
 * serves as lentaId. onCreate opens prefs keyed by user and group, a writable database, and a
 * pager whose pages are chosen by the lenta settings. It also wires the toolbar icons to other
 * screens, each given the group ID. It sets canUse from a signing-certificate check and an
 * installed-apps check. Configuration changes are forwarded to registered listeners, and
 * onActivityResult handles returns from lenta editing and from settings.
 */
package com.vk.vkgrabber.grabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapter.GrabberLentsAdapter;
import com.vk.vkgrabber.adapter.GrabberPagerAdapter;
import com.vk.vkgrabber.constants.GroupFields;
import com.vk.vkgrabber.createPost.CreatePost;
import com.vk.vkgrabber.database.GrabberDbHelper;
import com.vk.vkgrabber.database.StackDbHelper;
import com.vk.vkgrabber.dialogs.AnalyticsHelper;
import com.vk.vkgrabber.dialogs.FilterDialog;
import com.vk.vkgrabber.faveList.FaveList;
import com.vk.vkgrabber.managerPostponed.ManagerPostponed;
import com.vk.vkgrabber.notice.Notice;
import com.vk.vkgrabber.posponedList.PostponedListFragment;
import com.vk.vkgrabber.postponedStack.PostponedStack;
import com.vk.vkgrabber.publishCalendar.PublishCalendar;
import com.vk.vkgrabber.scheduler.Scheduler;
import com.vk.vkgrabber.searchPost.SearchPost;
import com.vk.vkgrabber.sourceList.SourceListFragment;
import com.vk.vkgrabber.suggestedList.SuggestedListFragment;
import com.vk.vkgrabber.techExecute.TechExecutor;
import com.vk.vkgrabber.wallList.WallListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Grabber extends FragmentActivity implements View.OnClickListener
{
  public SQLiteDatabase database;
  public SharedPreferences prefs;
  public SharedPreferences lentaPrefs;
  public GeneralClass app;
  public AppBarLayout appBar;
  public DrawerLayout drawer;
  public ViewPager viewPager;
  public FloatingActionButton fab;
  public RelativeLayout bottomBar;
  public ProgressBar refreshProgress;
  public ImageView refreshButton;
  public ImageView addSourcesButton;
  public TextView stackCountView;
  public SourceListFragment lentaList;
  /**
   * Read from the intent in onCreate and handed back unchanged by finishWithResult.
   */
  private HashMap<String, String> groupData;
  public String lentaId;
  public float density;
  /**
   * Overwritten in onCreate by the signature and installed-apps checks.
   */
  public boolean canUse = true;
  /**
   * Called in registration order on every configuration change; the shown code only ever adds to
   * this list.
   */
  public ArrayList<ConfigListener> configListeners = new ArrayList<>();
  public static String PREFS_PREFIX = "grabber_";
  public static String LENTA_KEY = "lents";
  public static String CURRENT_LENTA_KEY = "currentLenta";
  public static String POST_EDIT_INFO_KEY = "postEditInfo";
  public static int REQUEST_LENTA_EDIT = 1;
  public static int RESULT_FINISH = 100;
  public static int REQUEST_ONE = 200;
  public static int RESULT_CLOSE = 201;
  /**
   * Request code for the lenta settings screen; its result can refresh the list or close the
   * activity.
   */
  private static int REQUEST_SETTINGS = 2;
  /**
   * Page size constant shared with other classes.
   */
  public static int PAGE_SIZE = 25;

  // Compares a fragment of the signing certificate with the expected value
  public static boolean isSignatureValid(Context context)
  {
    // Stays true when the package info cannot be found.
    boolean signatureCheck = true;
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      Signature[] signatures = packageInfo.signatures;
      // Takes characters 50 to 52 of the first signature's character string and compares them with
      // a fixed three-character value.
      String sig = signatures[0].toCharsString().substring(50, 53);
      signatureCheck = sig.equals("488");
    }
    catch (PackageManager.NameNotFoundException e) {}
    return signatureCheck;
  }

  // Fails when a billing-bypass app is installed or the "cca" flag is set
  public static boolean hasNoCrackApps(Context context)
  {
    // Scans installed apps and fails on a package matching the billing-service prefix with any
    // suffix other than "BIND", or on a package whose name, minus the second prefix, equals the
    // fixed word. It also fails when the stored "cca" flag is true.
    List<ApplicationInfo> appsList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    boolean packageCheck = true;
    for (int i = 0; i < appsList.size(); i++)
    {
      if ((appsList.get(i).packageName.matches("com\\.android\\.vending.billing\\.InAppBillingService\\..*") && !appsList.get(i).packageName.replaceAll("com\\.android\\.vending.billing\\.InAppBillingService\\.", "").equals("BIND")) || appsList.get(i).packageName.replaceAll("cc\\.madkite\\.", "").equals("freedom") || context.getSharedPreferences(VKGrabber.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("cca", false))
      {
        packageCheck = false;
        // On failure, the "cca" flag is reset to false, so a set flag causes one failure and is
        // then cleared.
        context.getSharedPreferences(VKGrabber.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("cca", false).apply();
        break;
      }
    }
    return packageCheck;
  }

  // Moves the bottom bar along with the first page while it is scrolled
  private ViewPager.f pageListener = new ViewPager.f()
  {
    // Horizontal pixel offset from the previous callback, used to move the bottom bar by the
    // change only.
    int previousOffset = 0;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
      if (position == 0)
      {
        // Only while page 0 scrolls, the bar moves by the change in offset. Example: going from 0
        // to 120 px moves it 120 px left, and coming back moves it right again.
        bottomBar.setX(bottomBar.getX() + (previousOffset - positionOffsetPixels));
        previousOffset = positionOffsetPixels;
      }
    }

    @Override
    public void a(int position)
    {

    }

    @Override
    public void b(int state)
    {

    }
  };

  private void updateTitle()
  {
    ((TextView) findViewById(R.id.tv_grabberGroupName)).setText(groupData.get(GroupFields.NAME));
    updateStackCount();
  }

  public void addConfigListener(ConfigListener listener)
  {
    configListeners.add(listener);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    for (int i = 0; i < configListeners.size(); i++)
    {
      configListeners.get(i).onConfigurationUpdated();
    }
  }

  /**
   * Opens a new readable database from a fresh helper on each call and counts the stack entries
   * for this user and lenta.
   */
  public void updateStackCount()
  {
    int stackCount = StackDbHelper.countStack(new StackDbHelper(this).getReadableDatabase(), AccountUtils.getUserId(this), lentaId);

    // A zero count hides the badge instead of showing 0.
    if (stackCount > 0)
    {
      stackCountView.setVisibility(View.VISIBLE);
      stackCountView.setText(String.valueOf(stackCount));
    }
    else stackCountView.setVisibility(View.GONE);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The intent must carry the group map under EXTRA_GROUP_DATA; the next line reads the ID from
    // it directly.
    groupData = (HashMap<String, String>) getIntent().getSerializableExtra(AdmGroups.EXTRA_GROUP_DATA);
    lentaId = groupData.get(GroupFields.ID);

    prefs = getSharedPreferences(VKGrabber.PREFS_NAME, MODE_PRIVATE);
    // Each user and group gets its own file. Example: user 7 and group 42 give "grabber_7_42".
    lentaPrefs = getSharedPreferences(PREFS_PREFIX + AccountUtils.getUserId(this) + "_" + lentaId, MODE_PRIVATE);

    setContentView(R.layout.grabber);

    density = getResources().getDisplayMetrics().density;
    app = (GeneralClass) getApplication();
    appBar = (AppBarLayout) findViewById(R.id.abl_grabber);
    drawer = (DrawerLayout) findViewById(R.id.dl_grabber);
    viewPager = (ViewPager) findViewById(R.id.vp_grabber);
    fab = (FloatingActionButton) findViewById(R.id.fab_grabber);
    bottomBar = (RelativeLayout) findViewById(R.id.rl_grabberListTBBottom);
    refreshProgress = (ProgressBar) findViewById(R.id.pb_grabberListRefresh);
    refreshButton = (ImageView) findViewById(R.id.iv_grabberListRefresh);
    addSourcesButton = (ImageView) findViewById(R.id.iv_grabberSourcesAdd);
    stackCountView = (TextView) findViewById(R.id.tv_grabberStackMenuStackAll);

    final PagerTabStrip tabsStrip = (PagerTabStrip) findViewById(R.id.pts_grabber);
    tabsStrip.setTextColor(Color.WHITE);
    tabsStrip.setTabIndicatorColor(Color.WHITE);
    refreshProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

    database = new GrabberDbHelper(this).getWritableDatabase();
    TechExecutor.init(AccountUtils.getUserId(this), lentaId);

    canUse = isSignatureValid(this) && hasNoCrackApps(this);

    // The source list is always the first page; the wall, postponed and suggested pages are added
    // only when their settings are true, and true is the default.
    ArrayList<Fragment> fragments = new ArrayList<>();
    lentaList = new SourceListFragment();
    fragments.add(lentaList);
    if (lentaPrefs.getBoolean(SettingsLenta.screenWallKey, true)) fragments.add(new WallListFragment());
    if (lentaPrefs.getBoolean(SettingsLenta.screenPostponedKey, true)) fragments.add(new PostponedListFragment());
    if (lentaPrefs.getBoolean(SettingsLenta.screenSuggestedKey, true)) fragments.add(new SuggestedListFragment());
    // A limit of 3 keeps every page of a four-page pager alive, the current page plus three
    // others.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setAdapter(new GrabberPagerAdapter(this, f(), fragments));
    viewPager.a(pageListener);
    findViewById(R.id.iv_grabberSchedulerMenu).setOnClickListener(this);
    findViewById(R.id.iv_grabberNoticeMenu).setOnClickListener(this);
    findViewById(R.id.iv_grabberCalendarMenu).setOnClickListener(this);
    findViewById(R.id.iv_grabberStackMenu).setOnClickListener(this);
    findViewById(R.id.iv_grabberManagerPostponedMenu).setOnClickListener(this);
    findViewById(R.id.iv_grabberListSettingsLenta).setOnClickListener(this);
    findViewById(R.id.iv_grabberSourcesAdd).setOnClickListener(this);
    findViewById(R.id.iv_grabberListSearch).setOnClickListener(this);
    findViewById(R.id.iv_grabberListFave).setOnClickListener(this);
    findViewById(R.id.iv_grabberListRefresh).setOnClickListener(this);
    findViewById(R.id.iv_grabberListFilter).setOnClickListener(this);
    findViewById(R.id.iv_grabberCreatePost).setOnClickListener(this);
    if (((GeneralClass) getApplication()).isSearchEnabled()) findViewById(R.id.iv_grabberListSearch).setVisibility(View.VISIBLE);

    // Needs groupData and stackCountView to be set first.
    updateTitle();

    AnalyticsHelper.track(this, AnalyticsHelper.GRABBER, true);
  }

  @Override
  protected void onDestroy()
  {
    // Closes the database opened in onCreate.
    database.close();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // If no lenta is current, or the same one came back, it is set as current and the list
    // refreshes. Otherwise, when there is no limit or the limit is unlocked, the stored set is
    // replaced by just the new lenta and the old ID's key is removed. With neither condition met,
    // the prefs stay as they were.
    if (requestCode == REQUEST_LENTA_EDIT && resultCode == RESULT_OK)
    {
      String currentLentaId = lentaPrefs.getString(CURRENT_LENTA_KEY, "");
      String newLentaId = data.getStringExtra(LentaCreate.EXTRA_LENTA);
      if (currentLentaId.isEmpty() || currentLentaId.equals(newLentaId))
      {
        lentaPrefs.edit().putString(CURRENT_LENTA_KEY, newLentaId).apply();
        lentaList.onRefresh();
      }
      else if (!GrabberLentsAdapter.hasLimit(this) || GrabberLentsAdapter.isUnlocked())
      {
        Set<String> lentas = new HashSet<>();
        lentas.add(newLentaId);
        lentaPrefs.edit().remove(LENTA_KEY).remove(currentLentaId).putStringSet(LENTA_KEY, lentas).apply();
        lentaPrefs.edit().putString(CURRENT_LENTA_KEY, newLentaId).apply();
        lentaList.onRefresh();
      }
      // The drawer reloads its lentas after any successful edit, whichever branch ran.
      GrabberDrawerLents drawerLents = (GrabberDrawerLents) getFragmentManager().findFragmentById(R.id.f_grabberDrawer);
      drawerLents.loadLents();
    }
    if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) lentaList.onRefresh();
    // RESULT_FINISH from settings closes this activity and returns the group map with
    // RESULT_CLOSE.
    if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_FINISH) finishWithResult();
  }

  public void finishWithResult()
  {
    setResult(RESULT_CLOSE, new Intent().putExtra(AdmGroups.EXTRA_GROUP_DATA, groupData));
    finish();
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
      case R.id.iv_grabberStackMenu:
      {
        startActivity(new Intent(this, PostponedStack.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId));
        break;
      }
      case R.id.iv_grabberCalendarMenu:
      {
        startActivity(new Intent(this, PublishCalendar.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId));
        break;
      }
      case R.id.iv_grabberManagerPostponedMenu:
      {
        startActivity(new Intent(this, ManagerPostponed.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId));
        break;
      }
      case R.id.iv_grabberSchedulerMenu:
      {
        startActivity(new Intent(this, Scheduler.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId));
        break;
      }
      case R.id.iv_grabberNoticeMenu:
      {
        startActivity(new Intent(this, Notice.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId));
        break;
      }
      case R.id.iv_grabberListSettingsLenta:
      {
        // Started for result, so onActivityResult can refresh the list or finish after settings.
        startActivityForResult(new Intent(this, SettingsLenta.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId), REQUEST_SETTINGS);
        break;
      }
      case R.id.iv_grabberSourcesAdd:
      {
        drawer.e(Gravity.START);
        break;
      }
      case R.id.iv_grabberListSearch:
      {
        startActivity(new Intent(this, SearchPost.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId));
        break;
      }
      case R.id.iv_grabberListFave:
      {
        startActivity(new Intent(this, FaveList.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId));
        break;
      }
      case R.id.iv_grabberListRefresh:
      {
        lentaList.onRefresh();
        break;
      }
      case R.id.iv_grabberListFilter:
      {
        // The filter dialog opens only when the source list allows filtering; otherwise a short
        // toast explains.
        if (lentaList.filterDenied == false)
          new FilterDialog().show(getFragmentManager(), FilterDialog.class.getName());
        else Toast.makeText(this, R.string.sourcesListFilterDenied, Toast.LENGTH_SHORT).show();
        break;
      }
      case R.id.iv_grabberCreatePost:
      {
        startActivity(new Intent(this, CreatePost.class).putExtra(AdmGroups.EXTRA_GROUP_ID, lentaId).putExtra(POST_EDIT_INFO_KEY, new HashMap<String, String>()));
        // Each opening of the create-post screen lowers the app's create-post counter by one; no
        // lower bound is applied here.
        app.setCreatePostCount(app.getCreatePostCount() - 1);
        break;
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Implemented by components registered through addConfigListener, which are called from
   * onConfigurationChanged.
   */
  public interface ConfigListener
  {
    void onConfigurationUpdated();
  }

}
