/*
 * Records, for each owner, which admin groups a source post was republished to, in a table "mark_"
 * + ownerId with one row per postIdSource. The group ids, admin post ids and publish times sit in
 * three parallel comma-terminated lists in that row, so the i-th entries of the lists belong
 * together. addMark appends one entry to each list or creates the row, removeMark deletes the
 * first entry whose group matches and deletes the row once none remain, and getMarks splits the
 * lists back into one map per entry. addMark and getMarks create the table if needed, but
 * removeMark expects it to exist.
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

public final class FaveDatabase extends SQLiteOpenHelper {
    private Context context;

    public FaveDatabase(Context context) {
        // Database "mark" at version 1; tables come only from createMarkTable, not from onCreate.
        super(context, "mark", null, 1);
        this.context = context;
    }

    /**
     * Adding the same group twice for one post gives two separate entries, because nothing checks
     * for an existing match.
     */
    public final void addMark(String groupIdAdmin, String ownerId, String postIdSource, String postIdAdmin, String publishTime) {
        ContentValues cv;
        SQLiteDatabase db = this.getWritableDatabase();
        FaveDatabase.createMarkTable(db, ownerId);
        cv = new ContentValues();
        Cursor c = db.query("mark_" + ownerId, new String[]{"groupIdAdmin", "postIdAdmin", "publishTime"}, "postIdSource = ?", new String[]{postIdSource}, null, null, null);
        if (c.moveToFirst()) {
            // Each stored list already ends in ",", so appending the value plus a comma keeps the
            // format; e.g. stored "5," and group "7" become "5,7,".
            groupIdAdmin = c.getString(c.getColumnIndex("groupIdAdmin")) + groupIdAdmin + ",";
            postIdAdmin = c.getString(c.getColumnIndex("postIdAdmin")) + postIdAdmin + ",";
            publishTime = c.getString(c.getColumnIndex("publishTime")) + publishTime + ",";
            cv.put("groupIdAdmin", groupIdAdmin);
            cv.put("postIdAdmin", postIdAdmin);
            cv.put("publishTime", publishTime);
            db.update("mark_" + ownerId, cv, "postIdSource = ?", new String[]{postIdSource});
        } else {
            cv.put("postIdSource", postIdSource);
            cv.put("groupIdAdmin", groupIdAdmin + ",");
            cv.put("postIdAdmin", postIdAdmin + ",");
            cv.put("publishTime", publishTime + ",");
            long lastRow = db.insert("mark_" + ownerId, null, cv);
            // trim the table by dropping the row 250 ids behind the new one
            if (lastRow > 250) {
                String rowId = String.valueOf(lastRow - 250);
                db.delete("mark_" + ownerId, "_id=?", new String[]{rowId});
            }
        }
        c.close();
        db.close();
    }

    /**
     * If no row exists for postIdSource, nothing changes. Since the table is not created first, a
     * missing table makes the query throw.
     */
    public final void removeMark(String groupIdAdmin, String ownerId, String postIdSource) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query("mark_" + ownerId, new String[]{"groupIdAdmin", "postIdAdmin", "publishTime"}, "postIdSource = ?", new String[]{postIdSource}, null, null, null);
        if (c.moveToFirst()) {
            // split(",") drops the trailing empty piece, so "5,7," yields [5, 7].
            ArrayList<String> groups = new ArrayList<>(Arrays.asList(c.getString(c.getColumnIndex("groupIdAdmin")).split(",")));
            ArrayList<String> posts = new ArrayList<>(Arrays.asList(c.getString(c.getColumnIndex("postIdAdmin")).split(",")));
            ArrayList<String> publish = new ArrayList<>(Arrays.asList(c.getString(c.getColumnIndex("publishTime")).split(",")));
            for (int i = 0; i < groups.size(); ++i) {
                if (groups.get(i).equals(groupIdAdmin)) {
                    // Removing the same index from all three lists keeps them aligned, and break
                    // stops after the first match, so a duplicate entry for that group survives.
                    groups.remove(i);
                    posts.remove(i);
                    publish.remove(i);
                    break;
                }
            }
            // If no entry matched, the lists are still non-empty and the row is rewritten
            // unchanged.
            if (!groups.isEmpty()) {
                // Rebuilt with a trailing comma after each entry, in the same format addMark
                // writes.
                String groupsLine = "";
                for (int i = 0; i < groups.size(); ++i) {
                    groupsLine = groupsLine + groups.get(i) + ",";
                }
                String postsLine = "";
                for (int i = 0; i < posts.size(); ++i) {
                    postsLine = postsLine + posts.get(i) + ",";
                }
                String publishLine = "";
                for (int i = 0; i < publish.size(); ++i) {
                    publishLine = publishLine + publish.get(i) + ",";
                }
                ContentValues cv = new ContentValues();
                cv.put("groupIdAdmin", groupsLine);
                cv.put("postIdAdmin", postsLine);
                cv.put("publishTime", publishLine);
                db.update("mark_" + ownerId, cv, "postIdSource = ?", new String[]{postIdSource});
            } else {
                // Once the last entry is gone, the whole row is deleted rather than left with
                // empty lists.
                db.delete("mark_" + ownerId, "postIdSource=?", new String[]{postIdSource});
            }
        }
        c.close();
        db.close();
    }


    public final void onCreate(SQLiteDatabase db) {
    }

    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Idempotent: "if not exists" lets both addMark and getMarks call it on every use.
     */
    private static void createMarkTable(SQLiteDatabase db, String ownerId) {
        db.execSQL("create table if not exists mark_" + ownerId + "(_id integer primary key autoincrement,postIdSource text,postIdAdmin text,groupIdAdmin text,publishTime text);");
    }

    /**
     * Returns one map per entry, pairing the i-th group, post id and publish time, or an empty
     * list when no row exists. It uses the caller's handle and leaves it open, and creates the
     * table first so a new owner gets an empty result instead of an error.
     */
    public static ArrayList getMarks(SQLiteDatabase db, String ownerId, String postIdSource) {
        FaveDatabase.createMarkTable(db, ownerId);
        ArrayList<HashMap> mark = new ArrayList<>();
        Cursor c = db.query("mark_" + ownerId, new String[]{"groupIdAdmin", "postIdAdmin", "publishTime"}, "postIdSource = ?", new String[] {postIdSource}, null, null, null);
        if (c.moveToFirst()) {
            String[] groups = c.getString(c.getColumnIndex("groupIdAdmin")).split(",");
            String[] posts = c.getString(c.getColumnIndex("postIdAdmin")).split(",");
            String[] publish = c.getString(c.getColumnIndex("publishTime")).split(",");
            for (int i = 0; i < groups.length; ++i) {
                HashMap<String, String> node = new HashMap<>();
                node.put("groupIdAdmin", groups[i]);
                node.put("postIdAdmin", posts[i]);
                node.put("publishTime", publish[i]);
                mark.add(node);
            }
        }
        c.close();
        return mark;
    }
}
