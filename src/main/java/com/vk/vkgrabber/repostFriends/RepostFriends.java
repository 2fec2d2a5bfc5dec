/*
 * Shows a screen for reposting a post to chosen friends. onCreate reads the post data map from the
 * launching intent, fills the message field from it, and sets up a two-tab pager with a friends
 * tab and a repost-options tab. The selected ids live in the public friendIds list, and
 * updateCount writes their number into the counter label. Tapping send starts a RepostTask with
 * the post data, shows a toast and closes the screen.
 */
package com.vk.vkgrabber.repostFriends;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.g;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.TabPagerAdapter;
import com.vk.vkgrabber.constants.Keys;

import java.util.ArrayList;
import java.util.HashMap;

public class RepostFriends extends g implements View.OnClickListener {

    private TextView countView;
    public EditText messageEdit;
    /**
     * Список выбранных друзей
     */
    public ArrayList<String> friendIds = new ArrayList<>();

    private HashMap<String, Object> postData;
    public static String postDataKey = "postData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repost_friends);

        // The intent must carry the map under postDataKey. If it is absent, postData is null and
        // the get call further down throws.
        postData = (HashMap) getIntent().getSerializableExtra(postDataKey);
        messageEdit = ((EditText) findViewById(R.id.et_repostFriendsMessage));
        countView = ((TextView) findViewById(R.id.tv_repostFriendsCount));
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_repostFriends);
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Tab order follows list order: friends first, options second.
        fragments.add(new FriendsFragment());
        fragments.add(new RepostOptionsFragment());
        TabPagerAdapter adapter = new TabPagerAdapter(RepostFriends.this, f(), fragments);
        viewPager.setAdapter(adapter);
        PagerTabStrip strip = (PagerTabStrip)findViewById(R.id.pts_repostFriends);
        strip.setTextColor(Color.WHITE);
        strip.setTabIndicatorColor(Color.WHITE);
        messageEdit.setText((String)postData.get(Keys.messageKey));
        findViewById(R.id.tv_repostFriendsSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        sendRepost();
    }

    /**
     * Отправка репоста
     */
    private void sendRepost() {
        // The task is created and not kept. finish() runs straight after, without waiting for it.
        new RepostTask(this, postData);
        Toast.makeText(this, R.string.dialogRepostSend, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Обновление счётчика выбранных юзеров
     */
    public void updateCount() {
        // Replaces every run of digits in the current label with the list size. For example,
        // "Selected: 0" with three ids becomes "Selected: 3". A label with no digits stays
        // unchanged.
        countView.setText(countView.getText().toString().replaceAll("\\d+", String.valueOf(friendIds.size())));
    }

    @Override
    public void JloLLIaPa() {

    }
}
