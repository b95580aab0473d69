package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.FileUtils;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes a screenshot into the cache folder and sends it as a PNG. Names cycle through
 * screenshot0.png to screenshot9.png, the names FileUtils' cache sweep accepts.
 */
public abstract class ScreenshotApi {

    public static String screenshotPath = "/api/screenshot";
    private static final String CACHE_DIR = "/sdcard/.DroidKitCache/";
    private static final AtomicInteger counter = new AtomicInteger();

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerGet(server, screenshotPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        String path = CACHE_DIR + "screenshot" + (counter.getAndIncrement() & 0x7fffffff) % 10 + ".png";
                        ShellUtil.CommandResult result = ShellUtil.runCommand("screencap -p " + path, false);
                        File file = new File(path);
                        if (result.exitCode != 0 || !file.exists()) {
                            response.code(501);
                            response.send(Response.fails("501", "screenshot failed"));
                            return;
                        }
                        response.sendFile(file);
                        // Removed once sent; the sweep clears what an earlier failure left.
                        FileUtils.deleteFileDelayed(path, 10 * 1000);
                        FileUtils.deleteFilesOlderThanAsync(CACHE_DIR, 60 * 1000);
                    }
                });
    }
}
