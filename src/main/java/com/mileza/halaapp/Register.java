/*
 * Registration screen. It shows the saved country (Bahrain by default), lets the user pick another
 * one through SearchCountryWithFlag, and on send strips the number to digits, checks for a
 * network, reads a device id and starts the sendSMS task. The task posts the dial code, number and
 * device id to the verification URL, and records errorCode, errorMessage and accountExists in
 * fields that onPostExecute then reads. On code "000" the chosen country is saved and Validate is
 * started with the number; any other outcome shows an alert and keeps the screen.
 */
package com.mileza.halaapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First screen of an unregistered device: the user picks a country and types the mobile number,
 * the service sends a PIN by SMS (the request Validate's resend makes), and Validate takes over.
 */
public class Register extends AppCompatActivity {
	private SharedPreferences registerPrefs;
	private ImageView flagView;
	private TextView countryNameView, dialCodeView;
	private EditText numberField;
	private String countryIso, dialCode, mobileNumber, deviceId;
	/**
	 * Written by sendSMS on its background thread and read in onPostExecute; values left from an
	 * earlier attempt remain until the next response overwrites them.
	 */
	String errorCode, errorMessage = "", accountExists = "N";
	/**
	 * 1 once checkNetwork has found a connected network; it is reset to 0 before every check.
	 */
	int connected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		registerPrefs = getApplicationContext().getSharedPreferences("registerPref", Context.MODE_PRIVATE);

		flagView = (ImageView) findViewById(R.id.register_flag);
		countryNameView = (TextView) findViewById(R.id.register_country_name);
		dialCodeView = (TextView) findViewById(R.id.register_dial_code);
		numberField = (EditText) findViewById(R.id.register_number);
		// The country saved by the last successful send is shown first, or Bahrain when none was
		// saved.
		showCountry(registerPrefs.getString("user_cc_code", "BH"));

		findViewById(R.id.register_country).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SearchCountryWithFlag answers with result code 2
				startActivityForResult(new Intent(Register.this, SearchCountryWithFlag.class), 2);
			}
		});
		((Button) findViewById(R.id.register_send)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Everything except digits is dropped, so "(055) 12-34" becomes "0551234".
				mobileNumber = numberField.getText().toString().replaceAll("[^0-9]", "");
				// Matches only the empty string, so the alert appears when the typed text contains
				// no digits at all.
				if (mobileNumber.matches("")) {
					showAlert("Please Enter Valid Mobile Number");
					return;
				}
				connected = 0;
				checkNetwork();
				if (connected == 1) {
					// The device id is read on the UI thread before the task starts, so the
					// background request uses a fixed value.
					deviceId = readDeviceId();
					new sendSMS().execute(new String[0]);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// extra "code" is the ISO region, "ccode" its dial code ("+973")
		if (requestCode == 2 && data != null && data.getStringExtra("code") != null) {
			showCountry(data.getStringExtra("code"));
			if (data.getStringExtra("ccode") != null) {
				dialCode = data.getStringExtra("ccode").replace("+", "");
				dialCodeView.setText("+" + dialCode);
			}
		}
	}

	// Shows the country's flag, name and dial code; an unknown region falls back to Bahrain
	private void showCountry(String iso) {
		Pair<String, String> country = CountryCodes.countryMap.get(iso);
		// A region missing from the table falls back to Bahrain, so country is never null past
		// this point.
		if (country == null) {
			iso = "BH";
			country = CountryCodes.countryMap.get(iso);
		}
		countryIso = iso;
		// The dial code is kept without "+", and "+" is added back only for display and in the
		// setText below.
		dialCode = country.second.replace("+", "");
		countryNameView.setText(country.first);
		dialCodeView.setText("+" + dialCode);
		// The flag is looked up by the lower-case region as a drawable name; when there is no such
		// drawable, the previous image stays.
		int flagResId = getResources().getIdentifier("drawable/" + iso.toLowerCase(), null, getPackageName());
		if (flagResId != 0)
			flagView.setImageResource(flagResId);
	}

	private String readDeviceId() {
		String id = null;
		try {
			id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) { // no phone-state permission
			e.printStackTrace();
		}
		// ANDROID_ID is used when the telephony call throws or returns null.
		return id != null ? id : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public JSONObject postServiceVerification(String urlString) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(urlString);
		String responseText = "";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("ccode", dialCode));
			params.add(new BasicNameValuePair("ID", mobileNumber));
			params.add(new BasicNameValuePair("device_id", deviceId));
			Log.e("API", "Request serviceVerification:" + urlString + " " + params.toString());

			httpRequest.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpClient.execute(httpRequest);
			InputStream responseStream = response.getEntity().getContent();
			// The body is read line by line and each line is joined with "\n"; the text is decoded
			// as ISO-8859-1.
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			responseStream.close();
			responseText = stringBuilder.toString();
		} catch (Exception e) {
			// On any failure responseText stays "", and new JSONObject("") then throws, so the
			// method returns null.
			e.printStackTrace();
		}
		try {
			// null is returned for a failed request and for a body that is not JSON; the caller
			// turns null into error code "-1".
			return new JSONObject(responseText);
		} catch (JSONException e) {
			return null;
		}
	}

	//ASYNC FOR SENDING THE PIN SMS
	public class sendSMS extends AsyncTask {
		/**
		 * Created together with the task on the UI thread, so one task instance has one dialog.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(Register.this);

		@Override
		protected void onPreExecute() {
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait...");
			progressDialog.show();
			super.onPreExecute();
		}

		protected Object doInBackground(Object... args) {
			try {
				// The request runs on the background thread; only the fields are written here, and
				// the UI is left to onPostExecute.
				JSONObject jsonResponse = postServiceVerification(getResources().getString(R.string.serviceverification_url));
				if (jsonResponse != null) {
					errorCode = jsonResponse.getString("error_code");
					// On success only account_exists is read, defaulting to "N". Any other code
					// reads error_msg, which is then shown as the alert.
					if (errorCode.equals("000"))
						accountExists = jsonResponse.optString("account_exists", "N");
					else
						errorMessage = jsonResponse.getString("error_msg");
				} else {
					errorCode = "-1";
				}
			} catch (JSONException e) {
				// When error_code is missing, errorCode keeps its previous value, which decides
				// the branch taken in onPostExecute.
				e.printStackTrace();
			}
			return "";
		}

		protected void onPostExecute(Object result) {
			// Nothing is touched once the activity is finishing, so neither the dialog nor an
			// alert is used on a closing screen.
			if (isFinishing())
				return;
			progressDialog.dismiss();
			if ("000".equals(errorCode)) {
				// commit() writes synchronously, so the chosen country is saved before this screen
				// finishes, and showCountry restores it next time.
				registerPrefs.edit().putString("user_cc", dialCode).putString("user_cc_code", countryIso).commit();
				Intent i = new Intent(Register.this, Validate.class);
				i.putExtra("number", mobileNumber);
				i.putExtra("ccode", dialCode);
				i.putExtra("acc_exits", accountExists);
				i.putExtra("device_id", deviceId);
				startActivity(i);
				finish();
			} else if ("-1".equals(errorCode)) {
				showAlert("No reponse from server");
			} else {
				showAlert(errorMessage);
			}
		}
	}

	// METHOD FOR CHECKING THE INTERNET CONNECTIVITY
	public void checkNetwork() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			// Any one network in the CONNECTED state is enough; the method returns at the first
			// one it finds.
			NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						connected = 1;//Connected
						return;
					}
				}
			}
		}
		// Reached only when no network is connected. The alert is shown and connected stays 0, so
		// the click handler does not start the task.
		showDialog(R.layout.setting_alert, "No Internet Connection", "Check your connection and try again.", "OK");
	}

	// METHOD TO SHOW THE ALERT
	public void showAlert(String alertMessage) {
		showDialog(R.layout.setting_singlebtn_dialog, "Alert", alertMessage, "Cancel");
	}

	/**
	 * One layout-driven dialog for both alerts. The views are filled in after show(), and the
	 * button only cancels the dialog.
	 */
	private void showDialog(int layout, String title, String message, String button) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View convertView = LayoutInflater.from(this).inflate(layout, null);
		builder.setView(convertView);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();
		((TextView) convertView.findViewById(android.support.design.R.id.title)).setText(title);
		((TextView) convertView.findViewById(R.id.dialog_message)).setText(message);
		TextView btnOk = (TextView) convertView.findViewById(R.id.dialog_ok_button);
		btnOk.setText(button);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		// Width is set to MATCH_PARENT on a copy of the window's current attributes once the
		// dialog is shown, and the dialog is centred.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setAttributes(wmlp);
	}
}
