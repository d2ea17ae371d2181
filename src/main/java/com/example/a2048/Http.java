/*
 * Starts background HTTP requests and receives their outcome events. Each event is logged with its
 * request ID, event code and body length. SendDataByUrl encodes spaces as %20, copies its
 * arguments onto a new HttpRequest thread, starts it, and returns without waiting.
 */
package com.example.a2048;

public class Http {
    private static boolean isInited = false;

    static void init() {
        if (isInited) return;
    }

    public static void SendHttpEvent(int httpID, int eventID, byte[] data) {
        Tool.Log("http " + httpID + " event " + eventID + (data == null ? "" : " bytes " + data.length));
    }

    public static void SendDataByUrl(int id, String url, byte[] data,
                                     int timeout, boolean throupWap) {
        HttpRequest http = new HttpRequest();
        http.httpID = id;
        http.myURL = url;
        http.myURL = http.myURL.replace(" ", "%20");
        http.data = data;
        http.timeout = timeout;
        http.throupWap = throupWap;
        http.start();
    }
}
