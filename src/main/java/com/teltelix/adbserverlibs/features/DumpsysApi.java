package com.teltelix.adbserverlibs.features;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;

import org.json.JSONException;

/**
 * Runs only allowlisted diagnostic shell commands and returns their output.
 */
public abstract class DumpsysApi {

    public static String dumpsysPath = "/api/dumpsys";
    public static void register(AsyncHttpServer server) {

        // Built once per register call and captured by the handler. Entries must match the decoded
        // command exactly, spaces included.
        final HashSet<String> allowed = new HashSet<>();
        allowed.add("df -h");
        allowed.add("mount");
        allowed.add("procrank");
        allowed.add("top");
        allowed.add("ifconfig");
        allowed.add("uptime");
        allowed.add("env");
        allowed.add("cat /proc/cpuinfo");
        allowed.add("cat /proc/meminfo");
        allowed.add("pm list users");
        allowed.add("pm list packages");
        allowed.add("service list");
        allowed.add("dumpsys battery");
        allowed.add("dumpsys display");
        allowed.add("dumpsys power");
        allowed.add("dumpsys activity");
        allowed.add("dumpsys package");
        allowed.add("dumpsys meminfo");
        allowed.add("dumpsys cpuinfo");
        allowed.add("dumpsys input_method");
        allowed.add("dumpsys input");
        allowed.add("dumpsys sensorservice");
        allowed.add("dumpsys connectivity");
        allowed.add("dumpsys wifi");
        allowed.add("dumpsys bluetooth_manager");
        allowed.add("dumpsys media.audio_flinger");
        allowed.add("dumpsys audio");
        allowed.add("dumpsys telephony.registry");
        allowed.add("dumpsys location");
        allowed.add("dumpsys gfxinfo");
        allowed.add("dumpsys settings");
        allowed.add("dumpsys window");
        allowed.add("dumpsys activity activities");
        allowed.add("dumpsys trust");
        allowed.add("dumpsys batteryproperties");
        allowed.add("dumpsys deviceidle");
        allowed.add("dumpsys jobscheduler");
        allowed.add("dumpsys SurfaceFlinger");
        allowed.add("dumpsys statusbar");
        allowed.add("dumpsys notification");


        CommonApi.registerGet(server, dumpsysPath,
                new CommonApi.RequestHandler() {
                    @Override
                    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                            throws UnsupportedEncodingException, JSONException {

                        String command = request.getQuery().getString("command");
                        // Decoded before matching so the allowlist and the pattern see the real
                        // characters.
                        command = URLDecoder.decode(command, "UTF-8");

                        // dumpsys package 后的参数不允许包含 shell 特殊字符
                        if (allowed.contains(command) ||
                                command.matches("dumpsys package[\\w .:-]*")) {

                            // The pattern lets dumpsys package take arguments made of letters,
                            // digits, underscores, spaces, dots, colons and hyphens, e.g. "dumpsys
                            // package com.example.app"; a ";" or "|" fails.
                            ShellUtil.CommandResult result = ShellUtil.runCommand(command, false);
                            ApplicationsApi.respondCommandResult(result, response);
                        } else {
                            // An unlisted command gets a 501 with "command not found" and never
                            // reaches the shell.
                            response.code(501);
                            response.send(Response.fails("501","command not found"));
                        }

                    }
                });

    }

}
