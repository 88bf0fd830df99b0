/*
 * Builds a plain alert with a title, a message and a Close button. The button has a null listener,
 * so pressing it only dismisses the dialog and nothing else happens.
 */
package com.melnetor.mh1bak47f9;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shown instead of the stream when the station's config says it is not active.
 */
public class AppNotActive extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Station not active")
                .setMessage("This station is not on the air at the moment.")
                .setPositiveButton("Close", null)
                .create();
    }
}
