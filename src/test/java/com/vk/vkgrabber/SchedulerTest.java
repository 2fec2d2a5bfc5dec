package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The scheduler. A group's task list (Scheduler), a task built through its chain of dialogs
 * (SchedulerTask: name, message, attachments, time), and ServiceScheduler posting due tasks to the
 * group's wall at the VK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private static final String GROUP = "170001";
    private static final int[] DAY_IDS = {0, R.id.tv_schedulerTaskDialogTimeSun, R.id.tv_schedulerTaskDialogTimeMon,
            R.id.tv_schedulerTaskDialogTimeTue, R.id.tv_schedulerTaskDialogTimeWeb, R.id.tv_schedulerTaskDialogTimeThu,
            R.id.tv_schedulerTaskDialogTimeFri, R.id.tv_schedulerTaskDialogTimeSat};

    private Application app;
    private String userId;
    private int orange;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userId = VkHost.signIn(app);
        // The main screen (VKGrabber.onCreate) hands the app to this helper before any list is shown.
        android.support.a.a.a = (AppClass) app;
        // The admin's groups, as the groups screen stores them once loaded.
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, new HashSet<>(Arrays.asList(GROUP)))
                // The user has opened the list's help once, so its icon no longer pulses (an endless animation
                // that would keep the main looper busy for ever here).
                .putBoolean("schedulerTaskHelp", true).commit();
        orange = app.getResources().getColor(R.color.colorOrange);
    }

    // ---------------------------------------------------------------- the list

    @Test
    public void createsATaskThroughItsDialogsAndAddsItToTheList() {
        Scheduler scheduler = openScheduler(GROUP);
        assertEquals(View.GONE, scheduler.taskRecycler.getVisibility());
        scheduler.findViewById(R.id.tv_schedulerCreateTask).performClick();
        ShadowActivity.IntentForResult started = shadowOf(scheduler).getNextStartedActivityForResult();
        assertEquals(SchedulerTask.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        SchedulerTask task = Robolectric.buildActivity(SchedulerTask.class, started.intent).setup().get();
        assertEquals("Новое задание", text(task, R.id.tv_schedulerTaskTitle));

        Dialog time = toTime(nameAndMessage("Утренний пост", "Рецепт дня", "Доброе утро! Сегодня блины."));
        assertEquals("Утренний пост", text(task, R.id.tv_schedulerTaskName));
        assertEquals("Рецепт дня", text(task, R.id.tv_schedulerTaskDesk));
        assertEquals("Доброе утро! Сегодня блины.", text(task, R.id.tv_schedulerTaskMessage));
        time.findViewById(R.id.tv_schedulerTaskDialogTimeMon).performClick();
        time.findViewById(R.id.tv_schedulerTaskDialogTimeFri).performClick();
        typeTime(time, R.id.et_schedulerTaskDialogTimeHour, "9");
        typeTime(time, R.id.et_schedulerTaskDialogTimeMinute, "30");
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        assertFalse(time.isShowing());
        assertEquals(View.VISIBLE, task.findViewById(R.id.iv_schedulerTaskSave).getVisibility());
        assertEquals(orange, ((TextView) task.findViewById(R.id.tv_schedulerTaskFri)).getCurrentTextColor());
        assertEquals("09:30", text(task, R.id.tv_schedulerTaskTimeHour) + ":" + text(task, R.id.tv_schedulerTaskTimeMinute));

        save(task);
        shadowOf(scheduler).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(task).getResultIntent());
        assertEquals(View.VISIBLE, scheduler.taskRecycler.getVisibility());
        assertEquals(1, scheduler.taskRecycler.getAdapter().getItemCount());
        View row = row(scheduler, 0);
        assertEquals("Утренний пост", text(row, R.id.tv_schedulerTitle));
        assertEquals("Рецепт дня", text(row, R.id.tv_schedulerDesc));
        assertEquals(orange, ((TextView) row.findViewById(R.id.tv_schedulerDayMon)).getCurrentTextColor());
        assertFalse(orange == ((TextView) row.findViewById(R.id.tv_schedulerDayTue)).getCurrentTextColor());
        assertEquals("09:30", text(row, R.id.tv_schedulerTimeHour) + ":" + text(row, R.id.tv_schedulerTimeMinute));
        // A new task is stored switched off.
        assertFalse(((CheckBox) row.findViewById(R.id.cb_scheduler)).isChecked());
    }

    @Test
    public void listsTheTasksStoredForTheGroup() {
        createTask(GROUP, "По понедельникам", "Новая неделя", R.id.tv_schedulerTaskDialogTimeMon, "10", "00", 0);
        createTask(GROUP, "Каждые полчаса", "Свежий рецепт", 0, "00", "00", 3);
        createTask("170002", "Байкал", "Фото Байкала", R.id.tv_schedulerTaskDialogTimeSun, "12", "00", 0);

        Scheduler scheduler = openScheduler(GROUP);
        assertEquals(View.VISIBLE, scheduler.taskRecycler.getVisibility());
        assertEquals(2, scheduler.taskRecycler.getAdapter().getItemCount());
        View byDay = row(scheduler, 0);
        assertEquals("По понедельникам", text(byDay, R.id.tv_schedulerTitle));
        assertEquals(View.GONE, byDay.findViewById(R.id.tv_schedulerDesc).getVisibility());
        assertEquals(View.VISIBLE, byDay.findViewById(R.id.ll_schedulerTimeDay).getVisibility());
        assertEquals(View.GONE, byDay.findViewById(R.id.ll_schedulerTimeInterval).getVisibility());
        View byInterval = row(scheduler, 1);
        assertEquals("Каждые полчаса", text(byInterval, R.id.tv_schedulerTitle));
        assertEquals(View.GONE, byInterval.findViewById(R.id.ll_schedulerTimeDay).getVisibility());
        assertEquals(View.VISIBLE, byInterval.findViewById(R.id.ll_schedulerTimeInterval).getVisibility());

        assertEquals(1, openScheduler("170002").taskRecycler.getAdapter().getItemCount());
    }

    @Test
    public void opensAStoredTaskFromItsRowMenu() {
        SchedulerTask created = newTask(GROUP);
        Dialog attach = nameAndMessage("Вечерний пост", "Ужин", "Что на ужин?");
        pick(created, attach, R.id.tv_schedulerTaskDialogAttachDocuments, 21, VKGalleryDoc.arrAttachVideoKey,
                item(VKGalleryDoc.docAttachKey, "doc-170001_1", VKGalleryDoc.titleKey, "Книга рецептов.pdf"));
        Dialog time = toTime(attach);
        time.findViewById(R.id.tv_schedulerTaskDialogTimeTue).performClick();
        typeTime(time, R.id.et_schedulerTaskDialogTimeHour, "19");
        typeTime(time, R.id.et_schedulerTaskDialogTimeMinute, "5");
        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimeInterval), 3);
        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom), 48);
        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo), 60);
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        String taskId = save(created);

        Scheduler scheduler = openScheduler(GROUP);
        row(scheduler, 0).findViewById(R.id.iv_schedulerMenu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(menu).getMessage().toString().contains("\"Вечерний пост\""));
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(scheduler).getNextStartedActivityForResult();
        assertEquals(SchedulerTask.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(SchedulerTask.modeInfo, started.intent.getStringExtra(SchedulerTask.modeExtra));
        assertEquals(taskId, started.intent.getStringExtra(SchedulerTask.taskIdExtra));

        SchedulerTask task = Robolectric.buildActivity(SchedulerTask.class, started.intent).setup().get();
        assertEquals("Задание", text(task, R.id.tv_schedulerTaskTitle));
        assertEquals("Вечерний пост", text(task, R.id.tv_schedulerTaskName));
        assertEquals("Ужин", text(task, R.id.tv_schedulerTaskDesk));
        assertEquals("Что на ужин?", text(task, R.id.tv_schedulerTaskMessage));
        assertEquals(orange, ((TextView) task.findViewById(R.id.tv_schedulerTaskTue)).getCurrentTextColor());
        assertEquals("19:05", text(task, R.id.tv_schedulerTaskTimeHour) + ":" + text(task, R.id.tv_schedulerTaskTimeMinute));
        assertEquals("Интервал: 30 мин", text(task, R.id.tv_schedulerTaskTimeInterval));
        assertEquals("От 08:00", text(task, R.id.tv_schedulerTaskDialogTimePeriodFrom));
        assertEquals("До 10:10", text(task, R.id.tv_schedulerTaskDialogTimePeriodTo));
        // The picked document by its name.
        RecyclerView docs = task.findViewById(R.id.rv_schedulerTaskDocs);
        docs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        docs.layout(0, 0, 480, 400);
        assertEquals("Книга рецептов.pdf", text(docs.findViewHolderForAdapterPosition(0).itemView, R.id.tv_shedulerTskDocTitle));
        assertEquals(View.GONE, task.findViewById(R.id.iv_schedulerTaskSave).getVisibility());
        task.onBackPressed();
        assertTrue(task.isFinishing());
    }

    @Test
    public void removesTasksFromTheirRowMenu() {
        createTask(GROUP, "Первое", "Раз", R.id.tv_schedulerTaskDialogTimeMon, "08", "00", 0);
        createTask(GROUP, "Второе", "Два", R.id.tv_schedulerTaskDialogTimeTue, "08", "00", 0);
        Scheduler scheduler = openScheduler(GROUP);

        row(scheduler, 1).findViewById(R.id.iv_schedulerMenu).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, scheduler.taskRecycler.getAdapter().getItemCount());
        assertEquals("Первое", text(row(scheduler, 0), R.id.tv_schedulerTitle));
        ArrayList stored = new TaskDatabase(app).getTasks(userId, GROUP);
        assertEquals(1, stored.size());
        assertEquals("Первое", ((HashMap) stored.get(0)).get("taskName"));

        row(scheduler, 0).findViewById(R.id.iv_schedulerMenu).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, scheduler.taskRecycler.getVisibility());
        assertTrue(new TaskDatabase(app).getTasks(userId, GROUP).isEmpty());
        assertEquals(0, openScheduler(GROUP).taskRecycler.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- the task's parts

    @Test
    public void attachesRandomMediaFromAPhotoAndAVideoAlbum() throws Exception {
        SchedulerTask task = newTask(GROUP);
        Dialog attach = nameAndMessage("Из альбомов", "", "Случайное блюдо");
        pickAlbum(attach, R.id.tv_schedulerTaskDialogAttachAlbumPhoto, "https://vk.com/album-170001_1");
        assertEquals("Добавлен альбом \"Блюда\"", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, task.findViewById(R.id.ll_schedulerTaskAlbumPhoto).getVisibility());
        assertEquals("Блюда", text(task, R.id.tv_schedulerTaskAlbumPhoto));
        pickAlbum(attach, R.id.tv_schedulerTaskDialogAttachAlbumVideo, "https://vk.com/videos-170001?section=album_1");
        assertEquals("Рецепты на видео", text(task, R.id.tv_schedulerTaskAlbumVideo));
        assertTrue(attach.isShowing());

        Dialog time = toTime(attach);
        time.findViewById(R.id.tv_schedulerTaskDialogTimeSat).performClick();
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        HashMap stored = new TaskDatabase(app).getTask(userId, GROUP, save(task));
        assertEquals("https://vk.com/album-170001_1", stored.get("albumPhotoSrc"));
        assertEquals("Блюда", stored.get("albumPhotoName"));
        assertEquals("https://vk.com/videos-170001?section=album_1", stored.get("albumVideoSrc"));
        assertEquals("Рецепты на видео", stored.get("albumVideoName"));
    }

    @Test
    public void attachesAPollMadeOnThePollScreen() {
        SchedulerTask task = newTask(GROUP);
        Dialog attach = nameAndMessage("С опросом", "", "Голосуйте!");
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachPoll).performClick();
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(SchedulerTaskPollCreate.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(31, started.requestCode);
        SchedulerTaskPollCreate poll = Robolectric.buildActivity(SchedulerTaskPollCreate.class, started.intent).setup().get();

        ((EditText) poll.findViewById(R.id.et_pollsAddQuestion)).setText("Что приготовить?");
        poll.findViewById(R.id.btn_pollsAddCreate).performClick();
        assertEquals(app.getString(R.string.pollsAddCreateErr), ShadowToast.getTextOfLatestToast());
        assertFalse(poll.isFinishing());
        ((EditText) poll.findViewById(R.id.et_pollsAddAnswer1)).setText("Блины");
        ((EditText) poll.findViewById(R.id.et_pollsAddAnswer2)).setText("Сырники \"с изюмом\"");
        ((CheckBox) poll.findViewById(R.id.cb_pollsAddAnonymous)).setChecked(true);
        poll.findViewById(R.id.btn_pollsAddCreate).performClick();
        assertEquals("Добавлен опрос \"Что приготовить?\"", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(poll).getResultCode());

        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(poll).getResultIntent());
        assertEquals(View.VISIBLE, task.findViewById(R.id.ll_schedulerTaskPolls).getVisibility());
        assertEquals("Что приготовить?", text(task, R.id.tv_schedulerTaskPolls));
        Dialog time = toTime(attach);
        time.findViewById(R.id.tv_schedulerTaskDialogTimeWeb).performClick();
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        HashMap stored = new TaskDatabase(app).getTask(userId, GROUP, save(task));
        assertEquals("Что приготовить?", stored.get("pollQuestion"));
        assertEquals("1", stored.get("pollIsAnonymous"));
        assertEquals("-170001", stored.get("pollOwnerId"));
        assertEquals(new JSONArray(Arrays.asList("Блины", "Сырники \"с изюмом\"")).toString(), stored.get("pollAddAnswers"));
    }

    @Test
    public void setsTheDaysTimeAndIntervalInTheTimeDialog() {
        SchedulerTask task = newTask(GROUP);
        Dialog time = toTime(nameAndMessage("Интервал", "", "Каждые полчаса днём"));
        TextView sunday = time.findViewById(R.id.tv_schedulerTaskDialogTimeSun);
        sunday.performClick();
        assertEquals(orange, sunday.getCurrentTextColor());
        sunday.performClick();
        assertEquals(app.getResources().getColor(R.color.colorGrey), sunday.getCurrentTextColor());
        time.findViewById(R.id.tv_schedulerTaskDialogTimeThu).performClick();

        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimeInterval), 3);
        assertEquals("Интервал: 30 мин", text(time, R.id.tv_schedulerTaskDialogTimeInterval));
        // From can't pass To: moving From past it pushes To along.
        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo), 40);
        assertEquals("До 06:50", text(time, R.id.tv_schedulerTaskDialogTimePeriodTo));
        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom), 48);
        assertEquals("От 08:00", text(time, R.id.tv_schedulerTaskDialogTimePeriodFrom));
        assertEquals("До 08:10", text(time, R.id.tv_schedulerTaskDialogTimePeriodTo));
        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo), 60);
        assertEquals("До 10:10", text(time, R.id.tv_schedulerTaskDialogTimePeriodTo));
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();

        assertFalse(time.isShowing());
        assertEquals(View.VISIBLE, task.findViewById(R.id.ll_schedulerTaskTimeDay).getVisibility());
        assertEquals(orange, ((TextView) task.findViewById(R.id.tv_schedulerTaskThu)).getCurrentTextColor());
        assertFalse(orange == ((TextView) task.findViewById(R.id.tv_schedulerTaskSun)).getCurrentTextColor());
        assertEquals("Интервал: 30 мин", text(task, R.id.tv_schedulerTaskTimeInterval));
        assertEquals("От 08:00", text(task, R.id.tv_schedulerTaskDialogTimePeriodFrom));
        assertEquals("До 10:10", text(task, R.id.tv_schedulerTaskDialogTimePeriodTo));
        HashMap stored = new TaskDatabase(app).getTask(userId, GROUP, save(task));
        assertEquals("0", stored.get("daySun"));
        assertEquals("1", stored.get("dayThu"));
        assertEquals("3", stored.get("timeInterval"));
        assertEquals("48", stored.get("timePeriodFrom"));
        assertEquals("60", stored.get("timePeriodTo"));
    }

    @Test
    public void timeDialogWantsADayAndAValidTimeUnlessAnIntervalIsSet() {
        SchedulerTask task = newTask(GROUP);
        Dialog time = toTime(nameAndMessage("Проверка времени", "", "Текст"));
        String err = app.getString(R.string.schedulerTaskDialogDayErr);
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        assertEquals(err, ShadowToast.getTextOfLatestToast());
        assertTrue(time.isShowing());

        ShadowToast.reset();
        time.findViewById(R.id.tv_schedulerTaskDialogTimeSun).performClick();
        typeTime(time, R.id.et_schedulerTaskDialogTimeHour, "24");
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        assertEquals(err, ShadowToast.getTextOfLatestToast());
        assertTrue(time.isShowing());
        assertEquals(0xFFFF0000, ((ColorDrawable) time.findViewById(R.id.et_schedulerTaskDialogTimeHour).getBackground()).getColor());
        assertEquals(View.GONE, task.findViewById(R.id.iv_schedulerTaskSave).getVisibility());

        ShadowToast.reset();
        typeTime(time, R.id.et_schedulerTaskDialogTimeMinute, "60");
        typeTime(time, R.id.et_schedulerTaskDialogTimeHour, "23");
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        assertEquals(err, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        typeTime(time, R.id.et_schedulerTaskDialogTimeMinute, "7");
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(time.isShowing());
        assertEquals("23:07", text(task, R.id.tv_schedulerTaskTimeHour) + ":" + text(task, R.id.tv_schedulerTaskTimeMinute));
    }

    @Test
    public void taskScreenRefusesABlankNameAndAsksBeforeDroppingChanges() {
        SchedulerTask task = newTask(GROUP);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_schedulerTaskDialogName)).setText("   ");
        name.findViewById(R.id.tv_schedulerTaskDialogTitleNext).performClick();
        assertEquals(app.getString(R.string.schedulerTaskDialogTitleErr), ShadowToast.getTextOfLatestToast());
        assertTrue(name.isShowing());
        name.findViewById(R.id.tv_schedulerTaskDialogTitleClose).performClick();
        assertFalse(name.isShowing());
        assertTrue(task.isFinishing());

        // Back from the message step returns to the name step with the name kept.
        task = newTask(GROUP);
        Dialog attach = nameAndMessage("Черновик", "", "Не сохранять");
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachBack).performClick();
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Не сохранять", text(message, R.id.et_schedulerTaskDialogMessage));
        message.findViewById(R.id.tv_schedulerTaskDialogMessageBack).performClick();
        assertEquals("Черновик", text(ShadowDialog.getLatestDialog(), R.id.et_schedulerTaskDialogName));
        attach = nameAndMessage("Черновик", "", "Не сохранять");
        Dialog time = toTime(attach);
        time.findViewById(R.id.tv_schedulerTaskDialogTimeMon).performClick();
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        task.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Сохранить задание?", shadowOf(ask).getTitle().toString());
        assertFalse(task.isFinishing());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(task.isFinishing());
        assertTrue(new TaskDatabase(app).getTasks(userId, GROUP).isEmpty());
    }

    @Test
    public void attachmentsRefuseBadAlbumLinksAndStopAtTen() throws Exception {
        SchedulerTask task = newTask(GROUP);
        Dialog attach = nameAndMessage("Вложения", "", "Фото");
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachAlbumPhoto).performClick();
        Dialog album = ShadowDialog.getLatestDialog();
        TextInputLayout input = album.findViewById(R.id.til_schedulerTaskDialogSelectAlbumPhoto);
        typeLink(album, R.id.et_schedulerTaskDialogSelectAlbumPhoto, "https://vk.com/recipes_club");
        assertEquals(app.getString(R.string.schedulerTaskDialogSelectAlbumPhotoErr), String.valueOf(input.getError()));
        typeLink(album, R.id.et_schedulerTaskDialogSelectAlbumPhoto, "https://vk.com/album-170001_1");
        assertTrue(input.getError() == null || input.getError().length() == 0);
        assertEquals("Блюда", text(album, R.id.tv_schedulerTaskDialogSelectAlbumPhotoName));
        typeLink(album, R.id.et_schedulerTaskDialogSelectAlbumPhoto, "https://vk.com/album-170001_99");
        assertEquals(app.getString(R.string.schedulerTaskDialogSelectAlbumPhotoErr), String.valueOf(input.getError()));
        assertEquals(View.GONE, album.findViewById(R.id.ll_schedulerTaskDialogSelectAlbumPhoto).getVisibility());
        album.dismiss();
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachAlbumVideo).performClick();
        Dialog videoAlbum = ShadowDialog.getLatestDialog();
        typeLink(videoAlbum, R.id.et_schedulerTaskDialogSelectAlbumVideo, "https://vk.com/videos-170001?section=album_99");
        assertEquals(app.getString(R.string.schedulerTaskDialogSelectAlbumVideoErr),
                String.valueOf(((TextInputLayout) videoAlbum.findViewById(R.id.til_schedulerTaskDialogSelectAlbumVideo)).getError()));
        videoAlbum.dismiss();

        // Photos picked in the group's albums: the 11th is refused, and then every option is.
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachGroupsPhotos).performClick();
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(VKGalleryAlbums.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(VKGalleryAlbums.groupKey, started.intent.getStringExtra(VKGalleryAlbums.typeKey));
        assertEquals(1, started.requestCode);
        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(VKGalleryAlbums.arrAttachPhotoKey, groupPhotos(11)));
        assertEquals(app.getString(R.string.createPostAddErr), ShadowToast.getTextOfLatestToast());
        assertEquals(10, task.photosRecycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, task.photosRecycler.getVisibility());
        ShadowToast.reset();
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachVideo).performClick();
        assertEquals(app.getString(R.string.schedulerTaskDialogAttachErr), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(task).getNextStartedActivityForResult());
    }

    @Test
    public void aGroupHoldsAtMostTwentyTasks() {
        for (int i = 0; i < 20; i++) {
            createTask(GROUP, "Задание " + i, "Текст", R.id.tv_schedulerTaskDialogTimeMon, "10", "00", 0);
        }
        Scheduler scheduler = openScheduler(GROUP);
        assertEquals(20, scheduler.taskRecycler.getAdapter().getItemCount());
        scheduler.findViewById(R.id.tv_schedulerCreateTask).performClick();
        assertEquals(app.getString(R.string.schedulerCreateTaskCountErr), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scheduler).getNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------- the service

    @Test
    public void serviceRunsDueTasksAndPostsThemToTheGroupWall() throws Exception {
        Calendar now = freshMinute();
        int today = DAY_IDS[now.get(Calendar.DAY_OF_WEEK)];
        String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(now.get(Calendar.MINUTE));
        String message = "По расписанию " + System.nanoTime();

        // Random media from albums, and a poll.
        SchedulerTask task = newTask(GROUP);
        Dialog attach = nameAndMessage("Из альбомов", "", message);
        pickAlbum(attach, R.id.tv_schedulerTaskDialogAttachAlbumPhoto, "https://vk.com/album-170001_1");
        pickAlbum(attach, R.id.tv_schedulerTaskDialogAttachAlbumVideo, "https://vk.com/videos-170001?section=album_1");
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachPoll).performClick();
        ShadowActivity.IntentForResult pollStarted = shadowOf(task).getNextStartedActivityForResult();
        SchedulerTaskPollCreate poll = Robolectric.buildActivity(SchedulerTaskPollCreate.class, pollStarted.intent).setup().get();
        ((EditText) poll.findViewById(R.id.et_pollsAddQuestion)).setText("Вкусно?");
        ((EditText) poll.findViewById(R.id.et_pollsAddAnswer1)).setText("Да");
        ((EditText) poll.findViewById(R.id.et_pollsAddAnswer2)).setText("Очень");
        poll.findViewById(R.id.btn_pollsAddCreate).performClick();
        shadowOf(task).receiveResult(pollStarted.intent, Activity.RESULT_OK, shadowOf(poll).getResultIntent());
        fillTime(toTime(attach), today, hour, minute, 0);
        save(task);
        // Photos, a video and a doc picked in VK's galleries.
        task = newTask(GROUP);
        attach = nameAndMessage("Выбранное", "", message + " выбранное");
        pick(task, attach, R.id.tv_schedulerTaskDialogAttachGroupsPhotos, 1, VKGalleryAlbums.arrAttachPhotoKey, groupPhotos(2));
        pick(task, attach, R.id.tv_schedulerTaskDialogAttachVideo, 11, VKGalleryVideo.arrAttachVideoKey,
                item(VKGalleryVideo.videoAttachKey, "video-170001_1", VKGalleryVideo.titleKey, "Как приготовить блины"));
        pick(task, attach, R.id.tv_schedulerTaskDialogAttachDocuments, 21, VKGalleryDoc.arrAttachVideoKey,
                item(VKGalleryDoc.docAttachKey, "doc-170001_1", VKGalleryDoc.titleKey, "Книга рецептов.pdf"));
        fillTime(toTime(attach), today, hour, minute, 0);
        save(task);
        // Due now but left off, and on at this time but on another day.
        createTask(GROUP, "Выключено", message + " выкл", today, hour, minute, 0);
        createTask(GROUP, "Завтра", message + " завтра", DAY_IDS[now.get(Calendar.DAY_OF_WEEK) % 7 + 1], hour, minute, 0);
        // Random photos from an album that VK has since lost: the post still goes out.
        task = newTask(GROUP);
        attach = nameAndMessage("Альбома нет", "", message + " без альбома");
        pickAlbum(attach, R.id.tv_schedulerTaskDialogAttachAlbumPhoto, "https://vk.com/album-170001_1");
        fillTime(toTime(attach), today, hour, minute, 0);
        new TaskDatabase(app).getWritableDatabase().execSQL("update task" + userId + "_" + GROUP + " set albumPhotoSrc = ? where _id = ?",
                new Object[]{"https://vk.com/album-170001_999", save(task)});

        Scheduler scheduler = openScheduler(GROUP);
        row(scheduler, 0).findViewById(R.id.cb_scheduler).performClick();
        assertEquals("1", ((HashMap) new TaskDatabase(app).getTasks(userId, GROUP).get(0)).get("taskEnabled"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceScheduler.class.getName(), started.getComponent().getClassName());
        row(scheduler, 1).findViewById(R.id.cb_scheduler).performClick();
        row(scheduler, 3).findViewById(R.id.cb_scheduler).performClick();
        row(scheduler, 4).findViewById(R.id.cb_scheduler).performClick();

        ServiceController<ServiceScheduler> controller = Robolectric.buildService(ServiceScheduler.class, started).create().startCommand(0, 1);
        try {
            assertEquals("Планировщик", shadowOf(controller.get()).getLastForegroundNotification()
                    .extras.getCharSequence("android.title").toString());
            JSONObject fromAlbums = null;
            JSONObject picked = null;
            JSONObject albumGone = null;
            for (int i = 0; i < 300 && (fromAlbums == null || picked == null || albumGone == null); i++) {
                VkHost.settle();
                fromAlbums = wallPost(message);
                picked = wallPost(message + " выбранное");
                albumGone = wallPost(message + " без альбома");
                Thread.sleep(100);
            }
            assertNotNull("the task with albums reached the wall", fromAlbums);
            assertEquals(-170001, fromAlbums.getInt("from_id"));
            assertEquals(1, attached(fromAlbums, "photo").size());
            assertEquals(-170001, attached(fromAlbums, "photo").get(0).getInt("owner_id"));
            JSONObject video = attached(fromAlbums, "video").get(0);
            assertEquals(-170001, video.getInt("owner_id"));
            JSONArray inAlbum = VkHost.api(app, "video.get", "owner_id=-170001&album_id=1").getJSONObject("response").getJSONArray("items");
            boolean fromAlbum = false;
            for (int i = 0; i < inAlbum.length(); i++) {
                fromAlbum |= inAlbum.getJSONObject(i).getInt("id") == video.getInt("id");
            }
            assertTrue(fromAlbum);
            assertEquals("Вкусно?", attached(fromAlbums, "poll").get(0).getString("question"));
            assertEquals(-170001, attached(fromAlbums, "poll").get(0).getInt("owner_id"));

            assertNotNull("the task with picked media reached the wall", picked);
            assertEquals(2, attached(picked, "photo").size());
            assertEquals(-170001, attached(picked, "photo").get(1).getInt("owner_id"));
            assertEquals(1, attached(picked, "video").get(0).getInt("id"));
            assertEquals(1, attached(picked, "doc").get(0).getInt("id"));

            assertNotNull("the task with a lost album reached the wall", albumGone);
            assertFalse(albumGone.has("attachments"));

            assertNull(wallPost(message + " выкл"));
            assertNull(wallPost(message + " завтра"));
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void serviceStopsItselfWhenNoTaskIsOn() throws Exception {
        Calendar now = freshMinute();
        String message = "Выключенное " + System.nanoTime();
        createTask(GROUP, "Включить и выключить", message, DAY_IDS[now.get(Calendar.DAY_OF_WEEK)],
                String.valueOf(now.get(Calendar.HOUR_OF_DAY)), String.valueOf(now.get(Calendar.MINUTE)), 0);
        Scheduler scheduler = openScheduler(GROUP);
        CheckBox box = row(scheduler, 0).findViewById(R.id.cb_scheduler);
        box.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals("0", ((HashMap) new TaskDatabase(app).getTasks(userId, GROUP).get(0)).get("taskEnabled"));
        assertNull(shadowOf(app).getNextStartedService());

        ServiceController<ServiceScheduler> controller = Robolectric.buildService(ServiceScheduler.class, started).create().startCommand(0, 1);
        try {
            for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
                Thread.sleep(100);
            }
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            VkHost.settle();
            assertNull(wallPost(message));
        } finally {
            controller.destroy();
        }
    }

    // ---------------------------------------------------------------- helpers

    private Scheduler openScheduler(String group) {
        return Robolectric.buildActivity(Scheduler.class, new Intent(app, Scheduler.class)
                .putExtra(GroupsAdminFragment.groupIdKey, group)).setup().get();
    }

    /** The task screen as the list's "Создать задание" opens it. */
    private SchedulerTask newTask(String group) {
        return Robolectric.buildActivity(SchedulerTask.class, new Intent(app, SchedulerTask.class)
                .putExtra(GroupsAdminFragment.groupIdKey, group)
                .putExtra(SchedulerTask.modeExtra, SchedulerTask.modeCreate)).setup().get();
    }

    /** A whole task made through the dialogs and saved: on one day at a time (dayId 0: none), and an interval. */
    private String createTask(String group, String name, String message, int dayId, String hour, String minute, int interval) {
        SchedulerTask task = newTask(group);
        Dialog time = toTime(nameAndMessage(name, "", message));
        fillTime(time, dayId, hour, minute, interval);
        return save(task);
    }

    /** Fills the name and message steps; returns the attachment dialog they lead to. */
    private static Dialog nameAndMessage(String name, String desc, String message) {
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_schedulerTaskDialogName)).setText(name);
        ((EditText) nameDialog.findViewById(R.id.et_schedulerTaskDialogDesc)).setText(desc);
        nameDialog.findViewById(R.id.tv_schedulerTaskDialogTitleNext).performClick();
        assertFalse(nameDialog.isShowing());
        Dialog messageDialog = ShadowDialog.getLatestDialog();
        ((EditText) messageDialog.findViewById(R.id.et_schedulerTaskDialogMessage)).setText(message);
        messageDialog.findViewById(R.id.tv_schedulerTaskDialogMessageNext).performClick();
        assertFalse(messageDialog.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog toTime(Dialog attach) {
        attach.findViewById(R.id.tv_schedulerTaskDialogAttachNext).performClick();
        assertFalse(attach.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void fillTime(Dialog time, int dayId, String hour, String minute, int interval) {
        if (dayId != 0) {
            time.findViewById(dayId).performClick();
        }
        typeTime(time, R.id.et_schedulerTaskDialogTimeHour, hour);
        typeTime(time, R.id.et_schedulerTaskDialogTimeMinute, minute);
        slide(time.findViewById(R.id.sb_schedulerTaskDialogTimeInterval), interval);
        time.findViewById(R.id.tv_schedulerTaskDialogDayNext).performClick();
        assertFalse(time.isShowing());
    }

    /** Types into an hour or minute field as a user does: the field takes the focus, then the text. */
    private static void typeTime(Dialog time, int id, String value) {
        EditText field = time.findViewById(id);
        field.requestFocus();
        field.setText(value);
    }

    /** Presses a button of the latest alert dialog; the dialog delivers the press through the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a slider to a position and lets go. */
    private static void slide(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** Opens an album option of the attachment dialog, types the album's link, waits for its title and adds it. */
    private static void pickAlbum(Dialog attach, int optionId, String link) throws Exception {
        attach.findViewById(optionId).performClick();
        Dialog album = ShadowDialog.getLatestDialog();
        boolean photo = optionId == R.id.tv_schedulerTaskDialogAttachAlbumPhoto;
        typeLink(album, photo ? R.id.et_schedulerTaskDialogSelectAlbumPhoto : R.id.et_schedulerTaskDialogSelectAlbumVideo, link);
        album.findViewById(photo ? R.id.tv_schedulerTaskDialogSelectAlbumPhotoAdd : R.id.tv_schedulerTaskDialogSelectAlbumVideoAdd).performClick();
        assertFalse(album.isShowing());
    }

    /** Types a link and waits out the pause after typing, and the lookup it starts. */
    private static void typeLink(Dialog album, int id, String link) throws Exception {
        ((EditText) album.findViewById(id)).setText(link);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VkHost.settle();
    }

    /** Photos of the group's album as its gallery hands them back when picked (repeated when more are asked for). */
    private ArrayList<HashMap<String, String>> groupPhotos(int count) throws Exception {
        JSONArray items = VkHost.api(app, "photos.get", "owner_id=-170001&album_id=1").getJSONObject("response").getJSONArray("items");
        ArrayList<HashMap<String, String>> picked = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject photo = items.getJSONObject(i % items.length());
            picked.add(item(VKGalleryPhoto.ownerIdKey, photo.getString("owner_id"), VKGalleryPhoto.photoIdKey, photo.getString("id"),
                    VKGalleryPhoto.photo130Key, photo.getString("photo_130"), VKGalleryPhoto.photoMaxKey, photo.getString("photo_604")).get(0));
        }
        return picked;
    }

    /** One picked item, as a gallery's result list. */
    private static ArrayList<HashMap<String, String>> item(String... keysAndValues) {
        HashMap<String, String> item = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new ArrayList<>(Arrays.asList(item));
    }

    /** Taps a gallery option of the attachment dialog and hands back what was picked there. */
    private static void pick(SchedulerTask task, Dialog attach, int optionId, int requestCode, String key, ArrayList picked) {
        attach.findViewById(optionId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(GROUP, started.intent.getStringExtra(GroupsAdminFragment.groupIdKey));
        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(key, picked));
    }

    /** The attachments of one type in a wall post, as VK shows them. */
    private static ArrayList<JSONObject> attached(JSONObject post, String type) throws Exception {
        ArrayList<JSONObject> found = new ArrayList<>();
        JSONArray attachments = post.getJSONArray("attachments");
        for (int i = 0; i < attachments.length(); i++) {
            if (attachments.getJSONObject(i).getString("type").equals(type)) {
                found.add(attachments.getJSONObject(i).getJSONObject(type));
            }
        }
        return found;
    }

    /** Saves the task screen as the save icon does; returns the stored task's id. */
    private static String save(SchedulerTask task) {
        task.findViewById(R.id.iv_schedulerTaskSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        assertTrue(task.isFinishing());
        return shadowOf(task).getResultIntent().getStringExtra(SchedulerTask.taskIdExtra);
    }

    private static View row(Scheduler scheduler, int position) {
        RecyclerView list = scheduler.taskRecycler;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The current time, at least 20 seconds before the minute turns, so a task set for it is still due when checked. */
    private static Calendar freshMinute() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.SECOND) > 40) {
            Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
            now = Calendar.getInstance();
        }
        return now;
    }

    /** The group's wall post with this text, as VK shows it; null if there is none. */
    private JSONObject wallPost(String text) throws Exception {
        JSONArray items = VkHost.api(app, "wall.get", "owner_id=-" + GROUP + "&count=100").getJSONObject("response").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("text").equals(text)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
