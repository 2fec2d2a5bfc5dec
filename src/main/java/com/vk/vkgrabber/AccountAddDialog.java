/*
 * Shows a full-screen dialog that lists accounts from a shared list and lets the user add another
 * one. onCreateView binds the views, hands the list to an AccountAdapter, empties the audio cache
 * folder and starts an AccountPhotoRequest for this dialog. The add button opens
 * LoginActivityAccountAdd for a result, and a successful result starts another
 * AccountPhotoRequest. Adding requires hasSession() to be true and fewer than 5 stored account
 * ids.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.io.File;
import java.util.ArrayList;

public class AccountAddDialog extends DialogFragment implements View.OnClickListener {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView addButton;
    private TextView countView;
    Context context;
    /**
     * The same list object is handed to AccountAdapter, so whatever fills it changes both the rows
     * shown and the number that updateCount writes.
     */
    public ArrayList accounts = new ArrayList();

    /**
     * Replaces every run of digits in the current label with the list size, so "Accounts: 2"
     * becomes "Accounts: 3" for three entries. The label should therefore hold a single number,
     * and countView must already be bound by onCreateView.
     */
    public final void updateCount() {
        countView.setText(countView.getText().toString().replaceAll("\\d+", String.valueOf(accounts.size())));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) new AccountPhotoRequest(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_accountAdd) {
            if(android.support.a.a.a.hasSession()) {
                // Проверяем количество.
                if(AccountPrefs.getAccountIds(context).size() < 5) {
                    // The limit counts stored account ids, not the rows shown; with 5 ids a toast
                    // appears instead. onActivityResult does not check request code 0 and reacts
                    // to any OK result.
                    Intent addIntent = new Intent(context, LoginActivityAccountAdd.class);
                    startActivityForResult(addIntent, 0);
                } else {
                    Toast.makeText(context, R.string.accountAddErrorCount, Toast.LENGTH_SHORT).show();
                }
            } else {
                NeedProDialog.show(context, "needProAccountAdd");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_account_add, container);
        // Убираем заголовок.
        if(getDialog().getWindow() != null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        context = getActivity();
        recyclerView = (RecyclerView)view.findViewById(R.id.rv_accountAdd);
        countView = (TextView)view.findViewById(R.id.tv_accountAddCount);
        progressBar = (ProgressBar)view.findViewById(R.id.pb_accountAdd);
        addButton = (TextView)view.findViewById(R.id.tv_accountAdd);
        // Добавляем пометку pro.
        addButton.setText(Html.fromHtml(context.getResources().getString(R.string.tv_accountAdd) + " <font color=#009900>(pro)</font>"));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new AccountAdapter(context, this, accounts));
        addButton.setOnClickListener(this);
        // Удаляем кэш.
        File dir = new File(VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.audioCacheDir);
        // listFiles returns null when the folder is missing, hence the check. Only the folder's
        // direct entries are deleted.
        File[] files = dir.listFiles();
        if(files != null) {
            for(File f: files) f.delete();
        }
        new AccountPhotoRequest(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog().getWindow() != null) getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
