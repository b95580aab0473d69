package com.teltelix.adbserverlibs.model;

import com.google.gson.Gson;

/**
 * Reply body of every route: a code as text, a message and the data.
 */
public class Response {
    public String code;
    public String msg;
    public Object data;

    public Response(String code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static Response success(Object data) {
        return new Response("200", "success", data);
    }

    /**
     * Failure body as JSON, with the message in both text fields as CommonApi sends it.
     */
    public static String fails(String code, String msg) {
        return new Gson().toJson(new Response(code, msg, msg));
    }
}
