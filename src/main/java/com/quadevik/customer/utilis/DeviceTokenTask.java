/*
 * Registers this device's Firebase messaging token with the backend. WebAppInterface.saveToken
 * starts the task with a bearer token supplied by the web page. The task posts {"webKey":
 * <Firebase token>} to the updateDevice endpoint, and on HTTP 200 it stores
 * "isFCMTokenPublished"="true" in default shared preferences. saveToken checks that flag, so later
 * calls skip publishing.
 */
package com.quadevik.customer.utilis;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quadevik.customer.AppConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceTokenTask extends AsyncTask  {

    private Context context;
    private String token;

    public DeviceTokenTask(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs execute to be given a String[], as saveToken does with new String[0]; the
        // endpoint comes from AppConfig, not from this array.
        return publishToken((String[])objects);
    }

    protected String publishToken(String... urls) {
        HttpURLConnection urlConnection = null;
        try {
            String fmcToken = FirebaseInstanceId.getInstance().getToken();
            // Firebase may not have issued a token yet. In that case no request is sent,
            // "Null_Token" is returned and the flag stays unset, so a later saveToken call tries
            // again.
            if (fmcToken == null){
                return "Null_Token";
            }else{
            URL url = new URL(AppConfig.baseUrl+"rt/api/customer/updateDevice");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer "+token);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            Map<String, String> jsonParam = new HashMap<String, String>();
            jsonParam.put("webKey", fmcToken);

            JSONObject json = new JSONObject(jsonParam);

            outputStream.writeBytes(json.toString());
            // getResponseCode sends the body written above and waits for the reply, so the body
            // must be written before this call.
            Log.d("MD-AT", "" + urlConnection.getResponseCode());

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .edit().putString("isFCMTokenPublished", "true").commit();
            }

            // getErrorStream is null when the server reported no error, so the server's body is
            // logged only for error statuses.
            InputStream in = urlConnection.getErrorStream();

            if(in!=null){
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line="";
                String temp="";
                while((line=reader.readLine())!=null){
                    temp+=line;
                }

                Log.d("MD-AT", temp);
            }


            // Every path except the missing-token one returns "success", including the caught
            // exceptions below; only the stored flag records an HTTP 200.
            return "success";
        }

    } catch (MalformedURLException e) {
        e.printStackTrace();
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }
        return "success";
}

}
