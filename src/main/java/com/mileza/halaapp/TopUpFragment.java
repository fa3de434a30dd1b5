/*
 * Shows the user's stored balance, refreshes it from a balance endpoint and lets the user redeem a
 * top-up code against a purchase endpoint. Credentials are read from the "registerPref"
 * preferences into fields, and an MD5 hash built from them is sent with each request. Two
 * AsyncTasks post URL-encoded forms through shared helper methods and parse the JSON reply. They
 * hand their outcome back through shared fields (errorCode, errorMessage, balances) instead of
 * their String result. On success the new balance is written back to preferences and shown in the
 * view.
 */
package com.mileza.halaapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class TopUpFragment extends Fragment {
    private Button topUpButton;
    EditText voucherField;
    JSONObject apiResponse = null;
    HttpResponse response;
    SharedPreferences registerPrefs = null;
    SharedPreferences.Editor prefsEditor = null;
    /**
     * The credential fields are filled by loadPreferences, voucherId comes from the text field on
     * submit, and errorCode holds "000" for success or "-1" when no usable reply was parsed;
     * BalanceINQ stores the fetched balance in creditedAmount.
     */
    String creditedAmount, currentBalance, errorCode, errorMessage,
            sipAccount, apiPassword, pinNumber, voucherId, authHash, customId;
    TextView balanceView;
    StringBuilder responseBuilder;
    String responseText = "";
    /**
     * The response, responseBuilder, responseText and responseStream fields are scratch state
     * shared by both post methods, and each method resets them before use.
     */
    InputStream responseStream = null;
    String statusText = "";
    /**
     * Acts as a 0/1 flag; checkConnectivity only ever raises it to 1, so callers must clear it
     * first to get a fresh answer.
     */
    int networkAvailable = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View topupView = inflater.inflate(R.layout.top_up, container, false);
        topUpButton = (Button)topupView.findViewById(R.id.rechargeSubmit);
        balanceView = (TextView)topupView.findViewById(R.id.userBalance);
        voucherField = (EditText)topupView.findViewById(R.id.topupField);
        // The preferences and their editor must exist before loadPreferences runs and before
        // either task commits a new balance.
        registerPrefs = getActivity().getSharedPreferences("registerPref", Context.MODE_PRIVATE);
        prefsEditor = registerPrefs.edit();
        // Must run before any request is started, because it fills sipAccount, pinNumber, customId
        // and authHash, which both post methods send.
        loadPreferences();
        checkConnectivity();
        if(LinphoneActivity.isInstantiated())
            LinphoneActivity.getInstance().hideStatusBar();
        // The live balance is fetched only when a connected network was found at creation;
        // otherwise the cached balance from preferences stays on screen.
        if(networkAvailable == 1)
            new BalanceINQ().execute();
        topUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") succeeds only for an empty string, so input made only of whitespace
                // is still submitted as a voucher.
                if(voucherField.getText().toString().matches("")){
                    showError("Enter TOPUP Code");
                }
                else
                {
                    voucherId = voucherField.getText().toString();
                    // Cleared before checking again because checkConnectivity never sets the flag
                    // back to 0, so a stale 1 from creation would otherwise pass.
                    networkAvailable = 0;
                    checkConnectivity();
                    if(networkAvailable == 1)
                        new topupRecharge().execute();
                    else
                        showAlertDialog(getActivity(), "No Internet Connection", "Check your connection and try again.", false);
                }
            }
        });
        return topupView;
    }
    public class topupRecharge extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Please Wait...");
            this.progressDialog.show();
            super.onPreExecute();
        }
        /**
         * Runs on the thread that creates the task, here the click handler; the non-cancelable
         * dialog keeps the user from dismissing it while the purchase is in flight.
         */
        public topupRecharge()
        {
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String apiURL;
            // Preset to "-1" so that any failure leaves the "no response" code in place, including
            // a JSON reply that lacks "error_code", where getString throws before errorCode is
            // reassigned.
            errorCode = "-1";
            try{
                apiURL = getResources().getString(R.string.purchase_url);
                apiResponse = postTopUpRequest(apiURL);
                if(apiResponse!=null) {
                    Log.e("API", "Response : " + apiResponse.toString());
                    errorCode = apiResponse.getString("error_code");
                        if(errorCode.equals("000"))
                        {
                            currentBalance = apiResponse.getString("balance");
                            creditedAmount = apiResponse.getString("amount");
                        }
                        else
                        {
                            if(errorCode!=null)
                                errorMessage = apiResponse.getString("error_msg");
                        }
                }
                else
                    errorCode = "-1";
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value carries nothing; onPostExecute reads the outcome from errorCode,
            // errorMessage, currentBalance and creditedAmount.
            return "";
        }
        @Override
        protected void onPostExecute(String result){
            showRechargeResult(result);
        }

        protected void showRechargeResult(String response)
        {
            // When the fragment is detached or its activity is finishing, nothing is dismissed or
            // shown, which avoids building dialogs on a dead context.
            if(getActivity()!=null) {
                if (!getActivity().isFinishing()) {
                    progressDialog.dismiss();
                    // "000" leads to the success dialog, "-1" to a generic message, and any other
                    // code shows the server's "error_msg" text.
                    if (errorCode.equals("000"))
                        showCreditConfirmation();
                    else if (errorCode.equals("-1"))
                        showError("No response from server");
                    else
                        showError(errorMessage);
                }
            }
        }
    }
    public void checkConnectivity()
    {
        // The telephony lookups only log the radio type and have no effect on networkAvailable.
        TelephonyManager mTelephonyManager =
                (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        Log.i("NetworkType",""+mTelephonyManager.getNetworkType());
        TelephonyManager Tel=(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if(Tel.getNetworkType()==TelephonyManager.NETWORK_TYPE_HSDPA)
            Log.i("Type","3g");
        else if(Tel.getNetworkType()== TelephonyManager.NETWORK_TYPE_HSPAP)
            Log.i("Type","4g");
        else if(Tel.getNetworkType()==TelephonyManager.NETWORK_TYPE_GPRS)
            Log.i("Type","GPRS");
        else if(Tel.getNetworkType()==TelephonyManager.NETWORK_TYPE_EDGE)
            Log.i("Type","EDGE 2g");
        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Any single network in the CONNECTED state counts, so Wi-Fi or mobile data
                    // alike sets the flag.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        networkAvailable = 1;
                        break;
                    }
                }
            }
        }
    }
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // status picks only the icon; every caller here passes false.
        alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
        // The empty listener still gives the dialog an OK button that closes it.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }
    public void loadPreferences()
    {
        // Holds the balance saved after the last successful top-up or balance query, so a value
        // appears before the network answers.
        String balance = registerPrefs.getString("balance", null);
        if(balance!=null)
            balanceView.setText("BHD "+balance);
        sipAccount = registerPrefs.getString("sipacc", null);
        apiPassword = registerPrefs.getString("apipwd", null);
        pinNumber = registerPrefs.getString("pin_no", null);
        customId = registerPrefs.getString("custom_id", null);
        // The order is password, then pin, then account; a missing preference is concatenated as
        // the text "null" rather than throwing.
        authHash = md5(apiPassword + pinNumber + sipAccount);
    }

    /**
     * Each byte is masked with 0xFF so negative bytes become 0 to 255 and are left-padded to two
     * hex digits. For example 0x0A gives "a", which becomes "0a", and -1 gives "ff", so 16 digest
     * bytes always yield 32 characters.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aData : bytes) {
                String s = Integer.toHexString(aData & 0xFF);
                while (s.length() < 2)
                    s = "0" + s;
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable, in which case the hash sent is
        // empty.
        return "";
    }

    public void showCreditConfirmation()
    {
        balanceView.setText("BHD "+currentBalance);
        prefsEditor.putString("balance", currentBalance);
        // commit writes synchronously, so the new balance is on disk before the dialog appears.
        prefsEditor.commit();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Congratulations!");
        alertDialogBuilder
                .setMessage("Your Account is successfully credited with BHD "+creditedAmount+", Your Current Account Balance is BHD "+currentBalance+".")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Posts account, customer id, key, hash and voucher id, then reads the whole body and parses
     * it as JSON. It returns null whenever the body is not a JSON object, including when the
     * request failed.
     */
    public JSONObject postTopUpRequest(String servicePoint)
    {
        JSONObject httpResponse = null;
        responseStream = null;
        responseText = "";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(servicePoint);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("i_account", sipAccount));
            nameValuePairs.add(new BasicNameValuePair("cust_ID", customId));
            nameValuePairs.add(new BasicNameValuePair("key", pinNumber));
            nameValuePairs.add(new BasicNameValuePair("hash", authHash));
            nameValuePairs.add(new BasicNameValuePair("voucher_id", voucherId));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httpPost);
            // If execute throws, responseStream stays null; the reader below then fails,
            // responseText stays "" and parsing "" throws, so the method returns null.
            responseStream = response.getEntity().getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The body is decoded as ISO-8859-1. readLine drops line terminators, so each line is
            // re-terminated with "\n" before parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            responseBuilder= new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                responseBuilder.append(line + "\n");
            }
            responseStream.close();
            responseText = responseBuilder.toString();
        } catch (Exception e)
        {
            Log.e("API", "Error converting result " + e.toString());
        }
        try {
            // A JSONException here is swallowed and leaves httpResponse null, which callers treat
            // as error code "-1".
            httpResponse = new JSONObject(responseText);
        } catch (JSONException e) {
            //Don't do anything
        }
        return httpResponse;
    }
    /**
     * Works the same way as postTopUpRequest but omits voucher_id; both methods write the same
     * shared response fields, so they are not meant to run at the same time.
     */
    public JSONObject postBalanceRequest(String servicePoint)
    {
        JSONObject httpResponse = null;
        responseStream = null;
        responseText = "";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(servicePoint);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("i_account", sipAccount));
            nameValuePairs.add(new BasicNameValuePair("cust_ID", customId));
            nameValuePairs.add(new BasicNameValuePair("key", pinNumber));
            nameValuePairs.add(new BasicNameValuePair("hash", authHash));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httpPost);
            responseStream = response.getEntity().getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            responseBuilder= new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                responseBuilder.append(line + "\n");
            }
            responseStream.close();
            responseText = responseBuilder.toString();
        } catch (Exception e)
        {
            Log.e("API", "Error converting result " + e.toString());
        }
        try {
            httpResponse = new JSONObject(responseText);
        } catch (JSONException e) {
            //Don't do anything
        }
        return httpResponse;
    }
    /**
     * The dialog is non-cancelable, so it can only be closed with its single button; a null
     * errorText shows an empty message.
     */
    public void showError(String errorText)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Alert");
        alertDialogBuilder
                .setMessage(errorText)
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Fetches the current balance without a progress dialog, and on failure shows only
     * server-reported errors.
     */
    public class BalanceINQ extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String apiURL;
            errorCode = "-1";
            try{
                // Skips the request when the fragment is already detached, because getResources
                // needs an attached activity; errorCode then stays "-1".
                if(getActivity() != null) {
                    apiURL = getResources().getString(R.string.balance_url);
                    apiResponse = postBalanceRequest(apiURL);
                    if (apiResponse != null) {
                        Log.e("API", "Response:" + apiResponse.toString());
                        errorCode = apiResponse.getString("error_code");
                        if (errorCode.equals("000"))
                            creditedAmount = apiResponse.getString("balance");
                        else {
                            if (errorCode != null)
                                errorMessage = apiResponse.getString("error_msg");
                        }
                    } else
                        errorCode = "-1";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result){
            updateBalance(result);
        }
        protected void updateBalance(String response)
        {
            if(getActivity()!=null) {
                // onPostExecute already runs on the main thread, so these runOnUiThread calls
                // execute at once.
                if (errorCode.equals("000")) {
                    prefsEditor.putString("balance", creditedAmount);
                    prefsEditor.commit();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            balanceView.setText("BHD " + creditedAmount);
                        }
                    });
                } else {
                    // Unlike a top-up, a balance query that got no usable reply ("-1") fails
                    // silently and leaves the cached balance showing.
                    if (!errorCode.equals("-1")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError(errorMessage);
                            }
                        });
                    }
                }
            }
        }
    }

}
