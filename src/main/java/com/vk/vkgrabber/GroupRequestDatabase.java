/*
 * Keeps a list of user id strings for each group, in a separate SQLite table named "groupRequest_"
 * plus the group id, so group 123 uses groupRequest_123. The helper's onCreate makes nothing. Both
 * getRequests and addRequest therefore create the group's table on demand before they read or
 * write it.
 */
package com.vk.vkgrabber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public final class GroupRequestDatabase extends SQLiteOpenHelper {

    private Context context;

    public GroupRequestDatabase(Context context) {
        super(context, "groupRequest", null, 1);
        this.context = context;
    }

    /**
     * The group id is pasted into the table name, so it must form a valid SQL identifier; "if not
     * exists" makes repeated calls harmless.
     */
    private static void createTable(SQLiteDatabase sqLiteDatabase, String groupId) {
        String tableName = "groupRequest_" + groupId;
        String columns = "(_id integer primary key autoincrement,userIdRequest text)";
        sqLiteDatabase.execSQL("create table if not exists " + tableName + columns + ';');
    }

    /**
     * Returns every stored id in the order the unsorted query yields them, or an empty list for a
     * group never written to. The table has no uniqueness rule, so an id added twice comes back
     * twice.
     */
    public final ArrayList getRequests(String groupId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        createTable(sqLiteDatabase, groupId);
        ArrayList requests = new ArrayList<>();
        Cursor cr = sqLiteDatabase.query("groupRequest_" + groupId, new String[]{"userIdRequest"}, null, null, null, null, null);
        if (cr.moveToFirst()) {
            do {
                String userIdRequest = cr.getString(cr.getColumnIndex("userIdRequest"));
                requests.add(userIdRequest);
            } while (cr.moveToNext());
        }
        cr.close();
        return requests;
    }

    public final void addRequest(String groupId, String userId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        createTable(sqLiteDatabase, groupId);
        String tableName = "groupRequest_" + groupId;
        ContentValues cv = new ContentValues();
        cv.put("userIdRequest", userId);
        sqLiteDatabase.insert(tableName, null, cv);
        sqLiteDatabase.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

}
