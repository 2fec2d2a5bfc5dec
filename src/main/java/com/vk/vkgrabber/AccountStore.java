/*
 * Keeps a queue of scheduled posts in one SQLite database, with one table per owner and
 * destination pair named "group" + ownerId + "_" + destId. addPost creates a table on demand and
 * appends a row. takeDuePosts pulls and deletes up to three rows due before the next local
 * midnight, while getPosts, getGroupIds and the two static counters only read. Whenever rows or
 * tables are removed, an emptied table is dropped and the full table list is rechecked; once no
 * table starting with "group" remains, a broadcast tells ServicePostponed to abort. Instance
 * methods that touch data open their own writable handle and close it before returning, while the
 * static counters use a handle the caller supplies and leave it open.
 */
package com.vk.vkgrabber;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public final class AccountStore extends SQLiteOpenHelper {
    /**
     * Read only by broadcastIfNoGroups, to send the abort broadcast.
     */
    private Context context;

    public AccountStore(Context context) {
        // Database "postStack" at version 2; since onCreate is empty, no schema is set up here,
        // and group tables appear only when addPost creates them.
        super(context, "postStack", null, 2);
        this.context = context;
    }


    public final void addPost(String ownerId, String destId, String groupURI, String postId, String postText, String publishTime) {
        // E.g. ownerId "12" and destId "345" give the table group12_345, the same name every other
        // method builds.
        String tableName = "group" + ownerId + "_" + destId;
        SQLiteDatabase db = this.getWritableDatabase();
        // Created on demand, so the first post for a pair creates its queue table and later calls
        // reuse it.
        db.execSQL(
                "create table if not exists "
                        + tableName
                        + "(_id integer primary key autoincrement,groupIdSource text,postIdSource text,postText text,"
                        + "pollNewCreate text,publishTime text);");
        ContentValues cv = new ContentValues();
        cv.put("groupIdSource", groupURI);
        cv.put("postIdSource", postId);
        cv.put("postText", postText);
        // Every new row starts with pollNewCreate "0"; nothing in this class changes it
        // afterwards.
        cv.put("pollNewCreate", "0");
        cv.put("publishTime", publishTime);
        db.insert(tableName, null, cv);
        db.close();
    }

    public final void removePost(String ownerId, String destId, String postId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tableName = "group" + ownerId + "_" + destId;
        // Deletes every row with that source post id, so duplicates queued under the same id are
        // removed together.
        db.delete(tableName, "postIdSource= ?", new String[]{postId});
        // Runs on the still-open handle before db.close(), and may send the abort broadcast if
        // this removal emptied the last group table.
        this.dropGroupTableIfEmpty(db, ownerId, destId);
        db.close();
    }

    private void dropGroupTableIfEmpty(SQLiteDatabase db, String ownerId, String groupId) {
        // Probes for a single row (ordered by publishTime, limit 1) only to learn whether the
        // table still has any rows.
        Cursor checkScheduleSize = db.query("group" + ownerId + "_" + groupId, new String[]{"postIdSource", "publishTime"}, null, null, null, null, "publishTime", "1");
        if (!checkScheduleSize.moveToFirst()) {
            db.execSQL("DROP TABLE IF EXISTS group" + ownerId + "_" + groupId);
        }
        checkScheduleSize.close();
        // The global check runs even when this table still has rows, so callers need not test
        // emptiness themselves.
        this.broadcastIfNoGroups(db);
    }

    public final void dropAllGroups() {
        SQLiteDatabase db = this.getWritableDatabase();
        // sqlite_master lists every table, so the loop below filters names by pattern rather than
        // relying on a stored list.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        // The moveToFirst guard keeps an empty table list out of the do/while, which then steps
        // with moveToNext until isAfterLast.
        if (tables.moveToFirst()) {
            do {
                String tableName = tables.getString(tables.getColumnIndex("name"));
                // Any name of "group" plus at least one character matches, which covers every
                // owner's queue while leaving other tables in place.
                if (tableName.matches("group.+")) {
                    db.execSQL("DROP TABLE IF EXISTS " + tableName);
                }
                tables.moveToNext();
            } while (!tables.isAfterLast());
        }
        tables.close();
        // After everything matching is dropped, this check finds no group table and sends the
        // abort broadcast.
        this.broadcastIfNoGroups(db);
        db.close();
    }

    public final void dropGroupsById(String ownerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (tables.moveToFirst()) {
            do {
                String tableName = tables.getString(tables.getColumnIndex("name"));
                // Only "group" + ownerId + "_" + digits matches; e.g. owner "12" drops group12_345
                // but not group123_4, and a destination id containing non-digits is not matched.
                if (tableName.matches("group" + ownerId + "_\\d+")) {
                    db.execSQL("DROP TABLE IF EXISTS " + tableName);
                }
                tables.moveToNext();
            } while (!tables.isAfterLast());
        }
        tables.close();
        this.broadcastIfNoGroups(db);
        db.close();
    }

    public final void dropGroupTable(String ownerId, String destId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (tables.moveToFirst()) {
            do {
                String tableName = tables.getString(tables.getColumnIndex("name"));
                // The pattern is the full table name, not a prefix, so only that pair's queue is
                // targeted; if it does not exist, nothing is dropped but the broadcast check still
                // runs.
                if (tableName.matches("group" + ownerId + "_" + destId)) {
                    db.execSQL("DROP TABLE IF EXISTS " + tableName);
                }
                tables.moveToNext();
            } while (!tables.isAfterLast());
        }
        tables.close();
        this.broadcastIfNoGroups(db);
        db.close();
    }

    private void broadcastIfNoGroups(SQLiteDatabase db) {
        // Scans all table names for any that start with "group".
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        boolean isEmpty = true;
        if (tables.moveToFirst()) {
            do {
                String tableName = tables.getString(tables.getColumnIndex("name"));
                if (tableName.matches("group.+")) {
                    isEmpty = false;
                }
                tables.moveToNext();
            } while (!tables.isAfterLast());
        }
        tables.close();
        if (isEmpty) {
            // The action is ServicePostponed's class name, and the abort value goes under its
            // action extra; this fires on every call while no group table exists, not only when
            // the last one goes away.
            context.sendBroadcast(new Intent(ServicePostponed.class.getName()).putExtra(ServicePostponed.postponedActionExtra, ServicePostponed.postponedAbortExtra));
        }
    }

    /**
     * Returns at most min(limit, 3) due rows, earliest publishTime first, each as a map of its
     * five columns, and deletes them from the queue. Unlike getPosts, it does not check that the
     * table exists, so the caller must know that it does.
     */
    public final ArrayList takeDuePosts(String ownerId, String destId, int limit) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HashMap> posts = new ArrayList<>();
        Calendar tomorrowDate = Calendar.getInstance();
        // Day + 1 at 00:00:00 is tomorrow's local midnight, and Calendar rolls over month and year
        // (31 Dec gives 1 Jan). Milliseconds keep their current value, and the division by 1000
        // discards them.
        tomorrowDate.set(tomorrowDate.get(Calendar.YEAR), tomorrowDate.get(Calendar.MONTH), tomorrowDate.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        String tomorrowStamp = String.valueOf(tomorrowDate.getTimeInMillis() / 1000);
        String limitedTo;
        // E.g. limit 5 becomes "3" and limit 2 stays "2"; a limit of 0 makes the query return no
        // rows.
        if (limit > 3) {
            limitedTo = "3";
        } else {
            limitedTo = String.valueOf(limit);
        }
        Cursor itemDetails = db.query("group" + ownerId + "_" + destId, new String[]{"groupIdSource", "postIdSource", "postText", "pollNewCreate", "publishTime"}, "publishTime < ?", new String[]{tomorrowStamp}, null, null, "publishTime", limitedTo);
        if (itemDetails.moveToFirst()) {
            do {
                HashMap<String, String> node = new HashMap<>();
                node.put("groupIdSource", itemDetails.getString(itemDetails.getColumnIndex("groupIdSource")));
                node.put("postIdSource", itemDetails.getString(itemDetails.getColumnIndex("postIdSource")));
                node.put("postText", itemDetails.getString(itemDetails.getColumnIndex("postText")));
                node.put("pollNewCreate", itemDetails.getString(itemDetails.getColumnIndex("pollNewCreate")));
                node.put("publishTime", itemDetails.getString(itemDetails.getColumnIndex("publishTime")));
                posts.add(node);
                // Deletes by the row's source post id, then runs the empty check after each
                // deletion, so the table is dropped as soon as its last queued row is taken.
                db.delete("group" + ownerId + "_" + destId, "postIdSource= ?", new String[]{itemDetails.getString(itemDetails.getColumnIndex("postIdSource"))});
                this.dropGroupTableIfEmpty(db, ownerId, destId);
            } while (itemDetails.moveToNext());
        }
        itemDetails.close();
        db.close();
        return posts;
    }

    /**
     * Returns every row of the pair's table, ordered by publishTime, without deleting any; if the
     * table does not exist, it returns an empty list.
     */
    public final ArrayList getPosts(String ownerId, String destId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HashMap> posts = new ArrayList<>();
        // Looks the name up in sqlite_master first, so a missing table yields an empty result
        // instead of a failed query.
        Cursor checkTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'group" + ownerId + "_" + destId + "'", null);
        if (checkTable.moveToFirst()) {
            Cursor itemDetails = db.query("group" + ownerId + "_" + destId, new String[]{"groupIdSource", "postIdSource", "postText", "pollNewCreate", "publishTime"}, null, null, null, null, "publishTime");
            if (itemDetails.moveToFirst()) {
                do {
                    HashMap<String, String> node = new HashMap<>();
                    node.put("groupIdSource", itemDetails.getString(itemDetails.getColumnIndex("groupIdSource")));
                    node.put("postIdSource", itemDetails.getString(itemDetails.getColumnIndex("postIdSource")));
                    node.put("postText", itemDetails.getString(itemDetails.getColumnIndex("postText")));
                    node.put("pollNewCreate", itemDetails.getString(itemDetails.getColumnIndex("pollNewCreate")));
                    node.put("publishTime", itemDetails.getString(itemDetails.getColumnIndex("publishTime")));
                    posts.add(node);
                }
                while (itemDetails.moveToNext());
            }
            itemDetails.close();
        }
        checkTable.close();
        db.close();
        return posts;
    }

    /**
     * Lists one owner's destination ids by stripping the prefix from matching table names; e.g.
     * group12_345 gives "345". The order follows what sqlite_master returns.
     */
    public final ArrayList getGroupIds(String ownerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<String> groupIds = new ArrayList<>();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (tables.moveToFirst()) {
            do {
                String tableName = tables.getString(tables.getColumnIndex("name"));
                if (tableName.matches("group" + ownerId + "_\\d+")) {
                    // replaceAll treats the prefix as a regex and removes every occurrence of it,
                    // not only the leading one.
                    groupIds.add(tableName.replaceAll("group" + ownerId + "_", ""));
                }
                tables.moveToNext();
            } while (!tables.isAfterLast());
        }
        tables.close();
        db.close();
        return groupIds;
    }

    /**
     * Counts rows by stepping a cursor over the whole table, and returns 0 when the table does not
     * exist.
     */
    public static int countGroupRows(SQLiteDatabase db, String ownerId, String destId) {
        int count = 0;
        Cursor checkTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'group" + ownerId + "_" + destId + "'", null);
        if (checkTable.moveToFirst()) {
            Cursor rows = db.query("group" + ownerId + "_" + destId, null, null, null, null, null, null);
            if (rows.moveToFirst()) {
                do {
                    ++count;
                }
                while (rows.moveToNext());
            }
            rows.close();
        }
        checkTable.close();
        return count;
    }

    /**
     * Counts rows whose publishTime falls in the local calendar day that contains timestamp (Unix
     * seconds). An empty timestamp means today, and a non-numeric one makes Long.valueOf throw
     * NumberFormatException.
     */
    public static int countPostsOnDay(SQLiteDatabase db, String ownerId, String destId, String timestamp) {
        Calendar startTime;
        Calendar endTime;
        Calendar inputDate = Calendar.getInstance();
        if (!timestamp.isEmpty()) {
            // Seconds are multiplied by 1000 because Calendar works in milliseconds.
            inputDate.setTimeInMillis(Long.valueOf(timestamp) * 1000);
        }
        int year = inputDate.get(Calendar.YEAR);
        int month = inputDate.get(Calendar.MONTH);
        int day = inputDate.get(Calendar.DAY_OF_MONTH);
        startTime = Calendar.getInstance();
        // Resets to that day's midnight. The next bound uses day + 1, which Calendar rolls into
        // the next month or year when needed.
        startTime.set(year, month, day, 0, 0, 0);
        endTime = Calendar.getInstance();
        endTime.set(year, month, day + 1, 0, 0, 0);
        // Both bounds are exclusive, so a post stamped exactly at that day's midnight is not
        // counted.
        String dayStartStamp = String.valueOf(startTime.getTimeInMillis() / 1000);
        String dayEndStamp = String.valueOf(endTime.getTimeInMillis() / 1000);
        int count = 0;
        Cursor checkTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'group" + ownerId + "_" + destId + "'", null);
        if (checkTable.moveToFirst()) {
            Cursor rows = db.query("group" + ownerId + "_" + destId, null, "publishTime > ? AND publishTime < ?", new String[]{dayStartStamp, dayEndStamp}, null, null, null);
            if (rows.moveToFirst()) {
                do {
                    ++count;
                }
                while (rows.moveToNext());
            }
            rows.close();
        }
        checkTable.close();
        return count;
    }


    /**
     * Left empty because tables are created lazily for each owner and destination, so a fresh
     * database starts with none.
     */
    public final void onCreate(SQLiteDatabase db) {
    }

    /**
     * Does nothing, so existing tables are kept as they are when the version changes.
     */
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
