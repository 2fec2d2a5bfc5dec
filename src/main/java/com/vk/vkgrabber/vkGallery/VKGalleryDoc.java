/*
 * Lets the user choose documents to attach. On start it loads the user's own documents, up to 100.
 * Typing restarts a 1.5-second timer, and when the timer fires it either searches, reloads the
 * user's own documents or shows a hint, depending on the text. Both request handlers feed
 * parseDocs, which appends rows to docItems, the same list that DocsAdapter displays, so the list
 * is cleared in place and never replaced. Each row starts with choice "0", and the add button
 * returns the rows whose choice is "1".
 */
package com.vk.vkgrabber.vkGallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vk.api.AccountUtils;
import com.vk.api.ErrorLogger;
import com.vk.api.ApiRequest;
import com.vk.api.docs.DocsGet;
import com.vk.api.docs.DocsSearch;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.DocsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKGalleryDoc extends Activity implements View.OnClickListener {

    public static String attachVideoKey = "arrAttachVideo";
    public static String ownerIdKey = "ownerId";
    public static String docIdKey = "docId";
    public static String titleKey = "title";
    public static String extKey = "ext";
    public static String sizeKey = "size";
    public static String docAttachKey = "docAttach";
    public static String choiceKey = "choice";

    private EditText searchField;
    private ProgressBar progressBar;
    private RecyclerView docRecycler;

    private ArrayList<HashMap<String, String>> docItems = new ArrayList<>();

    public void noOp() {}

    // Delays the search until typing pauses
    private class SearchDelayTimer extends CountDownTimer {
        public void noOp() {}


        SearchDelayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            // Whitespace is removed before counting. Example: "a b" counts 2 and shows the hint,
            // while "abc" searches. A field of only spaces is not empty, so it also shows the
            // hint.
            if (searchField.getText().toString().replaceAll("\\s", "").length() > 2) {
                docItems.clear();
                // The adapter is told right after clearing, so old rows vanish before the new
                // request fills the list.
                docRecycler.getAdapter().notifyDataSetChanged();
                new DocSearchHandler();
            } else if (searchField.getText().toString().isEmpty()) {
                docItems.clear();
                docRecycler.getAdapter().notifyDataSetChanged();
                new DocLoadHandler();
            } else
                Toast.makeText(VKGalleryDoc.this, R.string.galleryVKDocFindErr, Toast.LENGTH_SHORT).show();
        }

        void restart() {
            // Cancelling first makes every keystroke start the full 1500 ms wait again. Ticks do
            // nothing.
            this.cancel();
            this.start();
        }
    }

    private class SearchTextWatcher implements TextWatcher {
        public void noOp() {}


        /**
         * A single timer per watcher means rapid edits lead to only one request.
         */
        private SearchDelayTimer delayTimer = new SearchDelayTimer(1500, 500);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            delayTimer.restart();
        }
    }

    private void parseDocs(JSONObject response) {
        try {
            JSONObject responseObject = response.getJSONObject("response");
            JSONArray itemsArray = responseObject.getJSONArray("items");

            for (int i = 0; i < itemsArray.length(); i++) {
                // videoId holds the document's id field.
                String ownerId, videoId, title = "", ext = "", size = "";

                JSONObject rowObject = itemsArray.getJSONObject(i);
                ownerId = rowObject.getString("owner_id");
                videoId = rowObject.getString("id");

                if (rowObject.has("title"))
                    title = rowObject.getString("title");
                if (rowObject.has("ext"))
                    ext = rowObject.getString("ext");
                if (rowObject.has("size"))
                    size = rowObject.getString("size");

                HashMap<String, String> rowContent = new HashMap<>();
                rowContent.put(ownerIdKey, ownerId);
                rowContent.put(docIdKey, videoId);
                rowContent.put(titleKey, title);
                rowContent.put(extKey, ext);
                rowContent.put(sizeKey, size);
                // Every row starts unchosen. The add button later looks for "1".
                rowContent.put(choiceKey, "0");

                docItems.add(rowContent);
            }

            docRecycler.getAdapter().notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);

        } catch (JSONException e) {
            ErrorLogger.log(ErrorLogger.VK_GALLERY_DOC, e.toString(), response.toString());
        }
    }

    private class DocSearchHandler implements ApiRequest.ApiCallback {
        @Override
        public void noOp() {}


        DocSearchHandler(){
            progressBar.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put(DocsSearch.QUERY, searchField.getText().toString());
            // The search returns at most 100 documents.
            params.put(DocsSearch.COUNT, "100");

            new ApiRequest(VKGalleryDoc.this).request(this, DocsSearch.METHOD, params);
        }

        @Override
        public void onResponse(JSONObject response) {parseDocs(response);
        }

        @Override
        public void onError(JSONObject errMsg, int errNum, String errType, String reqUrl) {}
    }

    private class DocLoadHandler implements ApiRequest.ApiCallback {
        @Override
        public void noOp() {}


        DocLoadHandler(){
            progressBar.setVisibility(View.VISIBLE);

            HashMap<String, String> params = new HashMap<>();
            // The own-documents list always uses the signed-in user's ID.
            params.put(DocsGet.OWNER_ID, AccountUtils.getUserId(VKGalleryDoc.this));
            params.put(DocsGet.COUNT, "100");

            new ApiRequest(VKGalleryDoc.this).request(this, DocsGet.METHOD, params);
        }

        @Override
        public void onResponse(JSONObject response) {parseDocs(response);
        }

        @Override
        public void onError(JSONObject errMsg, int errNum, String errType, String reqUrl) {}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_vkGalleryDocAdd:
                ArrayList<HashMap<String, String>> chosenItems = new ArrayList<>();
                for (int i=0; i<docItems.size(); i++) {
                    HashMap<String, String> workMap = docItems.get(i);
                    if (workMap.get(choiceKey).equals("1")) {
                        // Builds the attachment ID from owner and document IDs. Example: owner 42
                        // and ID 7 give "doc42_7".
                        String docId = "doc" + docItems.get(i).get(ownerIdKey) +
                                "_" + docItems.get(i).get(docIdKey);
                        // The ID is written into the same map that docItems holds, so the row
                        // itself is changed.
                        workMap.put(docAttachKey, docId);
                        chosenItems.add(workMap);
                    }
                }

                // With nothing chosen, no result is set, so the caller gets the default cancelled
                // result.
                if (!chosenItems.isEmpty()) {
                    Intent intent = new Intent().putExtra(attachVideoKey, chosenItems);
                    setResult(RESULT_OK, intent);
                }

                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_doc);

        searchField = (EditText) findViewById(R.id.et_vkGalleryDocSearch);
        progressBar = (ProgressBar) findViewById(R.id.pb_vkGalleryDocSearch);
        docRecycler = (RecyclerView) findViewById(R.id.rv_vkGalleryDoc);

        docRecycler.setLayoutManager(new LinearLayoutManager(this));
        docRecycler.setAdapter(new DocsAdapter(this, docItems));

        // Tints the spinner with the app colour.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);
        searchField.addTextChangedListener(new SearchTextWatcher());
        findViewById(R.id.tv_vkGalleryDocAdd).setOnClickListener(this);

        // The first load happens without typing, showing the user's own documents.
        new DocLoadHandler();
    }

}
