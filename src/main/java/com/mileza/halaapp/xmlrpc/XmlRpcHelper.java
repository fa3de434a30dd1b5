/*
 * Both public calls share requestAsync. It starts a new thread that posts username and password as
 * a form to a URL taken from string resources and parses a JSON reply. The main-thread Handler
 * then delivers either the requested field or an error to the listener. The callback is chosen by
 * the URL resource id, not by the field name.
 */
package com.mileza.halaapp.xmlrpc;

import android.os.Handler;
import android.os.Looper;

import com.mileza.halaapp.LinphoneService;
import com.mileza.halaapp.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the web service about a SIP account (whether it is linked to a phone number, when it
 * expires) in the background and hands the answer to the listener on the main thread.
 */
public class XmlRpcHelper {
	/**
	 * Bound to the main looper, so listener callbacks always run on the UI thread, whichever
	 * thread created the helper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void checkAccountLinkedAsync(XmlRpcListenerBase listener, String username, String password) {
		requestAsync(listener, R.string.account_linked_url, "linked", username, password);
	}

	/** The expiry is a millis timestamp string. */
	public void getAccountExpireAsync(XmlRpcListenerBase listener, String username, String password) {
		requestAsync(listener, R.string.account_expire_url, "expire", username, password);
	}

	private void requestAsync(final XmlRpcListenerBase listener, final int urlId, final String field,
			final String username, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String value = null, error = null;
				try {
					// Any exception from here on, while building, sending or parsing, becomes the
					// error text passed to onError.
					HttpPost post = new HttpPost(LinphoneService.instance().getString(urlId));
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("username", username));
					params.add(new BasicNameValuePair("password", password));
					post.setEntity(new UrlEncodedFormEntity(params));
					HttpResponse response = new DefaultHttpClient().execute(post);
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
					// error_code "1" means success here. Any other code reports error_msg, or
					// "error <code>" when that key is missing, so code 5 with no message yields
					// "error 5".
					if ("1".equals(json.getString("error_code")))
						value = json.getString(field);
					else
						error = json.optString("error_msg", "error " + json.getString("error_code"));
				} catch (Exception e) {
					error = e.toString();
				}
				// Copied into final locals so the posted Runnable can capture them.
				final String result = value, failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// An error wins over a value. For the linked check, only the exact string
						// "1" counts as linked.
						if (failure != null)
							listener.onError(failure);
						else if (urlId == R.string.account_linked_url)
							listener.onAccountLinkedFetched("1".equals(result));
						else
							listener.onAccountExpireFetched(result);
					}
				});
			}
		}).start();
	}
}
