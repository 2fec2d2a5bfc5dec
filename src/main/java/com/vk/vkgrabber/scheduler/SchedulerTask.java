/*
 * Displays one scheduled posting task and lets the user attach media and a poll to it before
 * saving. onCreate reads the owner ID and mode from the launching intent, binds the views and
 * gives each RecyclerView an adapter over its own item list. It then either opens the create
 * dialog or calls loadTask, which copies a stored task map into the public String fields and
 * rebuilds the attachment lists. Pickers and dialogs report back through onActivityResult by
 * request code; each pick appends to the comma-joined ID strings, the matching item list and
 * attachCount, and additions stop once attachCount reaches 10. Saving passes the activity itself
 * to ScheduleLoader.saveTask and returns the new task ID to the caller.
 */
package com.vk.vkgrabber.scheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.vk.account.AccountUtils;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.SchedulerDocAdapter;
import com.vk.vkgrabber.adapters.SchedulerPhotoAdapter;
import com.vk.vkgrabber.adapters.SchedulerVideoAdapter;
import com.vk.vkgrabber.db.ScheduleLoader;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.vkGallery.VKGalleryAlbums;
import com.vk.vkgrabber.vkGallery.VKGalleryDoc;
import com.vk.vkgrabber.vkGallery.VKGalleryPhoto;
import com.vk.vkgrabber.vkGallery.VKGalleryVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SchedulerTask extends Activity implements View.OnClickListener {

    // App class
    public GeneralClass app;
    /**
     * Intent extra key for the mode; onCreate calls equals on its value, so a launch without this
     * extra throws a NullPointerException.
     */
    public static String EXTRA_MODE_KEY = "mode";
    /**
     * Mode value that opens the create dialog; any other mode value, MODE_INFO included, loads an
     * existing task instead.
     */
    public static String MODE_CREATE = "modeCreate";
    public static String MODE_INFO = "modeInfo";
    /**
     * Intent extra key used both to read the task to load and to return the saved task's ID in the
     * result.
     */
    public static String EXTRA_TASK_ID = "taskId";

    // Owner ID passed by the caller
    public String userId;

    // UI elements
    private ImageView saveButton;
    private TextView titleText;

    /**
     * Cards start out hidden and become visible only once there is content for them.
     */
    private CardView nameCard;
    private CardView messageCard;
    private CardView attachCard;
    private CardView timeCard;

    private TextView nameText;
    private TextView descText;
    private TextView messageText;
    /**
     * The three lists are public and are bound in onCreate to adapters over photoItems, videoItems
     * and docItems.
     */
    public RecyclerView photosList;
    public RecyclerView videosList;
    public RecyclerView docsList;
    private LinearLayout albumPhotoLayout;
    private LinearLayout albumVideoLayout;
    private TextView albumPhotoText;
    private TextView albumVideoText;
    private LinearLayout pollsLayout;
    private TextView pollsText;
    private LinearLayout timeDayLayout;
    private LinearLayout timeIntervalLayout;
    private TextView dayMonText;
    private TextView dayTueText;
    private TextView dayWedText;
    private TextView dayThuText;
    private TextView dayFriText;
    private TextView daySatText;
    private TextView daySunText;
    private TextView timeHourText;
    private TextView timeMinuteText;
    private TextView timeIntervalText;
    private SeekBar timeIntervalSeekBar;
    private TextView periodFromText;
    private TextView periodToText;
    private SeekBar periodFromSeekBar;
    private SeekBar periodToSeekBar;

    // Task mode
    private String mode;

    // Attachments
    private ArrayList<HashMap<String, String>> photoItems = new ArrayList<HashMap<String, String>>();
    /**
     * The adapters hold these same list instances, so the lists are only ever mutated in place and
     * then followed by a notify call, never reassigned.
     */
    private ArrayList<HashMap<String, String>> videoItems = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> docItems = new ArrayList<HashMap<String, String>>();

    // Task values
    public String taskName = "";
    public String taskDesc = "";
    public String message = "";
    /**
     * Attachment IDs are joined with a trailing comma after each entry, for example
     * "photo-5_7,photo-5_8,", and the 130px and max size strings run in parallel in the same
     * order.
     */
    public String attachPhotos = "";
    public String attachPhotos130 = "";
    public String attachPhotoMax = "";
    public String attachVideos = "";
    /**
     * Video and document titles are joined with "||" rather than commas, so a title that contains
     * a comma still splits back into one entry.
     */
    public String attachVideoNames = "";
    public String attachDocs = "";
    public String attachDocNames = "";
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
    public String pollAddAnswers = "";
    /**
     * Each day flag is "1" when the day is selected; any other value leaves the day unhighlighted.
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
     * Number of interval slider steps; 0 hides the interval row in updateTimeViews.
     */
    public int timeInterval = 0;
    /**
     * Slider position for the start of the posting period, loaded from the stored "timePeriodFrom"
     * value.
     */
    public int intervalProgress = 0;
    /**
     * Slider position for the end of the period; the "To" label shows the end of this step, so it
     * reads (progress + 1) steps from midnight.
     */
    public int periodToProgress = 143;

    // Temp values
    public int attachCount = 0;
    /**
     * Set only by markChanged; when true, the back button asks before closing.
     */
    private boolean changed = false;

    /**
     * Do nothing.
     */
    public void doNothing() {

    }

    /**
     * Load task data by ID.
     */
    private void loadTask() {

        // Get task ID
        String taskId = getIntent().getStringExtra(EXTRA_TASK_ID);

        // Open database
        ScheduleLoader loader = new ScheduleLoader(this);
        // Loads the stored row for this account, owner and task ID as a map keyed by column name.
        HashMap<String, String> task = loader.getTask(AccountUtils.getAccountId(this), userId, taskId);

        // Parse into values
        taskName = task.get("taskName");
        // Every key read here must be present, because the isEmpty checks below call methods on
        // these fields and throw on null.
        taskDesc = task.get("taskDesc");
        message = task.get("message");
        attachPhotos = task.get("attachPhoto");
        attachPhotos130 = task.get("attachPhoto130");
        attachPhotoMax = task.get("attachPhotoMax");
        attachVideos = task.get("attachVideo");
        attachVideoNames = task.get("attachVideoNames");
        attachDocs = task.get("attachDoc");
        attachDocNames = task.get("attachDocNames");
        albumPhotoSrc = task.get("albumPhotoSrc");
        albumPhotoName = task.get("albumPhotoName");
        albumVideoSrc = task.get("albumVideoSrc");
        albumVideoName = task.get("albumVideoName");
        wtMarkSrc = task.get("wtMarkSrc");
        wtMarkGravity = task.get("wtMarkGravity");
        wtMarkSize = task.get("wtMarkSize");
        wtMarkAlpha = task.get("wtMarkAlpha");
        wtMarkMargin = task.get("wtMarkMargin");
        wtMarkRotate = task.get("wtMarkRotate");
        pollQuestion = task.get("pollQuestion");
        pollIsAnonymous = task.get("pollIsAnonymous");
        pollOwnerId = task.get("pollOwnerId");
        pollAddAnswers = task.get("pollAddAnswers");
        dayMon = task.get("dayMon");
        dayTue = task.get("dayTue");
        dayWed = task.get("dayWed");
        dayThu = task.get("dayThu");
        dayFri = task.get("dayFri");
        daySat = task.get("daySat");
        daySun = task.get("daySun");
        timeHour = task.get("timeHour");
        timeMinute = task.get("timeMinute");
        // Integer.parseInt throws on an empty or non-numeric stored value, so the interval and the
        // period's slider positions must be saved as plain integer strings.
        timeInterval = Integer.parseInt(task.get("timeInterval"));
        // Both period positions are parsed from their own stored keys and feed the two read-only
        // period sliders in updateTimeViews.
        intervalProgress = Integer.parseInt(task.get("timePeriodFrom"));
        periodToProgress = Integer.parseInt(task.get("timePeriodTo"));

        // Show them
        showTaskName();
        // showMessage leaves the message card hidden when the stored message is empty.
        showMessage();

        if (!attachPhotos.isEmpty()) {
            // String.split drops trailing empty strings, so the trailing comma from
            // onActivityResult does not produce an extra empty entry: "a,b," yields two elements.
            String[] tempId = attachPhotos.split(",");
            // The 130px list is indexed by the same counter as the IDs, so it must have at least
            // as many entries, or the loop throws ArrayIndexOutOfBoundsException.
            String[] temp130 = attachPhotos130.split(",");
            for (int c = 0; c < tempId.length;c++) {

                // The greedy pattern removes everything up to the last underscore, so "photo-5_7"
                // becomes "7", which is the form the photo adapter's items use for the ID.
                String id = tempId[c].replaceAll(".+_", "");
                String src130 = temp130[c];
                HashMap<String, String> item = new HashMap<>();
                item.put(VKGalleryPhoto.KEY_ID, id);
                item.put(VKGalleryPhoto.KEY_SRC_130, src130);
                photoItems.add(item);
                attachCount += 1;

            }
            attachCard.setVisibility(View.VISIBLE);
            photosList.setVisibility(View.VISIBLE);
            // getAdapter is non-null here only because onCreate sets the adapters before it calls
            // loadTask.
            photosList.getAdapter().notifyDataSetChanged();
        }
        if (!attachVideos.isEmpty()) {
            String[] tempId = attachVideos.split(",");
            // Titles are split on a literal "||", escaped because split takes a regular
            // expression; the title list must be at least as long as the ID list.
            String[] tempName = attachVideoNames.split("\\|\\|");
            for (int c = 0; c < tempId.length;c++) {
                String id = tempId[c].replaceAll(".+_", "");
                String name = tempName[c];
                HashMap<String, String> item = new HashMap<>();
                item.put(VKGalleryVideo.KEY_ID, id);
                item.put(VKGalleryVideo.KEY_TITLE, name);
                videoItems.add(item);
                attachCount += 1;
            }
            attachCard.setVisibility(View.VISIBLE);
            videosList.setVisibility(View.VISIBLE);
            videosList.getAdapter().notifyDataSetChanged();
        }
        if (!attachDocs.isEmpty()) {
            String[] tempId = attachDocs.split(",");
            String[] tempName = attachDocNames.split("\\|\\|");
            for (int c = 0; c < tempId.length;c++) {
                String id = tempId[c].replaceAll(".+_", "");
                String name = tempName[c];
                HashMap<String, String> item = new HashMap<>();
                item.put(VKGalleryDoc.KEY_ID, id);
                item.put(VKGalleryDoc.KEY_TITLE, name);
                docItems.add(item);
                attachCount += 1;
            }
            attachCard.setVisibility(View.VISIBLE);
            docsList.setVisibility(View.VISIBLE);
            docsList.getAdapter().notifyDataSetChanged();
        }
        if (!albumPhotoSrc.isEmpty()) {
            // showAlbumPhoto also adds one to attachCount, so a stored album counts toward the
            // limit of 10 like a single attachment.
            showAlbumPhoto();
        }
        if (!albumVideoSrc.isEmpty()) {
            showAlbumVideo();
        }
        if (!pollQuestion.isEmpty()) {
            attachCard.setVisibility(View.VISIBLE);
            pollsLayout.setVisibility(View.VISIBLE);
            pollsText.setText(pollQuestion);
        }

        // Called last so the time card reflects the day, hour, interval and period values just
        // loaded.
        updateTimeViews();

    }

    /**
     * Setup for creating new posting task.
     */
    public void setupCreateMode() {

        // Create mode shows the creation dialog immediately instead of loading stored values, so
        // every field keeps its declared default.
        SchedulerTaskCreate.show(this);

    }

    /**
     * Show task name and decription (if it is not empty).
     */
    public void showTaskName() {

        // The name card is shown even when taskName is empty, while the description line appears
        // only when it has text.
        nameCard.setVisibility(View.VISIBLE);
        nameText.setText(taskName);
        if (!taskDesc.isEmpty()) {

            descText.setVisibility(View.VISIBLE);
            descText.setText(taskDesc);

        }

    }

    /**
     * Open the photo picker.
     */
    public void openPhotoPicker() {

        SchedulerTaskPhotoPicker.show(this);

    }

    /**
     * Show posting text (if it is not empty).
     */
    public void showMessage() {

        if (!message.isEmpty()) {

            messageCard.setVisibility(View.VISIBLE);
            messageText.setText(message);

        }

    }

    /**
     * Open the album photos dialog.
     */
    public void showAlbumPhotos() {

        SchedulerTaskAlbumPhotos.show(this);

    }

    /**
     * Show album photos attachment.
     */
    public void showAlbumPhoto() {

        // Each call adds one to attachCount, so calling it twice for the same album counts it
        // twice.
        attachCard.setVisibility(View.VISIBLE);
        albumPhotoLayout.setVisibility(View.VISIBLE);
        albumPhotoText.setText(albumPhotoName);
        attachCount += 1;

    }

    /**
     * Show album videos attachment.
     */
    public void showAlbumVideo() {

        attachCard.setVisibility(View.VISIBLE);
        albumVideoLayout.setVisibility(View.VISIBLE);
        albumVideoText.setText(albumVideoName);
        attachCount += 1;

    }

    /**
     * Open the video picker.
     */
    public void openVideoPicker() {

        SchedulerTaskVideoPicker.show(this);

    }

    /**
     * Update time card views for days, hours, minutes and interval.
     */

    public void updateTimeViews() {

        // parseSignatureInt supplies the minutes per slider step and, below, the minutes per hour
        // used to split totals into hours and minutes.
        int singlePeriod = app.parseSignatureInt(221, 223);
        int periodPerSingleHour = app.parseSignatureInt(205, 207);
        timeCard.setVisibility(View.VISIBLE);
        // The day row and the hour and minute text are shown only when at least one day flag is
        // "1".
        if (dayMon.equals("1") || dayTue.equals("1") || dayWed.equals("1") || dayThu.equals("1") || dayFri.equals("1") || daySat.equals("1") || daySun.equals("1")) {

            timeDayLayout.setVisibility(View.VISIBLE);
            if (dayMon.equals("1")) {

                // Days that are not selected keep the color set in the layout; this method only
                // sets the orange color and never clears it.
                dayMonText.setTextColor(getResources().getColor(R.color.colorOrange));

            }
            if (dayTue.equals("1")) {

                dayTueText.setTextColor(getResources().getColor(R.color.colorOrange));

            }
            if (dayWed.equals("1")) {

                dayWedText.setTextColor(getResources().getColor(R.color.colorOrange));

            }
            if (dayThu.equals("1")) {

                dayThuText.setTextColor(getResources().getColor(R.color.colorOrange));

            }
            if (dayFri.equals("1")) {

                dayFriText.setTextColor(getResources().getColor(R.color.colorOrange));

            }
            if (daySat.equals("1")) {

                daySatText.setTextColor(getResources().getColor(R.color.colorOrange));

            }
            if (daySun.equals("1")) {

                daySunText.setTextColor(getResources().getColor(R.color.colorOrange));

            }
            timeHourText.setText(timeHour);
            timeMinuteText.setText(timeMinute);

        }
        if (timeInterval > 0) {

            timeIntervalLayout.setVisibility(View.VISIBLE);
            String currentString = timeIntervalText.getText().toString();
            // Keeps the layout's label up to the first colon and replaces the rest with the
            // interval in minutes, for example 3 steps of 10 give ": 30 мин"; if the text has no
            // colon it is left unchanged.
            String newString = currentString.replaceAll(":.*", ": " + String.valueOf(timeInterval * singlePeriod) + " мин");
            timeIntervalText.setText(newString);
            // The interval slider is disabled in onCreate, so the progress set here only mirrors
            // the stored value.
            timeIntervalSeekBar.setProgress(timeInterval);

        }
        periodFromSeekBar.setProgress(intervalProgress);
        // Start time is progress times the step, split into hours and minutes; for example, if the
        // step were 5 and the hour 60, progress 30 gives 150 minutes, shown as 02:30.
        String periodFromHour = String.format(Locale.US, "%02d", intervalProgress * singlePeriod / periodPerSingleHour);
        String periodFromMinute = String.format(Locale.US, "%02d", intervalProgress * singlePeriod % periodPerSingleHour);
        periodFromText.setText(Html.fromHtml("От <font color=#000099>" + periodFromHour + ":" + periodFromMinute + "</font>"));
        periodToSeekBar.setProgress(periodToProgress);
        // The end time adds one extra step to mark the end of the selected step; with the same
        // example values, progress 30 gives 155 minutes, shown as 02:35.
        String timetoToHour = String.format(Locale.US, "%02d", (periodToProgress * singlePeriod + singlePeriod) / periodPerSingleHour);
        String timeToMinute = String.format(Locale.US, "%02d", (periodToProgress * singlePeriod + singlePeriod) % periodPerSingleHour);
        periodToText.setText(Html.fromHtml("До <font color=#000099>" + timetoToHour + ":" + timeToMinute + "</font>"));

    }

    /**
     * Mark changes in task layout to show "Save" button.
     */
    public void markChanged() {

        // Revealing the save button here is the only way it becomes visible, and the changed flag
        // makes back ask before discarding.
        saveButton.setVisibility(View.VISIBLE);
        changed = true;

    }

    /**
     * Process data received from dialogs/pickers if complete.
     * @param requestCode Request code of child activity
     * @param resultCode Result code of child activity
     * @param data Intent with data from child activity result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Request code 1 carries photos picked from albums as a serialized list of maps.
            case 1: {

                // Ignore if the picker was cancelled
                if (resultCode != RESULT_OK) {

                    break;
                }

                // Add the selected photos
                ArrayList<HashMap<String, String>> albumImages = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryAlbums.EXTRA_SELECTED_PHOTOS);
                // The limit is checked before each item is added, so with 8 attachments and 5
                // selected only 2 are added before the toast and break.
                for (int i = 0; i < albumImages.size(); i++) {

                    // Stop at the attachment limit
                    if (attachCount == 10) {

                        Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                        break;

                    }

                    // The picker's own map is stored as the item, so the adapter sees the same
                    // keys as the picker produced, including the owner and both sources.
                    photoItems.add(albumImages.get(i));

                    // Read owner, ID, 130px and max size sources
                    String owner = albumImages.get(i).get(VKGalleryPhoto.KEY_OWNER_ID);
                    String id = albumImages.get(i).get(VKGalleryPhoto.KEY_ID);
                    String src130 = albumImages.get(i).get(VKGalleryPhoto.KEY_SRC_130);
                    String srcMax = albumImages.get(i).get(VKGalleryPhoto.KEY_SRC_MAX);

                    // Add to temp values
                    attachPhotos = attachPhotos + "photo" + owner + "_" + id + ",";

                    attachPhotos130 = attachPhotos130 + src130 + ",";
                    attachPhotoMax = attachPhotoMax + srcMax + ",";

                    // Update photos
                    photosList.getAdapter().notifyItemInserted(photoItems.size() - 1);
                    attachCount += 1;

                }
                attachCard.setVisibility(View.VISIBLE);
                photosList.setVisibility(View.VISIBLE);

                break;

            }
            // Request code 11 carries picked videos; their attachment string is used as given,
            // with no "photo"-style prefix added.
            case 11: {

                // Ignore if the picker was cancelled
                if (resultCode != RESULT_OK) {

                    break;
                }

                // Add the selected videos
                ArrayList<HashMap<String, String>> albumVideos = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryVideo.EXTRA_SELECTED);
                for (int i = 0; i < albumVideos.size(); i++) {

                    // Stop at the attachment limit
                    if (attachCount == 10) {

                        Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                        break;

                    }

                    // Read attachment and title
                    String video_owner = albumVideos.get(i).get(VKGalleryVideo.KEY_ATTACHMENT);
                    String video_name = albumVideos.get(i).get(VKGalleryVideo.KEY_TITLE);
                    attachVideos = attachVideos + video_owner + ",";
                    // Each title is followed by "||" so the names stay aligned with the
                    // comma-joined IDs by position.
                    attachVideoNames = attachVideoNames + video_name + "||";
                    videoItems.add(albumVideos.get(i));
                    attachCount += 1;

                }
                attachCard.setVisibility(View.VISIBLE);
                // The whole list is refreshed once after the loop, unlike the per-item insert used
                // for photos.
                videosList.getAdapter().notifyDataSetChanged();
                videosList.setVisibility(View.VISIBLE);

                break;

            }
            // Request code 21 carries picked documents and follows the same pattern as videos,
            // with their own key constants.
            case 21: {

                // Ignore if the picker was cancelled
                if (resultCode != RESULT_OK) {

                    break;
                }

                // Add the selected documents
                ArrayList<HashMap<String, String>> albumDocs = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryDoc.EXTRA_SELECTED);
                for (int i = 0; i < albumDocs.size(); i++) {

                    // Stop at the attachment limit
                    if (attachCount == 10) {

                        Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                        break;

                    }

                    // Read attachment and title
                    String doc_owner = albumDocs.get(i).get(VKGalleryDoc.KEY_ATTACHMENT);
                    String doc_name = albumDocs.get(i).get(VKGalleryDoc.KEY_TITLE);
                    attachDocs = attachDocs + doc_owner + ",";
                    attachDocNames = attachDocNames + doc_name + "||";
                    docItems.add(albumDocs.get(i));
                    attachCount += 1;

                }
                attachCard.setVisibility(View.VISIBLE);
                docsList.getAdapter().notifyDataSetChanged();
                docsList.setVisibility(View.VISIBLE);

                break;

            }
            // Request code 31 carries the poll map built by the poll creation screen, whose keys
            // match the ones read here.
            case 31: {

                // Ignore if the dialog was cancelled
                if (resultCode != RESULT_OK) {

                    break;
                }

                // Grab poll data
                HashMap<String, String> poll = (HashMap<String, String>) data.getSerializableExtra("poll");
                // A new poll replaces the previous one rather than adding to it, and attachCount
                // is not changed in this case.
                pollQuestion = poll.get("pollQuestion");
                pollIsAnonymous = poll.get("pollIsAnonymous");
                pollOwnerId = poll.get("pollOwnerId");
                // The answers arrive under "pollAnswers" but are kept in pollAddAnswers, the field
                // that loadTask fills from the stored "pollAddAnswers" column.
                pollAddAnswers = poll.get("pollAnswers");
                pollsText.setText(poll.get("pollQuestion"));

                attachCard.setVisibility(View.VISIBLE);
                pollsLayout.setVisibility(View.VISIBLE);

                break;

            }

        }

    }

    /**
     * Asks user what to do with changes (save or not) when back button pressed.
     */
    @Override
    public void onBackPressed() {

        // Emulate "Back" pressed
        findViewById(R.id.iv_schedulerTaskBack).performClick();

    }

    /**
     * Listener for UI elements.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Close or ask to save if made changes
            case R.id.iv_schedulerTaskBack:
                // Without changes the activity closes at once with no result set.
                if (changed) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.schedulerTaskDialogSaveTitle);
                    builder.setMessage(R.string.schedulerTaskDialogSaveMessage);
                    builder.setNegativeButton(R.string.schedulerTaskDialogSaveClose, new DialogInterface.OnClickListener() {
                        public void doNothing() {}
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Closing from this button discards every unsaved field.
                            finish();

                        }
                    });
                    builder.setPositiveButton(R.string.schedulerTaskDialogSave, new DialogInterface.OnClickListener() {
                        public void doNothing() {}
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Reuses the save branch of this method, which saves and then finishes
                            // the activity.
                            saveButton.performClick();

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    finish();

                }
                break;

            // Save and close
            case R.id.iv_schedulerTaskSave:

                // Save task
                ScheduleLoader loader = new ScheduleLoader(this);
                // The activity itself is handed to saveTask, and the returned long is used as the
                // task's ID.
                long taskId = loader.saveTask(this, AccountUtils.getAccountId(this), userId);

                // Finish with returning task ID
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TASK_ID, String.valueOf(taskId)));
                finish();
                break;

        }
    }


    /**
     * Perform layout initialization and setup on entering activity.
     * @param savedInstanceState Not in use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.scheduler_task);

        // Note app class
        app = (GeneralClass) getApplication();

        // Grab owner ID from activity intent
        userId = getIntent().getStringExtra(GrabberConstants2.OWNER_ID);

        // Grab layout mode
        mode = getIntent().getStringExtra(EXTRA_MODE_KEY);

        // Grab UI elements
        saveButton = findViewById(R.id.iv_schedulerTaskSave);
        titleText = findViewById(R.id.tv_schedulerTaskTitle);
        nameCard = findViewById(R.id.cv_schedulerTaskName);
        messageCard = findViewById(R.id.cv_schedulerTaskMessage);
        attachCard = findViewById(R.id.cv_schedulerTaskAttach);
        timeCard = findViewById(R.id.cv_schedulerTaskTime);
        nameText = findViewById(R.id.tv_schedulerTaskName);
        descText = findViewById(R.id.tv_schedulerTaskDesk);
        messageText = findViewById(R.id.tv_schedulerTaskMessage);
        photosList = findViewById(R.id.rv_schedulerTaskPhotos);
        videosList = findViewById(R.id.rv_schedulerTaskVideos);
        docsList = findViewById(R.id.rv_schedulerTaskDocs);
        albumPhotoLayout = findViewById(R.id.ll_schedulerTaskAlbumPhoto);
        albumVideoLayout = findViewById(R.id.ll_schedulerTaskAlbumVideo);
        albumPhotoText = findViewById(R.id.tv_schedulerTaskAlbumPhoto);
        albumVideoText = findViewById(R.id.tv_schedulerTaskAlbumVideo);
        pollsLayout = findViewById(R.id.ll_schedulerTaskPolls);
        pollsText = findViewById(R.id.tv_schedulerTaskPolls);
        timeDayLayout = findViewById(R.id.ll_schedulerTaskTimeDay);
        timeIntervalLayout = findViewById(R.id.ll_schedulerTaskTimeInterval);
        dayMonText = findViewById(R.id.tv_schedulerTaskMon);
        dayTueText = findViewById(R.id.tv_schedulerTaskTue);
        dayWedText = findViewById(R.id.tv_schedulerTaskWeb);
        dayThuText = findViewById(R.id.tv_schedulerTaskThu);
        dayFriText = findViewById(R.id.tv_schedulerTaskFri);
        daySatText = findViewById(R.id.tv_schedulerTaskSat);
        daySunText = findViewById(R.id.tv_schedulerTaskSun);
        timeHourText = findViewById(R.id.tv_schedulerTaskTimeHour);
        timeMinuteText = findViewById(R.id.tv_schedulerTaskTimeMinute);
        timeIntervalText = findViewById(R.id.tv_schedulerTaskTimeInterval);
        timeIntervalSeekBar = findViewById(R.id.sb_schedulerTaskTimeInterval);
        // All three sliders are disabled, so on this screen they only display values set by
        // updateTimeViews.
        timeIntervalSeekBar.setEnabled(false);
        periodFromText = findViewById(R.id.tv_schedulerTaskDialogTimePeriodFrom);
        periodToText = findViewById(R.id.tv_schedulerTaskDialogTimePeriodTo);
        periodFromSeekBar = findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom);
        periodToSeekBar = findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo);
        periodFromSeekBar.setEnabled(false);
        periodToSeekBar.setEnabled(false);
        // Photos scroll horizontally, while videos and documents use the default vertical layout.
        photosList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Adapters are attached before the mode branch because loadTask calls getAdapter on these
        // lists.
        photosList.setAdapter(new SchedulerPhotoAdapter(this, photoItems));
        videosList.setLayoutManager(new LinearLayoutManager(this));
        videosList.setAdapter(new SchedulerVideoAdapter(this, videoItems));
        docsList.setLayoutManager(new LinearLayoutManager(this));
        docsList.setAdapter(new SchedulerDocAdapter(this, docItems));

        // Set listeners for buttons
        findViewById(R.id.iv_schedulerTaskBack).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Setup layout depending on mode
        if (mode.equals(MODE_CREATE)) {

            titleText.setText(R.string.tv_schedulerPostTitleCreate);
            // Any mode other than MODE_CREATE, including a null-free unknown value, falls through
            // to loading an existing task.
            setupCreateMode();

        } else {

            titleText.setText(R.string.tv_schedulerPostTitleEdit);
            loadTask();

        }

    }

}
