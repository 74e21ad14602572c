/*
 * Robolectric tests that drive MainActivity, the push service, the JavaScript bridge and
 * connectivity handling against a ShopServer started for each test on a free port and serving
 * src/main/res/mipmap. setUp points AppConfig.baseUrl at that server before any activity starts,
 * so page loads and token uploads reach it, and tearDown stops it. AsyncTask work runs inline.
 * Push handling runs on a thread of its own, so push() polls the main looper until the
 * notification shows. Bridge checks go through the object the WebView exposes as "Android", so
 * they use the same instance the page would.
 */
package com.quadevik.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quadevik.customer.reciever.MessageReceiver;
import com.quadevik.customer.utilis.MyApplication;
import com.quadevik.customer.utilis.WebAppInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application app;
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask background work runs directly on the calling thread instead of a pool, so it
        // has finished before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which port() then reads back for the URL.
        server = new ShopServer(0, Paths.get("src/main/res/mipmap"));
        // Static, so every test must set it again; refusedTokenIsNotMarkedPublished changes it,
        // and the next setUp undoes that.
        AppConfig.baseUrl = "http://localhost:" + server.port() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.http.stop(0);
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the page load
        // and the receiver registration in onCreate have happened when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private WebAppInterface bridge() {
        // Starts a new activity on every call and returns the bridge object its WebView holds.
        return (WebAppInterface) shadowOf(webView(start(null))).getJavascriptInterface("Android");
    }

    /**
     * extras are key and value pairs in turn, so an odd count fails on the missing value.
     */
    private Notification push(int id, String... extras) throws InterruptedException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(MessageReceiver.class, intent).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 200 tries with 50 ms sleeps allow about 10 s, and the main looper is idled each
        // time so that work posted there runs.
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(nm).getNotification(id);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no notification " + id);
    }

    private void assertOpensMainActivityAt(Notification notification, String url) {
        // contentIntent is a PendingIntent, and its shadow returns the Intent it wraps.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(url, tap.getStringExtra("responseUrl"));
    }

    @Test
    public void launcherStartsMainActivityAtBaseUrlWithBridge() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The manifest must name MyApplication as the application class, because MainActivity
        // calls MyApplication.getInstance().
        assertTrue(app instanceof MyApplication);
        WebView webView = webView(start(launch));
        assertEquals(AppConfig.baseUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
    }

    @Test
    public void responseUrlIsLoadedInstead() {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("responseUrl", "http://localhost/offer"));
        assertEquals("http://localhost/offer", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pushWithoutPicturePostsNotification() throws Exception {
        // Without a picture, the notification is looked up under id 6578.
        Notification notification = push(6578, "title", "Sale", "body", "Half price", "url", "http://localhost/sale");
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_mdpush, notification.getSmallIcon().getResId());
        // A large icon is expected even when the message carries no picture.
        assertNotNull(notification.getLargeIcon());
        assertOpensMainActivityAt(notification, "http://localhost/sale");
    }

    @Test
    public void pushWithPicturePostsBigPicture() throws Exception {
        // The picture URL is served by ShopServer from src/main/res/mipmap, and the notification
        // is looked up under id 1.
        Notification notification = push(1, "title", "New", "body", "In stock", "url", "http://localhost/new",
                "picture", AppConfig.baseUrl + "ic_launcher.png");
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // 48 has to match the pixel width of the ic_launcher.png file that is served.
        assertEquals(48, picture.getWidth());
        assertEquals("New", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("In stock", notification.extras.getString(Notification.EXTRA_TEXT));
        assertOpensMainActivityAt(notification, "http://localhost/new");
    }

    @Test
    public void pushWithPictureClosesItsConnection() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        try (ServerSocket listener = new ServerSocket(0)) {
            // A bare socket server: it reads the request headers up to the blank line, answers
            // with Connection: close and the PNG, then waits up to 3 s for more input.
            FutureTask<Integer> readAfterReply = new FutureTask<>(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
                    socket.getOutputStream().write(png);
                    socket.setSoTimeout(3000);
                    return socket.getInputStream().read();
                }
            });
            new Thread(readAfterReply).start();
            push(1, "title", "New", "body", "In stock", "picture", "http://localhost:" + listener.getLocalPort() + "/p.png");
            // -1 means the client closed its side after the body. A timeout makes get() throw, and
            // a second request gives a byte other than -1; both fail the test.
            assertEquals(-1, (int) readAfterReply.get());
        }
    }

    @Test
    public void pushWithMissingPictureStillPostsNotification() throws Exception {
        // missing.png is not in the folder, so ShopServer answers 404 and the notification must
        // still appear without a picture.
        Notification notification = push(1, "title", "New", "body", "In stock", "url", "http://localhost/new",
                "picture", AppConfig.baseUrl + "missing.png");
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("New", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void installReferrerIsReadByBridge() {
        WebAppInterface bridge = bridge();
        // Before any referrer broadcast, the bridge returns an empty string rather than null.
        assertEquals("", bridge.getReferrerCode());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        // The broadcast is delivered on the main looper, so the looper has to be idled before the
        // bridge sees the value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", bridge.getReferrerCode());
    }

    @Test
    public void networkPermissionNeedsEitherLocationPermission() {
        WebAppInterface bridge = bridge();
        assertFalse(bridge.isPermissionForNetwork());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(bridge.isPermissionForNetwork());
        // Coarse is denied again before fine is granted, so the last assertion shows that fine
        // alone is enough.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(bridge.isPermissionForNetwork());
    }

    @Test
    public void latLongAsksPermissionThenComesFromLocationManager() {
        MainActivity activity = start(null);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without permission, the call returns null and makes the activity request permissions,
        // fine location first.
        assertNull(bridge.getLatLong());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission but no fix yet, the call still returns null.
        assertNull(bridge.getLatLong());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        shadowOf(locationManager).simulateLocation(fix);
        // Updates come on the main looper (see fetchLocation), so the simulated fix reaches the
        // activity only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // The result is latitude then longitude, joined by a comma: the fix 12.5, 77.25 gives
        // "12.5,77.25".
        assertEquals("12.5,77.25", bridge.getLatLong());
        // Once a value is returned, no location listener is left registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deviceInfoHasTokenVersionAndImeiOnlyWithPermission() {
        WebAppInterface bridge = bridge();
        String token = FirebaseInstanceId.getInstance().getToken();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        String info = bridge.getDeviceInfo();
        // The info is made of "::KEY##value" segments; without READ_PHONE_STATE the IMEI segment
        // reads null even though a device id is set.
        assertTrue(info, info.contains("::TOKEN##" + token + "::IMEI##null::APP_VERSION##1::OS##Android"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(bridge.getDeviceInfo().contains("::IMEI##356938035643809::"));
    }

    @Test
    public void connectivityLostShowsMessageAndBackReloads() {
        MainActivity activity = start(null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the receiver reports not connected, so the activity shows a
        // toast and does not reload.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(webView(activity)).getReloadInvocations());

        // A connected Wi-Fi network makes the receiver report connected, and the page reloads
        // exactly once.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void saveTokenPublishesOnce() {
        WebAppInterface bridge = bridge();
        // An empty customer id is refused without posting anything.
        assertFalse(bridge.saveToken(""));
        assertTrue(bridge.saveToken("customer-1"));
        // The server stores the instance token under the bearer value the bridge sent, here
        // "customer-1".
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.webKeys.get("customer-1"));
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(app).getString("isFCMTokenPublished", ""));
        // Once the preference says published, later calls return false, and the server still holds
        // one entry.
        assertFalse(bridge.saveToken("customer-2"));
        assertEquals(1, server.webKeys.size());
    }

    @Test
    public void refusedTokenIsNotMarkedPublished() {
        // Under nowhere/, no request path can start with /rt/api/customer/updateDevice, so the
        // folder handler answers 404 and no key is recorded.
        AppConfig.baseUrl += "nowhere/";
        // true only means the upload was started; the refused reply must leave the published flag
        // unset.
        assertTrue(bridge().saveToken("customer-1"));
        assertTrue(server.webKeys.isEmpty());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("isFCMTokenPublished", ""));
    }
}
