/*
 * Shows a settings screen whose switches take their starting state from the "registerPref" shared
 * preferences and write every change straight back. The encryption switch also pushes an
 * encryption mode and a proxy into the LinphonePreferences singleton. onCreate wires the views and
 * listeners, then loads the stored credentials and any cached balance. If no balance is shown and
 * a connected network is found, it starts BalanceINQ, which posts the credentials and an MD5 hash
 * through postRequest on a worker thread. Results pass through activity fields that BalanceINQ's
 * UI-thread step reads to show the balance or an error.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.ui.RevtalkEditText;
import com.mileza.halaapp.ui.RevtalkTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    // Toolbar stuff
    Toolbar toolbar;
    ActionBar actionBar;

    // Balance and Account Info Get related stuff
    HttpResponse response = null;
    /**
     * response and responseStream are written by postRequest and then read back from the fields,
     * so only one request should be in flight at a time.
     */
    InputStream responseStream = null;
    StringBuilder responseBuilder;
    String responseText = "";
    JSONObject apiResponse = null;
    /**
     * In this combined declaration only defaultText gets the initializer; the other strings stay
     * null until loadAccountInfo or BalanceINQ assigns them.
     */
    String sipAccount, apiPassword, pinNumber, customId, requestHash, errorCode, balanceValue, errorMessage, defaultText = "";
    /**
     * checkNetwork only ever sets this to 1, and no shown code resets it, so once a connection has
     * been seen the value stays 1 for the activity's life.
     */
    int networkStatus = 0;

    SQliteHelper dbHelper;

    private LinearLayout settingsPanel;
    private LinearLayout alternatePanel;
    private ImageView toggleIcon;
    private TextView collapseLabel;
    private RevtalkTextView accountButton;
    private RevtalkTextView audioButton;

    LinearLayout accountRow;
    LinearLayout audioRow;
    LinearLayout accountRowAlt;
    LinearLayout ledColorRow;

    LinearLayout callThroughPanel;

    private RevtalkTextView accountNumberText;
    private RevtalkTextView balanceText;
    private RevtalkTextView ledColorText;

    private Switch encryptionSwitch;
    private Switch callQualitySwitch;
    private Switch enterToSendSwitch;
    private Switch callThroughSwitch;
    private Switch vibrateSwitch;
    private Switch soundSwitch;

    private ScrollView scrollView;
    private RevtalkEditText tollFreeNumberInput;

    private RevtalkTextView clearChatButton;

    /**
     * prefs and the single prefsEditor are shared by every listener below; each put is followed by
     * apply or commit, so every change is saved on its own.
     */
    private LinphonePreferences linphonePrefs;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private String ledColor;
    private boolean callThroughEnabled;
    private boolean vibrateEnabled;
    private boolean soundEnabled;

    /**
     * Used as a switch case label in onCreateDialog and onPrepareDialog, which works because a
     * final int field with a constant initializer is a compile-time constant.
     */
    final int lightDialogId = 2;
    /**
     * Order matters: the dialog's "which" index picks the string to store, and onPrepareDialog
     * finds the checked row by comparing the stored string with these labels.
     */
    final CharSequence[] ledColorOptions = {"None", "White", "Red", "Yellow", "Green", "Cyan", "Blue", "Purple"};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the toll-free number typed into the field on every destroy, whether or not
        // call-through is switched on.
        prefsEditor.putString("callThroughTollFreeNumber", tollFreeNumberInput.getText().toString()).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Kept for confirmClearChat, which clears chats through this helper.
        this.dbHelper = new SQliteHelper(this);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        toolbar = (Toolbar)findViewById(R.id.toolbar1);
        accountRow = (LinearLayout)findViewById(R.id.accountRow);
        audioRow = (LinearLayout)findViewById(R.id.audioRow);
        accountRowAlt = (LinearLayout)findViewById(R.id.accountRowAlt);
        callThroughPanel = (LinearLayout)findViewById(R.id.callThroughPanel);
        tollFreeNumberInput = (RevtalkEditText)findViewById(R.id.callThroughTollFreeNumber);
        clearChatButton = (RevtalkTextView)findViewById(R.id.clearChatButton);

        accountNumberText = (RevtalkTextView)findViewById(R.id.accountNumber);
        balanceText = (RevtalkTextView)findViewById(R.id.currencyView);

        toggleIcon = (ImageView)findViewById(R.id.toggleView);
        settingsPanel = (LinearLayout)findViewById(R.id.mainSettingsPanel);
        alternatePanel = (LinearLayout)findViewById(R.id.linearLayout1);

        collapseLabel = (TextView)findViewById(R.id.textView2);
        accountButton = (RevtalkTextView)findViewById(R.id.accountButton);
        audioButton = (RevtalkTextView)findViewById(R.id.audioButton);

        // setSupportActionBar must run first, or getSupportActionBar returns null and setTitle
        // fails.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Settings");

        toolbar.setTitleTextColor(Color.WHITE);
        // With the toolbar set as the support action bar, tapping this icon arrives in
        // onOptionsItemSelected as android.R.id.home, which finishes the activity.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.go_back));

        accountRow.setOnClickListener(this);
        audioRow.setOnClickListener(this);
        accountRowAlt.setOnClickListener(this);
        clearChatButton.setOnClickListener(this);

        linphonePrefs = LinphonePreferences.instance();
        // The preferences and editor are fetched here, before any of the reads and listeners below
        // use them.
        prefs = getSharedPreferences("registerPref", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Defaults to an empty string, so the colour label stays blank until a colour has been
        // picked.
        ledColor = prefs.getString("chatLEDColor","");

        vibrateEnabled = prefs.getBoolean("isVibrateEnabled", true);
        soundEnabled = prefs.getBoolean("isSoundEnabled", true);

        encryptionSwitch = (Switch)findViewById(R.id.encrSwitch);
        callQualitySwitch = (Switch)findViewById(R.id.callPerSwitch);
        enterToSendSwitch = (Switch)findViewById(R.id.sendChatSwitch);
        callThroughSwitch = (Switch)findViewById(R.id.callThroughSwitch);

        vibrateSwitch = (Switch)findViewById(R.id.vibrateSwitch);
        soundSwitch = (Switch)findViewById(R.id.soundSwitch);
        ledColorRow = (LinearLayout)findViewById(R.id.ledColorPick);
        ledColorText = (RevtalkTextView)findViewById(R.id.ledColorCurrentTxt);

        ledColorText.setText(ledColor);

        // Initial states are set before the listeners are attached further down, so filling in the
        // switches does not write the same values back.
        vibrateSwitch.setChecked(vibrateEnabled);
        soundSwitch.setChecked(soundEnabled);
        ledColorRow.setOnClickListener(this);

        callThroughEnabled = prefs.getBoolean("isCallThroughEnabled", false);
        callThroughSwitch.setChecked(callThroughEnabled);

        // Both branches load the saved number, so it is ready if the panel is shown later; only
        // the panel's visibility differs.
        if(callThroughEnabled) {
            callThroughPanel.setVisibility(View.VISIBLE);
            this.tollFreeNumberInput.setText(this.prefs.getString("callThroughTollFreeNumber", ""));
        } else {
            callThroughPanel.setVisibility(View.GONE);
            this.tollFreeNumberInput.setText(this.prefs.getString("callThroughTollFreeNumber", ""));
        }

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    prefsEditor.putBoolean("isVibrateEnabled", true).apply();
                } else {
                    prefsEditor.putBoolean("isVibrateEnabled", false).apply();
                }
            }
        });

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    prefsEditor.putBoolean("isSoundEnabled", true).apply();
                } else {
                    prefsEditor.putBoolean("isSoundEnabled", false).apply();
                }
            }
        });

        callThroughSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    callThroughPanel.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after layout has measured the newly shown panel;
                    // scrolling at once would use the old content height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    prefsEditor.putBoolean("isCallThroughEnabled", true).apply();

                } else {
                    callThroughPanel.setVisibility(View.GONE);
                    prefsEditor.putBoolean("isCallThroughEnabled", false).apply();
                }
            }
        });

        //check if encryption is on
        try {
            // A stored true turns the switch on and sets encryption mode 1 in LinphonePreferences;
            // false or a missing key sets mode 0.
            boolean isUdpEncEnabled = prefs.getBoolean("setUDPEncryption", false);
            if (isUdpEncEnabled) {
                encryptionSwitch.setChecked(true);
                linphonePrefs.setEncryption(1);

            } else {
                encryptionSwitch.setChecked(false);
                linphonePrefs.setEncryption(0);
            }
        } catch (Exception e) {
            // Any exception leaves the switch off without touching the Linphone encryption mode.
            encryptionSwitch.setChecked(false);
        }

        // Writes the switch state back, so after the catch branch the stored flag becomes false.
        prefsEditor.putBoolean("setUDPEncryption", encryptionSwitch.isChecked()).apply();

        // Attached only after the initial setChecked above, so startup never rewrites the account
        // proxy.
        encryptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    SharedPreferences pref = getSharedPreferences("registerPref", Activity.MODE_PRIVATE);
                    String sip_proxy = pref.getString("sip_proxy", "");
                    // Builds the proxy from the stored "sip_proxy"; if the key is missing, the
                    // result is "<sip:;transport=udp>".
                    linphonePrefs.setAccountProxy(0, "<sip:" + sip_proxy + ";transport=udp>");
                } else {
                    // When off, account 0's proxy is rebuilt from account 0's own domain.
                    linphonePrefs.setAccountProxy(0, "<sip:" + linphonePrefs.getAccountDomain(0) + ":5060;transport=udp>");
                }

                if (checked) {
                    linphonePrefs.setEncryption(1);
                } else
                    linphonePrefs.setEncryption(0);

                prefsEditor.putBoolean("setUDPEncryption", checked).apply();
            }
        });

        // A stored call_quality of 1 shows the switch off; any other value, including the resource
        // default, shows it on. The listener below writes 0 for on and 1 for off.
        if (prefs.getInt("call_quality", getResources().getInteger(R.integer.default_audio_codec_bitrate_limit)) == 1) {
            callQualitySwitch.setChecked(false);
        } else {
            callQualitySwitch.setChecked(true);
        }

        // Falls back to a boolean resource when "useEnterAsSend" has never been stored.
        if (prefs.getBoolean("useEnterAsSend", getResources().getBoolean(R.bool.default_useEnterAsSend_settings))) {
            enterToSendSwitch.setChecked(true);
        } else {
            enterToSendSwitch.setChecked(false);
        }

        callQualitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    prefsEditor.putInt("call_quality", 0).apply();
                } else {
                    prefsEditor.putInt("call_quality", 1).apply();
                }
            }
        });

        enterToSendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    prefsEditor.putBoolean("useEnterAsSend", true).apply();
                } else {
                    prefsEditor.putBoolean("useEnterAsSend", false).apply();
                }
            }
        });

        try {
            int accountCount = linphonePrefs.getAccountCount();

            // The count check ensures getAccountUsername(0) is only asked for an account that
            // exists.
            if (accountCount > 0) {
                accountNumberText.setText(linphonePrefs.getAccountUsername(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before BalanceINQ starts, since postRequest sends the credential fields and the
        // hash it fills in.
        loadAccountInfo();

        // A balance is fetched only when loadAccountInfo found no cached value to display.
        if (balanceText.getText() == null || balanceText.getText().toString().isEmpty()) {
            checkNetwork();
            // When no network is connected, checkNetwork has already shown its alert and
            // networkStatus stays 0, so no request is made.
            if (networkStatus == 1) {
                // The empty String array only satisfies execute; fetchBalance ignores its
                // parameters.
                new BalanceINQ().execute(new String[0]);
            }
        }

        toggleIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle icon hides the main settings panel and shows the alternate one; the
                // label below reverses this.
                settingsPanel.setVisibility(View.GONE);
                alternatePanel.setVisibility(View.VISIBLE);
            }
        });

        collapseLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settingsPanel.setVisibility(View.VISIBLE);
                alternatePanel.setVisibility(View.GONE);
            }
        });

        accountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Show account detail activity
                Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
                // "enc" passes the current encryption switch state to AccountActivity, and "name"
                // picks the account view; the audio button below sends "audio".
                intent.putExtra("enc", encryptionSwitch.isChecked());
                intent.putExtra("name","account");
                startActivity(intent);
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Show audio codecs activity
                Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
                intent.putExtra("enc", encryptionSwitch.isChecked());
                intent.putExtra("name","audio");
                startActivity(intent);
            }
        });
    }

    public void loadAccountInfo() {
        // The cached balance is the one showBalanceResult stored after the last successful fetch.
        String balance = this.prefs.getString("balance", null);

        if (balance != null) {
            balanceText.setText("BHD " + balance);
        }

        // Each value is null if never stored; string concatenation then inserts the text "null"
        // into the hash input, e.g. a missing PIN gives apiPassword + "null" + sipAccount.
        sipAccount = this.prefs.getString("sipacc", null);
        apiPassword = this.prefs.getString("apipwd", null);
        pinNumber = this.prefs.getString("pin_no", null);
        customId = this.prefs.getString("custom_id", null);

        //MD5 of PW, KEY, AC
        requestHash = md5(apiPassword + pinNumber + sipAccount);
    }

    public static final String md5(final String s) {

        // Stays empty if MD5 is unavailable, so callers get "" rather than an exception.
        String MD5 = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes the way that
            // charset encodes it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0–255: byte -1 becomes 255, giving
                // "ff", and byte 10 becomes "a", which the loop pads to "0a". The result is always
                // 32 lowercase hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            MD5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return MD5;
    }

    public void checkNetwork() {
        // The network type is only logged; the labelled cases cover four types and have no effect
        // on networkStatus.
        Log.i("NetworkType", ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkType() + "");
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                Log.i("Type", "EDGE 2g");
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                Log.i("Type", "3g");
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                Log.i("Type", "4g");
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                Log.i("Type", "GPRS");
                break;
        }

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // The first network in CONNECTED state sets networkStatus to 1 and returns,
                    // skipping the alert below.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        networkStatus = 1;
                        return;
                    }
                }
            }
        }
        // Reached when the ConnectivityManager or its network list is null, or no network is
        // connected; networkStatus is left unchanged.
        showAlert(this, "No Internet Connection", "Check your connection and try again.", false);
    }

    /**
     * Shows a simple alert with an OK button; status selects the icon.
     */
    public void showAlert(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // status is unboxed for this comparison, so false picks the decline icon, true picks the
        // check icon, and null would throw.
        alertDialog.setIcon((status == false) ? R.drawable.declinecall : R.drawable.check);

        // The OK listener is empty; pressing the button simply closes the dialog.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    public JSONObject postRequest(String url) {

        // Sends sipAccount, customId, pinNumber and requestHash as form fields, reads the whole
        // body into responseText, and returns it parsed as JSON, or null when parsing fails.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        try {
            // The capacity of 1 is only a starting size; the list grows to hold all four pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("i_account", sipAccount));
            nameValuePairs.add(new BasicNameValuePair("cust_ID", customId));
            nameValuePairs.add(new BasicNameValuePair("key", pinNumber));
            nameValuePairs.add(new BasicNameValuePair("hash", requestHash));
            Log.e("API", "Request:" + url);
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            this.response = httpClient.execute(post);
            this.responseStream = this.response.getEntity().getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        /* Read response */
        try {
            // The body is decoded as ISO-8859-1 with an 8-character buffer, and every line read
            // gets a newline appended again.
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(this.responseStream, "iso-8859-1"), 8);
            responseBuilder = new StringBuilder();

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                responseBuilder.append(line + "\n");
            }
            this.responseStream.close();

            // If reading throws, responseText keeps whatever the field held before, which is then
            // parsed below.
            responseText = responseBuilder.toString();
        } catch (Exception e) {
            Log.e("API", "Error converting result " + e.toString());
        }

        JSONObject obj = null;
        try {
            // A JSONException leaves obj null, which fetchBalance treats as error code "-1".
            obj = new JSONObject(responseText);
        } catch (JSONException e) {
            // JSON Parsing error
        }

        return obj;
    }

    public void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means only the button, labelled "Cancel", closes this dialog.
        builder.setTitle("Alert").setMessage(errorMsg).setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {

                // The home or up action closes this screen and returns to the previous one.
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Both account rows fall through to the same branch and open the account view.
            case R.id.accountRowAlt:
            case R.id.accountRow: {

                Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
                intent.putExtra("enc", encryptionSwitch.isChecked());
                intent.putExtra("name", "account");
                startActivity(intent);
                break;
            }

            case R.id.audioRow: {

                Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
                intent.putExtra("enc", encryptionSwitch.isChecked());
                intent.putExtra("name", "audio");
                startActivity(intent);
                break;
            }

            case R.id.ledColorPick: {
                // With managed dialogs, the first call builds the dialog through onCreateDialog,
                // and every call runs onPrepareDialog before it is shown, so the checked row
                // follows the stored colour.
                showDialog(lightDialogId);
                break;
            }

            case R.id.clearChatButton: {
                confirmClearChat();
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {

        // Stays null for any id other than lightDialogId.
        android.support.v7.app.AlertDialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;

        switch(id) {
            case lightDialogId:

                builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle("Light")
                        .setSingleChoiceItems(ledColorOptions, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Stores the label itself, e.g. which = 2 stores "Red", which is
                                // also the text onPrepareDialog compares against.
                                prefsEditor.putString("chatLEDColor", ledColorOptions[which].toString()).apply();
                                ledColorText.setText(ledColorOptions[which]);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        ListView list;
        switch(id) {
            case lightDialogId:
                list = ((android.support.v7.app.AlertDialog) dialog).getListView();
                // Re-reads the stored colour on every showing; an empty or unknown value leaves
                // every row unchecked.
                ledColor = prefs.getString("chatLEDColor","");
                for(int i = 0; i < list.getCount(); ++i) {
                    // Each row is compared with the stored string, and rows that do not match are
                    // unchecked explicitly, so no stale check from an earlier showing remains.
                    if (list.getItemAtPosition(i).equals(ledColor)) {
                        list.setItemChecked(i, true);
                    } else
                        list.setItemChecked(i, false);
                }
                break;
        }
    }

    public void confirmClearChat() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Warning").setMessage("Clear all chat?")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Chats are cleared only after the user presses "Ok"; "No" just
                                // closes the dialog.
                                dbHelper.clearRevtalkChats();
                                Toast.makeText(getApplicationContext(), "Chat cleared", Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * get the account balance from the API and store it
     */
    public class BalanceINQ extends AsyncTask {

        /**
         * Runs on a worker thread; the cast to String[] holds because onCreate calls execute with
         * a String array.
         */
        @Override
        protected String doInBackground(Object[] params) {

            return fetchBalance((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object fetchedData) {
            // Runs on the UI thread after doInBackground; the returned text is unused, since the
            // outcome is read from the shared fields.
            showBalanceResult((String) fetchedData);
        }

        protected String fetchBalance(String... params) {
            String api_url = "";
            // errorCode is reset to "-1" at the start of each run, so a result from an earlier run
            // is never reported again.
            errorCode = "-1";

            try {
                if (getApplicationContext() != null) {
                    // The endpoint comes from the getBalanceAPI string resource.
                    api_url = getResources().getString(R.string.getBalanceAPI);
                    apiResponse = postRequest(api_url);

                    if (apiResponse != null) {
                        Log.e("API", "Response:" + apiResponse.toString());

                        // If "error_code" is missing, getString throws before the assignment, so
                        // errorCode stays "-1" and nothing is shown.
                        errorCode = apiResponse.getString("error_code");
                        if (errorCode.equals("000")) {
                            balanceValue = apiResponse.getString("balance");
                        } else if (errorCode != null) {
                            // Any code other than "000" reads "error_msg"; if that key is missing,
                            // the exception leaves errorMessage at its previous value.
                            errorMessage = apiResponse.getString("error_msg");
                        }
                    } else {
                        errorCode = "-1";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always returns defaultText, an empty string; the real outcome is carried in
            // errorCode, balanceValue and errorMessage.
            return defaultText;
        }

        protected void showBalanceResult(String fetchedData) {
            if (getApplicationContext() != null) {
                // "000" stores and shows the balance, "-1" (no response, bad JSON or a missing
                // code) does nothing, and any other code shows the server's message.
                if (errorCode.equals("000")) {
                    prefsEditor.putString("balance", balanceValue);
                    // commit writes synchronously on the UI thread, unlike the apply calls
                    // elsewhere.
                    prefsEditor.commit();

                    // Already on the UI thread here, so runOnUiThread runs the Runnable at once.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Uses the same "BHD " prefix as loadAccountInfo, so cached and fresh
                            // balances look alike.
                            balanceText.setText("BHD " + balanceValue);
                        }
                    });

                } else if (!errorCode.equals("-1")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showErrorDialog(errorMessage);
                        }
                    });
                }
            }
        }
    }
}
