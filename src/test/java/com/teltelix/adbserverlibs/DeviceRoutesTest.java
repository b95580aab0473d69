package com.teltelix.adbserverlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The routes of the 11 route classes, called on the running server; their effects are read back
 * from the device's state.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRoutesTest {

    private static final String STATE = "/data/local/tmp/.device/";
    private static int nextPort = 18321;
    private int port;
    private Thread server;

    /**
     * A server per test: Robolectric sets the application up anew for each test.
     */
    @Before
    public void startServer() throws Exception {
        port = nextPort++;
        server = ServerHarness.start(port, 1500);
    }

    @After
    public void stopServer() throws Exception {
        server.join(15000);
    }

    private ServerHarness.Reply call(String method, String path) throws Exception {
        return ServerHarness.call(method, port, path);
    }

    private static JsonObject data(ServerHarness.Reply reply) {
        assertEquals(reply.body, 200, reply.code);
        return JsonParser.parseString(reply.body).getAsJsonObject();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String lastLine(String file) throws Exception {
        List<String> lines = Files.readAllLines(new File(STATE + file).toPath());
        return lines.get(lines.size() - 1);
    }

    private void assertRejected(String method, String path, String message) throws Exception {
        ServerHarness.Reply reply = call(method, path);
        assertEquals(501, reply.code);
        assertTrue(reply.body, reply.body.contains("\"msg\":\"" + message + "\""));
    }

    @Test
    public void screenshotSendsPngAndSweepsOldCacheImages() throws Exception {
        File old = new File("/sdcard/.DroidKitCache/thumb_old.png");
        Files.write(old.toPath(), new byte[]{1});
        old.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000);
        File notes = new File("/sdcard/.DroidKitCache/notes.png");
        Files.write(notes.toPath(), new byte[]{1});
        notes.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000);

        ServerHarness.Reply reply = call("GET", "/api/screenshot");
        assertEquals(200, reply.code);
        assertEquals((byte) 0x89, reply.bytes[0]);
        assertEquals("PNG", new String(reply.bytes, 1, 3, StandardCharsets.US_ASCII));
        for (int i = 0; i < 50 && old.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(old.exists());
        assertTrue("not a cache image name, kept", notes.delete());
    }

    @Test
    public void volumeSetMuteUnmuteAndToggle() throws Exception {
        JsonObject set = data(call("POST", "/api/volume/set?stream=3&value=5")).getAsJsonObject("data");
        assertEquals(5, set.get("volume").getAsInt());
        assertEquals(3, set.get("stream").getAsInt());
        assertTrue(data(call("POST", "/api/volume/mute")).getAsJsonObject("data").get("muted").getAsBoolean());
        assertFalse(data(call("POST", "/api/volume/unmute?stream=3")).getAsJsonObject("data").get("muted").getAsBoolean());
        assertTrue(data(call("POST", "/api/volume/toggleMute")).getAsJsonObject("data").get("muted").getAsBoolean());
        assertTrue(data(call("GET", "/api/volume/info")).getAsJsonObject("data").get("muted").getAsBoolean());
        assertRejected("POST", "/api/volume/set?value=" + enc("5;ls"), "Invalid value");
    }

    @Test
    public void keyEventAndTextReachTheInputTool() throws Exception {
        data(call("POST", "/api/keyevent?keycode=3"));
        assertEquals("keyevent 3", lastLine("input.log"));
        assertRejected("POST", "/api/keyevent?keycode=" + enc("3;ls"), "Invalid keycode");

        data(call("POST", "/api/input/text?text=" + enc("it's $HOME; `id`")));
        assertEquals("text it's $HOME; `id`", lastLine("input.log"));
    }

    @Test
    public void propAndSettings() throws Exception {
        assertEquals("robolectric", data(call("GET", "/api/prop?name=ro.product.model")).get("data").getAsString().trim());
        assertRejected("GET", "/api/prop?name=" + enc("ro.product model"), "Invalid name");

        data(call("POST", "/api/settings/put?namespace=global&key=stay_on_while_plugged_in&value=7"));
        assertEquals("7", data(call("GET", "/api/settings/get?namespace=global&key=stay_on_while_plugged_in"))
                .get("data").getAsString().trim());
        assertRejected("GET", "/api/settings/get?namespace=bogus&key=a", "Invalid namespace");
    }

    @Test
    public void powerRebootAndShutdown() throws Exception {
        data(call("POST", "/api/power/reboot?mode=recovery"));
        assertEquals("rebooting recovery", lastLine("power"));
        data(call("POST", "/api/power/shutdown"));
        assertEquals("shutting down", lastLine("power"));
        assertRejected("POST", "/api/power/reboot?mode=fastboot", "Invalid mode");
    }

    @Test
    public void openSettingsStartsTheAction() throws Exception {
        data(call("POST", "/api/function/openSettings?action=android.settings.WIFI_SETTINGS"));
        assertEquals("Intent { act=android.settings.WIFI_SETTINGS }", lastLine("activities.log"));
        assertRejected("POST", "/api/function/openSettings?action=android.intent.action.VIEW", "Invalid action");
    }

    @Test
    public void systemInfoAndNotificationShade() throws Exception {
        JsonObject info = data(call("GET", "/api/system/info")).getAsJsonObject("data");
        assertEquals("1080", info.get("screenWidth").getAsString());
        assertEquals("35", info.get("sdkVersion").getAsString());

        data(call("POST", "/api/notification/expand"));
        assertEquals("expanded", lastLine("statusbar"));
        data(call("POST", "/api/notification/collapse"));
        assertEquals("collapsed", lastLine("statusbar"));
    }
}
