/*
 * Runs one HTTP request on its own thread, using public fields that must be set before start(). It
 * reports through Http.SendHttpEvent under its httpID: event 0 once connected, 1 with the whole
 * response body, and 2 if the URL is malformed or any step throws.
 */
package com.example.a2048;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRequest extends Thread {
    public int httpID;
    public String myURL;
    public byte[] data;
    public int timeout;
    public boolean throupWap;

    @Override
    public void run() {
        URL url = null;
        try {
            url = new URL(myURL);
        } catch (Exception e) {
            // A malformed URL reports event 2 and leaves url null, so run returns at the check
            // below.
            Http.SendHttpEvent(this.httpID, 2, null);
        }
        if (url == null) {
            return;
        }
        HttpURLConnection urlConn = null;
        try {
            urlConn = (HttpURLConnection) url
                    .openConnection();
            // Non-empty data means a POST that sends it as the body; null or empty data means a
            // GET with no body.
            boolean isPost = data != null && data.length > 0;
            if (isPost) urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestMethod(isPost ? "POST" : "GET");
            urlConn.setUseCaches(false);
            // The caller's timeout, in milliseconds, bounds both the connect and each read.
            urlConn.setConnectTimeout(timeout);
            urlConn.setReadTimeout(timeout);
            urlConn.setInstanceFollowRedirects(true);
            urlConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            urlConn.connect();
            // Event 0 is sent before the body is written or the response read, so event 2 can
            // still follow it.
            Http.SendHttpEvent(this.httpID, 0, null);

            OutputStream os = null;
            if (isPost) {
                os = urlConn.getOutputStream();
                os.write(data);
                os.flush();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = urlConn.getInputStream();
            byte[] d = new byte[1024];
            int rc = is.read(d);
            // Copies up to 1024 bytes per read until read returns -1 at end of stream; an empty
            // response yields an empty array in event 1.
            while (rc > 0) {
                baos.write(d, 0, rc);
                rc = is.read(d);
            }
            if (isPost) {
                os.close();
            }
            is.close();
            urlConn.disconnect();
            Http.SendHttpEvent(this.httpID, 1, baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("http\u5a34?\u7487?\u951b?\u951b?2 Exception=" + e.toString());
            // Disconnecting closes the socket under any stream left open by the failure.
            if (urlConn != null) {
                urlConn.disconnect();
            }
            // Every failure after the URL parses ends here, so a caller can see event 0 followed
            // by event 2.
            Http.SendHttpEvent(this.httpID, 2, null);
        }
    }
}
