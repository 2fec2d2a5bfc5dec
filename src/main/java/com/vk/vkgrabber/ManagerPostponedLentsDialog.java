/*
 * Shows a dialog that lists the feeds saved in the activity's feedsPrefs under
 * FeedsFragment.feedsKey. The stored string set is copied into a list for the adapter, and when
 * the key is absent the empty default set gives an empty list. The adapter receives the dialog
 * itself along with the list.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

// Диалог просмотра списка добавленных к приложения лент
public final class ManagerPostponedLentsDialog {

    public static void showLentsDialog(final ManagerPostponed postponed) {
        View view = View.inflate(postponed, R.layout.manager_postponed_dialog_lents, null);
        final AlertDialog dialog = new AlertDialog.Builder(postponed).create();
        dialog.setView(view);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_managerPostponedDialogLents);
        // A Set gives no guaranteed order, so the rows follow the set's iteration order.
        ArrayList<String> lents = new ArrayList<>(postponed.feedsPrefs.getStringSet(FeedsFragment.feedsKey, new HashSet<String>()));
        recyclerView.setLayoutManager(new LinearLayoutManager(postponed));
        recyclerView.setAdapter(new ManagerPostponedFeedsAdapter(postponed, dialog, lents));
        dialog.show();
    }
}
