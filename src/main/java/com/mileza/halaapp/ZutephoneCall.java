/*
 * Shows a dialog offering three ways to call one number: an internet call through LinphoneManager,
 * a call-through that dials a stored access number, pauses and then the number, or a direct
 * cellular call. onCreate reads the number and an exit flag from the intent. It then opens the
 * dialog at once, or first runs FetchMinutesTask, whose form-encoded POST fills the balance fields
 * the dialog shows. Each choice writes flags to two preference files and finishes the activity.
 * Call-through also records the number in a local History table through AddCallLog before dialing,
 * and dismissing the dialog finishes the activity too.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.ui.AddressText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;

public class ZutephoneCall extends Activity
{

	Context appContext;
	AlertDialog dialog;
	String tollfreePrice;
	String internetPrice;
	AlertDialog.Builder dialogBuilder;
	TextView internetMinutesText;
	TextView tollfreeMinutesText;
	SharedPreferences defaultPrefs;
	SharedPreferences.Editor defaultPrefsEditor;
	SharedPreferences registerPrefs;
	SharedPreferences.Editor registerPrefsEditor;
	String contactNumber;
	private SQLiteDatabase historyDb = null;
	/**
	 * Number being called. It starts empty, and onCreate overwrites it with the "SipUri1" extra
	 * whenever the intent has extras.
	 */
	String sipUri = "";
	/**
	 * Balances as text, filled only when the server answers with error_code "1"; an empty string
	 * tells showCallDialog to keep the layout's own text.
	 */
	String tollfreeMinutes = "";
	String internetMinutes = "";
	/**
	 * Set by AddCallLog to the contact name, or to a space plus the number when no contact
	 * matches; it keeps its value between runs.
	 */
	String displayName = null;
	/**
	 * Replaced by the list handed to AddCallLog, whose first element is the number to log.
	 */
	ArrayList recipientList = new ArrayList<String>();

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, appContext, attrs);
	}

	/**
	 * Taken from the "exit" extra. When true, the cellular choices launch the home screen beneath
	 * the dialer, and every choice stores it as "hideMe".
	 */
	Boolean exitRequested = false;

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);

		if (getIntent() != null && getIntent().getExtras() != null)
		{
			exitRequested = getIntent().getExtras().getBoolean("exit", false);
			sipUri = getIntent().getExtras().getString("SipUri1");
		}

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		defaultPrefsEditor = defaultPrefs.edit();

		registerPrefs = getSharedPreferences("registerPref", Context.MODE_PRIVATE);
		registerPrefsEditor = registerPrefs.edit();

		// Sent as "i_account" in the balance request; null when nothing was saved under "sipacc".
		sipAccount = registerPrefs.getString("sipacc", null);

		// Offline, the dialog opens at once without balances; online, FetchMinutesTask opens it from
		// onPostExecute once the request ends.
		if (!isNetworkConnected())
		{
			showCallDialog();
		}
		else
		{
			new FetchMinutesTask().execute();
		}

	}

	String sipAccount;

	/**
	 * The network-type checks only log. The result is true as soon as any entry from
	 * getAllNetworkInfo is CONNECTED, and false when the manager or the array is null or nothing
	 * is connected.
	 */
	public Boolean isNetworkConnected()
	{
		Log.i("NetworkType", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType() + "");

		if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA)
		{
			Log.i("Type", "3g");
		}
		else if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP)
		{
			Log.i("Type", "4g");
		}
		else if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS)
		{
			Log.i("Type", "GPRS");
		}
		else if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE)
		{
			Log.i("Type", "EDGE 2g");
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo anInfo[] = cm.getAllNetworkInfo();
			if (anInfo != null)
			{
				for (int nCounter = 0; nCounter < anInfo.length; nCounter++)
				{
					if (anInfo[nCounter].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Runs on the UI thread, called either from onCreate or from FetchMinutesTask.onPostExecute.
	 * It builds the dialog and wires the three choices to the values computed here.
	 */
	public void showCallDialog()
	{
		Intent intentObj;
		PackageManager pm;
		String dialerPackage = null;
		List<Intent> callIntents = new ArrayList<Intent>();
		pm = getApplicationContext().getPackageManager();
		// Finds the activities that handle a call intent. The last package name containing
		// "com.android" becomes dialerPackage; if none matches, it stays null and the later
		// setPackage(null) leaves the call intent unrestricted.
		intentObj = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(sipUri)));
		List<ResolveInfo> resolves;
		resolves = pm.queryIntentActivities(intentObj, 0);
		if (!resolves.isEmpty())
		{
			System.out.println("Have package");
			for (ResolveInfo rInfo : resolves)
			{
				String p = rInfo.activityInfo.packageName;
				Log.i("Package Name", p);
				if (p.contains("com.android"))
				{
					dialerPackage = p;
				}
			}
			if (!callIntents.isEmpty())
			{
				System.out.println("Have Intent");
			}
			else
			{
				System.out.println("Do not Have Intent");
			}
		}
		Resources res = getApplicationContext().getResources();
		defaultPrefs.getBoolean(res.getString(R.string.ZutePhoneCallNumber), false);
		// The listeners below read this local copy, so they use the number as it was when the
		// dialog was built.
		String sipUri = this.sipUri;
		// A stored empty string is treated like a missing one and falls back to the same fixed
		// default.
		String did = defaultPrefs.getString(res.getString(R.string.ZutePhoneDID), "80014321");
		if ("".equals(did))
			did = "80014321";

		// The delay becomes ceil(delay / 3) commas: the default "1" gives one comma, "7" gives
		// ceil(2.33) = 3, and "0" gives none. A blank setting gives one comma, and non-numeric
		// text makes parseInt throw NumberFormatException.
		String delaySetting = defaultPrefs.getString(res.getString(R.string.ZutePhoneDIDDelay), "1");
		LinphoneHelper.log("CALL", "ZutePhoneDIDDelay : " + delaySetting);
		String pauses = "";
		if (!delaySetting.trim().equals(""))
		{
			int delay = Integer.parseInt(delaySetting);
			LinphoneHelper.log("CALL", "DIDDelay : " + Math.ceil(delay / 3.0) + "    " + (delay / 3.0));
			// each comma is a dialing pause before the destination digits are sent
			for (int i = 0; i < Math.ceil(delay / 3.0); i++)
			{
				pauses += ",";
			}

		}
		else
		{
			pauses = ",";
		}
		View view = getLayoutInflater().inflate(R.layout.dial_dialog, null);
		dialogBuilder = new AlertDialog.Builder(ZutephoneCall.this);
		dialogBuilder.setView(view);
		dialogBuilder.setInverseBackgroundForced(true);

		// The three rows are told apart by their listeners: dial_layout1 is the direct call,
		// dial_layout2 the call-through and dial_layout3 the internet call.
		LinearLayout directCallLayout = ((LinearLayout) view.findViewById(R.id.dial_layout1));
		LinearLayout internetCallLayout = ((LinearLayout) view.findViewById(R.id.dial_layout3));
		LinearLayout callThroughLayout = ((LinearLayout) view.findViewById(R.id.dial_layout2));

		internetMinutesText = (TextView) view.findViewById(R.id.internet_minutes);
		tollfreeMinutesText = (TextView) view.findViewById(R.id.tollfree_minutes);

		// Balances appear only when FetchMinutesTask filled them; otherwise the layout's own text stays.
		if (internetMinutes.length() > 0)
			internetMinutesText.setText(internetMinutes.trim() + " min.");
		if (tollfreeMinutes.length() > 0)
			tollfreeMinutesText.setText(tollfreeMinutes.trim() + " min.");

		// Starts the SIP call only when LinphoneManager already exists. Otherwise nothing is
		// dialed, but the flags are still written and the activity still finishes.
		internetCallLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				AddressText address = new AddressText(getApplicationContext(), null);
				address.setText(sipUri);
				if (LinphoneManager.isInstantiated())
				{
					LinphoneManager.getInstance().newOutgoingCall(address);
				}
				defaultPrefsEditor.putBoolean("hideMe", exitRequested);
				defaultPrefsEditor.commit();
				registerPrefsEditor.putBoolean("finish_now", true);
				registerPrefsEditor.commit();
				finish();
				return;
			}
		});
		// Final copies so the anonymous listeners can capture them.
		final String didnum = did;
		final String dialPauses = pauses;
		final String dialer = dialerPackage;
		callThroughLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Stores the access number and destination joined by "+" under "callthrough"; for
				// example, "5550" and "123" give "5550+123".
				LinphoneHelper.log("CALL", "callthrough : callme:false changeit:true callthrough:" + didnum + "+" + sipUri + " hideMe:"
				        + exitRequested);
				boolean hideMe = exitRequested;
				defaultPrefsEditor.putBoolean("callme", false);
				defaultPrefsEditor.putBoolean("changeit", true);
				defaultPrefsEditor.putString("callthrough", didnum + "+" + sipUri);
				defaultPrefsEditor.commit();
				registerPrefsEditor.putBoolean("finish_now", true);
				registerPrefsEditor.commit();

				try
				{
					// get() blocks the UI thread until the History row is written. Any failure is
					// printed and ignored, so dialing still goes ahead.
					AddCallLog addCallLogService = new AddCallLog();
					ArrayList numbers = new ArrayList<String>();
					numbers.clear();
					numbers.add(sipUri);
					addCallLogService.execute(numbers).get();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Dialing needs the CALL_PHONE permission; without it no call is placed, but the
				// activity still finishes.
				if (getApplicationContext() != null && LinphoneHelper.isPermissionGranted(Manifest.permission.CALL_PHONE, getApplicationContext()))
				{
					if (hideMe)
					{
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// Uri.encode turns the trailing "#" into "%23" so it is not parsed as a
						// fragment; for example, access "5550", one pause and number "123" give
						// "tel:5550,123%23".
						Intent intentObj = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + didnum + dialPauses + Uri.encode(sipUri + "#")));
						intentObj.setPackage(dialer);
						intentObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LinphoneHelper.log("CALL", "hideMe : true : " + Uri.parse("tel:" + didnum + dialPauses + Uri.encode(sipUri + "#")));
						LinphoneHelper.log("CALL", "hideMe false : " + "tel:" + didnum + "..." + dialPauses + "..." + sipUri + "...#");
						// startActivities stacks the intents in order, so the call screen ends up
						// on top with the home screen behind it.
						startActivities(new Intent[] {startMain, intentObj});
					}
					else
					{
						Intent intentObj = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + didnum + dialPauses + Uri.encode(sipUri + "#")));
						intentObj.setPackage(dialer);
						intentObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LinphoneHelper.log("CALL", "hideMe false : " + Uri.parse("tel:" + didnum + dialPauses + Uri.encode(sipUri + "#")));
						LinphoneHelper.log("CALL", "hideMe false : " + "tel:" + didnum + "..." + dialPauses + "..." + sipUri + "...#");
						startActivities(new Intent[] {intentObj});
					}
				}
				finish();
			}
		});

		// Dials the number alone, with no access number, pauses or History entry, and with
		// "changeit" stored as false instead of true.
		directCallLayout.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Intent intentObj;
				defaultPrefsEditor.putBoolean("callme", false);
				defaultPrefsEditor.putBoolean("changeit", false);
				defaultPrefsEditor.commit();
				registerPrefsEditor.putBoolean("finish_now", true);
				registerPrefsEditor.commit();
				boolean hideMe = exitRequested;

				if (getApplicationContext() != null && LinphoneHelper.isPermissionGranted(Manifest.permission.CALL_PHONE, getApplicationContext()))
				{
					if (hideMe)
					{
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentObj = new Intent(Intent.ACTION_CALL);
						intentObj.setPackage(dialer);
						intentObj.setData(Uri.parse("tel:" + sipUri));
						startActivities(new Intent[] {startMain, intentObj});
					}
					else
					{
						intentObj = new Intent(Intent.ACTION_CALL);
						intentObj.setPackage(dialer);
						intentObj.setData(Uri.parse("tel:" + sipUri));
						startActivities(new Intent[] {intentObj});
					}
				}

				finish();
				return;
			}
		});
		// The dialog is shown only while the activity is not finishing, and any error from show()
		// is printed and ignored.
		dialog = dialogBuilder.create();
		try
		{
			if (!isFinishing())
				dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Copies the window's current attributes, widens them to the full screen width and centers
		// the dialog.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setAttributes(lp);
		// Any dismissal, including the back key, closes the activity, so it never stays open
		// without its dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs the balance request off the UI thread, then always opens the dialog. When the request
	 * fails, the balance fields stay empty and the dialog shows no minutes.
	 */
	public class FetchMinutesTask extends AsyncTask<String, String, String>
	{
		JSONObject response;
		String errorCode;

		protected String doInBackground(String... args)
		{
			try
			{
				String url = getResources().getString(R.string.sip_domain_name);
				// The request carries the destination number, the fixed type "number" and the
				// saved account.
				response = postRequest(url, new String[] {sipUri, "number", sipAccount});

				LinphoneHelper.log("TAG", "fetchmins Response : " + response);

				if (response != null)
				{
					LinphoneHelper.log("TAG", "fetchmins Response : " + response.toString());

					// getString throws JSONException when a key is missing. That is caught below,
					// and any field not yet assigned stays empty.
					errorCode = response.getString("error_code");
					if (errorCode.equals("1"))
					{
						internetPrice = response.getString("internet_price_1");
						internetMinutes = response.getString("internet_min");
						tollfreePrice = response.getString("tollfree_price_1");
						tollfreeMinutes = response.getString("tollfree_min");
					}
				}
				else
				{
					errorCode = "-1";
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			return "";

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		protected void onPostExecute(String result)
		{
			onFetchFinished(result);
		}

		/**
		 * Opens the dialog only while the activity is not finishing, so no window is attached to
		 * an activity on its way out.
		 */
		protected void onFetchFinished(String result)
		{
			try
			{
				if (getApplicationContext() != null)
				{
					if (!ZutephoneCall.this.isFinishing())
					{
						showCallDialog();
					}
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Sends a form-encoded POST with 4-second connect and read timeouts and parses the body as
	 * JSON. Any exception gives null. A non-200 reply leaves the body as "", which makes new
	 * JSONObject("") throw, so that case returns null as well.
	 */
	public JSONObject postRequest(String url, String[] args)
	{

		URL url1;
		JSONObject response = null;
		HttpURLConnection con;

		String destination = args[0];
		String type = args[1];
		String i_account_id = args[2];

		try
		{
			url1 = new URL(url);
			con = (HttpURLConnection) url1.openConnection();
			con.setReadTimeout(4 * 1000);
			con.setConnectTimeout(4 * 1000);
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("destination", destination));
			params.add(new BasicNameValuePair("type", type));
			params.add(new BasicNameValuePair("i_account", i_account_id));

			OutputStream os = null;

			os = con.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(encodeParams(params));
			writer.flush();
			writer.close();
			os.close();

			con.connect();

			String data = "";
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				// Lines are joined without separators, which JSON parsing tolerates.
				while ((line = rd.readLine()) != null)
				{
					data += line;
				}
			}

			response = new JSONObject(data);

		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		return response;
	}

	/**
	 * Joins pairs as name=value with "&", both URL-encoded; for example, ("destination", "12 3")
	 * and ("type", "number") give "destination=12+3&type=number". A null value, such as a missing
	 * saved account, makes URLEncoder throw; that passes up through rethrowUnchecked and ends as a
	 * null response in postRequest.
	 */
	private String encodeParams(List<NameValuePair> params)
	{
		try
		{
			StringBuilder result = new StringBuilder();
			boolean first = true;
			for (final NameValuePair pair : params)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					result.append("&");
				}
				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			return result.toString();
		}
		catch (Throwable ex)
		{
			throw rethrowUnchecked(ex);
		}
	}

	/**
	 * Writes one outgoing-call row for params[0].get(0) into History, keeping the table at no more
	 * than 200 rows.
	 */
	public class AddCallLog extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected Object doInBackground(Object... params)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy  hh:mm a");
			Date date = new Date();

			recipientList = (ArrayList) params[0];
			// Looked up here, not on the UI thread: the caller blocks that thread until this task ends.
			if (getApplicationContext() != null && LinphoneHelper.isPermissionGranted(Manifest.permission.READ_CONTACTS, getApplicationContext()))
				displayName = getContactName(appContext, "" + recipientList.get(0).toString());

			if (displayName == null)
			{
				displayName = " " + recipientList.get(0).toString();
			}

			contactNumber = recipientList.get(0).toString();

			try
			{
				// saving to history DB
				historyDb = openOrCreateDatabase("ZutephoneContact.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
				new SQliteHelper(getApplicationContext()).createTables(historyDb);
				// Its domain builds the stored SIP address, for example "sip:123@" followed by the
				// domain.
				LinphoneProxyConfig lpc = LinphoneManager.getCore().getDefaultProxyConfig();

				Cursor historyCursor = historyDb.rawQuery("select * from History", null);
				int count = historyCursor.getCount();
				historyCursor.close();
				// Below 200 rows a row is just added. At 200 or more, the row with the smallest ID
				// is deleted first, so a full table stays at 200 and the oldest entry goes.
				if (count < 200)
				{

					// The call time is stored as "00:00:00", and the date as the current epoch
					// milliseconds in text.
					String insertSql = "INSERT INTO History " + "(sipUri, " + "displayName," + "contactNo," + "status," + "callTime,callDate"
					        + ") VALUES(?,?,?,?,?,?)";
					historyDb.execSQL(insertSql, new Object[] {"sip:" + recipientList.get(0).toString() + '@' + lpc.getDomain(), displayName,
					        contactNumber, "CallOutgoing", "00:00:00", String.valueOf(System.currentTimeMillis())});
				}
				else
				{
					Cursor cur = historyDb.rawQuery("select min(ID) from History", null);
					cur.moveToFirst();
					int min = cur.getInt(0);
					cur.close();

					historyDb.delete("History", "ID = " + min, null);

					String insertSql = "INSERT INTO History " + "(sipUri, " + "displayName," + "contactNo," + "status," + "callTime,callDate"
					        + ") VALUES(?,?,?,?,?,?)";
					historyDb.execSQL(insertSql, new Object[] {"sip:" + recipientList.get(0).toString() + '@' + lpc.getDomain(), displayName,
					        contactNumber, "CallOutgoing", "00:00:00", String.valueOf(System.currentTimeMillis())});
				}

			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Closes the database whether or not the insert succeeded.
				historyDb.close();
			}

			// The caller ignores this value and only waits for completion through get().
			return "1";
		}

		/**
		 * Looks up the number through PhoneLookup with the activity's own content resolver. It
		 * returns the first match's display name, or null when there is no cursor or no row.
		 */
		public String getContactName(Context context, String phoneNumber)
		{
			String contactName = null;
			Cursor cursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
			        new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}

			return contactName;
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the compiler asks for no throws
	 * clause. The cast is erased at runtime, so the original throwable, checked or not, is thrown
	 * unchanged. The return type only lets callers write "throw rethrowUnchecked(ex)".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T
	{
		throw (T) ex;
	}
}
