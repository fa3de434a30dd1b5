/*
 * Receives Firebase token refreshes, stores the new token locally, and reports it to a server once
 * the app's validation flag is set. onTokenRefresh fetches the token and passes it to
 * sendRegistrationToServer. That method saves the token in the Linphone preferences and the
 * "registerPref" file, then calls postDeviceToken only when the default preference db_validate
 * equals 1. postDeviceToken sends the token and the handset's device ID as a form-encoded POST,
 * then reads the response body and parses it as JSON.
 */
package com.mileza.halaapp.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mileza.halaapp.LinphonePreferences;
import com.mileza.halaapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class FirebaseIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);

    }

    /**
     * Returns null when the request, the read or the JSON parse fails; the shown caller passes the
     * gcm_update_url string resource as url.
     */
    public JSONObject postDeviceToken(String url, String deviceToken) {

        JSONObject jResult = null;

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);
        InputStream inputStream = null;
        String result = "";
        try {
            TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // The device ID is sent as a second form field next to the token.
            String uid = tManager.getDeviceId();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("gcm_apnsToken", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("DeviceId", uid));
            Log.e("API", "Request FirebaseIdService : " + url + " " + nameValuePairs.toString());

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // Every exception above is printed and swallowed, so on failure inputStream stays null
            // and the steps below run anyway.
            inputStream = entity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With a null inputStream the reader construction throws and the catch logs it. result
            // then stays "", so new JSONObject("") fails and null is returned.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
            Log.e("API", "Response FirebaseIdService : " + sb.toString());
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result FirebaseIdService : " + e.toString());
        }

        try {
            jResult = new JSONObject(result);
            Log.e("JSON Response", jResult.toString());
        } catch (Exception e) {
            Log.e("Error", "Error parsing data " + e.toString());
        }

        return jResult;
    }


    private void sendRegistrationToServer(String token) {
        Log.e("server", "token -Check " + token);
        LinphonePreferences.instance().setPushToken(token);

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The token is written to the "registerPref" file, while db_validate is read from the
        // default preferences, which is a separate store.
        SharedPreferences preferences = getSharedPreferences("registerPref", Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("gcm_Token", token);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("server", "Exception @ sendRegistrationToServer 1 " + e);
        }


        // db_validate defaults to 0, so until it is set to 1 the token is only stored locally and
        // no POST is sent.
        if (defaultPreferences.getInt("db_validate", 0) == 1) {
            try {

                JSONObject jresponse = postDeviceToken(getString(R.string.gcm_update_url), token);
                Log.e("API", "Response FirebaseIdService : " + jresponse);
                if (jresponse != null) {
                    // getString throws JSONException when error_code is missing, and the catch
                    // below logs it.
                    if (jresponse.getString("error_code").equals("1")) {
                        jresponse.getString("error_msg");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("server", "Exception @ sendRegistrationToServer 2 " + e);
            }

        }
    }
}
