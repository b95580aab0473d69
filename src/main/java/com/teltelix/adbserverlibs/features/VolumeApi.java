package com.teltelix.adbserverlibs.features;

import android.content.Context;
import android.media.AudioManager;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.ContextProvider;
import com.teltelix.adbserverlibs.utils.VolumeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and changes a stream's volume (the music stream when none is given); every route replies
 * with the stream's info after the change.
 */
public abstract class VolumeApi {

    public static String infoPath = "/api/volume/info";
    public static String setPath = "/api/volume/set";
    public static String mutePath = "/api/volume/mute";
    public static String unmutePath = "/api/volume/unmute";
    public static String toggleMutePath = "/api/volume/toggleMute";

    public static void registerRoutes(AsyncHttpServer server) {

        CommonApi.registerGet(server, infoPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        sendVolumeInfo(response, getStream(request));
                    }
                });

        CommonApi.registerPost(server, setPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        int stream = getStream(request);
                        String value = URLDecoder.decode(request.getQuery().getString("value"), "UTF-8");
                        if (!value.matches("\\d+")) {
                            throw new IllegalArgumentException("Invalid value");
                        }
                        VolumeUtil.setStreamVolume(getContext(), Integer.parseInt(value), stream);
                        sendVolumeInfo(response, stream);
                    }
                });

        CommonApi.registerPost(server, mutePath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        int stream = getStream(request);
                        VolumeUtil.muteStream(getContext(), stream);
                        sendVolumeInfo(response, stream);
                    }
                });

        CommonApi.registerPost(server, unmutePath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        int stream = getStream(request);
                        VolumeUtil.unmuteStream(getContext(), stream);
                        sendVolumeInfo(response, stream);
                    }
                });

        CommonApi.registerPost(server, toggleMutePath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException {
                        int stream = getStream(request);
                        if (stream == AudioManager.STREAM_MUSIC) {
                            VolumeUtil.toggleMusicMute(getContext());
                        } else {
                            VolumeUtil.toggleStreamMute(getContext(), stream);
                        }
                        sendVolumeInfo(response, stream);
                    }
                });
    }

    private static Context getContext() {
        return ContextProvider.ContextResolver.getContext();
    }

    /**
     * The stream query value as an AudioManager stream number; missing or empty gives the music
     * stream.
     */
    private static int getStream(AsyncHttpServerRequest request) throws UnsupportedEncodingException {
        String stream = request.getQuery().getString("stream");
        if (stream == null || stream.isEmpty()) {
            return AudioManager.STREAM_MUSIC;
        }
        stream = URLDecoder.decode(stream, "UTF-8");
        if (!stream.matches("\\d{1,2}")) {
            throw new IllegalArgumentException("Invalid stream");
        }
        return Integer.parseInt(stream);
    }

    private static void sendVolumeInfo(AsyncHttpServerResponse response, int stream) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("stream", stream);
        info.put("volume", VolumeUtil.getStreamVolume(getContext(), stream));
        info.put("max", VolumeUtil.getStreamMaxVolume(getContext(), stream));
        info.put("muted", VolumeUtil.isStreamMuted(getContext(), stream));
        response.send(new Gson().toJson(Response.success(info)));
        response.code(200);
    }
}
