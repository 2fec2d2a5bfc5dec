/*
 * Stores scheduled posting tasks in an SQLite database named "schedulerTask", with one table per
 * account and group pair named "task" + vkId + "_" + groupId, for example task123_45 for vkId 123
 * and groupId 45. insertTask creates tables on demand, and deleteTask drops a table once its last
 * row is gone. For that reason getTasks, getTaskCounts and both disable methods first look the
 * table up in sqlite_master and treat a missing table as no tasks. Each row keeps the task's text,
 * attachments, watermark, poll and schedule values as text columns, and readers return them as
 * maps from column name to string. Tasks are inserted disabled, and the disable methods find
 * tables through the group ids stored per account in the AccountPrefs preferences.
 */
package com.vk.vkgrabber;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Opened at schema version 1. The helper's own create and upgrade hooks do nothing, because the
 * database holds only the per-group tables made on demand.
 */
public final class TaskDatabase extends SQLiteOpenHelper
{
    /**
     * Map keys that getTaskCounts uses for the total row count and the enabled row count, both
     * stored as decimal strings.
     */
    public static String keyCountAll = "taskCountAll";
    public static String keyCountOn = "taskCountOn";

    public TaskDatabase(Context context) {
        // Database name "schedulerTask", no cursor factory, version 1. Raising the version would
        // call onUpgrade, which leaves existing tables unchanged.
        super(context, "schedulerTask", null, 1);
    }

    /**
     * Nothing to create here: insertTask runs "create table if not exists" before each insert.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {

    }

    /**
     * Empty, so a version bump keeps existing task tables and their columns as they are.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Counts rows in the pair's table using the database the caller supplies, which this method
     * leaves open. Returns an empty map when the table does not exist, so callers must cope with
     * missing keyCountAll and keyCountOn keys. Otherwise both keys are present, for example "7"
     * and "2" for seven tasks of which two are enabled.
     */
    public static HashMap getTaskCounts(SQLiteDatabase db, String vkId, String groupId) {
        HashMap<String, String> taskCounts = new HashMap<>();
        // Exact-name lookup in sqlite_master. The name is built by concatenation, so the ids must
        // contain only characters that are valid in the unquoted table name used by the later
        // queries.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'task" + vkId +"_"+ groupId + "'", null);
        if (cursor.moveToFirst()) {
            // The total comes from the row count of a cursor that projects only _id.
            Cursor cursorAll = db.query("task" + vkId +"_"+ groupId
                    , new String[]{ "_id" }
                    , null, null
                    , null, null, null
            );
            taskCounts.put(keyCountAll, String.valueOf(cursorAll.getCount()));
            // taskEnabled is a text column, so enabled rows are matched by the string "1";
            // insertTask writes "0".
            Cursor cursorOn = db.query("task" + vkId +"_"+ groupId
                    , new String[]{ "_id" }
                    , "taskEnabled = ?", new String[] { "1" }
                    , null, null, null
            );
            taskCounts.put(keyCountOn, String.valueOf(cursorOn.getCount()));
            cursorOn.close();
        }
        // The lookup cursor is closed whether or not the table was found.
        cursor.close();
        return taskCounts;
    }

    /**
     * Creates the pair's table on first use, inserts one row built from the task's fields, and
     * returns the new _id, or -1 when SQLiteDatabase.insert reports a failure. The database is
     * closed before returning. All columns are declared text.
     */
    public final long insertTask(SchedulerTask task, String vkId, String groupId) {
        SQLiteDatabase db = getWritableDatabase();
        // "if not exists" makes later inserts reuse the table. Editing this column list does not
        // alter tables already created, because the create is skipped for them and onUpgrade is
        // empty.
        db.execSQL( "create table if not exists task" + vkId +"_"+ groupId + "(" +
                        "_id integer primary key autoincrement," +
                        "taskName text," +
                        "taskDesc text," +
                        "message text," +
                        "attachPhoto text," +
                        "attachPhoto130 text," +
                        "attachPhotoMax text," +
                        "attachVideo text," +
                        "attachVideoNames text," +
                        "attachDoc text," +
                        "attachDocNames text," +
                        "albumPhotoSrc text," +
                        "albumPhotoName text," +
                        "albumVideoSrc text," +
                        "albumVideoName text," +
                        "wtMarkSrc text," +
                        "wtMarkGravity text," +
                        "wtMarkSize text," +
                        "wtMarkAlpha text," +
                        "wtMarkMargin text," +
                        "wtMarkRotate text," +
                        "pollQuestion text," +
                        "pollIsAnonymous text," +
                        "pollOwnerId text," +
                        "pollAddAnswers text," +
                        "dayMon text," +
                        "dayTue text," +
                        "dayWed text," +
                        "dayThu text," +
                        "dayFri text," +
                        "daySat text," +
                        "daySun text," +
                        "timeHour text," +
                        "timeMinute text," +
                        "timeInterval text," +
                        "timePeriodFrom text," +
                        "timePeriodTo text," +
                        "taskEnabled text"
                + ");");
        // Keys must match the column names above exactly. _id is left out so that autoincrement
        // assigns it.
        ContentValues values = new ContentValues();
        // Заголовок и описание.
        values.put("taskName", task.taskName);
        values.put("taskDesc", task.taskDesc);
        // Сообщение.
        values.put("message", task.messageText);
        // Прикрепления: родной фотки, через запятую.
        values.put("attachPhoto", task.photoIds);
        // Прикрепления: 130х130, через запятую.
        values.put("attachPhoto130", task.photo130Ids);
        // Прикрепления: макс. размер, через запятую.
        values.put("attachPhotoMax", task.photoMaxIds);
        // Прикрепления: видео, через запятую.
        values.put("attachVideo", task.videoIds);
        // Прикрепления: названия видео, через запятую.
        values.put("attachVideoNames", task.videoNames);
        // Прикрепления: документ.
        values.put("attachDoc", task.docIds);
        // Прикрепления: имена документа, через запятую.
        values.put("attachDocNames", task.docNames);
        // Путь к фото, выбранному из галереи.
        values.put("albumPhotoSrc", task.albumPhotoSrc);
        // Имя фото, выбранного из галереи.
        values.put("albumPhotoName", task.albumPhotoName);
        // Путь к видео, выбранному из галереи.
        values.put("albumVideoSrc", task.albumVideoSrc);
        // Имя видео, выбранного из галереи.
        values.put("albumVideoName", task.albumVideoName);
        // Путь к водяным знакам.
        values.put("wtMarkSrc", task.wtMarkSrc);
        // Положение ВЗ на фото.
        values.put("wtMarkGravity", task.wtMarkGravity);
        // Размер водяного знака.
        values.put("wtMarkSize", task.wtMarkSize);
        // Прозрачность водяного знака.
        values.put("wtMarkAlpha", task.wtMarkAlpha);
        // Смещение водяного знака от краёв.
        values.put("wtMarkMargin", task.wtMarkMargin);
        // Угол наклона водяного знака.
        values.put("wtMarkRotate", task.wtMarkRotate);
        // Опрос.
        // Вопрос.
        values.put("pollQuestion", task.pollQuestion);
        // Анонимный.
        values.put("pollIsAnonymous", task.pollIsAnonymous);
        // Создатель опроса.
        values.put("pollOwnerId", task.pollOwnerId);
        // Добавленные варианты ответов.
        values.put("pollAddAnswers", task.pollAnswers);
        // Дни недели.
        values.put("dayMon", task.dayMon);
        values.put("dayTue", task.dayTue);
        values.put("dayWed", task.dayWed);
        values.put("dayThu", task.dayThu);
        values.put("dayFri", task.dayFri);
        values.put("daySat", task.daySat);
        values.put("daySun", task.daySun);
        // Часы.
        values.put("timeHour", task.timeHour);
        // Минуты.
        values.put("timeMinute", task.timeMinute);
        // Интервал.
        values.put("timeInterval", task.timeInterval);
        // Время с.
        values.put("timePeriodFrom", task.periodFrom);
        // Время по.
        values.put("timePeriodTo", task.periodTo);
        // Таск включен.
        values.put("taskEnabled", "0");
        // Every new row gets taskEnabled "0" from the line above, so a task starts disabled
        // whatever the task object holds.
        long id = db.insert("task" + vkId +"_"+ groupId, null, values);
        db.close();
        return id;
    }

    /**
     * Returns every row of the pair's table as a list of maps keyed by column name, or an empty
     * list if the table is absent. Opens the helper's database and closes it before returning.
     */
    public final ArrayList getTasks(String vkId, String groupId) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<HashMap<String, String>> tasks = new ArrayList<>();
        // A missing table is normal before the first insert and after deleteTask has dropped the
        // last row, so this check avoids querying a table that does not exist.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'task" + vkId +"_"+ groupId + "'", null);
        if (cursor.moveToFirst()) {
            // The projection lists every column that insertTask creates. getColumnIndex in the
            // loop below finds only columns named here, so a new column has to be added in the
            // create statement, in this list and in the row copy.
            Cursor tasksTable = db.query("task" + vkId +"_"+ groupId
                , new String[] {
                    "_id"
                    // Заголовок и описание.
                    , "taskName", "taskDesc"
                    // Сообщение.
                    , "message"
                    // Прикрепления: родной фотки, через запятую.
                    , "attachPhoto"
                    // Прикрепления: 130х130, через запятую.
                    , "attachPhoto130"
                    // Прикрепления: макс. размер, через запятую.
                    , "attachPhotoMax"
                    // Прикрепления: видео, через запятую.
                    , "attachVideo"
                    // Прикрепления: названия видео, через запятую.
                    , "attachVideoNames"
                    // Прикрепления: документ.
                    , "attachDoc"
                    // Прикрепления: имена документа, через запятую.
                    , "attachDocNames"
                    // Путь к фото, выбранному из галереи.
                    ,"albumPhotoSrc"
                    // Имя фото, выбранного из галереи.
                    ,"albumPhotoName"
                    // Путь к видео, выбранному из галереи.
                    ,"albumVideoSrc"
                    // Имя видео, выбранного из галереи.
                    ,"albumVideoName"
                    // Водяной знак.
                    ,"wtMarkSrc"
                    // Положение ВЗ на фото.
                    ,"wtMarkGravity"
                    // Размер водяного знака.
                    ,"wtMarkSize"
                    // Прозрачность водяного знака.
                    ,"wtMarkAlpha"
                    // Смещение водяного знака от краёв.
                    ,"wtMarkMargin"
                    // Угол наклона водяного знака.
                    ,"wtMarkRotate"
                    // Опрос.
                    // Вопрос.
                    , "pollQuestion"
                    // Анонимный.
                    , "pollIsAnonymous"
                    // Создатель опроса.
                    , "pollOwnerId"
                    // Добавленные варианты ответов.
                    , "pollAddAnswers"
                    // Дни недели.
                    , "dayMon", "dayTue", "dayWed", "dayThu", "dayFri", "daySat", "daySun"
                    // Часы.
                    , "timeHour"
                    // Минуты.
                    , "timeMinute"
                    // Интервал.
                    , "timeInterval"
                    // Время с.
                    , "timePeriodFrom"
                    // Время по.
                    , "timePeriodTo"
                    // Таск включен.
                    , "taskEnabled"
                }
                , null, null
                , null, null, null
            );
            // moveToFirst is false for an empty table, which leaves the list empty. Each pass
            // copies one row and reads every value as a string, so _id arrives as its decimal
            // text.
            if (tasksTable.moveToFirst()) {
                do {
                    HashMap <String, String> task = new HashMap<>();
                    task.put("_id", tasksTable.getString(tasksTable.getColumnIndex("_id")));
                    task.put("taskName", tasksTable.getString(tasksTable.getColumnIndex("taskName")));
                    task.put("taskDesc", tasksTable.getString(tasksTable.getColumnIndex("taskDesc")));
                    task.put("message", tasksTable.getString(tasksTable.getColumnIndex("message")));
                    task.put("attachPhoto", tasksTable.getString(tasksTable.getColumnIndex("attachPhoto")));
                    task.put("attachPhoto130", tasksTable.getString(tasksTable.getColumnIndex("attachPhoto130")));
                    task.put("attachPhotoMax", tasksTable.getString(tasksTable.getColumnIndex("attachPhotoMax")));
                    task.put("attachVideo", tasksTable.getString(tasksTable.getColumnIndex("attachVideo")));
                    task.put("attachVideoNames", tasksTable.getString(tasksTable.getColumnIndex("attachVideoNames")));
                    task.put("attachDoc", tasksTable.getString(tasksTable.getColumnIndex("attachDoc")));
                    task.put("attachDocNames", tasksTable.getString(tasksTable.getColumnIndex("attachDocNames")));
                    task.put("albumPhotoSrc", tasksTable.getString(tasksTable.getColumnIndex("albumPhotoSrc")));
                    task.put("albumPhotoName", tasksTable.getString(tasksTable.getColumnIndex("albumPhotoName")));
                    task.put("albumVideoSrc", tasksTable.getString(tasksTable.getColumnIndex("albumVideoSrc")));
                    task.put("albumVideoName", tasksTable.getString(tasksTable.getColumnIndex("albumVideoName")));
                    task.put("wtMarkSrc", tasksTable.getString(tasksTable.getColumnIndex("wtMarkSrc")));
                    task.put("wtMarkGravity", tasksTable.getString(tasksTable.getColumnIndex("wtMarkGravity")));
                    task.put("wtMarkSize", tasksTable.getString(tasksTable.getColumnIndex("wtMarkSize")));
                    task.put("wtMarkAlpha", tasksTable.getString(tasksTable.getColumnIndex("wtMarkAlpha")));
                    task.put("wtMarkMargin", tasksTable.getString(tasksTable.getColumnIndex("wtMarkMargin")));
                    task.put("wtMarkRotate", tasksTable.getString(tasksTable.getColumnIndex("wtMarkRotate")));
                    task.put("pollQuestion", tasksTable.getString(tasksTable.getColumnIndex("pollQuestion")));
                    task.put("pollIsAnonymous", tasksTable.getString(tasksTable.getColumnIndex("pollIsAnonymous")));
                    task.put("pollOwnerId", tasksTable.getString(tasksTable.getColumnIndex("pollOwnerId")));
                    task.put("pollAddAnswers", tasksTable.getString(tasksTable.getColumnIndex("pollAddAnswers")));
                    task.put("dayMon", tasksTable.getString(tasksTable.getColumnIndex("dayMon")));
                    task.put("dayTue", tasksTable.getString(tasksTable.getColumnIndex("dayTue")));
                    task.put("dayWed", tasksTable.getString(tasksTable.getColumnIndex("dayWed")));
                    task.put("dayThu", tasksTable.getString(tasksTable.getColumnIndex("dayThu")));
                    task.put("dayFri", tasksTable.getString(tasksTable.getColumnIndex("dayFri")));
                    task.put("daySat", tasksTable.getString(tasksTable.getColumnIndex("daySat")));
                    task.put("daySun", tasksTable.getString(tasksTable.getColumnIndex("daySun")));
                    task.put("timeHour", tasksTable.getString(tasksTable.getColumnIndex("timeHour")));
                    task.put("timeMinute", tasksTable.getString(tasksTable.getColumnIndex("timeMinute")));
                    task.put("timeInterval", tasksTable.getString(tasksTable.getColumnIndex("timeInterval")));
                    task.put("timePeriodFrom", tasksTable.getString(tasksTable.getColumnIndex("timePeriodFrom")));
                    task.put("timePeriodTo", tasksTable.getString(tasksTable.getColumnIndex("timePeriodTo")));
                    task.put("taskEnabled", tasksTable.getString(tasksTable.getColumnIndex("taskEnabled")));
                    // A column stored as NULL, for example a message left null at insert, appears
                    // in the map as a key with a null value.
                    tasks.add(task);
                } while (tasksTable.moveToNext());
            }
            tasksTable.close();
        }
        cursor.close();
        db.close();
        return tasks;
    }

    /**
     * Reads one task by _id from the pair's table. Unlike getTasks, there is no sqlite_master
     * check, so the table must already exist. An id with no matching row gives an empty map, not
     * null.
     */
    public final HashMap getTask(String vkId, String groupId, String id) {
        SQLiteDatabase db = getWritableDatabase();
        HashMap<String, String> task = new HashMap<>();
        Cursor cursor = db.query("task" + vkId +"_"+ groupId
            , new String[] {
                "_id"
                // Заголовок и описание.
                , "taskName", "taskDesc"
                // Сообщение.
                , "message"
                // Прикрепления: родной фотки, через запятую.
                , "attachPhoto"
                // Прикрепления: 130х130, через запятую.
                , "attachPhoto130"
                // Прикрепления: макс. размер, через запятую.
                , "attachPhotoMax"
                // Прикрепления: видео, через запятую.
                , "attachVideo"
                // Прикрепления: названия видео, через запятую.
                , "attachVideoNames"
                // Прикрепления: документ.
                , "attachDoc"
                // Прикрепления: имена документа, через запятую.
                , "attachDocNames"
                // Путь к фото, выбранному из галереи.
                ,"albumPhotoSrc"
                // Имя фото, выбранного из галереи.
                ,"albumPhotoName"
                // Путь к видео, выбранному из галереи.
                ,"albumVideoSrc"
                // Имя видео, выбранного из галереи.
                ,"albumVideoName"
                // Водяной знак.
                ,"wtMarkSrc"
                // Положение ВЗ на фото.
                ,"wtMarkGravity"
                // Размер водяного знака.
                ,"wtMarkSize"
                // Прозрачность водяного знака.
                ,"wtMarkAlpha"
                // Смещение водяного знака от краёв.
                ,"wtMarkMargin"
                // Угол наклона водяного знака.
                ,"wtMarkRotate"
                // Опрос.
                // Вопрос.
                , "pollQuestion"
                // Анонимный.
                , "pollIsAnonymous"
                // Создатель опроса.
                , "pollOwnerId"
                // Добавленные варианты ответов.
                , "pollAddAnswers"
                // Дни недели.
                , "dayMon", "dayTue", "dayWed", "dayThu", "dayFri", "daySat", "daySun"
                // Часы.
                , "timeHour"
                // Минуты.
                , "timeMinute"
                // Интервал.
                , "timeInterval"
                // Время с.
                , "timePeriodFrom"
                // Время по.
                , "timePeriodTo"
                // Таск включен.
                , "taskEnabled"
            }
            , "_id = ?"
            , new String[] { id }
            , null, null, null
        );
        // At most one row can match because _id is the primary key, so only the first row is read.
        if (cursor.moveToFirst()) {
            task.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
            task.put("taskName", cursor.getString(cursor.getColumnIndex("taskName")));
            task.put("taskDesc", cursor.getString(cursor.getColumnIndex("taskDesc")));
            task.put("message", cursor.getString(cursor.getColumnIndex("message")));
            task.put("attachPhoto", cursor.getString(cursor.getColumnIndex("attachPhoto")));
            task.put("attachPhoto130", cursor.getString(cursor.getColumnIndex("attachPhoto130")));
            task.put("attachPhotoMax", cursor.getString(cursor.getColumnIndex("attachPhotoMax")));
            task.put("attachVideo", cursor.getString(cursor.getColumnIndex("attachVideo")));
            task.put("attachVideoNames", cursor.getString(cursor.getColumnIndex("attachVideoNames")));
            task.put("attachDoc", cursor.getString(cursor.getColumnIndex("attachDoc")));
            task.put("attachDocNames", cursor.getString(cursor.getColumnIndex("attachDocNames")));
            task.put("albumPhotoSrc", cursor.getString(cursor.getColumnIndex("albumPhotoSrc")));
            task.put("albumPhotoName", cursor.getString(cursor.getColumnIndex("albumPhotoName")));
            task.put("albumVideoSrc", cursor.getString(cursor.getColumnIndex("albumVideoSrc")));
            task.put("albumVideoName", cursor.getString(cursor.getColumnIndex("albumVideoName")));
            task.put("wtMarkSrc", cursor.getString(cursor.getColumnIndex("wtMarkSrc")));
            task.put("wtMarkGravity", cursor.getString(cursor.getColumnIndex("wtMarkGravity")));
            task.put("wtMarkSize", cursor.getString(cursor.getColumnIndex("wtMarkSize")));
            task.put("wtMarkAlpha", cursor.getString(cursor.getColumnIndex("wtMarkAlpha")));
            task.put("wtMarkMargin", cursor.getString(cursor.getColumnIndex("wtMarkMargin")));
            task.put("wtMarkRotate", cursor.getString(cursor.getColumnIndex("wtMarkRotate")));
            task.put("pollQuestion", cursor.getString(cursor.getColumnIndex("pollQuestion")));
            task.put("pollIsAnonymous", cursor.getString(cursor.getColumnIndex("pollIsAnonymous")));
            task.put("pollOwnerId", cursor.getString(cursor.getColumnIndex("pollOwnerId")));
            task.put("pollAddAnswers", cursor.getString(cursor.getColumnIndex("pollAddAnswers")));
            task.put("dayMon", cursor.getString(cursor.getColumnIndex("dayMon")));
            task.put("dayTue", cursor.getString(cursor.getColumnIndex("dayTue")));
            task.put("dayWed", cursor.getString(cursor.getColumnIndex("dayWed")));
            task.put("dayThu", cursor.getString(cursor.getColumnIndex("dayThu")));
            task.put("dayFri", cursor.getString(cursor.getColumnIndex("dayFri")));
            task.put("daySat", cursor.getString(cursor.getColumnIndex("daySat")));
            task.put("daySun", cursor.getString(cursor.getColumnIndex("daySun")));
            task.put("timeHour", cursor.getString(cursor.getColumnIndex("timeHour")));
            task.put("timeMinute", cursor.getString(cursor.getColumnIndex("timeMinute")));
            task.put("timeInterval", cursor.getString(cursor.getColumnIndex("timeInterval")));
            task.put("timePeriodFrom", cursor.getString(cursor.getColumnIndex("timePeriodFrom")));
            task.put("timePeriodTo", cursor.getString(cursor.getColumnIndex("timePeriodTo")));
            task.put("taskEnabled", cursor.getString(cursor.getColumnIndex("taskEnabled")));
        }
        cursor.close();
        return task;
    }

    /**
     * Switches every enabled task of every stored account to disabled. For each id from
     * AccountPrefs.getAccountIds it reads that account's group ids from the
     * AccountPrefs.PREFS_NAME preferences under groupIdsKeyPrefix plus the account id, and updates
     * only tables that exist. Tables for groups that are not in those sets are not touched.
     */
    public final void disableAllTasks(Context context) {
        SQLiteDatabase db = getWritableDatabase();
        for(String vkId : AccountPrefs.getAccountIds(context)) {
            // Перебираем все группы каждого пользователя.
            SharedPreferences prefs = context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
            // The key differs per account, for example groupIdsKeyPrefix followed by 123. An
            // account with no stored set reads as an empty set and is skipped.
            for(String groupId : prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix +vkId, new HashSet<String>())) {
                Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'task" + vkId +"_"+ groupId + "'", null);
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("taskEnabled", "0");
                    // Only rows holding "1" are rewritten, so rows that are already disabled stay
                    // as they are and repeating the call changes nothing more.
                    db.update("task" + vkId +"_"+ groupId, values, "taskEnabled = ?", new String[] { "1" });
                }
                cursor.close();
            }
        }
        // close() shuts the helper's database, and the next getWritableDatabase call on this
        // helper opens it again.
        close();
    }

    /**
     * Same as disableAllTasks, but limited to the groups stored for the single account vkId. An
     * account with no stored group set changes nothing.
     */
    public final void disableTasks(Context context, String vkId) {
        SQLiteDatabase db = getWritableDatabase();
        // Перебираем все группы пользователя.
        SharedPreferences prefs = context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        for(String groupId : prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix +vkId, new HashSet<String>())) {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'task" + vkId +"_"+ groupId + "'", null);
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("taskEnabled", "0");
                db.update("task" + vkId +"_"+ groupId, values, "taskEnabled = ?", new String[] { "1" });
            }
            cursor.close();
        }
        close();
    }

    /**
     * Deletes the row with the given _id, then drops the pair's table if no row remains, so
     * readers that check sqlite_master then report no tasks for that group. An id that is not
     * present still leads to the emptiness check. The table must exist, since both the delete and
     * the query run without a check.
     */
    public final void deleteTask(String vkId, String groupId, String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("task" + vkId +"_"+ groupId, "_id = ?", new String[] { id });
        // Limit "1" fetches at most one row, which is enough to tell an empty table from a
        // non-empty one without reading it all.
        Cursor cursor = db.query("task" + vkId +"_"+ groupId
                , null
                , null, null
                , null, null, null, "1"
        );
        // Таблица опустела: удаляем её.
        if(!cursor.moveToFirst()) {
            // IF EXISTS keeps the drop from failing. The next insertTask for this pair recreates
            // the table with the full column list.
            db.execSQL("DROP TABLE IF EXISTS task" + vkId +"_"+ groupId);
        }
        cursor.close();
        db.close();
    }
}
