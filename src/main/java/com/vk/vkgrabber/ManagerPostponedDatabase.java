/*
 * Stores one settings row per admin group and converts between that row and the ManagerPostponed
 * screen. The rows live in a separate SQLite table for each account, named "manager" plus the
 * account id. loadSettings creates the table if needed and returns a map of strings and time
 * lists, with defaults when no row exists. saveSettings reads the screen's views and updates or
 * inserts the row, but it does not create the table, so loadSettings must have run for that
 * account first. Time lists are kept as comma-joined text and flags as "1" or "0".
 */
package com.vk.vkgrabber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class ManagerPostponedDatabase extends SQLiteOpenHelper {

    public ManagerPostponedDatabase(Context context) {
        // onCreate and onUpgrade do nothing; each account's table is made inside loadSettings.
        super(context, "managerPostponed", null, 1);
    }

    public final HashMap loadSettings(String accountId, String groupId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The six wtMark columns are created here and written by saveSettings, but loadSettings
        // never reads them back.
        sqLiteDatabase.execSQL(
                "create table if not exists manager" + accountId + "("
                        + "_id integer primary key autoincrement,"
                        + "groupIdAdmin text,"
                        + "taskName text,"
                        + "monTime text,"
                        + "tueTime text,"
                        + "webTime text,"
                        + "thuTime text,"
                        + "friTime text,"
                        + "satTime text,"
                        + "sunTime text,"
                        + "textReplaceFull text,"
                        + "signStart text,"
                        + "signEnd text,"
                        + "linkRemove text,"
                        + "hashtagRemove text,"
                        + "wtMarkSrc text,"
                        + "wtMarkGravity text,"
                        + "wtMarkSize text,"
                        + "wtMarkAlpha text,"
                        + "wtMarkMargin text,"
                        + "wtMarkRotate text);"
        );
        // Untyped map keyed by column name: the seven time keys hold ArrayLists of strings, and
        // every other key holds a String.
        HashMap data = new HashMap<>();
        // These are the values returned when no row matches: empty text, both removal flags "1"
        // and empty time lists.
        String taskName = "", textReplaceFull = "", signStart = "", signEnd = "";
        String linkRemove = "1", hashtagRemove = "1";
        ArrayList monTime = new ArrayList<>(), tueTime = new ArrayList<>(), webTime = new ArrayList<>();
        ArrayList thuTime = new ArrayList<>(), friTime = new ArrayList<>();
        ArrayList satTime = new ArrayList<>(), sunTime = new ArrayList<>();
        Cursor managerCursor = sqLiteDatabase.query(
                "manager" + accountId,
                new String[]{
                        "taskName", "monTime", "tueTime", "webTime", "thuTime", "friTime", "satTime", "sunTime", "textReplaceFull", "signStart", "signEnd", "linkRemove", "hashtagRemove"},
                "groupIdAdmin = ?",
                new String[]{groupId}, null, null, null
        );
        // Only the first matching row is read; saveSettings keeps a single row per group by
        // updating an existing one.
        if (managerCursor.moveToFirst()) {
            taskName = managerCursor.getString(managerCursor.getColumnIndex("taskName"));
            textReplaceFull = managerCursor.getString(managerCursor.getColumnIndex("textReplaceFull"));
            signStart = managerCursor.getString(managerCursor.getColumnIndex("signStart"));
            signEnd = managerCursor.getString(managerCursor.getColumnIndex("signEnd"));
            linkRemove = managerCursor.getString(managerCursor.getColumnIndex("linkRemove"));
            hashtagRemove = managerCursor.getString(managerCursor.getColumnIndex("hashtagRemove"));
            String monTimeData = managerCursor.getString(managerCursor.getColumnIndex("monTime"));
            String tueTimeData = managerCursor.getString(managerCursor.getColumnIndex("tueTime"));
            String webTimeData = managerCursor.getString(managerCursor.getColumnIndex("webTime"));
            String thuTimeData = managerCursor.getString(managerCursor.getColumnIndex("thuTime"));
            String friTimeData = managerCursor.getString(managerCursor.getColumnIndex("friTime"));
            String satTimeData = managerCursor.getString(managerCursor.getColumnIndex("satTime"));
            String sunTimeData = managerCursor.getString(managerCursor.getColumnIndex("sunTime"));
            // Saved lists end with a comma: "09:00,12:30," splits into [09:00, 12:30] because
            // split drops trailing empty strings. An empty column is skipped, since splitting ""
            // would yield one empty entry.
            if (!monTimeData.isEmpty()) {
                monTime.addAll(Arrays.asList(monTimeData.split(",")));
            }
            if (!tueTimeData.isEmpty()) {
                tueTime.addAll(Arrays.asList(tueTimeData.split(",")));
            }
            if (!webTimeData.isEmpty()) {
                webTime.addAll(Arrays.asList(webTimeData.split(",")));
            }
            if (!thuTimeData.isEmpty()) {
                thuTime.addAll(Arrays.asList(thuTimeData.split(",")));
            }
            if (!friTimeData.isEmpty()) {
                friTime.addAll(Arrays.asList(friTimeData.split(",")));
            }
            if (!satTimeData.isEmpty()) {
                satTime.addAll(Arrays.asList(satTimeData.split(",")));
            }
            if (!sunTimeData.isEmpty()) {
                sunTime.addAll(Arrays.asList(sunTimeData.split(",")));
            }
        }
        data.put("taskName", taskName);
        data.put("monTime", monTime);
        data.put("tueTime", tueTime);
        data.put("webTime", webTime);
        data.put("thuTime", thuTime);
        data.put("friTime", friTime);
        data.put("satTime", satTime);
        data.put("sunTime", sunTime);
        data.put("textReplaceFull", textReplaceFull);
        data.put("signStart", signStart);
        data.put("signEnd", signEnd);
        data.put("linkRemove", linkRemove);
        data.put("hashtagRemove", hashtagRemove);
        managerCursor.close();
        return data;
    }

    /**
     * Takes every value straight from the screen's views and time lists, so it saves whatever they
     * show at the moment of the call.
     */
    public final void saveSettings(ManagerPostponed managerPostponed, String accountId, String groupId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        String monTime = "", tueTime = "", webTime = "", thuTime = "", friTime = "", satTime = "", sunTime = "";
        // Each time gets a trailing comma, so [09:00, 12:30] becomes "09:00,12:30,". An empty list
        // stays "", which loadSettings reads back as an empty list.
        for (String mon : managerPostponed.monTimes) {
            monTime = monTime + mon + ',';
        }
        for (String tue : managerPostponed.tueTimes) {
            tueTime = tueTime + tue + ',';
        }
        for (String web : managerPostponed.webTimes) {
            webTime = webTime + web + ',';
        }
        for (String thu : managerPostponed.thuTimes) {
            thuTime = thuTime + thu + ',';
        }
        for (String fri : managerPostponed.friTimes) {
            friTime = friTime + fri + ',';
        }
        for (String sat : managerPostponed.satTimes) {
            satTime = satTime + sat + ',';
        }
        for (String sun : managerPostponed.sunTimes) {
            sunTime = sunTime + sun + ',';
        }
        cv.put("groupIdAdmin", groupId);
        cv.put("taskName", managerPostponed.feedsNameView.getText().toString());
        cv.put("monTime", monTime);
        cv.put("tueTime", tueTime);
        cv.put("webTime", webTime);
        cv.put("thuTime", thuTime);
        cv.put("friTime", friTime);
        cv.put("satTime", satTime);
        cv.put("sunTime", sunTime);
        cv.put("textReplaceFull", managerPostponed.textReplaceView.getText().toString());
        cv.put("signStart", managerPostponed.signStartView.getText().toString());
        cv.put("signEnd", managerPostponed.signEndView.getText().toString());
        // The booleans are bound as 1 or 0 and land in the text column as "1" or "0", the same
        // form as the "1" default in loadSettings.
        cv.put("linkRemove", managerPostponed.linkRemoveBox.isChecked());
        cv.put("hashtagRemove", managerPostponed.hashtagRemoveBox.isChecked());
        // The watermark columns are reset to empty text on every save.
        cv.put("wtMarkSrc", "");
        cv.put("wtMarkGravity", "");
        cv.put("wtMarkSize", "");
        cv.put("wtMarkAlpha", "");
        cv.put("wtMarkMargin", "");
        cv.put("wtMarkRotate", "");
        // Update-or-insert keyed on groupIdAdmin: an existing row is overwritten in place,
        // otherwise a new one is added.
        Cursor existing = sqLiteDatabase.query("manager" + accountId, null, "groupIdAdmin = ?", new String[]{groupId}, null, null, null);
        if (existing.moveToFirst()) {
            sqLiteDatabase.update("manager" + accountId, cv, "groupIdAdmin = ?", new String[]{groupId});
        } else {
            sqLiteDatabase.insert("manager" + accountId, null, cv);
        }
        existing.close();
        // Unlike loadSettings, this closes the database after writing.
        sqLiteDatabase.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

}
