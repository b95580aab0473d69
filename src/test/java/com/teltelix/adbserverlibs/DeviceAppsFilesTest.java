package com.teltelix.adbserverlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The applications, file, monitor, dumpsys and battery routes, called on the running server with
 * the packages and files that the device host sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAppsFilesTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private static int nextPort = 18341;
    private int port;
    private Thread server;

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

    private JsonElement data(String method, String path) throws Exception {
        ServerHarness.Reply reply = call(method, path);
        JsonObject body = JsonParser.parseString(reply.body).getAsJsonObject();
        assertEquals(reply.body, "200", body.get("code").getAsString());
        return body.get("data");
    }

    /**
     * File and dumpsys failures answer with 501 in the body.
     */
    private void assertFails(String method, String path, String message) throws Exception {
        JsonObject body = JsonParser.parseString(call(method, path).body).getAsJsonObject();
        assertEquals("501", body.get("code").getAsString());
        assertEquals(message, body.get("msg").getAsString());
    }

    private void assertPng(String path) throws Exception {
        assertArrayEquals(PNG, Arrays.copyOf(call("GET", path).bytes, 4));
    }

    private JsonObject app(String packageName) throws Exception {
        for (JsonElement app : data("GET", "/api/packages/applications").getAsJsonArray()) {
            if (app.getAsJsonObject().get("packageName").getAsString().equals(packageName)) {
                return app.getAsJsonObject();
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void applicationsAreListedSizedLaunchedAndBootStarted() throws Exception {
        JsonObject notes = app("com.example.notes");
        assertEquals("Notes", notes.get("appName").getAsString());
        assertTrue(notes.get("isLauncherAvailable").getAsBoolean());
        assertTrue(app("com.android.deskclock").get("isSystemApp").getAsBoolean());
        assertPng("/api/package/icon/x?packageName=com.example.notes");
        assertEquals(6500000, data("GET", "/api/package/appSize?packageName=com.example.notes")
                .getAsJsonObject().get("allAppSize").getAsLong());
        assertTrue(data("POST", "/api/package/launchPackage?packageName=com.example.notes").getAsString()
                .contains("com.example.notes/com.example.notes.MainActivity"));
        assertEquals("on", data("POST", "/api/package/bootStart?packageName=com.example.alarm&enabled=true").getAsString());
    }

    @Test
    public void protectedPackagesAndPackagesWithoutBootReceiverAreRefused() throws Exception {
        assertFails("POST", "/api/package/suspend?packageName=android", "system protected package operation is blocked");
        assertFails("POST", "/api/package/disable?packageName=android", "system protected package operation is blocked");
        assertFails("POST", "/api/package/bootStart?packageName=com.example.notes&enabled=true", "boot receiver not found");
    }

    @Test
    public void filesAreListedServedRenamedAndDeleted() throws Exception {
        JsonObject file = data("GET", "/api/file/files?path=/sdcard/Documents").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("notes.txt", file.get("name").getAsString());
        assertEquals("A text file on the device.\n",
                call("GET", "/api/file/openOnLocal/x?path=/sdcard/Documents/notes.txt").body);
        assertPng("/api/file/thumbnail/x?path=/sdcard/Pictures/photo.png");
        assertPng("/api/file/apkIcon/x?path=/sdcard/Download/sample.apk");
        data("POST", "/api/file/rename?path=/sdcard/Documents/notes.txt&newName=renamed.txt");
        assertTrue(new File("/sdcard/Documents/renamed.txt").exists());
        data("POST", "/api/file/delete?path=/sdcard/Documents/renamed.txt");
        assertFalse(new File("/sdcard/Documents/renamed.txt").exists());
    }

    @Test
    public void fileRoutesRefuseApksAndMissingFiles() throws Exception {
        assertFails("POST", "/api/file/openOnDevice?path=/sdcard/Download/sample.apk", "");
        assertFails("GET", "/api/file/openOnLocal/x?path=/sdcard/Download/sample.apk", "");
        assertFails("GET", "/api/file/thumbnail/x?path=/sdcard/Pictures/missing.png", "");
        assertFails("POST", "/api/file/delete?path=/sdcard/missing", "");
    }

    @Test
    public void monitorReportsMemoryAndDumpsysRunsOnlyItsAllowlist() throws Exception {
        assertEquals(4294967296L, data("GET", "/api/monitor/memory").getAsJsonObject().get("totalMem").getAsLong());
        assertTrue(data("GET", "/api/dumpsys?command=dumpsys%20battery").getAsString().contains("level:"));
        assertFails("GET", "/api/dumpsys?command=battery", "command not found");
        assertFails("GET", "/api/dumpsys?command=dumpsys%20package%20x%3Bid", "command not found");
    }

    @Test
    public void batteryLevelIsSetResetAndMustBeANumber() throws Exception {
        assertEquals("42%", data("POST", "/api/battery/setLevel?level=42").getAsJsonObject()
                .get("currentBatteryPercent").getAsString());
        assertFails("POST", "/api/battery/setLevel?level=5%3Bls", "Invalid level");
        assertEquals("80%", data("POST", "/api/battery/reset").getAsJsonObject()
                .get("currentBatteryPercent").getAsString());
    }
}
