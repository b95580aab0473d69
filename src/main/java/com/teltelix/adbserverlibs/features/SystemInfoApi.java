package com.teltelix.adbserverlibs.features;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.ContextProvider;
import com.teltelix.adbserverlibs.utils.DeviceInfoCollector;

/**
 * Replies with the device's build, CPU, memory, battery, screen, storage and sensor details.
 */
public abstract class SystemInfoApi {

    public static String infoPath = "/api/system/info";

    public static void registerRoutes(AsyncHttpServer server) {
        CommonApi.registerGet(server, infoPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        Response result = Response.success(
                                DeviceInfoCollector.getDeviceInfo(ContextProvider.ContextResolver.getContext()));
                        response.send(new Gson().toJson(result));
                        response.code(200);
                    }
                });
    }
}
