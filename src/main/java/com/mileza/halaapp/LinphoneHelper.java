/*
 * Static helpers that read registration values from the "registerPref" shared preferences, check a
 * runtime permission, log at error level, pick a random opaque colour, strip a conversation id
 * down to the other party's part, and collect device, app and SIM details as name-value pairs.
 * getGcmToken and getUserId share the same preferences file, and getDeviceInfo falls back to
 * getGcmToken when no push token is stored in LinphonePreferences. None of the methods keep state
 * of their own between calls.
 */
package com.mileza.halaapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LinphoneHelper {




    public static String getGcmToken(Context c) {
        log("TAG","getGCMToken called");
        SharedPreferences pref = c.getSharedPreferences("registerPref",Context.MODE_PRIVATE);
        // Returns null when the key was never stored.
        String t = (pref != null) ? pref.getString("gcm_Token",null) : null;
        return t;
    }
    private static String appTag = "Revtalk";
    public static boolean isPermissionGranted(String permission,Context context) {
        boolean hasPermission = true;

        // Below API 23 (M) permissions are granted at install time, so the method returns true
        // without asking ContextCompat.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            Log.e("TAG", "Build.VERSION.SDK_INT 23 " + permission);
            int res = ContextCompat.checkSelfPermission(context, permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }else{
                Log.e("TAG","GRANTED");
            }
        }

        return hasPermission;
    }

    public static void log(String tag,String message){
        // A null tag is replaced with a fixed one so every message is still logged.
        if(tag!=null){
            Log.e(tag,message);
        }else{
            Log.e("Zoro",message);
        }
    }

    public static int randomColor(){
        // A new Random is made on each call, and alpha is fixed at 255 so the colour is always
        // fully opaque.
        Random r = new Random();
        return Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256));
    }
    public static String getUserId(Context context){
        // Gives an empty string, not null, when no user id has been saved.
        return context.getSharedPreferences("registerPref",Context.MODE_PRIVATE).getString("user_id","");
    }
    /**
     * Strips every "conv", every occurrence of userId, then every hyphen, in that order. For example,
     * cleanId("conv-42-7", "7") gives "42".
     */
    public static String cleanId(String roomId,String userId){
        return roomId.replace("conv","").replace(userId, "").replace("-","").trim();
    }


    public static List<NameValuePair> getDeviceInfo(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // we check the absence of the phone to act differently
            int simState = tm.getSimState();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            String pushToken = LinphonePreferences.instance().getPushToken();
            // The push token from LinphonePreferences wins only when it is non-null and non-empty;
            // otherwise the token saved in "registerPref" is used.
            String token = (pushToken != null && !pushToken.isEmpty()) ? pushToken : ((context != null) ?getGcmToken(context): pushToken);

            // The capacity of 1 is only a starting size; the list grows as entries are added.
            List<NameValuePair> nameData = new ArrayList<NameValuePair>(1);

            nameData.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
            nameData.add(new BasicNameValuePair("model", Build.MODEL));
            nameData.add(new BasicNameValuePair("brand", Build.BRAND));

            // app info
            nameData.add(new BasicNameValuePair("gcm_apns_token", token));
            nameData.add(new BasicNameValuePair("app_ver", version));
            nameData.add(new BasicNameValuePair("os_ver", Build.VERSION.RELEASE));

            // This lookup has its own try so that a failure here leaves out only android_id
            // instead of discarding the whole list.
            try {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null) {
                    nameData.add(new BasicNameValuePair("android_id", androidId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            nameData.add(new BasicNameValuePair("device_id", tm.getDeviceId()));
            nameData.add(new BasicNameValuePair("device_serial", Build.SERIAL));

            // Only the listed states add has_telephony; any other state adds neither it nor the
            // SIM fields.
            switch (simState) {
                case TelephonyManager.SIM_STATE_UNKNOWN:
                case TelephonyManager.SIM_STATE_ABSENT:
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    nameData.add(new BasicNameValuePair("has_telephony", "0"));
                    break;
                // Only a ready SIM adds the serial, subscriber id and operator entries.
                case TelephonyManager.SIM_STATE_READY:
                    nameData.add(new BasicNameValuePair("has_telephony", "1"));
                    nameData.add(new BasicNameValuePair("sim_serial", tm.getSimSerialNumber()));
                    nameData.add(new BasicNameValuePair("subscriber_id", tm.getSubscriberId()));
                    nameData.add(new BasicNameValuePair("operator", tm.getSimOperatorName()));
                    nameData.add(new BasicNameValuePair("operator_numeric", tm.getSimOperator()));
                    break;
            }
            return nameData;
        }catch(Exception e){
            Log.e("Message","Exception @ getInfo.LinphoneHelper : " + e);
            e.printStackTrace();
        }
        return null;
    }

}
