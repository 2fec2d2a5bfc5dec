/*
 * Saves the text of one menu field under the given preference key after each edit, then sets the
 * menu's result to OK. Two keys reject text containing < > # or / and show a toast instead.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

final class FeedsMenuTextWatcher implements TextWatcher {

    private SharedPreferences.Editor editor;
    private FeedsMenu menu;
    private String key;

    FeedsMenuTextWatcher(FeedsMenu menu, String key) {
        this.menu = menu;
        this.key = key;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stripping the four symbols shortens the string only when one of them is present. For
        // example, "a#b" (3) becomes "ab" (2).
        if (s.length() > s.toString().replaceAll("[<>#/]", "").length()) {
            // Only the exception and key-word fields are restricted; any other key saves such text
            // as typed.
            if (key.equals(FeedsMenu.postTextExceptionKey) || key.equals(FeedsMenu.postTextKeyKey)) {
                Toast.makeText(menu, menu.getResources().getString(R.string.feedsMenuSymbolErr)+" < > # /", Toast.LENGTH_LONG).show();
                // Returning here skips the save, so the last accepted value stays stored.
                return;
            }
        }
        editor = menu.prefs.edit();
        editor.putString(key, s.toString()).apply();
        menu.setResult(Activity.RESULT_OK, new Intent());
    }

}
