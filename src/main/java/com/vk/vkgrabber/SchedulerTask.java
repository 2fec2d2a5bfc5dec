/*
 * Shows a scheduled posting task for a group, either starting a new one or displaying a stored
 * one, and saves it as a new task record. In create mode it opens a name dialog; otherwise it
 * loads the task from TaskDatabase by account, group and task id, copies every value into the
 * public string fields, rebuilds the photo, video and document lists from their delimited strings
 * and reveals the matching cards. Attachments picked in other activities arrive through
 * onActivityResult under request codes 1, 11, 21 and 31. They are appended both to the delimited
 * strings and to the lists that back the adapters, with attachCount enforcing a cap of ten. Save
 * passes the activity to insertTask and returns the new id, while back and the hardware back key
 * both go through onClick so unsaved changes can be confirmed.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SchedulerTask extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys and mode values shared with callers; the caller must put modeExtra,
     * because onCreate calls equals on it without a null check.
     */
    public static String modeExtra = "mode";
    public static String modeCreate = "modeCreate";
    public static String modeInfo = "modeInfo";
    public static String taskIdExtra = "taskId";

    public String groupId;
    private String mode;
    ImageView saveButton;

    private TextView titleView;

    private CardView nameCard;
    private CardView messageCard;
    private CardView attachCard;
    private CardView timeCard;

    private TextView nameView;
    private TextView descView;
    private TextView messageView;

    public RecyclerView photosRecycler;
    private RecyclerView videosRecycler;
    private RecyclerView docsRecycler;

    /**
     * These three lists are handed to the adapters in onCreate, so anything added here appears in
     * the recyclers once the adapter is notified.
     */
    private ArrayList photoList = new ArrayList();
    private ArrayList videoList = new ArrayList();
    private ArrayList docList = new ArrayList();

    private LinearLayout albumPhotoLayout;
    private LinearLayout albumVideoLayout;

    private TextView albumPhotoView;
    private TextView albumVideoView;

    private LinearLayout pollsLayout;

    private TextView pollsView;

    private LinearLayout dayLayout;
    private LinearLayout intervalLayout;

    private TextView monView;
    private TextView tueView;
    private TextView wedView;
    private TextView thuView;
    private TextView friView;
    private TextView satView;
    private TextView sunView;

    private TextView timeHourView;
    private TextView timeMinuteView;
    private TextView intervalView;

    private SeekBar intervalSeekBar;

    private TextView periodFromView;
    private TextView periodToView;


    private SeekBar periodFromSeekBar;
    private SeekBar periodToSeekBar;

    /**
     * Task values are all kept as strings in the form they are stored in, and insertTask receives
     * the whole activity.
     */
    public String taskName = "";
    public String taskDesc = "";
    public String messageText = "";
    /**
     * photoIds holds "photo<owner>_<id>," entries with a trailing comma; photo130Ids and
     * photoMaxIds hold one URL per photo in the same order, so index i in each string refers to
     * the same photo.
     */
    public String photoIds = "";
    public String photo130Ids = "";
    public String photoMaxIds = "";
    public String videoIds = "";
    /**
     * Video and document names are joined with "||" rather than commas, so that a comma inside a
     * title does not split it.
     */
    public String videoNames = "";
    public String docIds = "";
    public String docNames = "";
    public String albumPhotoSrc = "";
    public String albumPhotoName = "";
    public String albumVideoSrc = "";
    public String albumVideoName = "";
    public String wtMarkSrc = "";
    public String wtMarkGravity = "";
    public String wtMarkSize = "";
    public String wtMarkAlpha = "";
    public String wtMarkMargin = "";
    public String wtMarkRotate = "";

    public String pollQuestion = "";
    public String pollIsAnonymous = "";
    public String pollOwnerId = "";
    public String pollAnswers = "";

    /**
     * Weekday flags: "1" marks a selected day, and showTimeSettings treats any other value as
     * unselected.
     */
    public String dayMon = "0";
    public String dayTue = "0";
    public String dayWed = "0";
    public String dayThu = "0";
    public String dayFri = "0";
    public String daySat = "0";
    public String daySun = "0";

    public String timeHour = "00";
    public String timeMinute = "00";
    /**
     * timeInterval counts 10-minute steps, so 3 is shown as 30 minutes, and 0 hides the interval
     * row.
     */
    public int timeInterval = 0;
    /**
     * periodFrom and periodTo are indices of 10-minute slots in a day, from 0 to 143; the default
     * of 143 is the last slot, which showTimeSettings displays as ending at 24:00.
     */
    public int periodFrom = 0;
    public int periodTo = 143;
    /**
     * attachCount limits individual attachments to ten across photos, videos, documents and
     * albums; the poll is not counted.
     */
    public int attachCount = 0;

    /**
     * Set only by markDirty; while true, back asks for confirmation instead of finishing.
     */
    private boolean dirty = false;

    /**
     * The name card is always shown, but the description line only when taskDesc is non-empty, so
     * a task with no description leaves that view hidden.
     */
    public final void showTaskName(){

        nameCard.setVisibility(View.VISIBLE);
        nameView.setText(taskName);
        if(!taskDesc.isEmpty()){
            descView.setVisibility(View.VISIBLE);
            descView.setText(taskDesc);
        }
    }

    public final void showMessage(){
        if(!messageText.isEmpty()) {
            messageCard.setVisibility(View.VISIBLE);
            messageView.setText(messageText);
        }
    }

    /**
     * Album attachments also increment attachCount, so an album uses one of the ten slots checked
     * in onActivityResult.
     */
    public final void showAlbumPhoto(){
        attachCard.setVisibility(View.VISIBLE);
        albumPhotoLayout.setVisibility(View.VISIBLE);
        albumPhotoView.setText(albumPhotoName);
        attachCount = attachCount + 1;
    }

    public final void showAlbumVideo(){
        attachCard.setVisibility(View.VISIBLE);
        albumVideoLayout.setVisibility(View.VISIBLE);
        albumVideoView.setText(albumVideoName);
        attachCount = attachCount + 1;
    }

    /**
     * Shows only the parts of the schedule that were set: the day row when at least one day flag
     * is "1", and the interval row when timeInterval is positive. The period bars are always
     * filled.
     */
    public final void showTimeSettings() {
        timeCard.setVisibility(View.VISIBLE);

        if(dayMon.equals("1") ||
                dayTue.equals("1") ||
                dayWed.equals("1") ||
                dayThu.equals("1") ||
                dayFri.equals("1") ||
                daySat.equals("1") ||
                daySun.equals("1")){

            dayLayout.setVisibility(View.VISIBLE);

            if(dayMon.equals("1" )){
               monView.setTextColor(getResources().getColor(R.color.colorOrange));
            }
            if(dayTue.equals("1" )){
               tueView.setTextColor(getResources().getColor(R.color.colorOrange));
            }
            if(dayWed.equals("1" )){
               wedView.setTextColor(getResources().getColor(R.color.colorOrange));
            }
            if(dayThu.equals("1" )){
               thuView.setTextColor(getResources().getColor(R.color.colorOrange));
            }
            if(dayFri.equals("1" )){
               friView.setTextColor(getResources().getColor(R.color.colorOrange));
            }
            if(daySat.equals("1" )){
               satView.setTextColor(getResources().getColor(R.color.colorOrange));
            }
            if(daySun.equals("1" )){
               sunView.setTextColor(getResources().getColor(R.color.colorOrange));
            }
            // Hour and minute are written only inside the day block, so a task with no selected
            // day leaves the time views showing their layout defaults.
            timeHourView.setText(timeHour);
            timeMinuteView.setText(timeMinute);
        }

        if(timeInterval > 0){

            intervalLayout.setVisibility(View.VISIBLE);
            // Replaces everything from the first colon onward with the minutes, keeping the label
            // before it; timeInterval 3 gives ": 30" plus the unit suffix. Without a colon in the
            // current text nothing is replaced.
            String newIntervalText = intervalView.getText().toString().replaceAll(":.*", ": "+ timeInterval*10 + " мин");

            intervalView.setText(newIntervalText);
            intervalSeekBar.setProgress(timeInterval);
        }

        periodFromSeekBar.setProgress(periodFrom);
        // Slot start in minutes is periodFrom*10; for example 75 gives 750 minutes, which is 12
        // hours and 30 minutes, shown as 12:30.
        String hourFrom = String.format(Locale.US, "%02d",(periodFrom*10)/60);
        String minuteFrom = String.format(Locale.US, "%02d",(periodFrom*10)%60);
        periodFromView.setText( Html.fromHtml( "От <font color=#000099>"+hourFrom+":"+minuteFrom+"</font>" ) );

        periodToSeekBar.setProgress(periodTo);
        // The end shows when the last slot ends, hence the extra 10 minutes: periodTo 143 gives
        // 1440 minutes, shown as 24:00, and periodTo 0 gives 00:10.
        String hourTo = String.format(Locale.US, "%02d",((periodTo*10)+10)/60);
        String minuteTo = String.format(Locale.US, "%02d",((periodTo*10)+10)%60);
        periodToView.setText( Html.fromHtml( "До <font color=#000099>"+hourTo+":"+minuteTo+"</font>" ) );

    }

    /**
     * Reveals the save button and turns on the confirm-before-leaving check in onClick.
     */
    public final void markDirty(){
        saveButton.setVisibility(View.VISIBLE);
        this.dirty = true;
    }

    /**
     * Each branch ignores anything but RESULT_OK and then assumes data and its extra are present,
     * because getSerializableExtra is read without null checks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 1: // photos
                if (resultCode == RESULT_OK) {

                    // The picker returns a list of string maps; the unchecked cast relies on that
                    // shape.
                    ArrayList<HashMap<String, String>> photoItems = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryAlbums.arrAttachPhotoKey);

                    for(int i = 0; i < photoItems.size(); i++){

                        // The cap is tested before each item, so if 8 slots are used and 4 photos
                        // come back, 2 are added, then one toast is shown and the rest are
                        // dropped.
                        if (this.attachCount == 10){
                            Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // The full picker map goes into the adapter list, while only owner id,
                        // photo id and the two URLs are kept in the strings that get saved.
                        this.photoList.add(photoItems.get(i));

                        String ownerId = photoItems.get(i).get(VKGalleryPhoto.ownerIdKey);
                        String photoId = photoItems.get(i).get(VKGalleryPhoto.photoIdKey);
                        String photo130Src = photoItems.get(i).get(VKGalleryPhoto.photo130Key);
                        String photoMaxSrc = photoItems.get(i).get(VKGalleryPhoto.photoMaxKey);

                        // Each entry ends with a comma, so the string always has a trailing
                        // separator, which split(",") drops when an edit reloads the task.
                        this.photoIds += "photo"+ownerId+"_"+photoId+",";
                        this.photo130Ids += photo130Src+",";
                        this.photoMaxIds += photoMaxSrc+",";

                        // Notified once per photo with the index of the item just added.
                        this.photosRecycler
                                .getAdapter()
                                .notifyItemInserted(this.photoList.size() - 1);

                        this.attachCount = this.attachCount + 1;

                    }

                    // The card and recycler are revealed even if the cap dropped every item.
                    this.attachCard.setVisibility(View.VISIBLE);
                    this.photosRecycler.setVisibility(View.VISIBLE);

                }
                return;

            case 11: // videos

                if (resultCode == RESULT_OK) {

                    ArrayList<HashMap<String, String>> videoItems = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryVideo.arrAttachVideoKey);

                    for(int i = 0; i < videoItems.size(); i++){

                        if (this.attachCount == 10){
                            Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Videos store the picker's ready-made attachment string instead of
                        // building one, and the title uses "||" as separator.
                        this.videoIds += videoItems.get(i).get(VKGalleryVideo.videoAttachKey)+",";
                        this.videoNames += videoItems.get(i).get(VKGalleryVideo.titleKey)+"||";

                        this.videoList.add(videoItems.get(i));

                        this.attachCount = this.attachCount + 1;

                    }

                    this.attachCard.setVisibility(View.VISIBLE);
                    this.videosRecycler.setVisibility(View.VISIBLE);
                    // Videos and documents notify once after the loop, whereas photos notify per
                    // inserted index inside the loop; either way the adapter sees the list only
                    // after the items are added.
                    this.videosRecycler
                            .getAdapter()
                            .notifyDataSetChanged();
                }

                return;

            case 21: // documents

                if (resultCode == RESULT_OK) {

                    // Documents are read under VKGalleryDoc.arrAttachVideoKey, which must match
                    // the key the document picker writes.
                    ArrayList<HashMap<String, String>> docItems = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryDoc.arrAttachVideoKey);

                    for(int i = 0; i < docItems.size(); i++){

                        if (this.attachCount == 10){
                            Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                            break;
                        }

                        this.docIds += docItems.get(i).get(VKGalleryDoc.docAttachKey)+",";
                        this.docNames += docItems.get(i).get(VKGalleryDoc.titleKey)+"||";

                        this.docList.add(docItems.get(i));

                        this.attachCount = this.attachCount + 1;

                    }
                    this.attachCard.setVisibility(View.VISIBLE);
                    this.docsRecycler
                            .getAdapter()
                            .notifyDataSetChanged();
                    this.docsRecycler.setVisibility(View.VISIBLE);
                }

                return;

            case 31: // poll

                if (resultCode == RESULT_OK) {

                    // A new poll overwrites any previous poll fields, so a task holds at most one
                    // poll; the keys match those put by SchedulerTaskPollCreate.
                    HashMap<String, String> poll = (HashMap<String, String>) data.getSerializableExtra("poll");

                    this.pollQuestion = poll.get("pollQuestion");
                    this.pollIsAnonymous = poll.get("pollIsAnonymous");
                    this.pollOwnerId = poll.get("pollOwnerId");
                    this.pollAnswers = poll.get("pollAnswers");


                    this.pollsView.setText(poll.get("pollQuestion"));

                    this.attachCard.setVisibility(View.VISIBLE);
                    this.pollsLayout.setVisibility(View.VISIBLE);

                }
                return;
        }
    }

    @Override
    public void onBackPressed(){
        // Routes the hardware back key through the same click handling as the on-screen back icon,
        // so unsaved changes trigger the dialog in both cases.
        findViewById(R.id.iv_schedulerTaskBack).performClick();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.iv_schedulerTaskBack:

                // With changes pending, the dialog offers two listeners built with this activity;
                // without changes the activity closes at once.
                if (dirty) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.schedulerTaskDialogSaveTitle);
                    dialog.setMessage(R.string.schedulerTaskDialogSaveMessage);
                    dialog.setNegativeButton(R.string.schedulerTaskDialogSaveClose,
                            new FinishOnClickListener2(this));
                    dialog.setPositiveButton(R.string.schedulerTaskDialogSave,
                            new PerformClickOnClickListener(this));
                    dialog.create().show();

                } else {
                    finish();
                }

                break;

            case R.id.iv_schedulerTaskSave:

                // The task is inserted under the current account and this group, and the returned
                // row id comes back to the caller as a string under taskIdExtra.
                long taskId = new TaskDatabase(this)
                        .insertTask(this, AccountPrefs.getAccountId(this), this.groupId);

                Intent intent = new Intent().putExtra(taskIdExtra, String.valueOf(taskId));
                setResult(RESULT_OK, intent);
                finish();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler_task);

        // The group id extra is kept as groupId and used as the task's key for both loading
        // and saving.
        this.groupId = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);

        // mode decides between a blank task with a name dialog and loading a stored task; any
        // value other than modeCreate takes the loading path.
        this.mode = getIntent().getStringExtra(modeExtra);

        this.saveButton = (ImageView)findViewById(R.id.iv_schedulerTaskSave);

        this.titleView = (TextView)findViewById(R.id.tv_schedulerTaskTitle);

        this.nameCard = (CardView)findViewById(R.id.cv_schedulerTaskName);
        this.messageCard = (CardView)findViewById(R.id.cv_schedulerTaskMessage);
        this.attachCard = (CardView)findViewById(R.id.cv_schedulerTaskAttach);
        this.timeCard = (CardView)findViewById(R.id.cv_schedulerTaskTime);

        this.nameView = (TextView)findViewById(R.id.tv_schedulerTaskName);
        this.descView = (TextView)findViewById(R.id.tv_schedulerTaskDesk);
        this.messageView = (TextView)findViewById(R.id.tv_schedulerTaskMessage);

        this.photosRecycler = (RecyclerView)findViewById(R.id.rv_schedulerTaskPhotos);
        this.videosRecycler = (RecyclerView)findViewById(R.id.rv_schedulerTaskVideos);
        this.docsRecycler = (RecyclerView)findViewById(R.id.rv_schedulerTaskDocs);

        this.albumPhotoLayout = (LinearLayout)findViewById(R.id.ll_schedulerTaskAlbumPhoto);
        this.albumVideoLayout = (LinearLayout)findViewById(R.id.ll_schedulerTaskAlbumVideo);

        this.albumPhotoView = (TextView)findViewById(R.id.tv_schedulerTaskAlbumPhoto);
        this.albumVideoView = (TextView)findViewById(R.id.tv_schedulerTaskAlbumVideo);

        this.pollsLayout = (LinearLayout)findViewById(R.id.ll_schedulerTaskPolls);

        this.pollsView = (TextView)findViewById(R.id.tv_schedulerTaskPolls);

        this.dayLayout = (LinearLayout)findViewById(R.id.ll_schedulerTaskTimeDay);
        this.intervalLayout = (LinearLayout)findViewById(R.id.ll_schedulerTaskTimeInterval);

        this.monView = (TextView)findViewById(R.id.tv_schedulerTaskMon);
        this.tueView = (TextView)findViewById(R.id.tv_schedulerTaskTue);
        this.wedView = (TextView)findViewById(R.id.tv_schedulerTaskWeb);
        this.thuView = (TextView)findViewById(R.id.tv_schedulerTaskThu);
        this.friView = (TextView)findViewById(R.id.tv_schedulerTaskFri);
        this.satView = (TextView)findViewById(R.id.tv_schedulerTaskSat);
        this.sunView = (TextView)findViewById(R.id.tv_schedulerTaskSun);

        this.timeHourView = (TextView)findViewById(R.id.tv_schedulerTaskTimeHour);;
        this.timeMinuteView = (TextView)findViewById(R.id.tv_schedulerTaskTimeMinute);
        this.intervalView = (TextView)findViewById(R.id.tv_schedulerTaskTimeInterval);

        this.intervalSeekBar = (SeekBar)findViewById(R.id.sb_schedulerTaskTimeInterval);
        // The interval and period seek bars are disabled, so they only display stored values and
        // cannot be changed here.
        this.intervalSeekBar.setEnabled(false);

        this.periodFromView = (TextView)findViewById(R.id.tv_schedulerTaskDialogTimePeriodFrom);
        this.periodToView = (TextView)findViewById(R.id.tv_schedulerTaskDialogTimePeriodTo);

        this.periodFromSeekBar = (SeekBar)findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom);
        this.periodToSeekBar = (SeekBar)findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo);

        this.periodFromSeekBar.setEnabled(false);
        this.periodToSeekBar.setEnabled(false);

        // Photos scroll horizontally, while videos and documents use vertical lists; each adapter
        // wraps the field list itself, so later additions need only a notify.
        this.photosRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.photosRecycler.setAdapter(new SchedulerTaskPhotoAdapter(this, this.photoList));

        this.videosRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.videosRecycler.setAdapter(new SchedulerTaskVideoAdapter(this, this.videoList));

        this.docsRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.docsRecycler.setAdapter(new SchedulerTaskDocAdapter(this, this.docList));

        findViewById(R.id.iv_schedulerTaskBack).setOnClickListener(this);
        this.saveButton.setOnClickListener(this);

        if(this.mode.equals(modeCreate)) {

            this.titleView.setText(R.string.tv_schedulerPostTitleCreate);

            NameDialog.showNameDialog(this);

        } else {

            this.titleView.setText(R.string.tv_schedulerPostTitleEdit);

            // In edit mode the stored task named by the taskId extra is loaded.
            String taskId = getIntent().getStringExtra(taskIdExtra);

            // getTask must return a map holding every key read below, with numeric text for the
            // three time values, because parseInt and the isEmpty checks run without null guards.
            HashMap<String, String> taskHash = new TaskDatabase(this)
                    .getTask(AccountPrefs.getAccountId(this), this.groupId, taskId);

            this.taskName = taskHash.get("taskName");
            this.taskDesc = taskHash.get("taskDesc");
            this.messageText = taskHash.get("message");

            this.photoIds = taskHash.get("attachPhoto");
            this.photo130Ids = taskHash.get("attachPhoto130");
            this.photoMaxIds = taskHash.get("attachPhotoMax");

            this.videoIds = taskHash.get("attachVideo");
            this.videoNames = taskHash.get("attachVideoNames");

            this.docIds = taskHash.get("attachDoc");
            this.docNames = taskHash.get("attachDocNames");

            this.albumPhotoSrc = taskHash.get("albumPhotoSrc");
            this.albumPhotoName = taskHash.get("albumPhotoName");
            this.albumVideoSrc = taskHash.get("albumVideoSrc");
            this.albumVideoName = taskHash.get("albumVideoName");

            this.wtMarkSrc = taskHash.get("wtMarkSrc");
            this.wtMarkGravity = taskHash.get("wtMarkGravity");
            this.wtMarkSize = taskHash.get("wtMarkSize");
            this.wtMarkAlpha = taskHash.get("wtMarkAlpha");
            this.wtMarkMargin = taskHash.get("wtMarkMargin");
            this.wtMarkRotate = taskHash.get("wtMarkRotate");

            this.pollQuestion = taskHash.get("pollQuestion");
            this.pollIsAnonymous = taskHash.get("pollIsAnonymous");
            this.pollOwnerId = taskHash.get("pollOwnerId");
            // Poll answers are read from the stored key "pollAddAnswers", which differs from the
            // "pollAnswers" key used in the poll result map.
            this.pollAnswers = taskHash.get("pollAddAnswers");

            this.dayMon = taskHash.get("dayMon");
            this.dayTue = taskHash.get("dayTue");
            this.dayWed = taskHash.get("dayWed");
            this.dayThu = taskHash.get("dayThu");
            this.dayFri = taskHash.get("dayFri");
            this.daySat = taskHash.get("daySat");
            this.daySun = taskHash.get("daySun");

            this.timeHour = taskHash.get("timeHour");
            this.timeMinute = taskHash.get("timeMinute");
            this.timeInterval = Integer.parseInt(taskHash.get("timeInterval"));
            this.periodFrom = Integer.parseInt(taskHash.get("timePeriodFrom"));
            this.periodTo = Integer.parseInt(taskHash.get("timePeriodTo"));

            this.showTaskName();
            this.showMessage();

            // Stored attachments are turned back into adapter maps, but attachCount is not
            // increased for them; only the album branches below increment it.
            if(!this.photoIds.isEmpty()){

                // Split on the comma separator: "photo1_5,photo1_6," gives two entries, because
                // Java drops the trailing empty string.
                String photosIds[] = this.photoIds.split(",");
                String photos130Ids[] = this.photo130Ids.split(",");

                for (int i = 0; i < photosIds.length; i++) {

                    // The greedy regex removes everything up to the last underscore, so
                    // "photo-12_345" becomes "345"; the loaded map holds only the id and the small
                    // URL, not the owner.
                    String photoId = photosIds[i].replaceAll(".+_", "");
                    // Assumes photo130Ids has at least as many entries as photoIds; a shorter list
                    // throws ArrayIndexOutOfBoundsException.
                    String photo130 = photos130Ids[i];

                    HashMap<String, String> schedulerTaskPhotoItemHash = new HashMap<>();
                    schedulerTaskPhotoItemHash.put(VKGalleryPhoto.photoIdKey, photoId);
                    schedulerTaskPhotoItemHash.put(VKGalleryPhoto.photo130Key, photo130);

                    this.photoList.add(schedulerTaskPhotoItemHash);
                }

                this.attachCard.setVisibility(View.VISIBLE);
                this.photosRecycler.setVisibility(View.VISIBLE);
                this.photosRecycler
                        .getAdapter()
                        .notifyDataSetChanged();
            }

            if(!this.videoIds.isEmpty()){

                String videosIds[] = this.videoIds.split(",");
                // The pipes are escaped because "|" is regex alternation; names must line up with
                // ids by position, as with photos.
                String videoNames[] = this.videoNames.split("\\|\\|");

                for (int i = 0; i < videosIds.length; i++) {

                    String videoId = videosIds[i].replaceAll(".+_", "");
                    String videoName = videoNames[i];

                    HashMap<String, String> schedulerTaskVideoItemHash = new HashMap<>();
                    schedulerTaskVideoItemHash.put(VKGalleryVideo.videoIdKey, videoId);
                    schedulerTaskVideoItemHash.put(VKGalleryVideo.titleKey, videoName);

                    this.videoList.add(schedulerTaskVideoItemHash);
                }
                this.attachCard.setVisibility(View.VISIBLE);
                this.videosRecycler.setVisibility(View.VISIBLE);
                this.videosRecycler
                        .getAdapter()
                        .notifyDataSetChanged();
            }

            if(!this.docIds.isEmpty()){

                String docsIds[] = this.docIds.split(",");
                String docNames[] = this.docNames.split("\\|\\|");

                for (int i = 0; i < docsIds.length; i++) {

                    String docId = docsIds[i].replaceAll(".+_", "");
                    String docName = docNames[i];

                    HashMap<String, String> schedulerTaskDocItemHash = new HashMap<>();
                    schedulerTaskDocItemHash.put(VKGalleryDoc.docIdKey, docId);
                    schedulerTaskDocItemHash.put(VKGalleryDoc.titleKey, docName);

                    this.docList.add(schedulerTaskDocItemHash);
                }
                this.attachCard.setVisibility(View.VISIBLE);
                this.docsRecycler.setVisibility(View.VISIBLE);
                this.docsRecycler
                        .getAdapter()
                        .notifyDataSetChanged();
            }

            // An album is shown only when its source is non-empty, and showAlbumPhoto and
            // showAlbumVideo each add one to attachCount.
            if(!this.albumPhotoSrc.isEmpty()){
                this.showAlbumPhoto();
            }

            if(!this.albumVideoSrc.isEmpty()){
                this.showAlbumVideo();
            }

            // A poll counts as present when its question is non-empty; unlike albums it does not
            // change attachCount.
            if(!this.pollQuestion.isEmpty()){
                this.attachCard.setVisibility(View.VISIBLE);
                this.pollsLayout.setVisibility(View.VISIBLE);
                this.pollsView.setText(pollQuestion);
            }

            // Time settings are applied only when editing; in create mode the time card keeps its
            // layout visibility.
            this.showTimeSettings();
        }
    }
}
