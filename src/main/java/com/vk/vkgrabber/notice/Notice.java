/*
 * Shows per-group notification settings for suggested posts and group join requests as two sets of
 * check boxes. The boxes are backed by a preferences file named from the prefix and the group id
 * passed in the launch intent. On creation the activity loads the saved states into the boxes,
 * then attaches one listener per set; each listener writes the changed flag and adjusts which
 * child boxes are enabled. Toggling either master box also starts the matching background service,
 * in the foreground on newer Android versions. Auto-post and auto-approve options stay disabled
 * unless the application reports pro as enabled.
 */
package com.vk.vkgrabber.notice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.services.ServiceGroupRequest;
import com.vk.vkgrabber.services.ServiceSuggestedNews;

public class Notice extends Activity implements View.OnClickListener
{
	/**
	 * Each group gets its own preferences file; for example, group id 123 gives a file named
	 * notice_123.
	 */
	public static String prefsNamePrefix = "notice_";

	/**
	 * Preference keys for the suggested-post settings. Sound and vibration default to true when
	 * absent, and the rest default to false.
	 */
	public static String suggestedNoticeKey = "suggestedNotice";
	public static String suggestedSoundKey = "suggestedSound";
	public static String suggestedVibroKey = "suggestedVibro";
	public static String suggestedAutoPostKey = "suggestedAutoPost";
	public static String suggestedAutoPostSignersKey = "suggestedAutoPostSigners";

	/**
	 * Preference keys for the group-request settings, with the same defaults as the suggested-post
	 * set.
	 */
	public static String groupRequestsNoticeKey = "groupsRequestNotice";
	public static String groupRequestsSoundKey = "groupsRequestSound";
	public static String groupRequestsVibroKey = "groupsRequestVibro";
	public static String groupRequestsApproveKey = "groupsRequestApprove";

	private CheckBox suggestedNewsBox;
	private CheckBox suggestedSoundBox;
	private CheckBox suggestedVibroBox;
	private CheckBox suggestedAutoPostBox;
	private CheckBox suggestedAutoPostSignersBox;

	private CheckBox groupRequestsBox;
	private CheckBox groupRequestsSoundBox;
	private CheckBox groupRequestsVibroBox;
	private CheckBox groupRequestsApproveBox;

	private String groupId;
	private SharedPreferences prefs;

	private GeneralClass grabberApp;

	public void JloLLIaPa() {}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);

		groupId = getIntent().getStringExtra(GrabberConstants2.groupIdKey);

		grabberApp = (GeneralClass) getApplication();
		prefs = getSharedPreferences(prefsNamePrefix + groupId, MODE_PRIVATE);

		suggestedNewsBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedNews);
		suggestedSoundBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedSound);
		suggestedVibroBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedVibro);
		suggestedAutoPostBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedAutoPost);
		suggestedAutoPostSignersBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedAutoPostSigners);

		groupRequestsBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequests);
		groupRequestsSoundBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequestsSound);
		groupRequestsVibroBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequestsVibro);
		groupRequestsApproveBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequestsApprove);

		findViewById(R.id.iv_noticeBack).setOnClickListener(this);

		restoreCheckStates();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.iv_noticeBack:
				finish();
				break;
		}
	}

	/**
	 * Restores every box from the preferences before any listener is attached, so setting the
	 * restored states writes nothing and starts no service.
	 */
	private void restoreCheckStates()
	{
		if (prefs.getBoolean(suggestedNoticeKey, false))
		{
			suggestedNewsBox.setChecked(true);

			if (!grabberApp.isProEnabled())
				suggestedAutoPostBox.setEnabled(false);
		}
		else
		{
			// With notifications off, every child box is disabled. Its saved checked state is
			// still restored below, so it reappears when the master box is turned on.
			suggestedNewsBox.setChecked(false);
			suggestedSoundBox.setEnabled(false);
			suggestedVibroBox.setEnabled(false);
			suggestedAutoPostBox.setEnabled(false);
			suggestedAutoPostSignersBox.setEnabled(false);
		}

		suggestedSoundBox.setChecked(prefs.getBoolean(suggestedSoundKey, true));
		suggestedVibroBox.setChecked(prefs.getBoolean(suggestedVibroKey, true));
		suggestedAutoPostBox.setChecked(prefs.getBoolean(suggestedAutoPostKey, false));
		suggestedAutoPostSignersBox.setChecked(prefs.getBoolean(suggestedAutoPostSignersKey, false));
		// Signers is usable only when auto-post is both checked and enabled. With notifications on
		// but pro off, auto-post is disabled, so signers is disabled even if both are saved as
		// true.
		suggestedAutoPostSignersBox.setEnabled(suggestedAutoPostBox.isChecked() && suggestedAutoPostBox.isEnabled());

		// Master and child boxes share one listener, which tells them apart by view id.
		suggestedNewsBox.setOnCheckedChangeListener(suggestedListener);
		suggestedSoundBox.setOnCheckedChangeListener(suggestedListener);
		suggestedVibroBox.setOnCheckedChangeListener(suggestedListener);
		suggestedAutoPostBox.setOnCheckedChangeListener(suggestedListener);
		suggestedAutoPostSignersBox.setOnCheckedChangeListener(suggestedListener);

		if (prefs.getBoolean(groupRequestsNoticeKey, false))
		{
			groupRequestsBox.setChecked(true);

			if (!grabberApp.isProEnabled())
				groupRequestsApproveBox.setEnabled(false);
		}
		else
		{
			groupRequestsBox.setChecked(false);
			groupRequestsSoundBox.setEnabled(false);
			groupRequestsVibroBox.setEnabled(false);
			groupRequestsApproveBox.setEnabled(false);
		}

		groupRequestsSoundBox.setChecked(prefs.getBoolean(groupRequestsSoundKey, true));
		groupRequestsVibroBox.setChecked(prefs.getBoolean(groupRequestsVibroKey, true));
		groupRequestsApproveBox.setChecked(prefs.getBoolean(groupRequestsApproveKey, false));

		groupRequestsBox.setOnCheckedChangeListener(groupRequestListener);
		groupRequestsSoundBox.setOnCheckedChangeListener(groupRequestListener);
		groupRequestsVibroBox.setOnCheckedChangeListener(groupRequestListener);
		groupRequestsApproveBox.setOnCheckedChangeListener(groupRequestListener);
	}

	private CompoundButton.OnCheckedChangeListener suggestedListener = 
			new CompoundButton.OnCheckedChangeListener()
	{
		public void JloLLIaPa() {}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Each change opens its own editor and applies it once after the switch, so one check
			// change writes one flag.
			SharedPreferences.Editor editor = prefs.edit();

			switch (buttonView.getId())
			{
				case R.id.cb_noticeSuggestedNews:

					editor.putBoolean(suggestedNoticeKey, isChecked);
					suggestedSoundBox.setEnabled(isChecked);
					suggestedVibroBox.setEnabled(isChecked);
					// Auto-post requires both notifications on and pro. Signers then follows
					// whether auto-post ended up enabled.
					suggestedAutoPostBox.setEnabled(isChecked && grabberApp.isProEnabled());
					suggestedAutoPostSignersBox.setEnabled(isChecked && suggestedAutoPostBox.isEnabled());

					// Versions above N_MR1 are Android 8.0 and later, where background starts are
					// restricted, so the foreground variant is used there. The service is started
					// whether the box was checked or unchecked.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
						startForegroundService(new Intent(Notice.this, ServiceSuggestedNews.class));
					else
						startService(new Intent(Notice.this, ServiceSuggestedNews.class));

					break;

				case R.id.cb_noticeSuggestedSound:
					editor.putBoolean(suggestedSoundKey, isChecked);
					break;

				case R.id.cb_noticeSuggestedVibro:
					editor.putBoolean(suggestedVibroKey, isChecked);
					break;

				case R.id.cb_noticeSuggestedAutoPost:
					editor.putBoolean(suggestedAutoPostKey, isChecked);
					// Only the auto-post box gates signers here. The user can toggle auto-post
					// only while it is enabled, which already implies notifications on and pro.
					suggestedAutoPostSignersBox.setEnabled(isChecked);
					break;

				case R.id.cb_noticeSuggestedAutoPostSigners:
					editor.putBoolean(suggestedAutoPostSignersKey, isChecked);
					break;
			}

			editor.apply();
		}
	};

	private CompoundButton.OnCheckedChangeListener groupRequestListener = 
			new CompoundButton.OnCheckedChangeListener()
	{
		public void JloLLIaPa() {}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			SharedPreferences.Editor editor = prefs.edit();

			switch (buttonView.getId())
			{
				case R.id.cb_noticeGroupRequests:

					editor.putBoolean(groupRequestsNoticeKey, isChecked);
					groupRequestsSoundBox.setEnabled(isChecked);
					groupRequestsVibroBox.setEnabled(isChecked);
					// Auto-approve needs notifications on and pro, while sound and vibration need
					// only notifications on.
					groupRequestsApproveBox.setEnabled(isChecked && grabberApp.isProEnabled());

					// Uses the same version split as the suggested-post listener, starting the
					// group-request service on every change of the master box.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
						startForegroundService(new Intent(Notice.this, ServiceGroupRequest.class));
					else
						startService(new Intent(Notice.this, ServiceGroupRequest.class));

					break;

				case R.id.cb_noticeGroupRequestsSound:

					editor.putBoolean(groupRequestsSoundKey, isChecked);
					break;

				case R.id.cb_noticeGroupRequestsVibro:

					editor.putBoolean(groupRequestsVibroKey, isChecked);
					break;

				case R.id.cb_noticeGroupRequestsApprove:

					editor.putBoolean(groupRequestsApproveKey, isChecked);
					break;
			}

			editor.apply();
		}
	};
}
