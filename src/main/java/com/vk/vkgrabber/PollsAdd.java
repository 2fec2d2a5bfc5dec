/*
 * Collects a poll question, six answer fields and an anonymous flag. On the create button it
 * returns them to the caller as one HashMap extra under attachPollsKey with RESULT_OK, then
 * finishes. PostAttachments.attachPoll starts it with request code 31.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Добавление голосования к посту
 * Создание голосования для прикрепления к посту
 */

public class PollsAdd extends Activity implements View.OnClickListener
{
	// Ключи полей в HashMap, возвращающемся intent'ом
	public static String	attachPollsKey = "attachPolls",
					pollsQuestionKey = "pollsQuestion",
					pollsAnswer1Key = "pollsAnswer1",
					pollsAnswer2Key = "pollsAnswer2",
					pollsAnswer3Key = "pollsAnswer3",
					pollsAnswer4Key = "pollsAnswer4",
					pollsAnswer5Key = "pollsAnswer5",
					pollsAnswer6Key = "pollsAnswer6",
					pollsAnonymousKey = "pollsAnonymous";
		
	private EditText questionEdit, answer1Edit, answer2Edit, answer3Edit, answer4Edit, answer5Edit, answer6Edit;
	private CheckBox anonymousCheckBox;
	
	// Таблица для возвращения пользовательских данных
	private HashMap resultMap = new HashMap();
			
	/**
	 * The create button is the only view wired to this listener, so every click is an attempt to
	 * create the poll.
	 */
	@Override
	public void onClick(View v)
	{
		// All whitespace is stripped before the empty test, so "   " counts as empty; only the
		// question and the first answer are required.
		if(questionEdit.getText().toString().replaceAll("\\s", "").isEmpty() // Если строка пустая без пробелов - ошибка
				|| answer1Edit.getText().toString().replaceAll("\\s", "").isEmpty())
		{
			Toast.makeText(this, R.string.pollsAddCreateErr, Toast.LENGTH_SHORT).show();
			return;
		}
			
		// Упаковываем в таблицу данные полей
		resultMap.put(pollsQuestionKey, questionEdit.getText().toString());
		// Answers two to six are stored even when blank, so unused answers reach the caller as
		// empty strings.
		resultMap.put(pollsAnswer1Key, answer1Edit.getText().toString());
		resultMap.put(pollsAnswer2Key, answer2Edit.getText().toString());
		resultMap.put(pollsAnswer3Key, answer3Edit.getText().toString());
		resultMap.put(pollsAnswer4Key, answer4Edit.getText().toString());
		resultMap.put(pollsAnswer5Key, answer5Edit.getText().toString());
		resultMap.put(pollsAnswer6Key, answer6Edit.getText().toString());
		// The flag travels as the string "1" or "0", like every other value in the map.
		resultMap.put(pollsAnonymousKey, anonymousCheckBox.isChecked() ? "1" : "0");
		
		// HashMap is Serializable, so putExtra stores the whole map, and the caller reads it back
		// under attachPollsKey.
		setResult(RESULT_OK, new Intent().putExtra(attachPollsKey, resultMap));
		
		finish();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.polls_add);
				
		
		questionEdit = (EditText) findViewById(R.id.et_pollsAddQuestion);
		answer1Edit = (EditText) findViewById(R.id.et_pollsAddAnswer1);
		answer2Edit = (EditText) findViewById(R.id.et_pollsAddAnswer2);
		answer3Edit = (EditText) findViewById(R.id.et_pollsAddAnswer3);
		answer4Edit = (EditText) findViewById(R.id.et_pollsAddAnswer4);
		answer5Edit = (EditText) findViewById(R.id.et_pollsAddAnswer5);
		answer6Edit = (EditText) findViewById(R.id.et_pollsAddAnswer6);
		anonymousCheckBox = (CheckBox) findViewById(R.id.cb_pollsAddAnonymous);
		
		findViewById(R.id.btn_pollsAddCreate).setOnClickListener(this);
	}
}
