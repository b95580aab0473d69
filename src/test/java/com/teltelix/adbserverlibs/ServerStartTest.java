package com.teltelix.adbserverlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ServerStartTest {

    @Test
    public void startPrintsStatusServesWithKeyAndStopsWhenIdle() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        Thread server;
        try {
            server = ServerHarness.start(18301, 3000);
            ServerHarness.Reply ok = ServerHarness.call("GET", 18301, "/api/checkStatus");
            assertEquals(200, ok.code);
            assertEquals("{\"code\":\"200\",\"msg\":\"success\",\"data\":\"\"}", ok.body);

            ServerHarness.Reply bad = ServerHarness.callWithKey("GET", 18301, "/api/checkStatus", "wrong");
            assertEquals(500, bad.code);
            assertTrue(bad.body, bad.body.contains("\"msg\":\"Invalid API key\""));

            // Rejected keys do not keep it alive: it ends by itself after the idle timeout.
            server.join(10000);
        } finally {
            System.setOut(original);
        }
        assertFalse(server.isAlive());
        assertTrue(captured.toString().contains("StartStatus:{\"isRunning\":true,\"serverPort\":\"18301\"}"));
        assertTrue(captured.toString().contains("Server timeout, exit."));
    }

    @Test
    public void busyPortMovesToTheNext() throws Exception {
        try (ServerSocket busy = new ServerSocket(18311)) {
            Thread server = ServerHarness.start(18311, 2000, 18312);
            assertEquals(200, ServerHarness.call("GET", 18312, "/api/checkStatus").code);
            server.join(10000);
            assertFalse(server.isAlive());
        }
    }

    @Test
    public void fewerThanThreeArgumentsIsAUsageError() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Main.main(new String[]{"18189", "1000"}));
        assertTrue(e.getMessage().startsWith("Usage: Main"));
    }
}
