/*
 * Activity for picking documents. DocListRequest fetches the list, parseDocs turns each JSON item
 * into a map in docs, and VKGalleryDocAdapter shows that list. Each map carries a choice flag that
 * starts at "0". The add button collects the maps flagged "1", gives each an attachment string and
 * returns them to the caller under arrAttachVideoKey.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKGalleryDoc extends Activity implements View.OnClickListener {

    public static String docIdKey = "docId";
    public static String titleKey = "title";
    public static String extKey = "ext";
    public static String sizeKey = "size";
    static String ownerIdKey = "ownerId";
    public static String docAttachKey = "docAttach";
    public static String choiceKey = "choice";
    public static String arrAttachVideoKey = "arrAttachVideo";
    EditText searchField;
    ProgressBar progressBar;
    RecyclerView docList;
    ArrayList docs = new ArrayList();

    // разбираем ответ со списком документов
    void parseDocs(JSONObject response) {
        // Appends to docs without clearing it, so a caller that reloads must clear docs first or
        // entries repeat. owner_id and id are required; a missing one throws a JSONException,
        // which is logged below.
        try {
            JSONArray items = response.getJSONObject("response").getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                String title = "";
                String ext = "";
                String size = "0";
                JSONObject item = items.getJSONObject(index);
                String ownerId = item.getString("owner_id");
                String docId = item.getString("id");
                // Title, extension and size are optional; the first two become empty strings when
                // absent, and the size, which the list reads as a number, becomes "0".
                if (item.has("title")) {
                    title = item.getString("title");
                }
                if (item.has("ext")) {
                    ext = item.getString("ext");
                }
                if (item.has("size")) {
                    size = item.getString("size");
                }
                HashMap doc = new HashMap();
                doc.put(ownerIdKey, ownerId);
                doc.put(docIdKey, docId);
                doc.put(titleKey, title);
                doc.put(extKey, ext);
                doc.put(sizeKey, size);
                doc.put(choiceKey, "0");
                docs.add(doc);
            }
            // Reached only if every item parses. On a JSONException the items added so far stay in
            // docs, but the adapter is not notified and the progress bar stays visible.
            docList.getAdapter().notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagVkgd, e.toString(), response.toString());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_vkGalleryDocAdd) {
            ArrayList selected = new ArrayList();

            for (int index = 0; index < docs.size(); index++) {
                HashMap doc = (HashMap) docs.get(index);
                if (((String) doc.get(choiceKey)).equals("1")) {
                    // The attachment has the form "doc", owner id, underscore, document id: owner
                    // -5 with id 42 gives doc-5_42.
                    String attach = "doc" + (String) (((HashMap) docs.get(index)).get(ownerIdKey)) + "_" + (String) (((HashMap) docs.get(index)).get(docIdKey));
                    // The attachment string is also written into the map held in docs.
                    doc.put(docAttachKey, attach);
                    selected.add(doc);
                }
            }


            // With nothing selected no result is set, so the caller receives RESULT_CANCELED.
            if (!selected.isEmpty()) setResult(RESULT_OK, new Intent().putExtra(arrAttachVideoKey, selected));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_doc);
        searchField = (EditText) findViewById(R.id.et_vkGalleryDocSearch);
        progressBar = (ProgressBar) findViewById(R.id.pb_vkGalleryDocSearch);
        docList = (RecyclerView) findViewById(R.id.rv_vkGalleryDoc);
        docList.setLayoutManager(new LinearLayoutManager(this));
        docList.setAdapter(new VKGalleryDocAdapter(this, docs));
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);

        // поисковая строка
        searchField.addTextChangedListener(new DocSearchTextWatcher(this));

        // кнопка приклеплкния
        findViewById(R.id.tv_vkGalleryDocAdd).setOnClickListener(this);
        // The first load starts only after the adapter is attached, so parsed items have a list to
        // appear in.
        new DocListRequest(this);
    }
}
