/*
 * Waits until the tuning dialog is shown, then finds its list view and attaches callbacks that
 * reach the selector and this dialog through the two fields kept here.
 */
package com.obtaro.g_tuner;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class ShowListener
        implements DialogInterface.OnShowListener {

    final TuningSelectorView selectorView;
    final AlertDialog dialog;

    ShowListener(TuningSelectorView selectorView, AlertDialog dialog) {
        this.selectorView = selectorView;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        final TuningListView listView
                = dialog.findViewById(R.id.tuningListView);

        listView.setTuningListListener(new TuningListCallbacks(this));
    }

}
