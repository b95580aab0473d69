package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads a system property.
 */
public abstract class PropApi {

    public static String propPath = "/api/prop";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerGet(server, propPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String name = URLDecoder.decode(request.getQuery().getString("name"), "UTF-8");
                        if (!name.matches("[\\w.\\-]+")) {
                            throw new IllegalArgumentException("Invalid name");
                        }
                        ShellUtil.CommandResult result = ShellUtil.runCommand("getprop " + name, false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });
    }
}
