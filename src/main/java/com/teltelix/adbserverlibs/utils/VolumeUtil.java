/*
 * Wraps AudioManager stream volume and mute control. On API 23 and later it uses
 * adjustStreamVolume and isStreamMute; on older releases it uses setStreamMute and a zero-volume
 * check. Each public method first calls initAudioManager, so the service is fetched lazily and
 * then shared through a static field. Mute and volume changes report failure as false instead of
 * throwing, while volume reads let exceptions pass through.
 */
package com.teltelix.adbserverlibs.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * 音量工具
 */
public abstract class VolumeUtil {

    /**
     * Fetched once from the first Context passed in and reused for all later calls, whatever
     * context those calls pass.
     */
    private static AudioManager audioManager;

    /**
     * 取消声音静音
     */
    public static boolean unmuteStream(Context context, int streamType) {
        initAudioManager(context);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23+ 使用 adjustStreamVolume
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                // API 23 以下使用 setStreamMute
                audioManager.setStreamMute(streamType, false);
            }
            // True means only that the AudioManager call did not throw; the stream's state is not
            // read back.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getStreamVolume(Context context, int streamType) {
        initAudioManager(context);
        return audioManager.getStreamVolume(streamType);
    }

    public static int getStreamMaxVolume(Context context, int streamType) {
        initAudioManager(context);
        return audioManager.getStreamMaxVolume(streamType);
    }

    private static void initAudioManager(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * 检查声音是否静音
     */
    public static boolean isStreamMuted(Context context, int streamType) {
        initAudioManager(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23+ 使用 isStreamMute
            return audioManager.isStreamMute(streamType);
        } else {
            // API 23 以下使用音量是否为 0 判断静音状态
            return audioManager.getStreamVolume(streamType) == 0;
        }
    }

    /**
     * Passes flags 0, so no volume panel is shown; value goes to AudioManager unchanged, and any
     * exception it throws yields false.
     */
    public static boolean setStreamVolume(Context ctx, final int value, final int streamType) {
        initAudioManager(ctx);
        try {
            audioManager.setStreamVolume(streamType, value, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 将声音静音
     */
    public static boolean muteStream(Context context, int streamType) {
        initAudioManager(context);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23+ 使用 adjustStreamVolume
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_MUTE, 0);
            } else {
                // API 23 以下使用 setStreamMute
                audioManager.setStreamMute(streamType, true);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 切换音乐声音的静音状态
     */
    public static boolean toggleMusicMute(Context context) {
        initAudioManager(context);
        return toggleStreamMute(context, AudioManager.STREAM_MUSIC);
    }

    /**
     * 切换指定类型声音的静音状态
     *
     * @return 切换后是否为静音
     */
    public static boolean toggleStreamMute(Context context, int streamType) {
        initAudioManager(context);
        // The return value comes from the state read before the change and is not read again
        // afterwards, and the result of the mute or unmute call is ignored; a stream muted
        // beforehand yields false.
        boolean mute = isStreamMuted(context, streamType);
        if (mute) {
            unmuteStream(context, streamType);
        } else {
            muteStream(context, streamType);
        }
        return !mute;
    }
}
