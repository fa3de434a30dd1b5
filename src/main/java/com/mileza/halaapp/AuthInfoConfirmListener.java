/*
 * Click handler for a password prompt: it pairs the text typed into the dialog's input with its
 * stored username, realm and domain as auth info, adds that to the core, re-registers and closes
 * the dialog.
 */
package com.mileza.halaapp;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCoreFactory;

class AuthInfoConfirmListener implements View.OnClickListener {
    Dialog dialog;
    String domain;
    String realm;
    String username;

    @Override
    public void onClick(View v) {
        String password = ((EditText) dialog.findViewById(R.id.dialog_input)).getText().toString();
        LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(username, null, password, null, realm, domain);
        LinphoneManager.getCore().addAuthInfo(authInfo);
        LinphoneManager.getCore().refreshRegisters();
        dialog.dismiss();
    }
}
