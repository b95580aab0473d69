package com.teltelix.adbserverlibs.features;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.NetworkSpeed;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.LogUtils;
import com.teltelix.adbserverlibs.utils.CpuStats;
import com.teltelix.adbserverlibs.utils.TrafficSpeedMonitor;

import com.teltelix.adbserverlibs.utils.ContextProvider;

/**
 * Registers GET-only monitoring routes, and each reply wraps its data in Response.success.
 */
public abstract class MonitorApi {

    /**
     * Shared by all requests; it is looked up once and then reused.
     */
    private static ActivityManager activityManager;

    public static void register(AsyncHttpServer server) {

        // Looked up at registration, and the memory handler tries again if this still left it
        // null.
        if (activityManager == null) {
            activityManager = (ActivityManager) ContextProvider.ContextResolver.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }

        CommonApi.registerGet(server, "/api/monitor/cpu",
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        Response result = Response.success(CpuStats.getCpuUsage());

                        response.send(new Gson().toJson(result));
                        response.code(200);
                    }
                });


        CommonApi.registerGet(server, "/api/monitor/memory",
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

                        if (activityManager == null) {
                            activityManager = (ActivityManager) ContextProvider.ContextResolver.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                        }
                        // A new MemoryInfo per request, filled in place by getMemoryInfo, so
                        // concurrent requests never share one object.
                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(memoryInfo);

                        Response result = Response.success(memoryInfo);

                        response.send(new Gson().toJson(result));
                        response.code(200);

                    }
                });



        CommonApi.registerGet(server, "/api/monitor/network",
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

                        NetworkSpeed networkSpeed = new NetworkSpeed();

                        // Index 0 is upload and index 1 is download. Both raw values are kept next
                        // to their formatted text.
                        float[] speeds = TrafficSpeedMonitor.getNetworkSpeed();
                        networkSpeed.uploadSpeed = speeds[0];
                        networkSpeed.downloadSpeed = speeds[1];

                        networkSpeed.formattedUploadSpeed = TrafficSpeedMonitor.formatSpeed(networkSpeed.uploadSpeed);
                        networkSpeed.formattedDownloadSpeed = TrafficSpeedMonitor.formatSpeed(networkSpeed.downloadSpeed);
                        // Logged on every request to this route.
                        LogUtils.log("networkSpeed:"+networkSpeed.toString());

                        Response result = Response.success(networkSpeed);

                        response.send(new Gson().toJson(result));
                        response.code(200);

                    }
                });
    }
}
