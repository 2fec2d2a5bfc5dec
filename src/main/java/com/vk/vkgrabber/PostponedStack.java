/*
 * Shows the postponed posts queued for one group (ownerId from the intent) and offers back, help
 * and a confirmed clear. The database is opened in onStart and closed in onStop, and refreshTitle
 * only reads it while it is open. A call that arrives while it is closed sets titlePending, and
 * the next onStart repeats the refresh. The title carries the row count from
 * AccountStore.countGroupRows; at zero, the list and clear button are hidden.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;

public class PostponedStack extends android.support.v4.app.FragmentActivity implements View.OnClickListener
{
    public float density;
    public String userId;
    public String ownerId;
    private SQLiteDatabase database;
    /**
     * Set when refreshTitle found the database closed; cleared on every refresh that runs.
     */
    private boolean titlePending;

    TextView titleView;
    RecyclerView list;
    ImageView clearButton;

    ArrayList items;

    public PostponedStack()
    {
        items=new ArrayList();
    }

    /**
     * Replaces everything from the first colon of the title with ": <count>". A title without a
     * colon is left unchanged. It reads the database, so after onStop it waits for the next
     * onStart.
     */
    public final void refreshTitle()
    {
        String title;
        String tag;

        if(!database.isOpen())
        {
            titlePending=true;
            return;
        }
        titlePending=false;
        title=titleView.getText().toString();
        tag=": "+ AccountStore.countGroupRows(database,userId,ownerId);

        // For example, a title "Queue: 5" with 3 rows becomes "Queue: 3".
        titleView.setText(title.replaceAll(":.*",tag));
        // Hides the list and clear button at zero; nothing here makes them visible again when the
        // count rises.
        if(AccountStore.countGroupRows(database,userId,ownerId)==0)
        {
            clearButton.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        AlertDialog.Builder builder;

        switch(v.getId())
        {
            case R.id.iv_postponedStackBack:
                finish();
            break;
            case R.id.iv_postponedStackClear:
                // The positive button hands the work to PostponedClearListener; the negative
                // button only dismisses the dialog.
                builder=new AlertDialog.Builder(this);

                builder.setTitle(R.string.tv_postponedStackClearTitle);
                builder.setMessage(R.string.tv_postponedStackClearMessage);

                builder.setPositiveButton(R.string.tv_postponedStackClearContinue,new PostponedClearListener(this));
                builder.setNegativeButton(R.string.tv_postponedStackClearCancel,null);

                builder.show();
            break;
            case R.id.iv_postponedStackHelp:
                intent=new Intent(this, Help.class);

                intent.putExtra(Help.typeExtra,getResources().getString(R.string.helpTypePostponedPublish));
                startActivity(intent);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postponed_stack);

        density=getResources().getDisplayMetrics().density;
        userId=AccountPrefs.getAccountId(this);
        ownerId=getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);

        titleView=(TextView)findViewById(R.id.tv_postponedStackTitle);
        list=(RecyclerView)findViewById(R.id.rv_postponedStack);
        clearButton=(ImageView)findViewById(R.id.iv_postponedStackClear);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new PostponedStackAdapter(this,items));

        findViewById(R.id.iv_postponedStackBack).setOnClickListener(this);
        findViewById(R.id.iv_postponedStackHelp).setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // The callback gets this activity, and the object itself is not stored here.
        new PostponedLoadCallback(this);
        HelpDialog.show(this,"postponedStack", true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A fresh readable database is opened on each start to match the close in onStop, and a
        // title refresh deferred while it was closed runs now.
        database=new AccountStore(this).getReadableDatabase();
        if(titlePending)
        {
            refreshTitle();
        }
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        database.close();
    }
}
