package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads and writes values of the system, secure and global settings tables.
 */
public abstract class SettingsApi {

    public static String getPath = "/api/settings/get";
    public static String putPath = "/api/settings/put";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerGet(server, getPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String target = getNamespaceAndKey(request);
                        ShellUtil.CommandResult result = ShellUtil.runCommand("settings get " + target, false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });

        CommonApi.registerPost(server, putPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String target = getNamespaceAndKey(request);
                        String value = URLDecoder.decode(request.getQuery().getString("value"), "UTF-8");
                        if (!value.matches("[\\w.\\-:,/@+]+")) {
                            throw new IllegalArgumentException("Invalid value");
                        }
                        ShellUtil.CommandResult result = ShellUtil.runCommand("settings put " + target + " " + value, false);
                        ApplicationsApi.respondCommandResult(result, response);
                    }
                });
    }

    /**
     * "namespace key", both checked.
     */
    private static String getNamespaceAndKey(AsyncHttpServerRequest request) throws UnsupportedEncodingException {
        String namespace = URLDecoder.decode(request.getQuery().getString("namespace"), "UTF-8");
        if (!namespace.matches("system|secure|global")) {
            throw new IllegalArgumentException("Invalid namespace");
        }
        String key = URLDecoder.decode(request.getQuery().getString("key"), "UTF-8");
        if (!key.matches("[\\w.\\-]+")) {
            throw new IllegalArgumentException("Invalid key");
        }
        return namespace + " " + key;
    }
}
