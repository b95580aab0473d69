package server;

import app.cache.TaskPool;

import com.genymobile.scrcpy.Workarounds;
import com.google.gson.Gson;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.teltelix.adbserverlibs.features.ApplicationsApi;
import com.teltelix.adbserverlibs.features.BatteryApi;
import com.teltelix.adbserverlibs.features.CheckStatusApi;
import com.teltelix.adbserverlibs.features.DumpsysApi;
import com.teltelix.adbserverlibs.features.FileApi;
import com.teltelix.adbserverlibs.features.FunctionApi;
import com.teltelix.adbserverlibs.features.KeyEventApi;
import com.teltelix.adbserverlibs.features.MonitorApi;
import com.teltelix.adbserverlibs.features.NotificationApi;
import com.teltelix.adbserverlibs.features.PowerApi;
import com.teltelix.adbserverlibs.features.PropApi;
import com.teltelix.adbserverlibs.features.ScreenshotApi;
import com.teltelix.adbserverlibs.features.SettingsApi;
import com.teltelix.adbserverlibs.features.SystemInfoApi;
import com.teltelix.adbserverlibs.features.TextInputApi;
import com.teltelix.adbserverlibs.features.VolumeApi;
import com.teltelix.adbserverlibs.model.ServerStatus;
import com.teltelix.adbserverlibs.utils.LogUtils;
import com.teltelix.adbserverlibs.utils.FileUtils;

public class ServerController {
    private static ServerController instance;
    private AsyncHttpServer httpServer;
    private AsyncServer asyncServer;
    /**
     * Default idle limit is 3 * 60 * 1000 = 180000 ms, and start replaces it. Zero or a negative
     * value turns off the idle shutdown.
     */
    private long timeoutMillis = 3 * 60 * 1000;
    /**
     * volatile because request threads write this while the monitor loop on another thread reads
     * it.
     */
    private volatile long lastActivityTime = System.currentTimeMillis();
    private String apiKey = "";
    private String port = "18189";

    private ServerController() {

    }

    public static ServerController getInstance() {
        if (instance == null) {
            synchronized (ServerController.class) {
                if (instance == null) {
                    instance = new ServerController();
                }
            }
        }
        return instance;
    }

    /**
     * 启动服务
     * @param serverPort 服务端口
     * @param timeout 超时时间
     * @param apiKey apiKey
     */
    public void start(String serverPort, long timeout, String apiKey) {
        // Must come first: it resets lastActivityTime, so the idle clock starts at launch rather
        // than when the class was loaded.
        configure(serverPort, timeout, apiKey);

        Workarounds.apply();

        FileUtils.makeDirs("/sdcard/.DroidKitCache/", false);

        httpServer = new AsyncHttpServer();
        asyncServer = new AsyncServer();

        // A non-numeric port throws NumberFormatException here, before anything listens.
        int portNumber = Integer.parseInt(port);
        // 端口被占用时依次尝试后续端口
        AsyncServerSocket socket = httpServer.listen(asyncServer, portNumber);
        ServerStatus status = new ServerStatus();
        // Ports are tried upward from the requested one. For example, with 18189 busy and 18190
        // free, port becomes "18190" and that is the port reported.
        for (int i = 0; i < 10; i++) {
            if (socket != null) {
                status.isRunning = true;
                break;

            }
            status.isRunning = false;
            portNumber++;
            port = "" + portNumber;
            socket = httpServer.listen(asyncServer, portNumber);
        }

        Gson g = new Gson();
        status.serverPort = port;
        LogUtils.logTagged("", "StartStatus:" + g.toJson(status));

        // A failed bind returns before any route is registered and without starting the idle
        // monitor.
        if (!status.isRunning) {
            LogUtils.logTagged("", "Server listen failed, exit.");
            return;
        }

        // 注册路由
        registerApis();

        LogUtils.logTagged("", "StartStatus:" + g.toJson(status));
        // Blocks the calling thread until the idle timeout, so start does not return while the
        // server is running.
        monitorTimeout();
    }


    // 超时未收到请求则停止服务
    private void monitorTimeout() {
        while (true) {
            // The check runs every 2 s, so shutdown comes up to about 2 s after the deadline.
            if (timeoutMillis > 0 && System.currentTimeMillis() - lastActivityTime > timeoutMillis) {
                break;
            }
            LogUtils.logTagged("", "Working");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; only the idle check does.
                e.printStackTrace();
            }
        }
        LogUtils.logTagged("", "Server timeout, exit.");
        try {
            if (httpServer != null) {
                httpServer.stop();
            }
            if (asyncServer != null) {
                asyncServer.stop();
            }
        } catch (Exception e) {
            LogUtils.logTagged("", "Server stop error:" + e.getMessage());
        }

        try {
            // shutdownNow drops queued handlers and interrupts running ones.
            TaskPool.shutdown();
        } catch (Exception e) {
            LogUtils.logTagged("", "Request thread pool stop error:" + e.getMessage());
        }
    }


    private void registerApis() {
        CheckStatusApi.registerRoutes(httpServer);
        ApplicationsApi.registerRoutes(httpServer);
        ScreenshotApi.registerRoutes(httpServer);
        VolumeApi.registerRoutes(httpServer);
        KeyEventApi.registerRoutes(httpServer);
        TextInputApi.registerRoutes(httpServer);
        PropApi.registerRoutes(httpServer);
        SettingsApi.registerRoutes(httpServer);
        PowerApi.registerRoutes(httpServer);
        FileApi.registerRoutes(httpServer);
        MonitorApi.register(httpServer);
        DumpsysApi.register(httpServer);
        FunctionApi.registerRoutes(httpServer);
        SystemInfoApi.registerRoutes(httpServer);
        BatteryApi.register(httpServer);
        NotificationApi.registerRoutes(httpServer);
    }

    private void configure(String port, long timeoutMillis, String apiKey) {
        this.port = port;
        this.timeoutMillis = timeoutMillis;
        this.apiKey = apiKey;
        updateActivity();
    }

    /**
     * 检查apiKey是否正确
     */
    public boolean checkApiKey(AsyncHttpServerRequest request) {
        // Any exception thrown here is caught by CommonApi and counts as a rejected key.
        return request.getQuery().getString("apiKey").equals(
                getApiKey());
    }

    /**
     * 刷新请求时间
     */
    public void updateActivity() {
        lastActivityTime = System.currentTimeMillis();
    }


    /**
     * 获取存储的apiKey
     */
    public String getApiKey() {
        return apiKey;
    }
    public long getLastActivityTime() {
        return lastActivityTime;
    }
}
