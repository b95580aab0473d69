package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reboots (normally, into recovery or into the bootloader) or shuts down the device.
 */
public abstract class PowerApi {

    public static String rebootPath = "/api/power/reboot";
    public static String shutdownPath = "/api/power/shutdown";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerPost(server, rebootPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String mode = request.getQuery().getString("mode");
                        mode = mode == null ? "" : URLDecoder.decode(mode, "UTF-8");
                        if (!mode.matches("|recovery|bootloader")) {
                            throw new IllegalArgumentException("Invalid mode");
                        }
                        ShellUtil.CommandResult result = ShellUtil.runCommand(("svc power reboot " + mode).trim(), false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });

        CommonApi.registerPost(server, shutdownPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        ShellUtil.CommandResult result = ShellUtil.runCommand("svc power shutdown", false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });
    }
}
