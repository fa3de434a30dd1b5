/*
 * Runs as a sticky background service that owns the VoIP core's lifetime. onCreate creates
 * LinphoneManager, then registers one core listener that turns incoming chat messages into a
 * single counting notification and incoming calls into the incoming-call screen. Only after that
 * does it publish itself through the static instance. onDestroy undoes these steps in reverse
 * order, removing the listener before the manager is destroyed and clearing the notifications
 * last. The screens reach the service through instance(), which throws until both the service and
 * LinphoneManager exist.
 */
package com.mileza.halaapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Keeps the VoIP core alive in the background: it makes LinphoneManager when it starts, posts the
 * app's notifications (general ones and a counter of unread chat messages), and brings up the
 * incoming-call screen when a call arrives while the main screen is not in front. While it runs it
 * listens for the device's idle mode (DozeReceiver), which Android tells only registered receivers.
 */
public class LinphoneService extends Service {
	private static final String CHANNEL_ID = "hala_service";
	private static final int NOTIF_ID = 1;
	private static final int MESSAGE_NOTIF_ID = 2;
	/**
	 * Set as the last step of onCreate and cleared as the first step of onDestroy, so isReady is
	 * false while either one is still in progress.
	 */
	private static LinphoneService instance;

	private NotificationManager notificationManager;
	private LinphoneCoreListenerBase listener;
	/**
	 * Counts the messages received since the last resetMessageNotifCount; removing the
	 * notification does not clear it.
	 */
	private int messageNotifCount;
	private DozeReceiver dozeReceiver;

	public static boolean isReady() {
		return instance != null && LinphoneManager.isInstantiated();
	}

	public static LinphoneService instance() {
		// Callers that cannot be sure the service is up should check isReady first, since this
		// throws instead of returning null.
		if (isReady()) return instance;
		throw new RuntimeException("LinphoneService not instantiated yet");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// prefs() dereferences the stored context, so it is set before the manager is created and
		// can read any setting.
		LinphonePreferences.instance().setContext(getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26, and both notifications below post to this
		// channel.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		// The manager must exist before getCore() is called below to attach the listener.
		LinphoneManager.createAndStart(this);
		listener = new LinphoneCoreListenerBase() {
			@Override
			public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
				displayMessageNotification(cr.getPeerAddress().asStringUriOnly(), message.getText());
			}

			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				// CallActivity serves a call arriving during a call itself (showIncomingCall).
				if (state == LinphoneCall.State.IncomingReceived && !CallActivity.isInstantiated()
						&& (!LinphoneActivity.isInstantiated() || LinphoneActivity.getInstance().isPaused())) {
					startActivity(new Intent(LinphoneService.this, CallIncomingActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		};
		LinphoneManager.getCore().addListener(listener);
		// Published only after the listener is attached, so isReady never reports a service that
		// is missing its core listener.
		instance = this;
		dozeReceiver = new DozeReceiver();
		// This receiver is registered at runtime and unregistered in onDestroy.
		registerReceiver(dozeReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service is only started and never bound.
		return null;
	}

	@Override
	public void onDestroy() {
		instance = null;
		unregisterReceiver(dozeReceiver);
		// The core may already be gone, so the listener is removed only when it still exists, and
		// always before the manager is destroyed.
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.removeListener(listener);
		}
		LinphoneManager.destroy();
		notificationManager.cancel(NOTIF_ID);
		notificationManager.cancel(MESSAGE_NOTIF_ID);
		super.onDestroy();
	}

	private PendingIntent mainScreenIntent(Intent intent, int requestCode) {
		intent.setClass(this, LinphoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each caller passes its own request code (0 or 1). With the same code, both intents would
		// match one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the chat extras.
		return PendingIntent.getActivity(this, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Posts (or replaces) the app's general notification; a tap opens the main screen. */
	public void showNotification(String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setAutoCancel(true)
				.setContentIntent(mainScreenIntent(new Intent(), 0));
		// Posting with the fixed NOTIF_ID replaces any earlier general notification instead of
		// adding another one.
		notificationManager.notify(NOTIF_ID, builder.build());
	}

	/** One notification for all unread messages; a tap opens the conversation of the latest one. */
	private void displayMessageNotification(String fromSipUri, String text) {
		// The first message's title is the sender's name; with three unread messages, the title is
		// the unread-count string filled with 3.
		messageNotifCount++;
		String title = messageNotifCount == 1 ? LinphoneUtils.getAddressDisplayName(fromSipUri)
				: getString(R.string.core_unread_messages, messageNotifCount);
		// The tap target is always the sender of the latest message, even when several senders are
		// counted.
		Intent intent = new Intent().putExtra("GoToChat", true).putExtra("ChatContactSipUri", fromSipUri);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(messageNotifCount)
				.setAutoCancel(true)
				.setContentIntent(mainScreenIntent(intent, 1));
		notificationManager.notify(MESSAGE_NOTIF_ID, builder.build());
	}

	public void removeMessageNotification() {
		// Only hides the notification; resetMessageNotifCount must also be called, or the next
		// message carries on from the old count.
		notificationManager.cancel(MESSAGE_NOTIF_ID);
	}

	public void resetMessageNotifCount() {
		messageNotifCount = 0;
	}
}
