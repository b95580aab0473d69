package com.teltelix.adbserverlibs.features;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.DeviceInfoCollector;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.teltelix.adbserverlibs.utils.ContextProvider;

/**
 * The POST routes change the reported battery state through dumpsys, and each replies with freshly
 * read battery info so the client sees the effect.
 */
public abstract class BatteryApi {

    public static String batteryInfoPath = "/api/battery/batteryInfo";
    public static String unplugPath = "/api/battery/unplug";
    public static String setLevelPath = "/api/battery/setLevel";
    public static String setStatusPath = "/api/battery/setStatus";
    public static String resetPath = "/api/battery/reset";

    public static void register(AsyncHttpServer server) {

        CommonApi.registerGet(server, batteryInfoPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        sendBatteryInfo(response);
                    }
                });

        CommonApi.registerPost(server, unplugPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        // Overrides the reported charging state until /api/battery/reset is
                        // called.
                        ShellUtil.runCommand("dumpsys battery unplug", false);
                        sendBatteryInfo(response);
                    }
                });
        CommonApi.registerPost(server, setLevelPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String level = request.getQuery().getString("level");
                        // Decoding comes before the check so percent-encoded characters such as
                        // %3B are tested in their real form.
                        level = URLDecoder.decode(level, "UTF-8");
                        // 只接受数字，避免拼接进 shell 命令
                        if (!level.matches("-?\\d*")) {
                            throw new IllegalArgumentException("Invalid level");
                        }
                        // The pattern allows only an optional minus and digits. For example, "50"
                        // passes and "50;ls" fails with a 501. An empty value also passes.
                        ShellUtil.runCommand("dumpsys battery set level "+level, false);
                        sendBatteryInfo(response);
                    }
                });

        CommonApi.registerPost(server, setStatusPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        String status = request.getQuery().getString("status");
                        // Same decode-then-check order as the level route.
                        status = URLDecoder.decode(status, "UTF-8");
                        // 只接受数字，避免拼接进 shell 命令
                        if (!status.matches("-?\\d*")) {
                            throw new IllegalArgumentException("Invalid status");
                        }
                        // Only the numeric value checked above reaches the shell, unchanged.
                        ShellUtil.runCommand("dumpsys battery set status "+status, false);
                        sendBatteryInfo(response);
                    }
                });
        CommonApi.registerPost(server, resetPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        // Clears the battery overrides set through the routes above.
                        ShellUtil.runCommand("dumpsys battery reset", false);
                        sendBatteryInfo(response);
                    }
                });
    }



    private static void sendBatteryInfo(AsyncHttpServerResponse response) {
        Response result = Response.success(
                DeviceInfoCollector.getBatteryInfo(ContextProvider.ContextResolver.getContext()));

        response.send(new Gson().toJson(result));
        response.code(200);
    }
}
