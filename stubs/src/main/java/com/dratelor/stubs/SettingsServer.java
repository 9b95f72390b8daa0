package com.dratelor.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the cloud settings server app-configs.example, from which
 * com.dratelor.retail.stitch.utils.CameraAdaptorSettings fetches
 * https://app-configs.example/app/flow_stitch_settings_android.json. A loopback server that the
 * JVM's HTTPS proxy settings (https.proxyHost, https.proxyPort) point at: it answers each CONNECT
 * itself, then speaks TLS with its own certificate for app-configs.example (made with the JDK's
 * keytool into target/) and serves the given settings file for that path, 404 for any other. HTTPS
 * connections trust that certificate (the default socket factory of HttpsURLConnection; the JVM's
 * default SSLContext may already be fixed, so javax.net.ssl.trustStore would come too late). One
 * connection at a time, on a daemon thread, until stop().
 */
public final class SettingsServer {
    private static final String HOST = "app-configs.example";
    private static final String PATH = "/app/flow_stitch_settings_android.json";
    private static final String PASSWORD = "changeit";

    private final ServerSocket socket;
    private final SSLSocketFactory tls;
    private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final byte[] settings;
    private final AtomicInteger served = new AtomicInteger();

    private SettingsServer(File settings, File keys) throws Exception {
        this.settings = Files.readAllBytes(settings.toPath());
        KeyStore store = KeyStore.getInstance(keys, PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        tls = context.getSocketFactory();
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts serving settings and points this JVM's HTTPS at the server. */
    public static SettingsServer start(File settings) throws Exception {
        File keys = new File("target/settings-server.p12");
        keys.delete();
        int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-alias", HOST, "-keyalg", "EC",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "1").inheritIO().start().waitFor();
        if (exit != 0) throw new IOException("keytool failed with " + exit);
        SettingsServer server = new SettingsServer(settings, keys);
        Thread thread = new Thread(server::serve, "settings-server");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.socket.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls);
        return server;
    }

    /** How many times the settings file was served. */
    public int served() {
        return served.get();
    }

    /** Stops the server and undoes the proxy settings and the trust. */
    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5000);
                requestLine(client.getInputStream());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                try (SSLSocket tunnel = (SSLSocket) tls.createSocket(client, HOST, 443, false)) {
                    tunnel.setUseClientMode(false);
                    boolean found = requestLine(tunnel.getInputStream()).startsWith("GET " + PATH + " ");
                    if (found) served.incrementAndGet();
                    byte[] body = found ? settings : "not found".getBytes(StandardCharsets.US_ASCII);
                    OutputStream out = tunnel.getOutputStream();
                    out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: application/json"
                            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                }
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("settings server: " + e);
            }
        }
    }

    /** Reads a request's head from in and returns its first line. */
    private static String requestLine(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) {
            head.append((char) b);
        }
        return head.toString().split("\r\n", 2)[0];
    }
}
