/*
 * Drives the SMS PIN step of creating or restoring an account. It shows a countdown while a PIN is
 * expected, then posts the number and PIN to a verification service. A success code "000" leads to
 * a contact-sync request. That request's success code "1" stores the returned credentials in two
 * preference files, registers a SIP account and codec choice with the Linphone core, adds an
 * Android account and opens the launcher activity. The three request tasks share the activity's
 * errorCode, errorMessage and jsonResponse fields: doInBackground writes them and onPostExecute
 * reads them back.
 */
package com.mileza.halaapp;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.mileza.halaapp.assistant.EchoCancellerCalibrationFragment;
import com.mileza.halaapp.ui.ZuteButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.PayloadType;

public class Validate extends AccountAuthenticatorActivity  {
	/**
	 * On success both this default file and registerPrefs receive db_validate and key_sync, so
	 * later code can read either one.
	 */
	private	SharedPreferences defaultPrefs;
	private	SharedPreferences registerPrefs;
	/**
	 * Both editors are created once in onCreate; registerEditor is set to null in onDestroy, so it
	 * must not be used after the activity is destroyed.
	 */
	private SharedPreferences.Editor registerEditor,settingsEditor;
	HttpResponse response;
	/**
	 * validateRequest fills these from a "000" response, and ContactSync and handleSyncResult
	 * consume them; an errorCode of "-1" means no usable response arrived.
	 */
	String errorCode, errorMessage="", uniqueKey, iAccount, sipId, sipPassword,apiPassword, sipIp, sipProxy="";
	JSONObject jsonResponse;
	String responseText="";
	InputStream responseStream = null;
	char yesMarker='Y';
	/**
	 * Every caller sets this to 0 before checkNetwork, which only ever sets it to 1, so a 1 left
	 * over from an earlier check can't let a request start while offline.
	 */
	int connected;
	/**
	 * Timer messages change the screen only while this is 0.
	 */
	int stopped = 0;
	Random random = new Random();
	
	/**
	 * Set in onCreate; getInstance throws until then, and afterwards it points at the most
	 * recently created instance.
	 */
	private static Validate activeInstance;
	private PinEntryEditText pinEntry;
	private	ZuteButton actionButton;
	private ProgressBar progressBar;
	private String mobileNumber,countryCode,deviceId,customId;
	private LinphonePreferences linphonePrefs;
	private TextView statusText;
	private ZuteButton resendButton;
	public Thread timerThread;
	/**
	 * Static, so it keeps its last value between instances; "N" labels the button Create and "Y"
	 * labels it Restore, and the value also picks the analytics event and the handler's help text.
	 */
	public static String accountExists="N";
	String pushToken;
	private LinphoneAddress address;
	ArrayList<String> accountParams = new ArrayList<String>();
	/**
	 * Guards saveCreatedAccount so that saveNewAccount succeeds at most once per activity.
	 */
	private boolean accountSaved=false;
	private Object tempHolder;
	private String tempValue;

	/**
	 * Fails fast with a RuntimeException instead of returning null, so callers such as the timer
	 * handler never see an unset instance.
	 */
	public static final Validate getInstance() {
		if (activeInstance == null) {
			throw new RuntimeException("ValidateActivity not instantiated yet");
		}
		return activeInstance;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Extras come from the activity that started verification; without them the number,
    	// country code and device id stay null.
    	Bundle b=getIntent().getExtras();
    	// Stored before any view work so that getInstance is usable as soon as timer messages
    	// start arriving.
    	activeInstance = this;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		registerPrefs = getApplicationContext().getSharedPreferences("registerPref", Context.MODE_PRIVATE);
		registerEditor = registerPrefs.edit();
		settingsEditor = defaultPrefs.edit();
		// Marks the screen as open in registerPrefs; onDestroy writes "Closed" to the same key.
		registerEditor.putString("isvalidate", "opened");
		registerEditor.commit();
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_validate);
        linphonePrefs= LinphonePreferences.instance();
        // With no extras, accountExists keeps whatever value an earlier instance left in the
        // static field.
        if (b!=null){
        	mobileNumber=b.getString("number");
            countryCode=b.getString("ccode");
            accountExists=b.getString("acc_exits");
            deviceId=b.getString("device_id");
         }
        
        statusText = (TextView) findViewById(R.id.statusText);
        // The countdown thread sends 61 messages one second apart, with what = 60, 59, …, 0; the
        // handler shows each value and treats 0 as the end.
        timerThread=new Thread(){
			@Override
			public void run() {
			int wait_time=60;
				for (int i =0; i <= 60; i++) {
					// onDestroy sets timerHandler to null while this thread may still be sleeping,
					// so the check stops it from posting to a discarded handler.
					if(timerHandler!=null)
					timerHandler.sendEmptyMessage(wait_time);
					try {
						Thread.sleep(1000);
	    				
					    }catch (Exception e) {
						e.printStackTrace();
					}
				wait_time--;
						}
			}
	    };
	    timerThread.start();
	    
	    progressBar=(ProgressBar) findViewById(R.id.progressBar1);
	    resendButton=(ZuteButton)findViewById(R.id.btn_resendsms);
	    resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset before the check so that only a connected result from this call lets the
				// resend start.
				connected=0;
				checkNetwork();
				if(connected==1){
					new resendSMS().execute(new String[0]);
				}
			}
		});
	   
	    actionButton=(ZuteButton) findViewById(R.id.btn_Action);
	    pinEntry = (PinEntryEditText) findViewById(R.id.edittext_pin);
	     
	    // A resource flag pre-fills a fixed six-digit PIN, so the button can be pressed without
	    // typing.
	    if(this.getResources().getBoolean(R.bool.auto_validate_dialog))
	    pinEntry.setText("123456");
	    // Any value other than "N" or "Y" leaves the button text as set in the layout.
	    if(accountExists.equals("N")){
	    	actionButton.setText("Create My Account");
	    }
	    else if(accountExists.equals("Y")){
	    	actionButton.setText("Restore My Account");
	    }

	    actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilt on every click so values from earlier taps don't pile up.
				accountParams.clear();
				accountParams.add(countryCode);
				accountParams.add(mobileNumber);
				accountParams.add(deviceId);
				// An empty PIN is rejected before any network check, so no offline dialog appears
				// for it.
				if(pinEntry.getText().toString().matches("")){
					showAlert("Please Enter Valid PIN");
				}
				else{
					try{
						connected=0;
						checkNetwork();
						if(connected==1){
							// validatePin shows its own alert when the length is wrong, so nothing
							// more is needed on the false path.
							if(validatePin()){
								new validateData().execute(new String[0]);
							}
						}
					}
					catch(Exception e){//Last Catch
						
					}
				}
			}
		});
    }
	
	//METHOD FOR VALIDATE THE PIN EDITTEXT 
	public Boolean validatePin(){		
		// Only the length is checked; for example "12a456" passes because it has six characters.
		Boolean valid=true;	
		if(pinEntry.getText().toString().length()!=6){
			showAlert("Please Enter 6 Digit PIN");
    		valid=false;
    	}
		return valid;
	}
	
    /**
     * Runs on validateData's background thread. It posts the form fields, reads the body as
     * ISO-8859-1 lines, each followed by a newline, and returns the parsed JSONObject, or null
     * when the body is empty or not JSON.
     */
    public JSONObject  postValidateData(String urlString){
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpPost httpRequest = new HttpPost(urlString);
    	JSONObject json = null;
    	StringBuilder stringBuilder;
    	// Clears the shared fields so that text from a previous request can't be parsed as this
    	// response.
    	responseStream = null;
    	responseText = "";
    	try{
        	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("ID", mobileNumber));
			params.add(new BasicNameValuePair("ccode", countryCode));
			params.add(new BasicNameValuePair("PIN", pinEntry.getText().toString()));
			params.add(new BasicNameValuePair("plan", "0"));
			params.add(new BasicNameValuePair("account_exists", accountExists));
			params.add(new BasicNameValuePair("device_id", deviceId));
			
			Log.e("API","Request validateData:"+urlString+" "+params.toString());
			
			httpRequest.setEntity(new UrlEncodedFormEntity(params));
			response = httpClient.execute(httpRequest);
	    	responseStream = response.getEntity().getContent(); 
      	}
    	catch(UnsupportedEncodingException e){
    		e.printStackTrace();
    	}
    	catch(ClientProtocolException e){
    		e.printStackTrace();
    	}
    	catch(IOException e1){
    		e1.printStackTrace();
    	}
		// If the request threw, responseStream is still null and building the reader throws; the
		// catch logs it and responseText stays "", so the parse below yields null.
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
			stringBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
                stringBuilder.append(line + "\n");
            }
			responseStream.close();
		    responseText = stringBuilder.toString();
		}
		catch(Exception e){
		    Log.e("API","Error converting result " + e.toString());
		}
		// A parse failure leaves json null, which validateRequest turns into errorCode "-1".
		try{
			json = new JSONObject(responseText);
		}
		catch(JSONException e){
		}
		return json;
	}
    
    /**
     * Runs on ContactSync's background thread. It identifies the user as sipId@host and signs the
     * request with an MD5 of the app id, the user id and a random key. The return value follows
     * the same null rules as postValidateData.
     */
    public JSONObject  postContactSync(String urlString){
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpPost httpRequest = new HttpPost(urlString);
    	JSONObject json = null;   
    	StringBuilder stringBuilder;
    	responseStream = null;
    	responseText = "";
    	try{
        	// The key is in the range 0 to 999998 and is sent in the clear next to the hash; for
        	// example, with userId "1001@host" and key 42, MD5 is md5("1*#1001@host*#42").
        	int random_nb=  random.nextInt(999999);
        	// Drops everything from the first colon, so "host:5060" becomes "host"; a value with
        	// no colon is kept whole. A null sipIp throws out of this method to syncRequest's
        	// catch, and errorCode stays "-1".
        	String  userId = sipId +"@" + sipIp.split(":",2)[0];
        	pushToken = linphonePrefs.getPushToken();
	    	// Uses the stored push token first, then asks LinphoneHelper, then falls back to a
	    	// fixed placeholder so the field is never null.
	    	if (pushToken == null || pushToken.isEmpty()) pushToken = LinphoneHelper.getGcmToken(getApplicationContext());
	    	if (pushToken == null) pushToken = "XXXXXXXXXX";
        	
        	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        	params.add(new BasicNameValuePair("AppId", "1"));
			params.add(new BasicNameValuePair("UserId",userId ));
			params.add(new BasicNameValuePair("DeviceId", deviceId));
			params.add(new BasicNameValuePair("gcm_apnsToken", pushToken ));
			params.add(new BasicNameValuePair("os", "Android"));
			params.add(new BasicNameValuePair("Key", random_nb+""));//Random No
			params.add(new BasicNameValuePair("MD5", md5("1*#"+userId+"*#"+random_nb)));
			
			Log.e("API","ContactSync Request:"+urlString);
			
			httpRequest.setEntity(new UrlEncodedFormEntity(params));
			response = httpClient.execute(httpRequest);
	    	responseStream = response.getEntity().getContent(); 
      	}
		catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		catch(ClientProtocolException e){
			e.printStackTrace();
		}
		catch(IOException e1){
			e1.printStackTrace();
		}
		// Skips reading when the request failed, leaving responseText "" so the parse returns
		// null.
		if(responseStream != null){
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
				stringBuilder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					stringBuilder.append(line + "\n");
				}
				responseStream.close();
				responseText = stringBuilder.toString();
			}
			catch(Exception e){
			}
		}
		try{
			json = new JSONObject(responseText);
		}
		catch(JSONException e){
		}
		return json;
	}
    
    /**
     * Runs on resendSMS's background thread; it sends only the country code, number and device id
     * and returns the parsed reply or null.
     */
    public JSONObject  postResendSms(String urlString){
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpPost httpRequest = new HttpPost(urlString);
    	JSONObject json = null;   
    	StringBuilder stringBuilder;
    	responseStream = null;
    	responseText = "";
    	try{
    		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("ccode", countryCode));
			params.add(new BasicNameValuePair("ID", mobileNumber));
			params.add(new BasicNameValuePair("device_id", deviceId));
			
			httpRequest.setEntity(new UrlEncodedFormEntity(params));
			response = httpClient.execute(httpRequest);
	    	responseStream = response.getEntity().getContent(); 
      	}
		catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		catch(ClientProtocolException e){
			e.printStackTrace();
		}
		catch(IOException e1){
			e1.printStackTrace();
		}
		if(responseStream != null){
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
				stringBuilder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					stringBuilder.append(line + "\n");
				}
				responseStream.close();
				responseText = stringBuilder.toString();
			}
			catch(Exception e){
			}
		}
		try{
			json = new JSONObject(responseText);
		}
		catch(JSONException e){
		}
		return json;
	}
    
    /**
     * Returns the 32-character lowercase hex MD5 of the string, or "" when the platform has no MD5
     * provider.
     */
    public static final String md5(final String s) {
	        try {
	            // Create MD5 Hash
	            MessageDigest digest = MessageDigest.getInstance("MD5");
	            // getBytes uses the platform default charset, so non-ASCII input hashes according
	            // to that charset.
	            digest.update(s.getBytes());
	            byte messageDigest[] = digest.digest();
	            
	            // Create Hex String
	            StringBuilder hexString = new StringBuilder();
	            for (byte aMessageDigest : messageDigest) {
	                // The 0xFF mask turns a signed byte into 0 to 255 so that -1 gives "ff"
	                // instead of a sign-extended value; a byte of 10 gives "a", which the loop
	                // pads to "0a".
	                String h = Integer.toHexString(0xFF & aMessageDigest);
	                while (h.length() < 2)
	                    h = "0" + h;
	                hexString.append(h);
	            }
	            return hexString.toString();
	            
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        return "";
	    }
    
    // METHOD TO SHOW THE ALERT
	public void showAlert(String alertMessage){
		// Builds a non-cancelable dialog from a custom layout, so only its single button can close
		// it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    LayoutInflater inflater = getLayoutInflater();
	    final View convertView = inflater.inflate(R.layout.setting_singlebtn_dialog, null);
	    builder.setView(convertView);
	    builder.setCancelable(false);
	    final AlertDialog dialog = builder.create();
        // The dialog is shown before its window is resized; after that the window width is set to
        // match the parent and the dialog is centered.
        dialog.show();
        TextView lblTitle = (TextView) convertView.findViewById(android.support.design.R.id.title);
        TextView lblMessage = (TextView) convertView.findViewById(R.id.dialog_message);
        TextView btnOk = (TextView) convertView.findViewById(R.id.dialog_ok_button);
    	lblTitle.setText("Alert");
    	lblMessage.setText(alertMessage);
    	// The one button is labeled "Cancel" and simply cancels the dialog.
    	btnOk.setText("Cancel");
        btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setAttributes(wmlp);
	}
    
  //ASYNC FOR RESEND THE SMS
  	public class resendSMS extends AsyncTask {
  	    /**
  	     * The constructor both builds and shows the progress dialog, so the task must be created
  	     * on the UI thread.
  	     */
  	    private ProgressDialog progressDialog = new ProgressDialog(Validate.this);
  	    public resendSMS() {
  	        progressDialog.setCancelable(false);
  	        progressDialog.show();
  	    }
  	    @Override
  	    protected void onPreExecute() {
  	    	progressDialog.setMessage( "Please Wait...");
  	    	progressDialog.show();
  	    	// Hides PIN entry and shows the spinner while the resend is pending; they come back on
  	    	// failure or when the next countdown reaches 0.
  	    	progressBar.setVisibility(View.VISIBLE);
  			pinEntry.setVisibility(View.GONE);
  			actionButton.setEnabled(true);
  	        super.onPreExecute();
  	    }
  	    protected Object doInBackground(Object... args) {
  	        // execute is always called with an empty String array here, and resendRequest ignores
  	        // its arguments.
  	        return resendRequest((String[])args);
  	    }
  	    protected void onPostExecute(Object result) {
  	        handleResendResult((String)result);
  	    }
  	    protected String resendRequest(String... obj) {
  			// Preset so that a null response or an exception leaves a failure code and a readable
  			// message for handleResendResult.
  			errorCode="-1";
  			errorMessage="No reponse from server";
  			try{
  				String resendUrl=getResources().getString(R.string.serviceverification_url);
  				jsonResponse=postResendSms(resendUrl);
  		    	if(jsonResponse!=null){
  		    		errorCode=jsonResponse.getString("error_code");
  		    		errorMessage=jsonResponse.getString("error_msg");
  		         }
  	    	}
  	    	catch(JSONException e) {
  	    		e.printStackTrace();
  	    	}
  			catch(Exception e){//Last Catch
  				e.printStackTrace();
  			}
  	        // The real results travel through errorCode and errorMessage, not through this return
  	        // value.
  	        return "";
  	    }
  	    protected void handleResendResult(String result) {
  	    	// Skips all UI work if the activity is closing, because dialogs can't be shown then.
  	    	if(!isFinishing()){
  			progressDialog.dismiss();
  			// On "000" a new ten-step countdown (10 down to 0) starts; when it reaches 0 the
  			// handler shows the PIN entry and buttons again.
  			if("000".equals(errorCode)){
  				showAlert("Message Sent !");
  				timerThread=null;
  				timerThread=new Thread(){
  					@Override
  					public void run() {
  						int wait_time=10;
  						for (int i =0; i <= 10; i++) {
  							try {
  								if(timerHandler!=null)
  								timerHandler.sendEmptyMessage(wait_time);
  								Thread.sleep(1000);
  			    				
  							    }catch (Exception e) {
  								e.printStackTrace();
  							}
  						wait_time--;
  								}
  					}
  			    };
  			    timerThread.start();

  			}else{
  				// On failure the PIN entry comes back at once so the user can type the code.
  				showAlert(errorMessage);
  				pinEntry.setVisibility(View.VISIBLE);
  				progressBar.setVisibility(View.GONE);
  			}
  	    	}
  	    }
  	}
  	public class validateData extends AsyncTask {
  	    /**
  	     * Unlike resendSMS, this dialog is first shown in onPreExecute.
  	     */
  	    private ProgressDialog progressDialog = new ProgressDialog(Validate.this);
  	    public validateData() {
  	    	progressDialog.setCancelable(false);
  	    }
  	    @Override
  	    protected void onPreExecute() {
  	        progressDialog.setMessage( "Please Wait...");
  	        progressDialog.show();
  	        super.onPreExecute();
  	    }
  	    protected Object doInBackground(Object... args) {
  	        return validateRequest((String[])args);
  	    }
  	    protected void onPostExecute(Object result) {
  	        handleValidateResult((String)result);
  	    }
  	    protected String validateRequest(String... obj) {
  			// Preset to "-1" so that any exception before the response is read counts as no
  			// response.
  			errorCode="-1";
  			try{
  				String validateUrl= getResources().getString(R.string.verification_url);//validating mobile number with PIN
  				jsonResponse=postValidateData(validateUrl);
  		    	if(jsonResponse!=null){
  		    		Log.e("API","Response validateData: "+jsonResponse.optString("error_code"));
  		    		errorCode=jsonResponse.getString("error_code");
  				    	// Only "000" counts as success here; any other code takes error_msg from
  				    	// the reply for the alert.
  				    	if(errorCode.equals("000")){//success
  					    	iAccount=jsonResponse.getString("i_account");
  					    	sipId=jsonResponse.getString("sip_id");
  					    	sipPassword=jsonResponse.getString("sip_password");
  					    	apiPassword=jsonResponse.getString("api_pwd");
  					    	sipIp=jsonResponse.getString("sip_ip");
  					    	sipProxy=jsonResponse.getString("sip_proxy");
  					    	customId=jsonResponse.getString("cust_ID");
  				    }else{
  				    	errorMessage=jsonResponse.getString("error_msg"); //fail
  				    }			    
  		    	}else{
  		    		// A null JSONObject means no response or an unparseable body.
  		    		errorCode="-1";
  		    	}
  	    	}
  	    	catch(JSONException e) {
  	    		e.printStackTrace();
  	    	}
  			catch(Exception e){//Last Catch
  				e.printStackTrace();
  			}
  	        return "";
  	    }
  	    protected void handleValidateResult(String result) {
  	    	// Skips UI updates once the activity is closing.
  	    	if(getApplicationContext()!=null && !isFinishing()){
  			    progressDialog.dismiss();
  			    // The sync starts only if a network is found; otherwise checkNetwork shows its
  			    // dialog and the flow waits for the next button press.
  			    if(errorCode.equals("000")){//success
  			    	connected=0;
  			    	checkNetwork();
  			    	if(connected==1){
  			    		new ContactSync().execute(new String[0]);
  			    	}
  			    }
  			    else if(errorCode.equals("-1")){
  			    	showAlert("No reponse from server");
  			    }
  			    else{
  			    	showAlert(errorMessage);//Show Error Message
  			    }
  	    	}
  	    }
  	}
  	
  	public class ContactSync extends AsyncTask {
  	    /**
  	     * Created on the UI thread from handleValidateResult, so the dialog has a valid window.
  	     */
  	    private ProgressDialog progressDialog = new ProgressDialog(Validate.this);
  	    public ContactSync() {
  	    	progressDialog.setCancelable(false);
  	    }
  	    @Override
  	    protected void onPreExecute() {
  	        progressDialog.setMessage( "Please Wait...");
  	        progressDialog.show();
  	        super.onPreExecute();
  	    }
  	    protected Object doInBackground(Object... args) {
  	        return syncRequest((String[])args);
  	    }
  	    protected void onPostExecute(Object result) {
  	        handleSyncResult((String)result);
  	    }
  	    protected String syncRequest(String... obj) {
  			errorCode = "-1";
  			try {
  				// Uses the sipId, sipIp and deviceId left by validateRequest, so it must run after
  				// a "000" validation.
  				String ContactSync_url = getResources().getString(R.string.contactSync_url);
  				jsonResponse = postContactSync(ContactSync_url);
  				if (jsonResponse != null) {
  					Log.e("API","ContactSync Response:"+jsonResponse.toString());
  					errorCode = jsonResponse.getString("error_code");
  					// This service signals success with "1", not "000", and returns the unique_key
  					// stored as key_sync.
  					if (errorCode.equals("1")) {
  						uniqueKey = jsonResponse.getString("unique_key");
  					} else
  						errorMessage = jsonResponse.getString("error_msg");
  				} else
  					errorCode = "-1";
  			} catch (JSONException e) {
  				e.printStackTrace();
  			}catch (Exception e) {
  				e.printStackTrace();
  			}  
  	        return "";
  	    }
  	    protected void handleSyncResult(String result) {
  	    	if(getApplicationContext()!=null && !isFinishing()){
  	    		if(progressDialog!=null)
  	    			progressDialog.dismiss();
  		    // Everything below runs only on a successful sync: it saves credentials, sets up SIP,
  		    // adds the Android account and leaves this screen.
  		    if(errorCode.equals("1")){//success
  		    	registerEditor.putString("sipacc",iAccount);
  		    	registerEditor.putString("apipwd", apiPassword);
  				registerEditor.putString("pin_no", pinEntry.getText().toString());
  				registerEditor.putString("mob_no", mobileNumber);
  				registerEditor.putString("custom_id", customId);
  				registerEditor.putString("country_code", countryCode);
  				registerEditor.putString("sip_proxy", sipProxy);
  				// db_validate = 1 goes into both preference files, and so does key_sync below.
  				registerEditor.putInt("db_validate",1);//database status validate
  				settingsEditor.putInt("db_validate",1);
  				settingsEditor.commit();
  				// Commits the account values before key_sync is added and committed on its own.
  				registerEditor.commit();
  				registerEditor.putString("key_sync", uniqueKey);//key synch 
  				registerEditor.commit();
  				settingsEditor.putString("key_sync", uniqueKey);
  				settingsEditor.commit();
  				
  				// Saves the SIP account and codec choice; it can call finishWithResult, which
  				// calls finish, but finish only schedules closing, so the lines below still run.
  				finishAccountSetup(sipId,sipPassword,sipIp);
  				
  				Toast.makeText(getApplicationContext(), "Registered Successfully", Toast.LENGTH_LONG).show();
			    try{
  					String ACCOUNT_TYPE = Validate.this.getApplicationContext().getString(R.string.AccountType);
  					// The account name is fixed and the mobile number is passed as its password;
  					// the result bundle is set only when addAccountExplicitly returns true, which
  					// it doesn't for an account that already exists.
  					Account account = new Account("Hala Dialer", ACCOUNT_TYPE);
  				    if (AccountManager.get(Validate.this.getApplicationContext()).addAccountExplicitly(account, mobileNumber, null)) {
  				        Bundle bundle = new Bundle();
  				        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
  				        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
  				        Validate.this.setAccountAuthenticatorResult(bundle);
  				    }
  				}
  				catch(Exception e){
  					e.printStackTrace();
  				}
  				
  				// The analytics event follows the same "N"/"Y" choice as the button label.
  				if(accountExists.equals("N")){
  					Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Digits").putSuccess(true));
  			    }
  			    else{
  			    	Answers.getInstance().logLogin(new LoginEvent().putMethod("Digits").putSuccess(true));
  			    }
  				// Starts the launcher, then closes this screen so that Back doesn't return to it.
  				Intent i = new Intent(getBaseContext(),LinphoneLauncherActivity.class);
  				startActivity(i);
  				finish();
  		    }
  		    else if(errorCode.equals("-1")){
  		    	showAlert("No reponse from server");
  		    }
  		    else{
  		    	showAlert(errorMessage);
  		    }
  	    	}
  	    }
  	}
  	
    // METHOD FOR CHECKING THE INTERNET CONNECTIVITY
    public void checkNetwork() {
    	// The network type checks below only write logs and don't affect the result.
    	Log.i("NetworkType", ""+((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType());
		TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(mTelephonyManager.getNetworkType()==TelephonyManager.NETWORK_TYPE_HSDPA){
			Log.i("Type", "3g");
		}
		else if(mTelephonyManager.getNetworkType()==TelephonyManager.NETWORK_TYPE_HSPAP){
			Log.i("Type", "4g");
		}
		else if(mTelephonyManager.getNetworkType()==TelephonyManager.NETWORK_TYPE_GPRS){
			Log.i("Type", "GPRS");
		}
		else if(mTelephonyManager.getNetworkType()==TelephonyManager.NETWORK_TYPE_EDGE){
			Log.i("Type", "EDGE 2g");
		}
        ConnectivityManager ConnMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ConnMgr != null) {
	        // Searches every network; one CONNECTED entry is enough.
	        NetworkInfo[] NetInfo = ConnMgr.getAllNetworkInfo();
	        if (NetInfo != null) {
	            for (int i = 0; i < NetInfo.length; i++) {
	                if (NetInfo[i].getState() == NetworkInfo.State.CONNECTED) {
	                	// Returns at once so that no offline dialog is shown.
	                	connected=1;//Connected
	                	return;
	                }
	            }
	        }
    	}
        // Reached when no network is connected or there is no connectivity service; connected
        // keeps the 0 the caller set.
        showDialog(this, "No Internet Connection","Check your connection and try again.",false);//Show Internet connection dialog
    }
    
    //METHOD TO SHOW THE NO INTERNET CONNECTION ALERT
  	public void showDialog(Context mContext,String title,String message,Boolean success ){
  		// Same layout approach as showAlert, with a caller-supplied title and an icon that is
  		// swapped to the ok image when success is true.
  		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	    LayoutInflater inflater = getLayoutInflater();
  	    final View convertView = inflater.inflate(R.layout.setting_alert, null);
  	    builder.setView(convertView);
        builder.setCancelable(false);
  	    final AlertDialog dialog = builder.create();
          dialog.show();
          TextView lblTitle = (TextView) convertView.findViewById(android.support.design.R.id.title);
          TextView lblMessage = (TextView) convertView.findViewById(R.id.dialog_message);
          TextView btnOk = (TextView) convertView.findViewById(R.id.dialog_ok_button);
          ImageView mImageview = (ImageView)convertView.findViewById(R.id.icon);
          lblTitle.setText(title);
          lblMessage.setText(message);
          btnOk.setText("OK");
          if(success){
        	  mImageview.setImageResource(R.mipmap.ok);
          }
          btnOk.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				dialog.cancel();
  			}
  		});
          WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
  		wmlp.copyFrom(dialog.getWindow().getAttributes());
  		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
  		dialog.getWindow().setGravity(Gravity.CENTER);
  		dialog.getWindow().setAttributes(wmlp);
  	}
  	
  	/**
  	 * Saves the account first, then either starts echo calibration or finishes, and then changes
  	 * which codecs are enabled in the shared core.
  	 */
  	public void finishAccountSetup(String username, String password, String domain) {
        saveCreatedAccount(username, password , domain  );
        calibrateEchoOrFinish(false);
        
        final LinphoneCore lc = LinphoneManager.getCore();
        // For each audio codec the core offers, a checkbox preference is built, its initial check
        // state is taken from the core, and the core state is then overwritten.
        for (final PayloadType pt : lc.getAudioCodecs()) {
            final CheckBoxPreference codec = new CheckBoxPreference(LinphoneService.instance());
            codec.setTitle(pt.getMime());
            codec.setSummary(pt.getRate() + " Hz");
            codec.setChecked(lc.isPayloadTypeEnabled(pt));
            try {
            		// Only the G.729 codec is kept enabled
            		Log.e("TAG", "Codec:"+pt.toString());
            		// Any payload whose string form contains "729" is enabled and every other one
            		// is disabled.
            		if(pt.toString().contains("729"))
            			LinphoneManager.getCore().enablePayloadType(pt, true);
                	else
                		LinphoneManager.getCore().enablePayloadType(pt, false);
            }
            catch (final LinphoneCoreException e) {
                e.printStackTrace();
            }
            
            // Changing the checkbox passes its new boolean straight to enablePayloadType for that
            // codec.
            codec.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean enable = (Boolean) newValue;
                    try {
                        LinphoneManager.getCore().enablePayloadType(pt, enable);
                    } catch (final LinphoneCoreException e) {
                        e.printStackTrace();
                    }
                   return true;
                }
            });
        }
    }
    
    /**
     * Turns the server's SIP id, password and host into a Linphone account. For example, username
     * "sip:1001@x" with domain "sip:host" gives the identity "sip:1001@host".
     */
    public void saveCreatedAccount(String username, String password, String domain) {
    	Log.e("TAG", "saveCreatedAccount: username:"+username +" domain:"+domain+"sipproxy:"+ sipProxy);
    	
    	try {
			// The audio port range is set on every call, before the accountSaved guard.
			linphonePrefs.setAudioPortRange(16384, 16482);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	
        if (accountSaved) {
            return;
        }
        // Strips a "sip:" prefix, then any "@domain" part, so only the user part remains.
        if (username.startsWith("sip:")) {
            username = username.substring(4);
        }
        if (username.contains("@")) {
            username = username.split("@")[0];
        }
        if (domain.startsWith("sip:")) {
            domain = domain.substring(4);
        }

        String identity = "sip:" + username + "@" + domain;
        Log.e("TAG", "saveCreatedAccount: identity:"+identity);
        
        try {
            // If parsing fails, address keeps its previous value and the account is still built
            // from the raw username and domain.
            address = LinphoneCoreFactory.instance().createLinphoneAddress(identity);
        } catch (LinphoneCoreException e1) {
            e1.printStackTrace();
        }

        // The preset server settings apply only when the domain equals the built-in default and
        // the resource flag allows them.
        boolean isDefaultDomain = domain.equals(getString(R.string.default_domain));
        boolean useLinphoneDotOrgCustomPorts = this.getResources().getBoolean(R.bool.enable_linphone_server_ports);

        LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getCore())
                .setUsername(username)
                .setDomain(domain)
                .setPassword(password);
        
        if(isDefaultDomain && useLinphoneDotOrgCustomPorts) {
        	boolean useUdp = this.getResources().getBoolean(R.bool.enable_default_udp_transport);
            // A resource flag picks one of two fixed pairs of proxy port and transport.
            if (useUdp) {
                builder.setProxy(domain + ":5228").setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp);
            } else {
                builder.setProxy(domain + ":5060").setTransport(LinphoneAddress.TransportType.LinphoneTransportTls);
            }
            builder.setExpires("604800")
                    .setOutboundProxyEnabled(true)
                    .setAvpfEnabled(true)
                    .setAvpfRrInterval(3)
                    .setQualityReportingCollector("sip:voip-metrics@sip.linphone.org")
                    .setQualityReportingEnabled(true)
                    .setQualityReportingInterval(180)
                    .setRealm("sip.linphone.org");
            linphonePrefs.setStunServer(getString(R.string.default_stun));
            linphonePrefs.setIceEnabled(true);
        } else if (!TextUtils.isEmpty(sipProxy)) {
        	builder.setProxy(sipProxy).setOutboundProxyEnabled(true).setAvpfRrInterval(5);
        }
        // Push notification parameters
        if (this.getResources().getBoolean(R.bool.enable_push_id)) {
            String regId = linphonePrefs.getPushToken();
            String senderId = getString(R.string.sender_id);
	    	if (pushToken == null || pushToken.isEmpty()) pushToken = LinphoneHelper.getGcmToken(getApplicationContext());
	    	
            // The contact parameters use regId from preferences, and they are added only when it
            // is non-null and push is enabled.
            if (regId != null && linphonePrefs.isPushNotificationEnabled()) {
                String refKey = "app-id=" + senderId + ";pn-type=google;pn-tok=" + regId;
                builder.setContactParameters(refKey);
            }
        }
        
        try {
			builder.saveNewAccount();
			// Set only after a save that doesn't throw, so a failed save can be tried again on a
			// later call.
			accountSaved = true;
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
    }
    
    private void calibrateEchoOrFinish(boolean calibrate) {
        // When calibration is needed and enabled, only a fragment is created and configured here;
        // otherwise setup completes and the activity finishes.
        if (LinphoneManager.getCore().needsEchoCalibration() && linphonePrefs.isEchoCalibrationEnabled()) {
            EchoCancellerCalibrationFragment echoCancellerFragment = new EchoCancellerCalibrationFragment();
        	echoCancellerFragment.setCalibrationMode(calibrate);
        } else {
        	finishWithResult();
        }
    }
    
    public void finishWithResult() {
        // Marks setup complete in preferences before reporting RESULT_OK and closing.
        linphonePrefs.completeSetup();
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }
    
 // TIMER HANDLER FOR SMS
  	Handler timerHandler=new Handler(){
  		@Override
  		public void handleMessage(Message msg) {
  			// msg.what carries the seconds left; 0 ends the countdown and re-enables manual PIN
  			// entry, unless stopped is non-zero.
  			if(msg.what==0 && stopped==0){//Stops the timer
					statusText.setVisibility(View.GONE);
					resendButton.setVisibility(View.VISIBLE);
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setEnabled(true);
					pinEntry.setEnabled(true);
					pinEntry.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					// Reads the view through getInstance, so it is looked up in the most recently
					// created Validate.
					TextView cantDetect=(TextView) getInstance().findViewById(R.id.dialog_message);
					// The help text names the same button label that onCreate chose.
					if(accountExists.equals("Y")){
						cantDetect.setVisibility(View.VISIBLE);
						cantDetect.setText("We are unable to detect SMS, please enter the 6 digit PIN and than click on \"Restore My Account\" to proceed.\nFor assistance contact our Support - 80000000");
						cantDetect.setGravity(Gravity.CENTER);
					}else{
						cantDetect.setVisibility(View.VISIBLE);
						cantDetect.setText("We are unable to detect SMS, please enter the 6 digit PIN and than click on \"Create My Account\" to proceed.\nFor assistance contact our Support - 80000000");
						cantDetect.setGravity(Gravity.CENTER);
					}
	
  			}
  			else{
  				// Any non-zero value shows the remaining seconds and hides the resend button until
  				// the countdown ends.
  				if(stopped==0){
	  				statusText.setText("You will receive an SMS in "+msg.what+" seconds."); // Timer for SMS
	  				statusText.setVisibility(View.VISIBLE);
	  				resendButton.setVisibility(View.GONE);
	  				actionButton.setVisibility(View.VISIBLE);
  				}
  			}
  		}
      };
      
      @Override
  	protected void onDestroy() {
  		// super.onDestroy runs first; the cleanup after it is wrapped so that one failure doesn't
  		// skip the view release.
  		super.onDestroy();
  		try{
  		// With the handler set to null, a countdown thread that is still running stops posting
  		// updates.
  		timerHandler=null;
  		timerThread=null;
  		// Records that the screen is closed, matching the "opened" written in onCreate.
  		registerEditor.putString("isvalidate", "Closed");
		registerEditor.commit();
		actionButton=null;
		pinEntry=null;
		tempValue=null;
		registerEditor=null;
		accountParams=null;
		tempHolder=null;
		timerThread=null;
		mobileNumber=null;
		countryCode=null;
		deviceId=null;
		linphonePrefs=null;
  		}
  		catch(Exception e){
  			e.printStackTrace();
  		}
  		// Walks the whole view tree from the root layout.
  		releaseViews(findViewById(R.id.validate_screen));
  		System.gc();
  	}
      
      private void releaseViews(View v) {
		// Detaches background drawables from their views.
		if (v != null && v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		// AdapterView doesn't support removeAllViews, so it is skipped; other groups are emptied
		// after their children are processed.
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				releaseViews(((ViewGroup) v).getChildAt(i));
			}
			((ViewGroup) v).removeAllViews();
		}
	   }
}
