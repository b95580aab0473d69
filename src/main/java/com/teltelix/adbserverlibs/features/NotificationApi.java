package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.utils.ShellUtil;

/**
 * Pulls the notification shade down or pushes it back up.
 */
public abstract class NotificationApi {

    public static String expandPath = "/api/notification/expand";
    public static String collapsePath = "/api/notification/collapse";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerPost(server, expandPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        ShellUtil.CommandResult result = ShellUtil.runCommand("cmd statusbar expand-notifications", false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });

        CommonApi.registerPost(server, collapsePath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        ShellUtil.CommandResult result = ShellUtil.runCommand("cmd statusbar collapse", false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });
    }
}
