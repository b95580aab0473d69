package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Sends a key press to the device by its key code.
 */
public abstract class KeyEventApi {

    public static String keyEventPath = "/api/keyevent";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerPost(server, keyEventPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String keycode = URLDecoder.decode(request.getQuery().getString("keycode"), "UTF-8");
                        // 只接受数字，避免拼接进 shell 命令
                        if (!keycode.matches("\\d+")) {
                            throw new IllegalArgumentException("Invalid keycode");
                        }
                        ShellUtil.CommandResult result = ShellUtil.runCommand("input keyevent " + keycode, false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });
    }
}
