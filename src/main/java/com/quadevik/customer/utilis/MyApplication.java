/*
 * Keeps a static MyApplication reference and stores the connectivity listener in
 * ConnectivityReciever's static field. Only one listener is held at a time, and setting a new one
 * replaces the old.
 */
package com.quadevik.customer.utilis;

import android.app.Application;

import com.quadevik.customer.reciever.ConnectivityReciever;

/*
 * Application class: To initialize the connectivity receiver listener
 * */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        if(instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    public void setConnectivityListener(ConnectivityReciever.ConnectivityListener listener) {
        ConnectivityReciever.connectivityListener = listener;
    }
}
