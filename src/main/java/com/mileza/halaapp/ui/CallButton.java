/*
 * Click handler for the dial key. It reads the shared address field and ignores it when empty,
 * then either transfers the live call or starts the ZutephoneCall activity with the number.
 * setAddressWidget must run before the first click, because onClick reads the field without a null
 * check.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.mileza.halaapp.LinphoneActivity;
import com.mileza.halaapp.LinphoneManager;
import com.mileza.halaapp.ZutephoneCall;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Calls the number typed in the address field: opens the call dialog (ZutephoneCall) with the
 * number under "SipUri1". While a call is being transferred it transfers the current call to the
 * typed number instead. An external listener, when set, replaces this behaviour.
 */
public class CallButton extends AppCompatImageView implements View.OnClickListener, AddressAware {

	private AddressText address;
	private View.OnClickListener externalClickListener;

	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	/**
	 * Replaces this object as the view's click listener, so onClick stops running until
	 * resetClickListener puts it back.
	 */
	public void setExternalClickListener(View.OnClickListener listener) {
		externalClickListener = listener;
		setOnClickListener(externalClickListener);
	}

	public void resetClickListener() {
		externalClickListener = null;
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String number = address.getText().toString();
		if (number.length() == 0) {
			return;
		}
		// A transfer happens only when both singletons exist, the activity is in transfer mode and
		// the core has a current call. Otherwise control falls through to a normal call: transfer
		// mode with no current call still opens the call dialog.
		if (LinphoneActivity.isInstantiated() && LinphoneActivity.getInstance().isCallTransfer()
				&& LinphoneManager.isInstantiated()) {
			LinphoneCore core = LinphoneManager.getCore();
			LinphoneCall call = core.getCurrentCall();
			if (call != null) {
				core.transferCall(call, number);
				return;
			}
		}
		Intent intent = new Intent(getContext(), ZutephoneCall.class);
		intent.putExtra("SipUri1", number);
		getContext().startActivity(intent);
	}
}
