/*
 * Click handler that only dismisses the dialog stored in its field.
 */
package com.mileza.halaapp;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    Dialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
