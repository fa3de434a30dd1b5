/*
 * Dial-pad screen: the user types a number or SIP address into an address field, and a call button
 * wired to the same field places the call, or transfers the current call to it when the main
 * activity reports a transfer. On each text change, a watcher reads a leading calling code (after
 * '+', after "00", or at the very start) and maps it to a region with libphonenumber. It then
 * updates the flag, the dial-code label, and the regionCode and dialCode fields that validation
 * uses. The country picker sets those same fields through onActivityResult. The address text is
 * cleared on each resume unless clearOnResume was lowered first, and a static currentInstance
 * exposes the live fragment to other code.
 */
package com.mileza.halaapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mileza.halaapp.ui.AddressAware;
import com.mileza.halaapp.ui.AddressText;
import com.mileza.halaapp.ui.CallButton;
import com.mileza.halaapp.ui.EraseButton;
import com.mileza.halaapp.ui.RevtalkTextView;

import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

public class DialerFragment extends Fragment {

	/**
	 * Set in onCreateView and onResume and cleared in onPause, so getInstance returns null while
	 * the fragment is paused.
	 */
	private static DialerFragment currentInstance;
	/**
	 * Static, so it is shared by every instance. updateCallButtons overwrites it from
	 * isCallTransfer().
	 */
	private static boolean transferMode = false;
	private AddressText addressText;
	private CallButton callButton, transferButton, secondaryCallButton;
	private AddressAware addressAwareView;
	private RevtalkTextView infoView;
	private View.OnClickListener addContactClickListener;
	private View.OnClickListener endCallClickListener;
	private View.OnClickListener transferClickListener;
	/**
	 * When true, onResume empties the address field. Every path that sets it false keeps the text
	 * for one resume only, because onResume then sets it back to true.
	 */
	private boolean clearOnResume = true;

	// Keeps only digits and the dial characters + * #
	public static String filterDialString(String dialString) {
		// Walks from the end so deleteCharAt never shifts an index still to be checked; for
		// example "+973 (1)" becomes "+9731". An empty string gives an empty string, and a null
		// argument throws from the StringBuilder constructor.
		StringBuilder builder = new StringBuilder(dialString);
		for (int i = builder.length() - 1; i >= 0; i--) {
			if (!"0123456789+*#".contains(builder.substring(i, i + 1))) {
				builder.deleteCharAt(i);
			}
		}
		return builder.toString();
	}

	/**
	 * regionCode holds an ISO region code. dialCode is the label text and is also passed as
	 * the dial code to validateCountryNumber. onCreateView replaces these defaults from
	 * preferences.
	 */
	private String userCountryCode = "+973",userCountryIso = "BH",dialCode = "", regionCode = "",detectedRegion="";
	/**
	 * libphonenumber returns "ZZ" for a calling code it does not know, so the watcher keeps the
	 * current region when it sees this value.
	 */
	private String unknownRegion = "ZZ";
	/**
	 * True while the exit dialog is up. Either button or a cancel clears it, and showExitDialog
	 * checks it to avoid stacking dialogs.
	 */
	private boolean exitDialogShown = false;
	ImageView flagView;
	int flagResId;
	RevtalkTextView dialCodeView;
	RevtalkTextView secondaryLabel;
	SharedPreferences preferences;
	/**
	 * Used both to map calling codes to regions in the watcher and to parse and validate numbers.
	 */
	private PhoneNumberUtil phoneNumberUtil;
	private LinphonePreferences linphonePreferences;

	public DialerFragment() {
		phoneNumberUtil = PhoneNumberUtil.getInstance();
	}

	/**
	 * Wires the views to the shared address field, restores the user's country from the
	 * "registerPref" preferences, prefills from arguments and installs the back-key handling; it
	 * also sets currentInstance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.dialer, container, false);

		// Keeps the soft keyboard hidden when the window opens; the touch listener below hides it
		// again on every touch of the field.
		getActivity().getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		preferences = getActivity().getSharedPreferences("registerPref",
				Context.MODE_PRIVATE);
		addressText = (AddressText) view.findViewById(R.id.address);
		infoView = (RevtalkTextView) view.findViewById(R.id.tv_info);
		addressText.setDialerFragment(this);
		addressText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The field handles the touch itself before the keyboard is hidden; returning true
				// marks the event as consumed so no other handler runs.
				v.onTouchEvent(event);
				InputMethodManager inputMethodManager = (InputMethodManager) v
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}
				return true;
			}

		});

		// Every text change, including setText calls made by this class, runs region detection and
		// validation.
		addressText.addTextChangedListener(addressTextWatcher);

		EraseButton erase = (EraseButton) view.findViewById(R.id.erase);
		erase.setAddressWidget(addressText);
		
		flagView = (ImageView) view.findViewById(R.id.iv_flag);
		// Opens the country picker with request code 2, which onActivityResult checks;
		// clearOnResume is lowered so returning to the fragment does not wipe the typed text.
		view.findViewById(R.id.country_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearOnResume = false;
				Intent i = new Intent(getActivity(), SearchCountryWithFlag.class);
				startActivityForResult(i, 2);
			}
		});

		dialCodeView = (RevtalkTextView) view.findViewById(R.id.tv_country_code);
		secondaryLabel = (RevtalkTextView) view.findViewById(R.id.tv_tryout_call);
		callButton = (CallButton) view.findViewById(R.id.dial);
		callButton.setAddressWidget(addressText);
		
		// Initial icon: greyed when there is no activity or no call, otherwise transfer or call
		// depending on the static mode; updateCallButtons below recomputes it.
		if (LinphoneActivity.isInstantiated()
				&& LinphoneManager.getCore().getCallsNb() > 0) {
			if (transferMode) {
				callButton.setImageResource(R.drawable.transfer_button_select);
			} else {
				callButton.setImageResource(R.drawable.call_btn);
			}
		} else {
			callButton
					.setImageResource(R.drawable.call_btn_grayscale);
		}

		addressAwareView = (AddressAware) view
				.findViewById(R.id.AddressAwareNumberField);
		if (addressAwareView != null) {
			addressAwareView.setAddressWidget(addressText);
		}
		transferButton = (CallButton) view.findViewById(R.id.transfer);
		secondaryCallButton = (CallButton) view.findViewById(R.id.add_call);
		// If the layout has no transfer view, findViewById returns null and this call throws; the
		// exception is caught and printed so view setup continues.
		try {
			transferButton.setAddressWidget(addressText);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		addContactClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                LinphoneActivity.getInstance().displayContactsForEdition(addressText.getText().toString());
			}
		};
		endCallClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LinphoneActivity.getInstance().resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
			}
		};

		// Installed on the call button by updateCallButtons in transfer mode. With a current call
		// it transfers that call to the typed address, leaves transfer mode and returns to the
		// call screen; without one it does nothing.
		transferClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LinphoneCore lc = LinphoneManager.getCore();
				if (lc.getCurrentCall() != null) {
					// Transfer the current call directly to the dialed address
					lc.transferCall(lc.getCurrentCall(), addressText.getText()
							.toString());
					transferMode = false;
					LinphoneActivity.getInstance()
							.resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
				}
			}
		};
		updateCallButtons(transferMode);

		
		// Arguments prefill the address with "SipUri" plus an optional display name and photo;
		// clearOnResume is lowered so the first onResume keeps them.
		if (getArguments() != null) {
			clearOnResume = false;
			String sipUri = getArguments().getString("SipUri");
			String displayName = getArguments().getString("DisplayName");
			String pictureUri = getArguments().getString("PhotoUri");
			addressText.setText(sipUri);
			if (displayName != null) {
				addressText.setDisplayedName(displayName);
			}
			if (pictureUri != null) {
				addressText.setPictureUri(Uri.parse(pictureUri));
			}
			
			
		}
		currentInstance = this;
		linphonePreferences = LinphonePreferences.instance();
		//setup back pressed handler
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// Consumes the back key and asks whether to exit; returning false for other keys leaves
		// them to other handlers.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//This following block is handling DeviceBackPress
				if( keyCode == KeyEvent.KEYCODE_BACK ) {
					showExitDialog(getActivity(),"Exit","Do you want to exit app ?",false);
					if(!linphonePreferences.isBackgroundModeEnabled()){
						showExitDialog(getActivity(),"Exit","Do you really want to Exit from application?.",false);
					}
					return true;
				}
				return false;
			}
		});
		
		// The stored country replaces the field defaults: the dial code goes to dialCode and the
		// label, and the ISO code goes to regionCode and the flag.
		userCountryCode = preferences.getString("user_cc", "973");
		userCountryIso = preferences.getString("user_cc_code", "BH");
		dialCode = userCountryCode;
		regionCode = userCountryIso;
		dialCodeView.setText(dialCode);
		// Flags are drawables named by the lowercase ISO code, so "BH" gives "drawable/bh".
		// getIdentifier returns 0 when none exists, which selects unknown_flag.
		flagResId = getResources().getIdentifier("drawable/" + userCountryIso.toLowerCase(), null, getActivity().getPackageName());
		flagView.setImageDrawable(ContextCompat.getDrawable(getActivity(), flagResId != 0 ? flagResId : R.drawable.unknown_flag));

		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		return view;
	}
	/**
	 * Builds an exit dialog: Yes finishes the main activity if it exists, and the second button
	 * sends the user to the home screen while the app keeps running. The dialog is shown only
	 * while exitDialogShown is false; a call made while it is true shows nothing and just clears
	 * the flag, so the following call shows again.
	 */
	public void showExitDialog(Context context, String title, String message, Boolean isError) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIcon(isError ? R.drawable.led_disconnected : R.drawable.led_connected);
		dialog.setButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				exitDialogShown = false;
				dialog.dismiss();
				if (LinphoneActivity.isInstantiated()) LinphoneActivity.getInstance().finish();
			}
		});

		//This following block is to handle "keep running in bg" option in dialog
		dialog.setButton2("Keep running in background", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				exitDialogShown = false;
				dialog.dismiss();
				// Starting the home screen as a new task moves the app to the background instead
				// of finishing it.
				Intent intent = new Intent ("android.intent.action.MAIN");
				intent.addCategory ("android.intent.category.HOME");
				intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity (intent);
			}
		});


		// Back or a touch outside cancels the dialog without a button, so the flag is cleared here too.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				exitDialogShown = false;
			}
		});
		if(!exitDialogShown) {
			exitDialogShown = true;
			dialog.show();
		}
		else {
			exitDialogShown = false;
		}
	}
	public static DialerFragment getInstance(){
		return currentInstance;
	}
	@Override
	public void onPause() {
		currentInstance = null;
		super.onPause();
	}

	/**
	 * Re-registers the fragment with the main activity, recomputes the call button and applies the
	 * clearOnResume rule.
	 */
	@Override
	public void onResume() {
		super.onResume();
		currentInstance = this;

		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(
					FragmentsAvailable.DIALER);
			LinphoneActivity.getInstance().updateDialerFragment(this);
			LinphoneActivity.getInstance().showStatusBar();
			LinphoneActivity.getInstance().showBottomBar(true);
		}

		// The address-aware number field is hidden only in landscape on non-tablet configurations;
		// the cast requires that view to be a LinearLayout.
		boolean isOrientationLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if (!isOrientationLandscape
				|| getResources().getBoolean(R.bool.isTablet)) {
			((LinearLayout) addressAwareView).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) addressAwareView).setVisibility(View.GONE);
		}

		if (clearOnResume) {
			addressText.setText("");
		} else {
			clearOnResume = true;
		}
		updateCallButtons(transferMode);
	}

	/**
	 * The mode comes from isCallTransfer(), not the argument, and is stored in transferMode.
	 * With calls, transfer mode installs transferClickListener, otherwise the default listener is
	 * restored. With no calls the button is greyed and the default listener is restored. With no core
	 * nothing changes.
	 */
	public void updateCallButtons(boolean isTransfer) {
		if (LinphoneActivity.isInstantiated()) {
			transferMode = LinphoneActivity.getInstance().isCallTransfer();
			LinphoneCore lc = LinphoneManager.getCoreIfAvailable();
			if (lc != null) {
				if (lc.getCallsNb() > 0) {
					if (transferMode) {
						callButton
								.setImageResource(R.drawable.transfer_button_select);
						callButton.setExternalClickListener(transferClickListener);

					} else {
						callButton.setImageResource(R.drawable.call_btn);
						callButton.resetClickListener();
					}
				} else {
					callButton
							.setImageResource(R.drawable.call_btn_grayscale);
					callButton.resetClickListener();
				}
			}
		}
	}

	public void doNothing() {
	}

	/**
	 * Lowers clearOnResume first so the text survives the next onResume.
	 */
	public void setDialedText(String text) {
		clearOnResume = false;
		addressText.setText(text);
	}

	/**
	 * The number must be in the field before the call starts, because newOutgoingCall reads the
	 * address from that same widget.
	 */
	public void showNumber(String number) {
		setDialedText(number);
		LinphoneManager.getInstance().newOutgoingCall(addressText);
	}

	/**
	 * Turns an intent's data into an address and dials it at once. An "imto" scheme uses the last
	 * path segment with "sip:" in front. A "call…" or "sip…" scheme uses the scheme-specific part,
	 * so "sip:100" gives "100". Any other scheme is resolved as a contact URI, falling back to the
	 * scheme-specific part when the lookup returns null.
	 */
	public void handleIntent(Intent intent) {
		if (intent == null || intent.getData() == null) {
			return;
		}

		String scheme = intent.getData().getScheme();
		if (scheme.startsWith("imto")) {
			addressText.setText("sip:" + intent.getData().getLastPathSegment());
		} else if (scheme.startsWith("call") || scheme.startsWith("sip")) {
			addressText.setText(intent.getData().getSchemeSpecificPart());
		} else {
			Uri contactUri = intent.getData();
			String numberOrSip = ContactsManager.getAddressOrNumberForContact(LinphoneService
					.instance().getContentResolver(), contactUri);

			if (numberOrSip != null) {
				addressText.setText(numberOrSip);
			} else {
				Log.e("Unknown scheme: ", scheme);
				addressText.setText(intent.getData().getSchemeSpecificPart());
			}
		}
		addressText.clearDisplayedName();
		// Clearing the data makes a later call with the same intent return at the first check
		// instead of dialing again.
		intent.setData(null);
		LinphoneManager.getInstance().newOutgoingCall(addressText);
	}



	/**
	 * Reads the picker result for request code 2. The "code" extra sets regionCode and the flag.
	 * The "ccode" extra sets dialCode and the label, and replaces the address text with that code
	 * minus a leading '+' ("+44" gives "44"), with the cursor at the end. That setText also fires
	 * the watcher. Any exception while reading the extras is caught and printed, skipping the
	 * remaining steps.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == 2) {
				Log.e("TAG", "Country : " + data.getExtras().getInt("position") + " " + data.getExtras().getString("ccode") + " " + data.getExtras().getString("code") + " " + data.getExtras().getString("origName"));
				if (data.getExtras().getString("code") != null) {
					regionCode = data.getExtras().getString("code");
					flagResId = getActivity().getResources().getIdentifier("drawable/" + data.getExtras().getString("code").toLowerCase(), null, getActivity().getPackageName());
					if (flagResId != -1)
						flagView.setImageDrawable(ContextCompat.getDrawable(getActivity(), flagResId != 0 ? flagResId : R.drawable.unknown_flag));
				}
				if (data.getExtras().getString("ccode") != null) {
					dialCode = data.getExtras().getString("ccode");
					dialCodeView.setText(dialCode);
					if (dialCode != null && !dialCode.isEmpty()) {
						if (dialCode.startsWith("+"))
							addressText.setText(dialCode.substring(1));
						else
							addressText.setText(dialCode);
					}
					addressText.setSelection(addressText.getText().toString().length());
				}
				Log.e("TAG",validateCountryNumber(regionCode, addressText.getText().toString(), dialCode)+" ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Detects the country from a leading calling code. After '+', up to three following digits are
	 * used ("+97312345" gives "+973", then 973). After "00" the same applies ("00973…" gives 973).
	 * Otherwise the first three characters are used. A region other than "ZZ" and the current one
	 * replaces regionCode, dialCode, the flag and the label, and then the full filtered text is
	 * validated. Empty or non-numeric prefixes make parseInt throw; exceptions are caught and
	 * printed so typing continues.
	 */
	TextWatcher addressTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(addressText.getText().toString().startsWith("+")) {
					if(addressText.length() <= 4)
						detectedRegion = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(filterDialString(addressText.getText().toString().replace("+", ""))));
					else
						detectedRegion = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(filterDialString(addressText.getText().toString().substring(0, 4).replace("+", ""))));

					if (!detectedRegion.contentEquals(unknownRegion) && !detectedRegion.contentEquals(regionCode)) {
						regionCode = detectedRegion;
						// A region missing from CountryCodes.countryMap makes get return null, and
						// the resulting exception lands in the catch below with the flag and label
						// unchanged.
						dialCode = CountryCodes.countryMap.get(regionCode).second;
						flagResId = getResources().getIdentifier("drawable/" + regionCode.toLowerCase(), null, getActivity().getPackageName());
						flagView.setImageDrawable(ContextCompat.getDrawable(getActivity(), flagResId != 0 ? flagResId : R.drawable.unknown_flag));
						dialCodeView.setText(dialCode);
					}
					validateCountryNumber(regionCode, filterDialString(addressText.getText().toString()), dialCode);
				}else if(addressText.getText().toString().startsWith("00")){
					if(addressText.length() <= 5)
						detectedRegion = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(filterDialString(addressText.getText().toString().replaceFirst("00", ""))));
					else
						detectedRegion = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(filterDialString(addressText.getText().toString().substring(0, 5).replaceFirst("00", ""))));
					if (!detectedRegion.contentEquals(unknownRegion) && !detectedRegion.contentEquals(regionCode)) {
						regionCode = detectedRegion;
						dialCode = CountryCodes.countryMap.get(regionCode).second;
						flagResId = getResources().getIdentifier("drawable/" + regionCode.toLowerCase(), null, getActivity().getPackageName());
						flagView.setImageDrawable(ContextCompat.getDrawable(getActivity(), flagResId != 0 ? flagResId : R.drawable.unknown_flag));
						dialCodeView.setText(dialCode);
					}
					validateCountryNumber(regionCode, filterDialString(addressText.getText().toString()), dialCode);
				}else{
					// Without a prefix, the leading digits are read directly as a calling code, so
					// "44" gives region "GB".
					if(addressText.length() <= 3)
						detectedRegion = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(filterDialString(addressText.getText().toString())));
					else
						detectedRegion = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(filterDialString(addressText.getText().toString().substring(0, 3))));
					if (!detectedRegion.contentEquals(unknownRegion) && !detectedRegion.contentEquals(regionCode)) {
						regionCode = detectedRegion;
						dialCode = CountryCodes.countryMap.get(regionCode).second;
						flagResId = getResources().getIdentifier("drawable/" + regionCode.toLowerCase(), null, getActivity().getPackageName());
						flagView.setImageDrawable(ContextCompat.getDrawable(getActivity(), flagResId != 0 ? flagResId : R.drawable.unknown_flag));
						dialCodeView.setText(dialCode);
					}
					validateCountryNumber(regionCode, filterDialString(addressText.getText().toString()), dialCode);
				}
			}catch (Exception e) {
				System.err.println("NumberParseException was thrown: " + e.toString());
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Strips every '+' and then a leading dial code, and validates the rest as a national number
	 * of countryCode; "97312345678" with dialCode "+973" becomes "12345678". Returns false when
	 * the region or the remaining number is empty, or when the number does not match the phone
	 * pattern. In this class the result is only logged or ignored; the visible effect is the flag
	 * update on success.
	 */
	private boolean validateCountryNumber(String countryCode,String phoneNumber,String dialCode) {

		String strCountryCode = countryCode;
		String strPhoneNumber = phoneNumber.replace("+","");
		String strDialCode = dialCode.replace("+", "");
		if (strPhoneNumber.startsWith(strDialCode))
			strPhoneNumber = strPhoneNumber.substring(strDialCode.length());

		Log.e("logsss","Country Code " + strCountryCode + " Phone Number "+strPhoneNumber);
		if (strCountryCode.length() > 0 && strPhoneNumber.length() > 0) {
			if (isPhoneLike(strPhoneNumber)) {
				return validateWithLibphonenumber(strCountryCode,strPhoneNumber);
			}
		}
		return false;
	}
	/**
	 * Matches Android's Patterns.PHONE expression against the whole sequence, after rejecting null
	 * or empty input.
	 */
	private boolean isPhoneLike(CharSequence charSequence) {
		if (!TextUtils.isEmpty(charSequence) && android.util.Patterns.PHONE.matcher(charSequence).matches())
			return true;
		else
			return false;
	}
	/**
	 * Parses the number for the given region and, when libphonenumber judges it valid, sets that
	 * region's flag and returns true. The international format is built only for the log line. The
	 * watcher is removed before the cursor moves to the end and added back afterwards, so its
	 * registration ends as it began.
	 */
	private boolean validateWithLibphonenumber(String countryCode, String phoneNumber) {
		boolean validationResults = false;

		Phonenumber.PhoneNumber phoneNum = null;
		try {
			phoneNum = phoneNumberUtil.parse(phoneNumber, countryCode);
		} catch (NumberParseException e) {
			LinphoneHelper.log("TAG", "EXCEPTON @ validateUsing_libphonenumber.DialerFragment: " + e);
		}

		if (phoneNumberUtil.isValidNumber(phoneNum)) {
			String actualNumberForType = phoneNumberUtil.format(phoneNum, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

			addressText.removeTextChangedListener(addressTextWatcher);

			LinphoneHelper.log("TAG", "isValidPhoneNumber:"+ actualNumberForType);

			addressText.setSelection(addressText.length());

			addressText.addTextChangedListener(addressTextWatcher);

			flagResId = getResources().getIdentifier("drawable/" + countryCode.toLowerCase(), null, getActivity().getPackageName());
			flagView.setImageDrawable(ContextCompat.getDrawable(getActivity(), flagResId != 0 ? flagResId : R.drawable.unknown_flag));
			validationResults = true;
		}
		return validationResults;
	}
}
