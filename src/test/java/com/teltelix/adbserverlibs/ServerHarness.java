package com.teltelix.adbserverlibs;

import com.teltelix.adbserverlibs.host.DeviceHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the server as the start command does (device set up, then Main.main) on a thread of the
 * running Robolectric test, and calls its routes over HTTP.
 */
public final class ServerHarness {

    public static final String KEY = "test-key";

    private ServerHarness() {
    }

    /**
     * Starts Main on a thread and waits until the port accepts connections.
     */
    public static Thread start(int port, long timeoutMillis) throws Exception {
        return start(port, timeoutMillis, port);
    }

    public static Thread start(int port, long timeoutMillis, int listenPort) throws Exception {
        DeviceHost.setUpDevice();
        Thread thread = new Thread(() -> Main.main(new String[]{"" + port, "" + timeoutMillis, KEY}));
        thread.start();
        awaitPort(listenPort);
        return thread;
    }

    /**
     * Waits for the routes, which are registered just after the port opens.
     */
    public static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try {
                if (call("GET", port, "/api/checkStatus").code == 200) {
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("server did not listen on " + port);
    }

    /**
     * Status code and body of a call, the API key added.
     */
    public static Reply call(String method, int port, String pathAndQuery) throws IOException {
        return callWithKey(method, port, pathAndQuery, KEY);
    }

    public static Reply callWithKey(String method, int port, String pathAndQuery, String key) throws IOException {
        String sep = pathAndQuery.contains("?") ? "&" : "?";
        URL url = new URL("http://127.0.0.1:" + port + pathAndQuery + sep + "apiKey=" + key);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(60000);
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return new Reply(code, out.toByteArray());
    }

    public static final class Reply {
        public final int code;
        public final byte[] bytes;
        public final String body;

        Reply(int code, byte[] bytes) {
            this.code = code;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
