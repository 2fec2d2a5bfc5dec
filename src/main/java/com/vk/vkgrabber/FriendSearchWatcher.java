package com.vk.vkgrabber;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters the friends list while the user types. Characters outside [A-Za-z0-9_] are stripped from
 * the field.
 */
final class FriendSearchWatcher implements TextWatcher {

	private RepostFriendsListFragment fragment;
	private Boolean skipNextChange;

	FriendSearchWatcher(RepostFriendsListFragment fragment) {

		this.fragment = fragment;
		this.skipNextChange = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// получаем измененную строку
		String string = s.toString();

		// получаем размер измененной строки
		int length = string.length();

		// заменяем все символы кроме латинских букв, цифр и подчеркивания на пустой символ
		string = string.replaceAll("\\W", "");

		// если размер измененной строки с прошлым размером не совпадает
		if (length > string.length()) {

			// заменяем строку в поле
			this.fragment.search.setText(string);

			// устанавливаем курсор в поле в конец текста
			this.fragment.search.setSelection(string.length());

			// изменяем переменную для пропуска изменения
			this.skipNextChange = true;

			// выводим тост
			Toast.makeText(this.fragment.activity, this.fragment.getResources().getString(R.string.repostFriendsSymbolErr) + " ", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void afterTextChanged(Editable text) {

		// если строка не пустая
		if (!text.toString().equals("")) {

			// если оповещение не отменено
			if (!this.skipNextChange) {

				// создаем массив результата
				ArrayList resultList = new ArrayList();

				// перебираем массив друзей из списка
				for (int i = 0; i < this.fragment.friends.size(); i++) {

					// получаем имя друга
					String name = ((String) ((HashMap) this.fragment.friends.get(i)).get(UserFields.userName)).toLowerCase();

					// формируем регулярное выражение
					String text_pttrn = text.toString().toLowerCase();
					// The typed text is used as a regular expression. After stripping only word
					// characters remain, so it acts as a plain substring match.
					Pattern pttrn = Pattern.compile(text_pttrn);

					// ищем совпадения
					Matcher match = pttrn.matcher(name);

					// если найдено совпадение
					if (match.find())
						// добавляем в массив результата найденный пункт
						resultList.add(this.fragment.friends.get(i));
				}

				// если в массив результатов ничего не добавлено
				if (resultList.size() == 0) {

					// красим текст строки поиска в красный
					this.fragment.search.setTextColor(Color.RED);

				} else {

					this.fragment.search.setTextColor(this.fragment.getResources().getColor(R.color.colorBlack));
				}
				// заполняем список результатами поиска
				RepostFriendsAdapter adapter = new RepostFriendsAdapter(this.fragment.activity, resultList);
				// A new adapter is attached for each search, and an empty search restores the full
				// list.
				this.fragment.list.setAdapter(adapter);

			} else
				this.skipNextChange = false;

		} else {

			// заполняем список результатами поиска
			RepostFriendsAdapter adapter = new RepostFriendsAdapter(this.fragment.activity, this.fragment.friends);
			this.fragment.list.setAdapter(adapter);
		}
	}
}
