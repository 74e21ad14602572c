/*
 * Shows the shop's web pages in a WebView with JavaScript on and a WebAppInterface exposed to the
 * page as "Android". The first page is the launching intent's "responseUrl" extra if it has one,
 * otherwise AppConfig.baseUrl. The activity hands itself to MyApplication as connectivity listener
 * and registers a ConnectivityReciever, so it reloads the page on reconnect and shows a toast when
 * offline. fetchLocation either asks for location permission or starts network-provider updates
 * that fill two volatile coordinate fields, which the getters can read from another thread.
 * onDestroy undoes the receiver registration and the location updates.
 */
package com.quadevik.customer;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quadevik.customer.reciever.ConnectivityReciever;
import com.quadevik.customer.utilis.MyApplication;
import com.quadevik.customer.utilis.WebAppInterface;

public class MainActivity extends Activity implements ConnectivityReciever.ConnectivityListener, LocationListener {

    private WebView webView;
    private LocationManager locationManager;
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private final ConnectivityReciever connectivityReciever = new ConnectivityReciever();
    /**
     * Written by onLocationChanged on the main looper and read through the getters from the
     * bridge's thread; both stay 0.0 until the first fix.
     */
    private volatile double latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // A tapped push notification starts the activity with the page to open in this extra.
        String responseUrl = getIntent().getStringExtra("responseUrl");
        webView.loadUrl(responseUrl != null ? responseUrl : AppConfig.baseUrl);

        MyApplication.getInstance().setConnectivityListener(this);
        registerReceiver(connectivityReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the registration made in onCreate still belongs to
        // this activity.
        unregisterReceiver(connectivityReciever);
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected) {
            // reload repeats the page now shown, not the start page.
            webView.reload();
        } else {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    public void fetchLocation() {
        // Either permission is enough, because only the network provider is used.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Nothing in this class handles the permission result, so updates start only when a
            // later call finds the permission granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        // Seeds the coordinates at once when the provider already has a fix; with none, the fields
        // keep their last values until an update arrives.
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastKnown != null) {
            onLocationChanged(lastKnown);
        }
        // the bridge calls in on a thread of its own: updates come on the main looper
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * The interface requires the status and provider callbacks; this class ignores them.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
