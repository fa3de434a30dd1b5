/*
 * Handles incoming Firebase push messages that carry a notification part. A body starting with
 * "add" or "del", in any case, is split on ':'. Its second piece is passed to ContactHelper's
 * addContact and addHalaContact, or to deleteContact and deleteHalaContact. Every notification
 * message, whatever its body, is then shown as a system notification. Tapping it opens
 * LinphoneLauncherActivity with the body as the "message" extra.
 */
package com.mileza.halaapp.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mileza.halaapp.ContactHelper;
import com.mileza.halaapp.LinphoneLauncherActivity;
import com.mileza.halaapp.R;

public class FirebaseMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Token", "From: " + remoteMessage.getFrom());
        Log.d("Token", "Notification: " + remoteMessage.getNotification());
        Log.d("Token", "Data Message: " + remoteMessage.getData());
        // Data-only messages have no notification part, so they are logged and nothing else
        // happens.
        if(remoteMessage.getNotification() != null) {
            Log.d("Token", "Notification body: " + remoteMessage.getNotification().getBody());
            handleRemoteMessage(remoteMessage);
        }
    }

    private void handleRemoteMessage(RemoteMessage remoteMessage) {
        // Only the prefix test ignores case; the original body is split, so "ADD:12345" yields
        // section[1] = "12345". Any body starting with these letters, such as "address", also
        // takes this branch.
        if (remoteMessage.getNotification().getBody().toLowerCase().startsWith("add")) {
            try {
                Log.e("Push Service", "Push Service Message " + remoteMessage.getNotification().getBody());
                // A body without ':' gives a one-element array, so section[1] throws and the catch
                // skips both contact calls; with extra colons, "add:1:2" gives section[1] = "1".
                String section[] = remoteMessage.getNotification().getBody().split(":");

                Log.e("Push Service", "Push Service Message to " + section[0]);
                Log.e("Push Service", "Push Service No :  " + section[1]);

                ContactHelper.addContact(getApplicationContext(), section[1]);
                ContactHelper.addHalaContact(getApplicationContext(), section[1]);

            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (remoteMessage.getNotification().getBody().toLowerCase().startsWith("del")) {

            try {

                String section[] = remoteMessage.getNotification().getBody().split(":");

                Log.e("Push Service", "Push Service Message to " + section[0]);
                Log.e("Push Service", "Push Service No :  " + section[1]);


                ContactHelper.deleteContact(getApplicationContext(), section[1]);
                ContactHelper.deleteHalaContact(getApplicationContext(), section[1]);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(this, LinphoneLauncherActivity.class);
        // If LinphoneLauncherActivity is already on top, it receives this intent through
        // onNewIntent instead of starting again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("message", remoteMessage.getNotification().getBody());

        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced, so tapping an older notification opens with the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id "hala" must match the channel created below for the notification to
        // appear on Android 8 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "hala")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                .setContentTitle("hala")
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(remoteMessage.getNotification().getBody());
        bigTextStyle.setBigContentTitle(remoteMessage.getFrom());
        bigTextStyle.setBigContentTitle("hala");
        notificationBuilder.setStyle(bigTextStyle);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification shows only on a channel; this creates it once (later calls keep it).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.createNotificationChannel(new NotificationChannel("hala", "hala", NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 3 makes each new notification replace the previous one from this service
        // rather than stacking.
        notificationManager.notify(3, notificationBuilder.build());
    }
}
