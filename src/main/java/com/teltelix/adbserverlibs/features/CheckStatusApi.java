package com.teltelix.adbserverlibs.features;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.Response;

/**
 * Lets a client check its API key and that the server is alive.
 */
public abstract class CheckStatusApi {

    public static String checkStatusPath = "/api/checkStatus";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerGet(server, checkStatusPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        response.send(new Gson().toJson(Response.success("")));
                        response.code(200);
                    }
                });
    }
}
