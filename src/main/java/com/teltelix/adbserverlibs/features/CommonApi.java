package com.teltelix.adbserverlibs.features;

import app.cache.TaskPool;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.LogUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import server.ServerController;

/**
 * Every GET and POST route registered here gets the same key check, activity refresh and error
 * replies.
 */
public abstract class CommonApi {

    public interface RequestHandler {
        // 处理请求逻辑
        public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                throws UnsupportedEncodingException, JSONException;
    }

    private static final Gson gson = new Gson();

    // 统一 GET 构造
    public static void registerGet(AsyncHttpServer httpServer, String path,
                                   final RequestHandler handler) {
        httpServer.get(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request,
                                  final AsyncHttpServerResponse response) {
                try {
                    // The handler runs on a pool thread.
                    TaskPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A rejected key never reaches the handler and does not refresh
                                // the idle timer.
                                if (!isApiKeyValid(request)) {
                                    sendFailure(response, 500, "Invalid API key");
                                    return;
                                }

                                // Only authenticated requests keep the server alive.
                                ServerController.getInstance().updateActivity();
                                handler.handle(request, response);

                            } catch (Exception e) {
                                // Any handler exception, including an input validation failure,
                                // becomes a 501 carrying the exception message.
                                sendFailure(response, 501, e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    sendFailure(response, 501, e.getMessage());
                }
            }
        });
    }

    private static boolean isApiKeyValid(AsyncHttpServerRequest request) {
        try {
            return ServerController.getInstance().checkApiKey(request);
        } catch (Exception e) {
            LogUtils.logTagged("CommonApi", "checkApiKey error:" + e.getMessage());
            return false;
        }
    }

    private static void sendFailure(AsyncHttpServerResponse response, int code, String msg) {
        // A null message becomes empty, so the Response is never built with a null text.
        if (msg == null) {
            msg = "";
        }
        try {
            response.code(code);
            // The body repeats the numeric code as a string and puts the message in both text
            // fields.
            response.send(gson.toJson(new Response(String.valueOf(code), msg, msg)));
        } catch (Exception e) {
            LogUtils.logTagged("CommonApi", "sendFail error:" + e.getMessage());
        }
    }

    // 统一 POST 构造
    public static void registerPost(AsyncHttpServer httpServer,
                                    String path, final RequestHandler handler) {
        httpServer.post(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request,
                                  final AsyncHttpServerResponse response) {
                try {
                    // Same flow as registerGet; keep the two in step when either changes.
                    TaskPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isApiKeyValid(request)) {
                                    sendFailure(response, 500, "Invalid API key");
                                    return;
                                }

                                ServerController.getInstance().updateActivity();
                                handler.handle(request, response);

                            } catch (Exception e) {
                                sendFailure(response, 501, e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    sendFailure(response, 501, e.getMessage());
                }
            }
        });
    }
}
