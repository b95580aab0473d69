/*
 * Stand-in for the phone that runs the server under app_process: a Robolectric sandbox (SDK 35)
 * gives the Android framework, and the device paths the server names are made on this machine.
 * Usage: DeviceHost <serverPort> <timeoutMillis> <apiKey>, handed on to Main.main inside the
 * sandbox (through a system property, since the sandbox has its own class loader).
 */
package com.teltelix.adbserverlibs.host;

import com.teltelix.adbserverlibs.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {

    private static final String ARGS_PROPERTY = "deviceHost.args";

    public static void main(String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        Result result = JUnitCore.runClasses(DeviceHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Makes the device's storage folders.
     */
    public static void setUpDevice() {
        new File("/sdcard").mkdirs();
        new File("/data/local/tmp").mkdirs();
    }

    @Test
    public void serve() {
        setUpDevice();
        String args = System.getProperty(ARGS_PROPERTY, "");
        Main.main(args.isEmpty() ? new String[0] : args.split("\n"));
    }
}
