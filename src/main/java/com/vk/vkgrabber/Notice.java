/*
 * Shows and edits notification settings for one target, whose id arrives as an intent extra and
 * names the SharedPreferences file "notice_" plus that id. onCreate loads each stored flag into
 * its checkbox. It greys out dependent options when a master switch is off or the application
 * reports no session. Only then does it attach the two change listeners, each constructed with
 * this activity. The back button just finishes the activity.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Настройки уведомлений
 * Работа с настройками уведомлений активити
 */

public class Notice extends Activity implements View.OnClickListener
{
	// Ключи настроек
	public static String prefKeyPrefix = "notice_",

				suggestedNoticeKey = "suggestedNotice",
				suggestedSoundKey = "suggestedSound",
				suggestedVibroKey = "suggestedVibro",
				suggestedAutoPostKey = "suggestedAutoPost",
				suggestedAutoPostSignersKey = "suggestedAutoPostSigners",
				
				groupsRequestNoticeKey = "groupsRequestNotice",
				groupsRequestSoundKey = "groupsRequestSound",
				groupsRequestVibroKey = "groupsRequestVibro",
				groupsRequestApproveKey = "groupsRequestApprove";
	// Оповещение о комментариях под закреплённой записью: файл настроек с показанным комментарием
	// (services/ServiceGetPinnedPostComments, notice/BRButtonPinnedPostComment)
	public static String NOTICE_PREFS = "noticePinnedPost";
	
	private CheckBox suggestedNewsCheckBox, groupRequestsCheckBox;
	CheckBox suggestedSoundCheckBox,
			suggestedVibroCheckBox,
			suggestedAutoPostCheckBox,
			suggestedAutoPostSignersCheckBox,
			
			groupRequestsSoundCheckBox,
			groupRequestsVibroCheckBox,
			groupRequestsApproveCheckBox;
	
	// Полученные из старта активити параметры
	private String noticeTarget;
	
	AppClass app;
	SharedPreferences preferences;
		
	// Обработчики щелчков на кнопках
	@Override
	public void onClick(View v)
	{			
		// Only the back button is registered with this listener, so any other id falls through and
		// does nothing.
		switch(v.getId())
		{
			case(R.id.iv_noticeBack): this.finish(); return;
		}
	}
	
	/**
	 * The steps must run in this order. The layout comes before any findViewById, and the target
	 * before the preferences file, because the file name depends on it. All setChecked calls come
	 * before the listeners, so loading stored values does not trigger them. If the extra is
	 * absent, the target is null and Java concatenation opens the file "notice_null".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notice);
		
		// Принимаем "адресата" из принятых интентом данных
		noticeTarget = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);
		
		app = (AppClass) getApplication();
		// Получаем доступ к хранилищу
		preferences = getSharedPreferences(prefKeyPrefix + noticeTarget, MODE_PRIVATE);
				
		// Находим все контролы
		suggestedNewsCheckBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedNews);
		suggestedSoundCheckBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedSound);
		suggestedVibroCheckBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedVibro);
		suggestedAutoPostCheckBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedAutoPost);
		suggestedAutoPostSignersCheckBox = (CheckBox) findViewById(R.id.cb_noticeSuggestedAutoPostSigners);
		groupRequestsCheckBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequests);
		groupRequestsSoundCheckBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequestsSound);
		groupRequestsVibroCheckBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequestsVibro);
		groupRequestsApproveCheckBox = (CheckBox) findViewById(R.id.cb_noticeGroupRequestsApprove);
		
		// Вешаем обработчик щелчка на кнопку
		findViewById(R.id.iv_noticeBack).setOnClickListener(this);
		
		// Привязываем чекбоксы к настройкам уведомлений
		if(preferences.getBoolean(suggestedNoticeKey, false))
		{
			suggestedNewsCheckBox.setChecked(true);
			
			if(!app.hasSession())	suggestedAutoPostCheckBox.setEnabled(false);
		}
		else
		{
			// With the master switch off, all four dependent boxes are disabled but still get
			// their stored checked state below, so they show greyed with their values.
			suggestedNewsCheckBox.setChecked(false);
			
			suggestedSoundCheckBox.setEnabled(false);
			suggestedVibroCheckBox.setEnabled(false);
			suggestedAutoPostCheckBox.setEnabled(false);
			suggestedAutoPostSignersCheckBox.setEnabled(false);
		}
		
		// Missing keys default to sound and vibration on and auto-post and signers off, so a fresh
		// target alerts with sound and vibration once the master switch is turned on.
		suggestedSoundCheckBox.setChecked(preferences.getBoolean(suggestedSoundKey, true));
		suggestedVibroCheckBox.setChecked(preferences.getBoolean(suggestedVibroKey, true));
		suggestedAutoPostCheckBox.setChecked(preferences.getBoolean(suggestedAutoPostKey, false));
		suggestedAutoPostSignersCheckBox.setChecked(preferences.getBoolean(suggestedAutoPostSignersKey, false));
		// Signers needs auto-post to be both checked and enabled. For example, a stored auto-post
		// of true with the master switch off leaves auto-post disabled, so signers is disabled
		// too; the same happens when there is no session.
		suggestedAutoPostSignersCheckBox.setEnabled(suggestedAutoPostCheckBox.isChecked()
				&& suggestedAutoPostCheckBox.isEnabled());
		
		// Обработчики изменений состояния чекбоксов
		suggestedNewsCheckBox.setOnCheckedChangeListener(suggestedCheckedListener);
		// One shared listener serves all five boxes, and it is attached only after loading, since
		// setChecked on a box that has a listener fires it.
		suggestedSoundCheckBox.setOnCheckedChangeListener(suggestedCheckedListener);
		suggestedVibroCheckBox.setOnCheckedChangeListener(suggestedCheckedListener);
		suggestedAutoPostCheckBox.setOnCheckedChangeListener(suggestedCheckedListener);
		suggestedAutoPostSignersCheckBox.setOnCheckedChangeListener(suggestedCheckedListener);
		
		// Чекбоксы группы заявок
		if(preferences.getBoolean(groupsRequestNoticeKey, false))
		{
			groupRequestsCheckBox.setChecked(true);
			
			// Approving requests is disabled without a session, as auto-post is above; no box here
			// depends on approve, so no further enable step follows.
			if(!app.hasSession())	groupRequestsApproveCheckBox.setEnabled(false);
		}
		else
		{
			groupRequestsCheckBox.setChecked(false);
			
			groupRequestsSoundCheckBox.setEnabled(false);
			groupRequestsVibroCheckBox.setEnabled(false);
			groupRequestsApproveCheckBox.setEnabled(false);
		}
		
		groupRequestsSoundCheckBox.setChecked(preferences.getBoolean(groupsRequestSoundKey, true));
		groupRequestsVibroCheckBox.setChecked(preferences.getBoolean(groupsRequestVibroKey, true));
		groupRequestsApproveCheckBox.setChecked(preferences.getBoolean(groupsRequestApproveKey, false));
		
		// Обработчики изменений состояния чекбоксов
		groupRequestsCheckBox.setOnCheckedChangeListener(groupRequestCheckedListener);
		groupRequestsSoundCheckBox.setOnCheckedChangeListener(groupRequestCheckedListener);
		groupRequestsVibroCheckBox.setOnCheckedChangeListener(groupRequestCheckedListener);
		groupRequestsApproveCheckBox.setOnCheckedChangeListener(groupRequestCheckedListener);
	}
	
	// Слушатели изменений состояния чекбоксов
	private CompoundButton.OnCheckedChangeListener suggestedCheckedListener = new NoticeSuggestedCheckListener(this);
	/**
	 * Both listeners are created during construction, before onCreate runs, and receive this
	 * activity. They can only fire after onCreate has found the boxes, because they are attached
	 * at its end.
	 */
	private CompoundButton.OnCheckedChangeListener groupRequestCheckedListener = new NoticeGroupRequestsCheckListener(this);
}
