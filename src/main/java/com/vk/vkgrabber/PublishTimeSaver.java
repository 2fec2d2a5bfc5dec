/*
 * Stores, per account, lists of posting times for each weekday of each admin group, in a table
 * "times" + accountId with one row per groupIdAdmin and seven comma-separated day columns.
 * getTimes creates the table when missing and returns all seven lists keyed by column name.
 * saveTimes writes one day's list taken from a PostponedPublishDialog, either updating the group's
 * row or inserting one. dropAllTimes drops the current account's table. Because only getTimes
 * creates the table, it must run for an account before saveTimes.
 */
package com.vk.vkgrabber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class PublishTimeSaver extends SQLiteOpenHelper {
    public PublishTimeSaver(Context context) {
        // Database "postponedTimes" at version 1, with no schema set up in onCreate.
        super(context, "postponedTimes", null, 1);
    }

    public final void onCreate(SQLiteDatabase db) {
    }

    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens its own helper on the given context and drops only the table named "times" plus the
     * account id from AccountPrefs.getAccountId, leaving other accounts' tables in place.
     */
    public static void dropAllTimes(Context context) {
        PublishTimeSaver db = new PublishTimeSaver(context);
        SQLiteDatabase tdb = db.getWritableDatabase();
        Cursor tables = tdb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (tables.moveToFirst()) {
            String tableName;
            do {
                tableName = tables.getString(tables.getColumnIndex("name"));
                // String.matches compares the whole name, so e.g. times12 matches for account "12"
                // but times123 does not.
                if (tableName.matches("times" + AccountPrefs.getAccountId(context))) {
                    tdb.execSQL("DROP TABLE IF EXISTS " + tableName);
                }
                tables.moveToNext();
            } while (!tables.isAfterLast());
        }
        tables.close();
        tdb.close();
    }


    /**
     * accountId selects the table. groupId is matched against the row's groupIdAdmin column.
     */
    public final HashMap getTimes(String accountId, String groupId) {
        SQLiteDatabase tdb = this.getWritableDatabase();
        // Created on first use; day columns default to an empty string, which the isEmpty checks
        // below rely on.
        tdb.execSQL("create table if not exists times" + accountId + "(_id integer primary key autoincrement,"
                + "monTimes text default \"\","
                + "tueTimes text default \"\","
                + "webTimes text default \"\","
                + "thuTimes text default \"\","
                + "friTimes text default \"\","
                + "satTimes text default \"\","
                + "sunTimes text default \"\","
                + "groupIdAdmin text);");
        HashMap<String, ArrayList<String>> outTimes = new HashMap<>();
        ArrayList<String> inMon = new ArrayList<>();
        ArrayList<String> inTue = new ArrayList<>();
        ArrayList<String> inWeb = new ArrayList<>();
        ArrayList<String> inThu = new ArrayList<>();
        ArrayList<String> inFri = new ArrayList<>();
        ArrayList<String> inSat = new ArrayList<>();
        ArrayList<String> inSun = new ArrayList<>();
        // Only the first row is read if several rows share the group id.
        Cursor times = tdb.query("times" + accountId, new String[]{"monTimes", "tueTimes", "webTimes", "thuTimes", "friTimes", "satTimes", "sunTimes"}, "groupIdAdmin = ?", new String[]{groupId}, null, null, null);
        if (times.moveToFirst()) {
            String monT = times.getString(times.getColumnIndex("monTimes"));
            String tueT = times.getString(times.getColumnIndex("tueTimes"));
            String webT = times.getString(times.getColumnIndex("webTimes"));
            String thuT = times.getString(times.getColumnIndex("thuTimes"));
            String friT = times.getString(times.getColumnIndex("friTimes"));
            String satT = times.getString(times.getColumnIndex("satTimes"));
            String sunT = times.getString(times.getColumnIndex("sunTimes"));
            // Splitting "" would give one empty entry, so empty days are skipped; a stored "a,b,"
            // gives [a, b] because split drops the trailing piece.
            if (!monT.isEmpty()) {
                inMon.addAll(Arrays.asList(monT.split(",")));
            }
            if (!tueT.isEmpty()) {
                inTue.addAll(Arrays.asList(tueT.split(",")));
            }
            if (!webT.isEmpty()) {
                inWeb.addAll(Arrays.asList(webT.split(",")));
            }
            if (!thuT.isEmpty()) {
                inThu.addAll(Arrays.asList(thuT.split(",")));
            }
            if (!friT.isEmpty()) {
                inFri.addAll(Arrays.asList(friT.split(",")));
            }
            if (!satT.isEmpty()) {
                inSat.addAll(Arrays.asList(satT.split(",")));
            }
            if (!sunT.isEmpty()) {
                inSun.addAll(Arrays.asList(sunT.split(",")));
            }
        }
        // All seven keys are always present, with empty lists when the group has no row, so
        // callers never get null for a day.
        outTimes.put("monTimes", inMon);
        outTimes.put("tueTimes", inTue);
        outTimes.put("webTimes", inWeb);
        outTimes.put("thuTimes", inThu);
        outTimes.put("friTimes", inFri);
        outTimes.put("satTimes", inSat);
        outTimes.put("sunTimes", inSun);
        times.close();
        return outTimes;
    }

    /**
     * The "times" + accountId table must already exist; only getTimes creates it. Only the selected
     * day's column is written. On update the other days keep their values, and on insert they get
     * the "" default.
     */
    public final void saveTimes(String accountId, PostponedPublishDialog dialog) {
        ContentValues postTimes;
        String postTimeString;
        SQLiteDatabase tdb = this.getWritableDatabase();
        postTimes = new ContentValues();
        postTimeString = "";
        // Each time gets a trailing comma, the format getTimes splits; an empty list stores "",
        // which getTimes reads back as no times.
        for (String time:dialog.currentTimes()) {
            postTimeString = postTimeString + time + ",";
        }
        // groupIdAdmin is written on both the update and insert paths, so an inserted row can be
        // found again by it.
        postTimes.put("groupIdAdmin", dialog.selectedGroup);
        // mode follows Calendar.DAY_OF_WEEK numbering (1 = Sunday)
        switch (dialog.selectedMode) {
            // A mode outside 1 to 7 puts no day column, so an update only rewrites the group id,
            // and an insert creates a row with every day at its default.
            case 1:
                postTimes.put("sunTimes", postTimeString);
                break;
            case 2:
                postTimes.put("monTimes", postTimeString);
                break;
            case 3:
                postTimes.put("tueTimes", postTimeString);
                break;
            case 4:
                postTimes.put("webTimes", postTimeString);
                break;
            case 5:
                postTimes.put("thuTimes", postTimeString);
                break;
            case 6:
                postTimes.put("friTimes", postTimeString);
                break;
            case 7:
                postTimes.put("satTimes", postTimeString);
        }
        // Update or insert, keyed on the group: existing rows with that group id are all updated,
        // otherwise one new row is inserted.
        Cursor times = tdb.query("times" + accountId, null, "groupIdAdmin = ?", new String[]{dialog.selectedGroup}, null, null, null);
        if (times.moveToFirst()) {
            tdb.update("times" + accountId, postTimes, "groupIdAdmin = ?", new String[]{dialog.selectedGroup});
        } else {
            tdb.insert("times" + accountId, null, postTimes);
        }
        times.close();
        tdb.close();
    }
}
