/*
 * Bridges a script layer to one TLS game connection at a time. JSON commands enter through request
 * and open, close, ack or send on the single current Session; events go back as script calls
 * through deliver. A connect needs the latest proof stored by registerHandoff no more than 30
 * seconds earlier. open uses up that proof and starts a reader thread whose connectAndRead
 * connects, completes TLS, writes the proof, starts a writer thread and splits the stream into
 * frames using the length table sent with connect. pumpAndHeartbeat passes queued frames out as
 * batches, one at a time until acked, and queues the periodic tick packet.
 */
package com.android.babylonnative.playground;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.library.babylonnative.BabylonView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ROGatewayTCP {
    /**
     * Used both as the connect port and as the port a handoff must name before its proof is
     * accepted.
     */
    static final int PORT = 6511;
    private static final String TAG = "ROGatewayTCP";
    private static final String HOST = ROGatewayTLS.HOST;
    private final BabylonView view;
    private final ROCrashReporter reporter;
    private final ROGatewayTLS tls;
    /**
     * Holds at most one live session; open swaps it out and Session.close clears it only while it
     * still points at that session.
     */
    private final AtomicReference<Session> current = new AtomicReference<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Daemon thread, so a close stuck on the network does not keep the process from exiting.
     */
    private final ExecutorService socketCloser = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ro-tcp-close");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because request reads these flags without taking the monitor that pause and close
     * hold.
     */
    private volatile boolean stopped;
    private volatile boolean paused;
    /**
     * The handoff fields are only touched inside methods synchronized on this object.
     */
    private byte[] handoff;
    private long handoffId;
    private long handoffAt;

    public ROGatewayTCP(Activity activity, BabylonView view, ROCrashReporter reporter) {
        this.view = view;
        this.reporter = reporter;
        tls = new ROGatewayTLS(activity);
        // With a fixed delay, each run starts 16 ms after the previous one ends, so runs never
        // overlap.
        timer.scheduleWithFixedDelay(new DispatchTask(this, 3), 16, 16, TimeUnit.MILLISECONDS);
    }

    static void pumpAndHeartbeat(ROGatewayTCP gateway) {
        // Reads current once, so pump and heartbeat act on the same session even if open replaces
        // it meanwhile.
        Session session = gateway.current.get();
        if (session != null) {
            session.pump();
            session.heartbeat();
        }
    }

    /**
     * Returns silently on oversized or stopped input, a non-positive id or an id other than the
     * current session's. Any thrown exception closes the matching session with a failure, or, if
     * the id was read but matches no session, emits a closed event; if parsing failed before the
     * id was read, id stays 0 and nothing is emitted.
     */
    public void request(String raw) {
        long id = 0;
        try {
            // Checked before parsing, so at most 262144 characters are ever handed to the JSON
            // parser.
            if (raw.length() > 262_144 || stopped) return;
            JSONObject command = new JSONObject(raw);
            id = command.getLong("id");
            if (id < 1) return;
            String action = command.getString("action");
            // Handled before the session lookup because no session exists yet for a new connect
            // id.
            if (action.equals("connect")) {
                open(id, command);
                return;
            }
            Session session = current.get();
            // Commands carrying an older link id are dropped, so a late close cannot end a newer
            // session.
            if (session == null || session.id != id) return;
            if (action.equals("close")) {
                session.close(null);
            } else if (action.equals("ack")) {
                session.ack(command.getLong("batch"));
            } else if (action.equals("send")) {
                byte[] packet = Base64.decode(command.getString("data"), Base64.NO_WRAP);
                // Two bytes is the smallest packet that still holds its 16-bit code; throwing
                // sends the session to the failure close in the catch.
                if (packet.length < 2 || packet.length > 65_536) throw new IOException("Packet terlalu besar.");
                session.enqueue(packet);
            }
        } catch (Exception exception) {
            Session session = current.get();
            if (session != null && session.id == id) {
                session.close("Arahan TCP gagal.", "request", exception);
            } else if (id > 0) {
                emit(id, "closed", "Sambungan TCP gagal.");
            }
            Log.w(TAG, "request failed type=" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Changes the caller's JSON in place. Each call overwrites the previous proof, so after two
     * registrations only handoffId 2 can connect and a connect naming 1 fails in open.
     */
    public synchronized void registerHandoff(JSONObject gateway) throws IOException, JSONException {
        // Keep the newest single-use proof with its timestamp; the packet is
        // stripped from the JSON and replaced by a correlation ID.
        JSONObject tcp = gateway.getJSONObject("tcp");
        byte[] proof = Base64.decode(tcp.getString("packet"), Base64.NO_WRAP);
        // On rejection nothing is stored and the JSON keeps its packet.
        if (proof.length < 10 || proof.length > 64 || tcp.getInt("port") != PORT) {
            throw new IOException("Map handoff tidak sah.");
        }
        handoff = proof;
        handoffAt = SystemClock.elapsedRealtime();
        handoffId += 1;
        tcp.remove("packet");
        tcp.put("handoffId", handoffId);
    }

    public synchronized void pause() {
        // Set before closing, so the session's close skips the failure report but still emits a
        // closed event.
        paused = true;
        Session session = current.get();
        if (session != null) session.close("App berada di background. Login semula untuk sambung.");
    }
    public void resume() { paused = false; }
    public void close() {
        synchronized (this) {
            // Set first so the session close below neither reports a failure nor emits a closed
            // event.
            stopped = true;
            Session session = current.get();
            if (session != null) {
                session.close(null);
            }
            handoff = null;
            // shutdownNow interrupts the timer, while shutdown lets already queued socket closes
            // finish; later closes fall back to a fresh thread.
            timer.shutdownNow();
            socketCloser.shutdown();
        }
    }

    /**
     * The previous session is closed before the handoff is checked, so even a rejected connect
     * ends it. Example: proof registered at 1000 ms and connect at 31001 ms gives an age of 30001,
     * which exceeds 30000 and fails.
     */
    private synchronized void open(long id, JSONObject command) throws IOException, JSONException {
        if (paused || stopped) throw new IOException("App tidak aktif.");
        Session previous = current.getAndSet(null);
        if (previous != null) previous.close(null);
        if (handoff == null || command.getLong("handoffId") != handoffId ||
            SystemClock.elapsedRealtime() - handoffAt > 30_000) {
            throw new IOException("Map handoff tamat.");
        }
        byte[] proof = handoff;
        // Cleared before Session is built, so the proof is single use even if the constructor
        // throws.
        handoff = null;
        Session session = new Session(id, command, proof);
        // Published before the reader starts, so request and the timer can reach the session while
        // it is still connecting.
        current.set(session);
        Thread reader = new Thread(new DispatchTask(session, 4), "ro-tcp-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void closeSocketAsync(Socket socket) {
        // A session can close before connectAndRead has created any socket.
        if (socket == null) return;
        // Release the possibly blocking socket close on a dedicated daemon thread.
        Runnable close = new DispatchTask(socket, 2);
        try {
            socketCloser.execute(close);
        } catch (RejectedExecutionException ignored) {
            // The executor is already shut down; still close the socket.
            Thread finalClose = new Thread(close, "ro-tcp-close-final");
            finalClose.setDaemon(true);
            finalClose.start();
        }
    }

    static void closeSocketSafely(Socket socket) {
        try { socket.close(); }
        catch (Exception exception) { Log.w(TAG, "socket close failed type=" + exception.getClass().getSimpleName()); }
    }

    private void emit(long id, String type, String message) {
        // A null message leaves the key out, e.g. a connect event reads
        // {"id":5,"type":"connected"}.
        try {
            JSONObject event = new JSONObject().put("id", id).put("type", type);
            if (message != null) event.put("message", message);
            deliver(event);
        } catch (Exception exception) {
            Log.w(TAG, "callback failed type=" + exception.getClass().getSimpleName());
        }
    }

    private void deliver(JSONObject event) {
        // The JSON text is spliced in as an object literal; the call is skipped when window.RO_TCP
        // is absent and script errors are logged without details.
        view.eval(
            "try{if(window.RO_TCP)window.RO_TCP.onNative(" + event + ");}catch(error){" +
                "console.log('[RO_TCP_CALLBACK] failed');}",
            "tcp-response.js"
        );
    }

    /**
     * Shared by the reader, writer, timer and request threads; the incoming queue, incomingBytes
     * and the batch fields are guarded by the lock on incoming.
     */
    public final class Session {
        final long id;
        final byte[] auth;
        final int tickId;
        /**
         * Indexed by 16-bit packet code: -1 marks a variable-length frame, any other value is the
         * full frame size including the code, and an undeclared code keeps 0, which readLoop
         * rejects.
         */
        final int[] lengths = new int[65_536];
        /**
         * Capacity 128; enqueue fails rather than waits once full.
         */
        final ArrayBlockingQueue<byte[]> writes = new ArrayBlockingQueue<>(128);
        final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
        volatile Socket socket;
        volatile boolean connected;
        volatile boolean closed;
        long lastTick;
        /**
         * Counter for batch numbers, so the first batch is 1; inFlight 0 means no batch awaits an
         * ack.
         */
        long batch;
        long inFlight;
        long inFlightAt;
        int incomingBytes;
        volatile long receivedPackets;
        volatile long receivedBytes;
        volatile long lastReceiveAt;
        /**
         * Diagnostic snapshots for recordFailure; -1 until the first frame header is seen.
         */
        volatile int lastPacket = -1;
        volatile int frameCode = -1;
        volatile int frameSize;
        volatile int bufferedBytes;
        volatile String phase = "connect";

        public Session(long id, JSONObject command, byte[] auth) throws IOException, JSONException {
            this.id = id;
            this.auth = auth;
            tickId = command.getInt("tickId");
            JSONObject lengthMap = command.getJSONObject("lengths");
            // A non-numeric key throws NumberFormatException, which request turns into a closed
            // event.
            for (Iterator<String> keys = lengthMap.keys(); keys.hasNext();) {
                String key = keys.next();
                int packet = Integer.parseInt(key);
                int length = lengthMap.getInt(key);
                if (packet < 0 || packet > 65_535 || length < -1 || length > 65_535) throw new IOException("Protocol tidak sah.");
                lengths[packet] = length;
            }
            // The tick code must be declared with fixed length 6, matching the six bytes heartbeat
            // builds.
            if (tickId < 1 || tickId > 65_535 || lengths[tickId] != 6) throw new IOException("Tick protocol tidak sah.");
        }

        /**
         * closed is checked between steps because close can run on another thread; socket is
         * stored before each blocking step so that close can reach it. Reads time out after 10
         * seconds during the handshake, then after 1 second so readLoop wakes to notice a close.
         */
        public void connectAndRead() {
            Socket plain = null;
            try {
                if (closed) return;
                plain = new Socket();
                socket = plain;
                if (closed) return;
                plain.setTcpNoDelay(true);
                plain.setKeepAlive(true);
                plain.connect(new InetSocketAddress(HOST, PORT), 10_000);
                plain.setSoTimeout(10_000);
                if (closed) return;
                SSLSocket secure = (SSLSocket) tls.socketFactory().createSocket(plain, HOST, PORT, true);
                socket = secure;
                phase = "tls-handshake";
                SSLParameters parameters = secure.getSSLParameters();
                // Makes the handshake check the server certificate against HOST.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                secure.setSSLParameters(parameters);
                secure.startHandshake();
                secure.setSoTimeout(1_000);
                if (closed) return;
                OutputStream output = secure.getOutputStream();
                // Send the handoff proof synchronously before the writer starts.
                output.write(auth);
                output.flush();
                // Wipe the application-owned copy of the proof once written.
                Arrays.fill(auth, (byte) 0);
                connected = true;
                lastTick = SystemClock.elapsedRealtime();
                phase = "read";
                Thread writer = new Thread(new PairDispatchTask(this, output, 3), "ro-tcp-writer");
                writer.setDaemon(true);
                writer.start();
                emit(id, "connected", null);
                Log.i(TAG, "id=" + id + " connected TLS port=" + PORT);
                readLoop(secure.getInputStream());
            } catch (Exception exception) {
                // Skipped when already closed, so a failure caused by our own close is not
                // reported.
                if (!closed) close("Sambungan TCP terputus. Login semula.", phase, exception);
            } finally {
                // Runs on every exit, including early returns, wiping the proof and closing the
                // sockets; close(null) does nothing if the session is already closed.
                close(null);
                Arrays.fill(auth, (byte) 0);
                Socket active = socket;
                if (active != null) try { active.close(); } catch (IOException ignored) {}
                if (plain != null) try { plain.close(); } catch (IOException ignored) {}
            }
        }

        /**
         * Frames start with a little-endian 16-bit code, e.g. bytes 0x34 0x12 give code 4660. A
         * variable frame carries its total size in bytes 2 and 3, which must be at least 4. An
         * incomplete frame stops parsing until more bytes arrive, and the leftover bytes are moved
         * to the start of the buffer.
         */
        public void readLoop(InputStream input) throws IOException {
            byte[] buffer = new byte[131_072];
            int filled = 0;
            while (!closed) {
                int count;
                try {
                    count = input.read(buffer, filled, buffer.length - filled);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                // A negative count is end of stream from the peer.
                if (count < 0) throw new IOException("Map socket closed.");
                receivedBytes += count;
                lastReceiveAt = SystemClock.elapsedRealtime();
                filled += count;
                bufferedBytes = filled;
                int offset = 0;
                while (filled - offset >= 2) {
                    int packet = (buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8);
                    int size = lengths[packet];
                    frameCode = packet;
                    frameSize = size;
                    bufferedBytes = filled - offset;
                    if (size == -1) {
                        if (filled - offset < 4) break;
                        size = (buffer[offset + 2] & 255) | ((buffer[offset + 3] & 255) << 8);
                        frameSize = size;
                        if (size < 4) throw new IOException("Variable packet invalid.");
                    }
                    if (size < 2 || size > 65_535) throw new IOException("Packet protocol mismatch.");
                    // The frame size includes its two code bytes, so a length-6 frame copies the
                    // code plus four payload bytes.
                    if (filled - offset < size) break;
                    byte[] packetBytes = Arrays.copyOfRange(buffer, offset, offset + size);
                    offset += size;
                    lastPacket = packet;
                    receivedPackets += 1;
                    synchronized (incoming) {
                        // Caps unconsumed frames at 4096 packets or 2 MiB; exceeding either ends
                        // the session.
                        if (incoming.size() >= 4_096 || incomingBytes + size > 2_097_152) {
                            throw new IOException("Client receive queue full.");
                        }
                        incoming.add(packetBytes);
                        incomingBytes += size;
                    }
                }
                if (offset > 0) {
                    System.arraycopy(buffer, offset, buffer, 0, filled - offset);
                    filled -= offset;
                }
                bufferedBytes = filled;
                if (filled == buffer.length) throw new IOException("Packet buffer full.");
            }
        }

        private void recordFailure(String phase, Throwable exception) {
            // Exception messages can embed peer addresses; IPv4 addresses are
            // masked before logging or reporting. Expected close reasons remain exact.
            try {
                String message = exception == null ? phase :
                    ROAppLog.safeText(exception.getMessage(), 240)
                        .replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b", "[IP]");
                String cause = "transport-io";
                if ("Map socket closed.".equals(message)) cause = "peer-eof";
                else if ("Packet protocol mismatch.".equals(message)) cause = "frame-protocol";
                else if ("Variable packet invalid.".equals(message)) cause = "frame-length";
                else if ("Client receive queue full.".equals(message)) cause = "receive-queue-full";
                else if ("Packet buffer full.".equals(message)) cause = "receive-buffer-full";
                else if ("delivery-timeout".equals(phase)) cause = "delivery-timeout";
                JSONObject event = new JSONObject()
                    .put("event", "tcp-failure")
                    .put("phase", phase)
                    .put("cause", cause)
                    .put("message", message)
                    .put("exception", exception == null ? "none" : exception.getClass().getSimpleName())
                    .put("link_id", id)
                    .put("packet", frameCode)
                    .put("expected_bytes", frameSize)
                    .put("buffered_bytes", bufferedBytes)
                    .put("last_packet", lastPacket)
                    .put("received_packets", receivedPackets)
                    .put("received_bytes", receivedBytes)
                    .put("last_receive_age_ms",
                        lastReceiveAt == 0 ? -1 : SystemClock.elapsedRealtime() - lastReceiveAt);
                // Read under the queue lock so the queue and batch figures come from one
                // consistent moment.
                synchronized (incoming) {
                    event.put("queued_packets", incoming.size())
                        .put("queued_bytes", incomingBytes)
                        .put("batch", inFlight)
                        .put("batch_age_ms", inFlight == 0 ? 0L :
                            SystemClock.elapsedRealtime() - inFlightAt);
                }
                Log.w(TAG, "id=" + id + " failure " + event);
                if (reporter != null) reporter.tcpFailure(event);
            } catch (Exception ignored) {
                Log.w(TAG, "TCP diagnostic unavailable");
            }
        }

        /**
         * Sends nothing while a batch awaits its ack. A batch takes packets until it holds 64 or
         * has reached 131072 bytes, so the last packet can overshoot: two 65535-byte packets total
         * 131070, and a third still gets added.
         */
        public void pump() {
            if (closed) return;
            try {
                JSONObject event;
                synchronized (incoming) {
                    // Only one batch is in flight at a time; wait for its ack,
                    // but give up after 30 seconds.
                    if (inFlight != 0) {
                        if (SystemClock.elapsedRealtime() - inFlightAt > 30_000) {
                            close("Client tidak memproses paket server. Login semula.",
                                "delivery-timeout", null);
                        }
                        return;
                    }
                    if (incoming.isEmpty()) return;
                    JSONArray packets = new JSONArray();
                    int bytes = 0;
                    while (!incoming.isEmpty() && packets.length() < 64 && bytes < 131_072) {
                        byte[] next = incoming.remove();
                        incomingBytes -= next.length;
                        bytes += next.length;
                        packets.put(Base64.encodeToString(next, Base64.NO_WRAP));
                    }
                    inFlight = ++batch;
                    inFlightAt = SystemClock.elapsedRealtime();
                    event = new JSONObject()
                        .put("id", id)
                        .put("type", "packets")
                        .put("batch", inFlight)
                        .put("packets", packets);
                }
                // Called outside the lock so the script call does not hold up the reader.
                deliver(event);
            } catch (Exception exception) {
                close("Paket TCP gagal dihantar ke game.", "delivery", exception);
            }
        }

        public void writeLoop(OutputStream output) {
            try {
                // Poll with a short timeout so the loop notices a close promptly.
                while (!closed) {
                    // Polls with a 1 second timeout so the loop sees closed within about a second.
                    byte[] packet = writes.poll(1, TimeUnit.SECONDS);
                    if (packet == null) continue;
                    output.write(packet);
                    output.flush();
                }
            } catch (Exception exception) {
                if (!closed) close("Penghantaran TCP gagal. Login semula.", "write", exception);
            }
        }

        /**
         * Static entry taking the session and its output stream as arguments.
         */
        static void runWriteLoop(Session session, OutputStream output) {
            session.writeLoop(output);
        }

        public void enqueue(byte[] packet) throws IOException {
            // offer does not block; it returns false once 128 packets are waiting.
            if (closed || !writes.offer(packet)) throw new IOException("TCP send queue unavailable.");
        }

        /**
         * Queues at most one tick every 10 seconds: the tick code, then the low 32 bits of the
         * clock, both little-endian. Example: tickId 0x0102 and now 0x0A0B0C0D give 02 01 0D 0C 0B
         * 0A.
         */
        public void heartbeat() {
            long now = SystemClock.elapsedRealtime();
            if (!connected || closed || now - lastTick < 10_000) return;
            lastTick = now;
            byte[] packet = {
                (byte) tickId, (byte) (tickId >> 8), (byte) now, (byte) (now >> 8),
                (byte) (now >> 16), (byte) (now >> 24)
            };
            try { enqueue(packet); }
            catch (IOException exception) { close("TCP heartbeat gagal.", "heartbeat", exception); }
        }

        public void ack(long processedBatch) {
            synchronized (incoming) {
                // Acks for any other batch number are ignored, so a stale or repeated ack cannot
                // release the current batch.
                if (processedBatch == inFlight) {
                    inFlight = 0;
                }
            }
        }

        public void close(String message) { close(message, "close", null); }
        public void close(String message, String phase, Throwable exception) {
            // Only the first caller passes; later calls return at once.
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            // Clears current only while it still holds this session, leaving a newer session in
            // place.
            while (!current.compareAndSet(this, null) && current.get() == this) {}
            // Failures are reported only for closes with a message while the app is neither
            // stopped nor paused.
            if (message != null && !stopped && !paused) {
                recordFailure(phase, exception);
            }
            // Release the socket off the calling thread.
            closeSocketAsync(socket);
            synchronized (incoming) {
                incoming.clear();
                incomingBytes = 0;
            }
            writes.clear();
            // A paused app still gets a closed event; a stopped one gets none.
            if (message != null && !stopped) {
                emit(id, "closed", message);
            }
            Log.i(TAG, "id=" + id + " closed");
        }
    }

}
