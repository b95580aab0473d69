package com.teltelix.adbserverlibs.utils;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Context lookup for a process started by app_process.
 */
public abstract class ContextProvider {

    public static class ContextResolver {

        public static Context getContext() {
            Context context = ActivityThread.currentApplication();
            if (context == null && ActivityThread.currentActivityThread() != null) {
                context = ActivityThread.currentActivityThread().getSystemContext();
            }
            return context;
        }

        public static Context getCurrentContext() {
            return getContext();
        }

        public static Context getContextForPackage(String packageName) {
            try {
                return getContext().createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            } catch (Exception e) {
                return null;
            }
        }

        public static Context resolve(String packageName) {
            return getContextForPackage(packageName);
        }
    }
}
