// Stand-in for the game's gateway server (JDK only): HTTPS on 127.0.0.1:443 and the TLS packet link
// on 127.0.0.1:6511, with the key of the certificate that the app bundles (certs/ro-patch.crt).
// GET serves files from a folder, POST echoes its body and keeps it in the folder's posted/, and
// /api/game/enter-tcp hands out the proof that the packet link expects first; the link then echoes.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class GatewayServer {
    static final String KEY_STORE = "stubs/server/gateway.p12";
    private final Path folder;
    private final HttpsServer https;
    private final SSLServerSocket link;
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gateway");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger posted = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private volatile byte[] proof;

    public GatewayServer(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream stream = Files.newInputStream(Paths.get(KEY_STORE))) {
            store.load(stream, "gateway".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "gateway".toCharArray());
        // "TLS" rather than a named provider, so it also runs inside a JVM that installs Conscrypt.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, random);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(threads);
        https.start();
        link = (SSLServerSocket) ssl.getServerSocketFactory()
            .createServerSocket(6511, 16, new InetSocketAddress("127.0.0.1", 0).getAddress());
        threads.execute(this::accept);
    }

    public static void main(String[] args) throws Exception {
        Path folder = args.length > 0 ? Paths.get(args[0]) : Files.createTempDirectory("gateway");
        new GatewayServer(folder);
        System.out.println("Gateway stand-in on 127.0.0.1:443 and 127.0.0.1:6511, serving " + folder);
        Thread.currentThread().join();
    }

    private void serve(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = 200;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/api/game/enter-tcp")) {
                byte[] packet = new byte[16];
                random.nextBytes(packet);
                proof = packet;
                body = ("{\"success\":true,\"tcp\":{\"packet\":\"" + Base64.getEncoder().encodeToString(packet)
                    + "\",\"port\":6511}}").getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("POST")) {
                Path saved = folder.resolve("posted");
                Files.createDirectories(saved);
                Files.write(saved.resolve(String.valueOf(posted.incrementAndGet())), body);
            } else if (exchange.getRequestMethod().equals("GET")) {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                status = 405;
                body = new byte[0];
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception exception) {
            System.err.println("gateway: " + exception);
        }
    }

    private void accept() {
        while (!link.isClosed()) {
            try {
                Socket socket = link.accept();
                threads.execute(() -> echo(socket));
            } catch (Exception exception) {
                return;
            }
        }
    }

    private void echo(Socket socket) {
        try (socket) {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            byte[] expected = proof;
            // The link must start with the last proof handed out by enter-tcp.
            if (expected == null || !MessageDigest.isEqual(expected, input.readNBytes(expected.length))) return;
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                output.write(buffer, 0, count);
                output.flush();
            }
        } catch (Exception ignored) {
        }
    }
}
