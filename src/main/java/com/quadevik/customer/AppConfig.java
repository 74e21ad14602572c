/*
 * Mutable server address that the app loads; tests point it at their own server.
 */
package com.quadevik.customer;

public class AppConfig {

    // The shop's server; by default the backend stand-in on this machine (stubs/server/ShopServer)
    public static String baseUrl = "http://localhost:8080/";
}
