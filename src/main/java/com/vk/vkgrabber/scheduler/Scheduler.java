/*
 * Shows the saved scheduled tasks for one user and opens SchedulerTask to create new ones. The
 * user id comes from the launching intent. onCreate binds the tasks list to a ScheduleAdapter and
 * fills it from ScheduleLoader. onActivityResult appends the single task whose id SchedulerTask
 * returns. A boolean in the account preferences, set when help is opened, decides in onStart
 * whether the help icon is animated. Creation is refused once 20 tasks are listed.
 */
package com.vk.vkgrabber.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.vk.account.AccountUtils;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.ScheduleAdapter;
import com.vk.vkgrabber.storage.ScheduleLoader;
import com.vk.vkgrabber.util.ScreenTracker;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.help.Help;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Активити, отвечающая за отображение расписания
 */
public class Scheduler extends Activity implements View.OnClickListener {

    /**
     * This preferences key stays false until the help screen has been opened once.
     */
    private static String helpShownKey = "schedulerTaskHelp";
    public String userId;

    public RecyclerView scheduleList;
    /**
     * The adapter is given this same list instance, so every change to it must be followed by an
     * adapter notify call.
     */
    private ArrayList<HashMap<String, String>> tasks = new ArrayList<>();

    public GeneralClass app;

    public static int mode = 1;

    /**
     * Request code, который используется при запуске SchedulerTask
     */
    private static int taskRequestCode;

    /**
     * Узнаём, нужно ли выделять кнопку помощи
     */
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = getSharedPreferences(AccountUtils.PREFS_NAME, MODE_PRIVATE);
        // onStart runs again on return from Help. By then the flag is set, so the animation stops.
        if (prefs.getBoolean(helpShownKey, false)) {
            findViewById(R.id.iv_schedulerHelp).clearAnimation();
        } else {
            findViewById(R.id.iv_schedulerHelp).setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_help));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler);

        app = (GeneralClass)getApplication();
        userId = getIntent().getStringExtra(GrabberConstants2.EXTRA_USER_ID);
        scheduleList = (RecyclerView)findViewById(R.id.rv_schedule);
        scheduleList.setLayoutManager(new LinearLayoutManager(this));
        scheduleList.setAdapter(new ScheduleAdapter(Scheduler.this, tasks));

        findViewById(R.id.iv_schedulerBack).setOnClickListener(this);
        findViewById(R.id.iv_schedulerHelp).setOnClickListener(this);
        findViewById(R.id.tv_schedulerCreateTask).setOnClickListener(this);

        loadTasks();

        ScreenTracker.trackScreen(this, "schedulerTask", true);
    }

    /**
     * Загрузка сохранённых заданий
     */
    private void loadTasks() {
        // addAll appends to the list. This is called only from onCreate, where the list is still
        // empty. Visibility is changed only when at least one task was loaded.
        tasks.addAll(new ScheduleLoader(this).load(AccountUtils.getAccountId(this), userId));
        if (!tasks.isEmpty()) {
            scheduleList.getAdapter().notifyDataSetChanged();
            scheduleList.setVisibility(View.VISIBLE);
        }
    }

    public void JloLLIaPa() {
    }

    /**
     * Результат работы {@link SchedulerTask}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == taskRequestCode && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK, data is read without a null check, so SchedulerTask must return an
            // intent holding the task id.
            String taskId = data.getStringExtra(SchedulerTask.EXTRA_TASK_ID);
            tasks.add(new ScheduleLoader(this).loadTask(AccountUtils.getAccountId(this), userId, taskId));
            // After the append, the new item sits at size - 1. For example, with 3 tasks the list
            // grows to 4 and position 3 is inserted.
            scheduleList.getAdapter().notifyItemInserted(tasks.size() - 1);
            scheduleList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_schedulerBack:
                finish();
                break;
            case R.id.iv_schedulerHelp:
                Intent helpIntent = new Intent(Scheduler.this, Help.class)
                        .putExtra(Help.typeExtraKey, getResources().getString(R.string.helpTypeScheduler));
                startActivity(helpIntent);
                SharedPreferences prefs = getSharedPreferences(AccountUtils.PREFS_NAME, MODE_PRIVATE);
                // The flag is written asynchronously on every tap, whether or not the user reads
                // the help.
                prefs.edit().putBoolean(helpShownKey, true).apply();
                break;
            case R.id.tv_schedulerCreateTask:
                // With 19 tasks the screen still opens. At 20 or more, only the error toast is
                // shown.
                if (tasks.size() < 20) {
                    Intent taskIntent = new Intent(Scheduler.this, SchedulerTask.class)
                            .putExtra(GrabberConstants2.EXTRA_USER_ID, userId)
                            .putExtra(SchedulerTask.EXTRA_MODE_KEY, SchedulerTask.MODE_CREATE);
                    startActivityForResult(taskIntent, taskRequestCode);
                } else {
                    Toast.makeText(this, R.string.schedulerCreateTaskCountErr, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
