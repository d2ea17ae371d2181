/*
 * Runs a JDK HttpServer on a free loopback port. It records each request's method, raw path and
 * body, and answers 200 with a five-byte body. The tests then call Http.SendDataByUrl and wait for
 * its log lines under tag 2048. They expect event 0 when a connection is made, event 1 with the
 * reply's byte count on success, and event 2 on failure.
 */
package com.example.a2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/** Http.SendDataByUrl against a server on this machine; its events are read from the log. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    HttpServer server;
    List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + body);
            byte[] reply = "hello".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    List<String> events(int id, int count) throws Exception {
        List<String> events = new ArrayList<String>();
        // Polls every 50 ms for up to 100 rounds, about five seconds, until count lines for this
        // id appear. The list is rebuilt each round, so a timeout returns whatever was found.
        for (int wait = 0; wait < 100 && events.size() < count; wait++) {
            Thread.sleep(50);
            events.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("2048")) {
                // The trailing space stops id 1 from also matching lines for ids 10 and up.
                if (item.msg.startsWith("http " + id + " ")) {
                    events.add(item.msg);
                }
            }
        }
        return events;
    }

    @Test
    public void getAndPostReachTheServerAndReportEvents() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/high score";
        Http.SendDataByUrl(1, url, null, 5000, false);
        assertEquals(List.of("http 1 event 0", "http 1 event 1 bytes 5"), events(1, 2));
        Http.SendDataByUrl(2, url, "name=a&score=8".getBytes("UTF-8"), 5000, false);
        assertEquals(List.of("http 2 event 0", "http 2 event 1 bytes 5"), events(2, 2));
        // The space in the URL is sent encoded as %20. A null body gives a GET, and a byte body a
        // POST.
        assertEquals(List.of("GET /high%20score ", "POST /high%20score name=a&score=8"), requests);
    }

    @Test
    public void failureReportsEvent2() throws Exception {
        int port = server.getAddress().getPort();
        // Once the server stops, the port refuses connections. A malformed URL fails before any
        // connection. So neither request reports event 0.
        server.stop(0);
        Http.SendDataByUrl(3, "http://127.0.0.1:" + port + "/", null, 5000, false);
        Http.SendDataByUrl(4, "no url", null, 5000, false);
        assertEquals(List.of("http 3 event 2"), events(3, 1));
        assertEquals(List.of("http 4 event 2"), events(4, 1));
        // A server that takes the connection and never answers: the timeout ends the request.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Backlog 1 lets the socket take the connection with nobody reading, so the 300 ms
            // timeout, not a refusal, ends the request after event 0.
            Http.SendDataByUrl(5, "http://127.0.0.1:" + silent.getLocalPort() + "/", null, 300, false);
            assertEquals(List.of("http 5 event 0", "http 5 event 2"), events(5, 2));
        }
    }
}
