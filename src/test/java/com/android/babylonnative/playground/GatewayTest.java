/*
 * Tests the HTTP and TCP gateways through the page's "__HTTP__:" and "__TCP__:" messages, reading
 * their RO_HTTP and RO_TCP replies by id. The static helpers are reused by other tests through a
 * PlaygroundTestBase argument. http() builds a request around an id. enterTcp() registers a
 * handoff through the enter-tcp route, and connect() opens a TCP link on it. event() picks a TCP
 * reply by id, type and batch. The tests cover file serving, echo, binary bodies with release,
 * rejected routes, cancellation during the gateway's own locks, acknowledged batching, and
 * closing.
 */
package com.android.babylonnative.playground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GatewayTest extends PlaygroundTestBase {
    static final String BASE = "https://127.0.0.1";

    static JSONObject http(PlaygroundTestBase test, long id, String request) throws Exception {
        // The id and request fields are spliced into one JSON object.
        test.send("__HTTP__:{\"id\":" + id + "," + request + "}");
        return reply("RO_HTTP", found -> found.optLong("id") == id);
    }

    /** Registers a handoff through enter-tcp and returns its handoffId. */
    static long enterTcp(PlaygroundTestBase test, long id) throws Exception {
        JSONObject answer = http(test, id, "\"method\":\"POST\",\"url\":\"" + BASE + "/api/game/enter-tcp\",\"body\":\"{}\"");
        JSONObject tcp = new JSONObject(answer.getString("body")).getJSONObject("tcp");
        // The enter-tcp answer must hold a handoffId and no packet.
        assertFalse(tcp.has("packet"));
        return tcp.getLong("handoffId");
    }

    static void connect(PlaygroundTestBase test, long id, long handoffId) {
        test.send("__TCP__:{\"id\":" + id + ",\"action\":\"connect\",\"handoffId\":" + handoffId
            + ",\"tickId\":391,\"lengths\":{\"391\":6,\"4660\":4}}");
    }

    static JSONObject event(long id, String type, int n) throws InterruptedException {
        // A batch of 0 matches an event of that type with any batch number.
        return reply("RO_TCP", found -> found.optLong("id") == id && found.optString("type").equals(type)
            && (n == 0 || found.optInt("batch") == n));
    }

    @Test
    public void httpServesFilesEchoesPostsAndKeepsBinaryBodiesUntilReleased() throws Exception {
        Files.createDirectories(served.resolve("content"));
        Files.write(served.resolve("content/hello.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        JSONObject get = http(this, 1, "\"method\":\"GET\",\"url\":\"" + BASE + "/content/hello.txt\"");
        assertEquals(200, get.getInt("status"));
        // Five bytes for "hello".
        assertEquals("5", get.getJSONObject("headers").getString("content-length"));
        assertEquals("hello", get.getString("body"));

        JSONObject post = http(this, 2, "\"method\":\"POST\",\"url\":\"" + BASE + "/api/echo\",\"body\":\"ping\","
            + "\"headers\":{\"Content-Type\":\"text/plain\"}");
        assertEquals("ping", post.getString("body"));

        JSONObject binary = http(this, 3, "\"method\":\"GET\",\"binary\":true,\"url\":\"" + BASE + "/content/hello.txt\"");
        File body = new File(binary.getString("file").substring("file://".length()));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(body.toPath()));
        // A release with the same id deletes that file.
        send("__HTTP__:{\"id\":3,\"release\":true}");
        assertFalse(body.exists());
    }

    @Test
    public void httpAnswersOtherRoutesAndMethodsWithTheIdAlone() throws Exception {
        // A one-field reply holds only the id. The three cases are a path outside the served
        // routes, an unsupported method, and a foreign host.
        assertEquals(1, http(this, 4, "\"method\":\"GET\",\"url\":\"" + BASE + "/private/x\"").length());
        assertEquals(1, http(this, 5, "\"method\":\"PUT\",\"url\":\"" + BASE + "/api/x\"").length());
        assertEquals(1, http(this, 6, "\"method\":\"GET\",\"url\":\"https://example.invalid/api/x\"").length());
    }

    static boolean blockedIn(String method) {
        // A thread in state BLOCKED is waiting for a monitor, so this finds one stuck inside the
        // named method.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getState() == Thread.State.BLOCKED
            && Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals(method)));
    }

    @Test
    public void httpCancelsAnIdSentAgainWhileItsCancelledWorkerStillFinishes() throws Exception {
        Files.createDirectories(served.resolve("content"));
        Files.write(served.resolve("content/hello.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        Object tcp = ReflectionHelpers.getField(activity, "mGatewayTCP");
        Object tls = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mGatewayHTTP"), "tls");
        // Holding the TCP gateway's monitor holds the first worker in registerHandoff; holding the
        // TLS opener's monitor below holds the second.
        synchronized (tcp) {
            // The first worker for id 30 holds at the TCP gateway, the second at the TLS opener.
            send("__HTTP__:{\"id\":30,\"method\":\"POST\",\"url\":\"" + BASE + "/api/game/enter-tcp\",\"body\":\"{}\"}");
            await(() -> blockedIn("registerHandoff"));
            synchronized (tls) {
                send("__HTTP__:{\"id\":30,\"cancel\":true}");
                send("__HTTP__:{\"id\":30,\"method\":\"GET\",\"url\":\"" + BASE + "/content/hello.txt\"}");
                // Lets the first worker finish while the second still waits.
                tcp.wait(500);
                send("__HTTP__:{\"id\":30,\"cancel\":true}");
            }
        }
        // A later request is answered normally, so by then the cancelled id 30 has had time to
        // reply if it were going to.
        http(this, 31, "\"method\":\"GET\",\"url\":\"" + BASE + "/content/hello.txt\"");
        Thread.sleep(500);
        assertTrue(replies("RO_HTTP").stream().noneMatch(found -> found.optLong("id") == 30));
    }

    @Test
    public void tcpRelaysPacketsInAcknowledgedBatchesUntilClosed() throws Exception {
        connect(this, 20, enterTcp(this, 10));
        event(20, "connected", 0);
        send("__TCP__:{\"id\":20,\"action\":\"send\",\"data\":\"NBIBAg==\"}");
        assertEquals("NBIBAg==", event(20, "packets", 1).getJSONArray("packets").getString(0));
        send("__TCP__:{\"id\":20,\"action\":\"send\",\"data\":\"NBIDBA==\"}");
        Thread.sleep(500);
        // The second packet is held back while batch 1 is unacknowledged.
        assertTrue(replies("RO_TCP").stream().noneMatch(found -> found.optInt("batch") == 2));
        send("__TCP__:{\"id\":20,\"action\":\"ack\",\"batch\":1}");
        assertEquals("NBIDBA==", event(20, "packets", 2).getJSONArray("packets").getString(0));

        send("__TCP__:{\"id\":20,\"action\":\"close\"}");
        send("__TCP__:{\"id\":20,\"action\":\"send\",\"data\":\"NBIFBg==\"}");
        Thread.sleep(500);
        List<JSONObject> events = replies("RO_TCP");
        // Connected, batch 1 and batch 2: nothing arrives after close, and the send after it is
        // ignored.
        assertEquals(3, events.size());
    }

    @Test
    public void tcpClosesAStaleHandoffAndOnPause() throws Exception {
        long stale = enterTcp(this, 11);
        long fresh = enterTcp(this, 12);
        connect(this, 21, stale);
        // Registering a second handoff makes the first stale, so connecting with it closes with
        // this message.
        assertEquals("Sambungan TCP gagal.", event(21, "closed", 0).getString("message"));
        connect(this, 22, fresh);
        event(22, "connected", 0);
        // Pausing closes the live link with the background message.
        controller.pause();
        assertEquals("App berada di background. Login semula untuk sambung.", event(22, "closed", 0).getString("message"));
        controller.resume();
    }
}
