/*
 * Writes log text to standard output, optionally prefixed by a tag and a colon.
 */
package com.teltelix.adbserverlibs.utils;

/**
 * 日志工具类
 *
 */
public abstract class LogUtils {

    public static void log(String message) {
        System.out.println(message);
    }

    public static void logTagged(String tag, String message) {
        System.out.println(tag + ":" + message);
    }

}
