package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Opens a screen of the device's Settings app by its android.settings action.
 */
public abstract class FunctionApi {

    public static String openSettingsPath = "/api/function/openSettings";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerPost(server, openSettingsPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String action = URLDecoder.decode(request.getQuery().getString("action"), "UTF-8");
                        if (!action.matches("android\\.settings\\.\\w+")) {
                            throw new IllegalArgumentException("Invalid action");
                        }
                        ShellUtil.CommandResult result = ShellUtil.runCommand("am start -a " + action, false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });
    }
}
