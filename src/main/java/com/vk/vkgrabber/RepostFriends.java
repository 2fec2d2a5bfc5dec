/*
 * Activity that sends a post, received as a serialized HashMap under postDataKey, to friends. A
 * ViewPager holds a dialog fragment and a friends list fragment, while the friends list,
 * messageInput and updateCount are public. Sending hands postData to RepostSender, shows a toast
 * and finishes.
 */
package com.vk.vkgrabber;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class RepostFriends extends android.support.v4.app.FragmentActivity implements View.OnClickListener {
	public ArrayList friends = new ArrayList();
	private HashMap postData;
	public static String postDataKey = "postData";
	
	public EditText messageInput;
	private TextView countLabel;
	
	public final void updateCount() {
		// Replaces every run of digits in the current label with the list size, so "Selected 0"
		// becomes "Selected 3" once three friends are in the list. Any other digits in the text
		// are overwritten as well.
		countLabel.setText(countLabel.getText().toString().replaceAll("\\d+", String.valueOf(friends.size())));
	}
	
	@Override
	public void onClick(View v) {
		// Only the send button registers this listener, so any click that reaches here sends the
		// post.
		new RepostSender(this, postData);
		Toast.makeText(this, R.string.dialogRepostSend, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repost_friends);
		
		postData = (HashMap) getIntent().getSerializableExtra(postDataKey);
		
		messageInput = (EditText) findViewById(R.id.et_repostFriendsMessage);
		countLabel = (TextView) findViewById(R.id.tv_repostFriendsCount);
		
		ViewPager pager = (ViewPager) findViewById(R.id.vp_repostFriends);
		ArrayList pagerList = new ArrayList<>();
		pagerList.add(new RepostFriendsDialogFragment());
		pagerList.add(new RepostFriendsListFragment());
		pager.setAdapter(new RepostFriendsPagerAdapter(this, getSupportFragmentManager(), pagerList));
		
		PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.pts_repostFriends);
		strip.setTextColor(Color.WHITE);
		strip.setTabIndicatorColor(Color.WHITE);
		
		// Fills the message box with the post's text. If the intent carried no postData, postData
		// is null and this line throws.
		messageInput.setText((String) postData.get(WallPostParser.text));
		
		findViewById(R.id.tv_repostFriendsSend).setOnClickListener(this);
	}
}
