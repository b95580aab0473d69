package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Types text into the focused field of the device.
 */
public abstract class TextInputApi {

    public static String textPath = "/api/input/text";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerPost(server, textPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String text = URLDecoder.decode(request.getQuery().getString("text"), "UTF-8");
                        if (text.isEmpty()) {
                            throw new IllegalArgumentException("Invalid text");
                        }
                        // Single-quoted for sh, with each ' written as '\'' so no shell character
                        // passes.
                        String quoted = "'" + text.replace("'", "'\\''") + "'";
                        ShellUtil.CommandResult result = ShellUtil.runCommand("input text " + quoted, false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });
    }
}
