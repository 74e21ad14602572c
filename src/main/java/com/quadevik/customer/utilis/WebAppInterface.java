/*
 * Bridges the web page in MainActivity to native features. Methods marked @JavascriptInterface
 * become callable from page script once this object is added to a WebView, and such calls arrive
 * on a WebView background thread rather than the UI thread. It offers location permission state
 * and position from the activity, the referrer saved by InstallReferrerReceiver, a one-time
 * Firebase token upload through DeviceTokenTask, and a device-info string.
 */
package com.quadevik.customer.utilis;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quadevik.customer.MainActivity;

public class WebAppInterface {
    MainActivity activity;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isPermissionForNetwork(){

        // Below Android M, location permissions are granted at install, so true is returned
        // without checks. From M on, it is false only when neither fine nor coarse location is
        // granted.
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasLocPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int hasLocPermissionCoarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasLocPermission != PackageManager.PERMISSION_GRANTED && hasLocPermissionCoarse != PackageManager.PERMISSION_GRANTED) {
                permission = false;
            }
        }

        return permission;
    }

    @JavascriptInterface
    public String  getLatLong(){
        // The latitude is read right after fetchLocation, so the result reflects whatever fix the
        // activity already holds. A latitude of exactly 0.0 counts as no fix and yields null, so
        // the page must call again. A fix such as 12.9 and 77.5 returns "12.9,77.5" and stops
        // updates.
        activity.fetchLocation();
        String latlon = null;
        if(activity.getLatitude() != 0.0d) {
            latlon = activity.getLatitude() + "," + activity.getLongitude();
            activity.stopLocationUpdates();
        }
        return latlon;
    }

    @JavascriptInterface
    public String getReferrerCode() {

       // Gives "" when the referrer receiver never stored a value.
       String referrerCode =  PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getString("referrerCode","");
        Log.d("WebAppInterface","referrerCode from WebAppInterface "+ referrerCode);

        return referrerCode;
    }

    @JavascriptInterface
    public boolean saveToken(String token) {
        String publishedToken = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("isFCMTokenPublished", "");
        // Starts the upload only while the published flag is unset and the page supplied a
        // non-empty token. A true result means a task was started, not that the server accepted
        // it. DeviceTokenTask sets the flag only on HTTP 200, so a failed upload lets a later call
        // retry.
        if(publishedToken.equalsIgnoreCase("") && token != null && !token.equalsIgnoreCase("")) {
            new DeviceTokenTask(activity, token).execute(new String[0]);
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public  String getDeviceInfo(){

        // Builds "KEY##value::" pairs, e.g. "VERSION.SDK.NUMBER##26::", ending with "OS##Android"
        // with no trailing separator. Null values, such as a missing token or IMEI, appear as the
        // text "null".
        StringBuilder mStringBuilder = new StringBuilder();
        // Let's combine all the Build.VERSION.XXX constants
        mStringBuilder.append("VERSION.RELEASE##" + Build.VERSION.RELEASE + "::");
        mStringBuilder.append("VERSION.INCREMENTAL##" + Build.VERSION.INCREMENTAL + "::");
        mStringBuilder.append("VERSION.SDK.NUMBER##"+ Build.VERSION.SDK_INT + "::");  // API level

        // Let's combine all of the other Build.XXX constants in a similar manner
        mStringBuilder.append("BOARD##" + Build.BOARD + "::");
        mStringBuilder.append("BOOTLOADER##" + Build.BOOTLOADER + "::");
        mStringBuilder.append("BRAND##" + Build.BRAND + "::");
        mStringBuilder.append("CPU_ABI##" + Build.CPU_ABI + "::");
        mStringBuilder.append("CPU_ABI2##" + Build.CPU_ABI2 + "::");
        mStringBuilder.append("DISPLAY##" + Build.DISPLAY + "::");
        mStringBuilder.append("FINGERPRINT##" + Build.FINGERPRINT + "::");
        mStringBuilder.append("HARDWARE##" + Build.HARDWARE + "::");
        mStringBuilder.append("HOST##" + Build.HOST + "::");
        mStringBuilder.append("ID##" + Build.ID + "::");
        mStringBuilder.append("MANUFACTURER##" + Build.MANUFACTURER + "::");
        mStringBuilder.append("MODEL##" + Build.MODEL + "::");
        mStringBuilder.append("PRODUCT##" + Build.PRODUCT + "::");
        mStringBuilder.append("SERIAL##" + Build.SERIAL + "::");
        mStringBuilder.append("TAGS##" + Build.TAGS + "::");
        mStringBuilder.append("TIME##" + Build.TIME + "::");
        mStringBuilder.append("TYPE##" + Build.TYPE + "::");
        mStringBuilder.append("UNKNOWN##" + Build.UNKNOWN + "::");
        mStringBuilder.append("USER##" + Build.USER + "::");

        mStringBuilder.append("TOKEN"+"##"+getFcmToken()+"::");
        mStringBuilder.append("IMEI"+"##"+getImei()+"::");
        mStringBuilder.append("APP_VERSION"+"##"+getAppVersion()+"::");
        mStringBuilder.append("OS"+"##"+"Android");

        return  mStringBuilder.toString();

    }

    private String getFcmToken(){
        // May be null before Firebase has issued a token.
        return FirebaseInstanceId.getInstance().getToken();
    }

    private String getImei() {
        // Stays null when READ_PHONE_STATE is not granted. With that permission, a null or empty
        // device id falls back to the ANDROID_ID secure setting.
        String imei = null;
        if ( ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null)
                imei = telephonyManager.getDeviceId();
            if( imei == null || imei.length() == 0)
                 imei = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return imei;
    }

    private String getAppVersion(){
        // Stays -1 when the package lookup fails, so the page then receives "-1".
        int versionCode=  -1;
        try {
            versionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode+"";
    }
}
