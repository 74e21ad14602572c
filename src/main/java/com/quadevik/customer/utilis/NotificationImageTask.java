/*
 * Downloads a notification image off the main thread, then posts a big-picture notification.
 * MessageReceiver creates the task with the message text, the image link and the target url.
 * doInBackground fetches and decodes the image from imageUrl. onPostExecute runs on the main
 * thread and passes the bitmap to showNotification, which sets up the channel, the PendingIntent
 * and the notification.
 */
package com.quadevik.customer.utilis;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quadevik.customer.MainActivity;
import com.quadevik.customer.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationImageTask extends AsyncTask {

    /**
     * imageUrl is the picture to download, and url is the link forwarded to MainActivity as
     * "responseUrl".
     */
    private String title, body, imageUrl, url;
    private Context context;

    public NotificationImageTask(Context context, String title, String body, String imageUrl, String url) {

        this.context = context;
        this.title = title;
        this.body = body;
        this.imageUrl = imageUrl;
        this.url=url;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs execute to be given a String[], as MessageReceiver does.
        return loadBitmap((String[])objects);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onPostExecute(Object result) {
        showNotification((Bitmap) result);
    }


    /**
     * Reads the link from the imageUrl field. It returns null on a malformed link or an I/O
     * failure, and decodeStream also gives null for data that is not an image; that null reaches
     * showNotification unchanged.
     */
    protected Bitmap loadBitmap(String... uri) {
        HttpURLConnection connection = null;
        Bitmap myBitmap = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return myBitmap;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void showNotification(Bitmap bmp) {


        super.onPostExecute(bmp);
        Intent intentobj = new Intent(context, MainActivity.class);
        // A distinct time-based action keeps getActivity from reusing an older PendingIntent whose
        // extras hold a previous url.
        intentobj.setAction(Long.toString(System.currentTimeMillis()));
        intentobj.putExtra("responseUrl", url);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intentobj, PendingIntent.FLAG_ONE_SHOT);



        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same channel id and settings as MessageReceiver, so either path may create the
        // channel first without conflict.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel("OneIndiaFamilyMart", "OneIndiaFamilyMart", importance);
            mChannel.setDescription("OneIndiaFamilyMart");

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);


            mNotifyMgr.createNotificationChannel(mChannel);


        }
        //Big picture style
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "OneIndiaFamilyMart")
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(body)

                        .setSmallIcon(R.drawable.ic_stat_mdpush)
                        .setLargeIcon(bmp)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bmp));


        Notification notification = builder.build();
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Id 1 differs from MessageReceiver's 6578, so a picture notification and a plain one can
        // show together, while each new picture notification replaces the previous picture one.
        mNotifyMgr.notify(1, notification);


    }



}
