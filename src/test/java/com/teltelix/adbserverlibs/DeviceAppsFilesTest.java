package com.teltelix.adbserverlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The applications, file, monitor, dumpsys and battery routes, called on the running server with
 * the packages and files that the device host sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAppsFilesTest {

    private static final String STATE = "/data/local/tmp/.device/";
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
     * File and dumpsys failures answer with 501, as the status and in the body.
     */
    private void assertFails(String method, String path, String message) throws Exception {
        ServerHarness.Reply reply = call(method, path);
        assertEquals(501, reply.code);
        JsonObject body = JsonParser.parseString(reply.body).getAsJsonObject();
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

    /** The values of a field in each entry of a listing route. */
    private List<String> field(String path, String name) throws Exception {
        List<String> values = new ArrayList<>();
        for (JsonElement entry : data("GET", path).getAsJsonArray()) {
            values.add(entry.getAsJsonObject().get(name).getAsString());
        }
        return values;
    }

    /** The device host applies the shell tools' package states within a few hundred ms. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private void awaitListed(String packageName, String name, boolean value) throws Exception {
        await(() -> app(packageName).get(name).getAsBoolean() == value);
    }

    private static List<String> stateLines(String file) throws Exception {
        return Files.readAllLines(new File(STATE + file).toPath());
    }

    @Test
    public void appInfoDescribesAPackageAndFailsForAnUnknownOne() throws Exception {
        JsonObject info = data("GET", "/api/package/appInfo?packageName=com.example.notes").getAsJsonObject();
        assertEquals("Notes", info.get("appName").getAsString());
        assertEquals("com.example.notes.MainActivity", info.get("launcherActivity").getAsString());
        assertEquals(6500000, info.get("allAppSize").getAsLong());
        assertEquals(2000000, info.get("dataSize").getAsLong());
        assertEquals(501, call("GET", "/api/package/appInfo?packageName=com.example.none").code);
    }

    @Test
    public void runningListsGivePackagesOnceAndEachProcessUntilForceStopped() throws Exception {
        assertEquals(Arrays.asList("com.example.alarm", "com.example.notes"),
                field("/api/package/runningPackages", "packageName"));
        assertEquals(3, field("/api/package/runningPackageProcess", "processName").size());
        data("POST", "/api/package/forceStop?packageName=com.example.alarm");
        await(() -> field("/api/package/runningPackageProcess", "processName").equals(Arrays.asList("com.example.notes")));
    }

    @Test
    public void clearDataRunsPmClearAndReportsItsFailure() throws Exception {
        assertEquals("Success", data("POST", "/api/package/clearData?packageName=com.example.notes").getAsString().trim());
        ServerHarness.Reply reply = call("POST", "/api/package/clearData?packageName=com.example.none");
        assertEquals(501, reply.code);
        assertTrue(reply.body, reply.body.contains("Failure [not installed for 0]"));
    }

    @Test
    public void disableSuspendAndTheirUndoShowInTheList() throws Exception {
        data("POST", "/api/package/disable?packageName=com.example.alarm");
        awaitListed("com.example.alarm", "enable", false);
        data("POST", "/api/package/enable?packageName=com.example.alarm");
        awaitListed("com.example.alarm", "enable", true);
        data("POST", "/api/package/suspend?packageName=com.example.notes");
        awaitListed("com.example.notes", "suspended", true);
        data("POST", "/api/package/unsuspend?packageName=com.example.notes");
        awaitListed("com.example.notes", "suspended", false);
    }

    @Test
    public void uninstalledPackagesLeaveTheList() throws Exception {
        data("POST", "/api/package/uninstall?packageName=com.example.alarm");
        data("POST", "/api/package/uninstallUser0?packageName=com.example.notes");
        await(() -> {
            List<String> listed = field("/api/packages/applications", "packageName");
            return !listed.contains("com.example.alarm") && !listed.contains("com.example.notes");
        });
    }

    @Test
    public void dumpsysPackageShowsTheAskedPackageArchived() throws Exception {
        data("POST", "/api/package/archive?packageName=com.example.notes");
        String dump = data("GET", "/api/package/dumpsysPackage?packageName=com.example.notes").getAsString();
        assertTrue(dump, dump.contains("Package [com.example.notes]") && dump.contains("archived=true"));
    }

    @Test
    public void storeAndDetailsScreensAreStarted() throws Exception {
        data("POST", "/api/package/remoteGooglePlay?packageName=com.example.notes");
        data("POST", "/api/package/appDetailSettings?packageName=com.example.notes");
        assertEquals(Arrays.asList(
                "Intent { act=android.intent.action.VIEW dat=market://details?id=com.example.notes pkg=com.android.vending }",
                "Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS dat=package:com.example.notes }"),
                stateLines("activities.log"));
    }

    @Test
    public void backgroundControlIsSetAndReadBackButRefusedForProtectedPackages() throws Exception {
        for (String type : new String[]{"backgroundAutostart", "backgroundRunning"}) {
            for (String state : new String[]{"off", "on"}) {
                String path = "/api/package/" + type + "?packageName=com.example.notes&enabled=" + state.equals("on");
                assertEquals(state, data("POST", path).getAsString());
                assertEquals(state, data("GET", "/api/package/backgroundControlState?packageName=com.example.notes")
                        .getAsJsonObject().get(type).getAsString());
            }
        }
        assertFails("POST", "/api/package/backgroundRunning?packageName=android&enabled=false",
                "system protected package operation is blocked");
    }

    @Test
    public void filesAndFoldersOpenWithViewIntents() throws Exception {
        data("POST", "/api/file/openOnDevice?path=/sdcard/Documents/notes.txt");
        Intent file = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/Documents/notes.txt")), file.getData());
        assertEquals("text/plain", file.getType());
        data("POST", "/api/file/openOnFileExplorer?path=/sdcard/Documents");
        Intent folder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents"),
                folder.getData());
    }

    @Test
    public void cpuGivesAPercentForEachCpuLine() throws Exception {
        JsonArray usage = data("GET", "/api/monitor/cpu").getAsJsonArray();
        long cpuLines = Files.readAllLines(new File("/proc/stat").toPath()).stream().filter(l -> l.startsWith("cpu")).count();
        assertEquals(cpuLines, usage.size());
        for (JsonElement percent : usage) {
            assertTrue(percent.getAsInt() >= 0 && percent.getAsInt() <= 100);
        }
    }

    @Test
    public void networkSpeedIsTheCounterRiseOverTheInterval() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ShadowTrafficStats.setTotalTxBytes(1_000_000);
        long start = System.currentTimeMillis();
        data("GET", "/api/monitor/network");
        ShadowTrafficStats.setTotalRxBytes(1_400_000);
        ShadowTrafficStats.setTotalTxBytes(1_100_000);
        Thread.sleep(500);
        JsonObject speed = data("GET", "/api/monitor/network").getAsJsonObject();
        float elapsed = (System.currentTimeMillis() - start) / 1000f;
        float down = speed.get("downloadSpeed").getAsFloat();
        assertTrue(speed.toString(), down >= 400_000 / elapsed && down <= 400_000 / 0.5f);
        assertEquals(4f, down / speed.get("uploadSpeed").getAsFloat(), 0.01f);
    }

    @Test
    public void unplugAndSetStatusChangeTheBatteryInfo() throws Exception {
        assertEquals("None", data("POST", "/api/battery/unplug").getAsJsonObject().get("chargeType").getAsString());
        assertEquals("3", data("POST", "/api/battery/setStatus?status=3").getAsJsonObject().get("batteryStatus").getAsString());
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
