/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads title,
 * body, picture and url from the data map. When a picture link is present, NotificationImageTask
 * downloads the image in the background and posts a big-picture notification; otherwise
 * showNotification posts a plain one at once. Both paths post to the "OneIndiaFamilyMart" channel
 * and attach a PendingIntent that opens MainActivity with the url as the "responseUrl" extra.
 */
package com.quadevik.customer.reciever;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quadevik.customer.MainActivity;
import com.quadevik.customer.R;
import com.quadevik.customer.utilis.NotificationImageTask;

import org.json.JSONObject;

public class MessageReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Absent keys come back as null; only a null picture selects the plain path, while null
        // title, body or url are passed through as they are.
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String picture = remoteMessage.getData().get("picture");
        String url = remoteMessage.getData().get("url");

        JSONObject json = new JSONObject(remoteMessage.getData());
        Log.e("JSON_OBJECT", json.toString());

        if (picture != null) {
            new NotificationImageTask(MessageReceiver.this, title, body, picture, url).execute(new String[0]);
        } else {
            showNotification(title, body, url);
        }
    }

    private void showNotification(String title, String body, String url){

        Intent intent = new Intent(this, MainActivity.class);
        // A time-based action makes each Intent distinct, so getActivity builds a new
        // PendingIntent carrying this message's url instead of returning an earlier one with older
        // extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtra("responseUrl", url);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);

        // Android O and later need the channel before posting to it; creating the same channel id
        // again does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel("OneIndiaFamilyMart", "OneIndiaFamilyMart", importance);
            mChannel.setDescription("OneIndiaFamilyMart");

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            // The pattern alternates off and on times in milliseconds: wait 0, vibrate 1000, pause
            // 500, vibrate 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new    NotificationCompat.Builder(this, "OneIndiaFamilyMart")
                .setContentText(body)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_mdpush)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        Notification notification = mBuilder.build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 6578 makes each new plain notification replace the previous plain one
        // rather than stack.
        mNotificationManager.notify(6578, notification);
    }
}
