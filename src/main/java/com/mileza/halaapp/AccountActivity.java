/*
 * Chooses one of two panels in a single layout using the "name" extra. "audio" shows one row per
 * audio codec of the running core, and each row's switch writes straight to the core. Any other
 * value, including a missing extra, shows the first account's details. The toolbar's back arrow
 * finishes the activity.
 */
package com.mileza.halaapp;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;

/**
 * Opened from SettingsActivity. Extra "name": "account" shows the SIP account's details,
 * "audio" lists the core's audio codecs, each with an on/off switch.
 * Extra "enc": whether the encryption switch of the settings is on.
 */
public class AccountActivity extends AppCompatActivity {

    /**
     * Set in onCreate before either panel is filled; showAccount reads it.
     */
    private LinphonePreferences linphonePrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        boolean encryptionEnabled = getIntent().getBooleanExtra("enc", false);
        String name = getIntent().getStringExtra("name");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.go_back));

        LinearLayout accountPanel = (LinearLayout) findViewById(R.id.accountPanel);
        LinearLayout codecList = (LinearLayout) findViewById(R.id.codecList);

        linphonePrefs = LinphonePreferences.instance();

        // The literal comes first so that a missing extra, which is null, cannot throw and falls
        // through to the account panel.
        if ("audio".equals(name)) {
            getSupportActionBar().setTitle(R.string.settings_audio);
            accountPanel.setVisibility(View.GONE);
            codecList.setVisibility(View.VISIBLE);
            showCodecs(codecList);
        } else {
            getSupportActionBar().setTitle(R.string.settings_account);
            accountPanel.setVisibility(View.VISIBLE);
            codecList.setVisibility(View.GONE);
            showAccount(encryptionEnabled);
        }
    }

    private void showAccount(boolean encryptionEnabled) {
        TextView usernameText = (TextView) findViewById(R.id.accountUsername);
        TextView domainText = (TextView) findViewById(R.id.accountDomain);
        TextView proxyText = (TextView) findViewById(R.id.accountProxy);
        TextView encryptionText = (TextView) findViewById(R.id.accountEncryption);

        // With no account configured the three fields keep the layout's own text. The encryption
        // line is always set, and from the extra rather than from the preferences.
        if (linphonePrefs.getAccountCount() > 0) {
            usernameText.setText(linphonePrefs.getAccountUsername(0));
            domainText.setText(linphonePrefs.getAccountDomain(0));
            proxyText.setText(linphonePrefs.getAccountProxy(0));
        }
        encryptionText.setText(encryptionEnabled ? R.string.settings_on : R.string.settings_off);
    }

    private void showCodecs(LinearLayout codecList) {
        // Without a running core the codec list stays empty and no row is added.
        final LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        for (final PayloadType pt : core.getAudioCodecs()) {
            // Inflated against the list so the row gets LinearLayout layout params, but not
            // attached; addView at the end of the loop attaches it.
            View row = inflater.inflate(R.layout.account_codec_row, codecList, false);
            ((TextView) row.findViewById(R.id.codecName)).setText(pt.getMime());
            ((TextView) row.findViewById(R.id.codecRate)).setText(pt.getRate() + " Hz");
            Switch codecSwitch = (Switch) row.findViewById(R.id.codecSwitch);
            // The initial state is set before the listener is attached, so showing it does not
            // call enablePayloadType.
            codecSwitch.setChecked(core.isPayloadTypeEnabled(pt));
            codecSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    try {
                        // pt and core are captured per row, so each switch toggles only its own
                        // codec. A LinphoneCoreException is only printed and the switch keeps its
                        // new position.
                        core.enablePayloadType(pt, checked);
                    } catch (LinphoneCoreException e) {
                        e.printStackTrace();
                    }
                }
            });
            codecList.addView(row);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar navigation icon set in onCreate; here it simply closes
        // the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
