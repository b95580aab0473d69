/*
 * Serves HTTP routes on an AsyncHttpServer that list, inspect and change installed Android
 * packages, mostly by running am, pm, cmd, dumpsys and pidof shell commands and by querying
 * PackageManager and ActivityManager. Each package route reads packageName from the query string
 * and checks it with isValidPackageName before building a command. Replies go through
 * sendSuccessResponse as status 200 or sendFailResponse as status 501, both serialized with the
 * shared Gson. Slow framework calls run on the shared packageExecutor under runWithTimeout, which
 * returns a fallback on timeout, and list routes also share one overall deadline. Background and
 * boot-start setters run their commands, then re-read the real state from appops and dumpsys
 * output and report that state.
 */
package com.teltelix.adbserverlibs.features;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.AppInfo;
import com.teltelix.adbserverlibs.model.PackageEntity;
import com.teltelix.adbserverlibs.model.PackageSize;
import com.teltelix.adbserverlibs.model.ProcessEntity;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.FileUtils;
import com.teltelix.adbserverlibs.utils.InstallSourceUtils;
import com.teltelix.adbserverlibs.utils.ContextProvider;
import com.teltelix.adbserverlibs.utils.LogUtils;
import com.teltelix.adbserverlibs.utils.PackageSizeUtils;
import com.teltelix.adbserverlibs.utils.PackageUtil;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用管理相关API
 */
public abstract class ApplicationsApi {

    private static final String TAG = "ApplicationsApi";
    /**
     * Android 14
     */
    private static final String VERSION_14 = "14";
    /**
     * Android 13
     */
    private static final String VERSION_13 = "13";
    /**
     * Android 12L
     */
    private static final String VERSION_12L = "12L";
    /**
     * Android 12
     */
    private static final String VERSION_12 = "12";
    /**
     *  Android 11
     * */
    private static final String VERSION_11 = "11";
    /**
     *  Android 10
     * */
    private static final String VERSION_10 = "10";
    /**
     *  Android 9
     * */
    private static final String VERSION_9 = "9.0";
    /**
     *  Android 8.1
     * */
    private static final String VERSION_8_1 = "8.1";
    /**
     * Shared serializer for every JSON body, used by both sendSuccessResponse and buildFailJson.
     */
    private static final Gson gson = new Gson();
    /**
     * 30-second cap on a single framework lookup such as a launch intent, icon, app info or one
     * package entity, and the delay before a storage-size timeout reply fires.
     */
    private static final int COMMAND_TIMEOUT_MS = 30_000;
    /**
     * 60-second cap on the bulk fetch of installed packages or running processes, and separately
     * the overall deadline for building entities from that list, so a list request can take up to
     * about two minutes in total.
     */
    private static final int APPLICATIONS_TIMEOUT_MS = 60_000;
    /**
     * One daemon thread that only runs the delayed tasks from scheduleStorageTimeout; being a
     * daemon, it does not keep the process alive on its own.
     */
    private static final ScheduledExecutorService storageTimeoutExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "app-storage-timeout");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Pool shared by runWithTimeout and buildAppInfo, so all timed framework lookups from every
     * route compete for the same ten threads.
     */
    private static final ExecutorService packageExecutor = createPackageExecutor();
    /**
     * Sorts PackageEntity lists by appName, case-insensitively, with null
     * names treated as empty strings.
     */
    private static final Comparator<PackageEntity> packageEntityComparator = new Comparator<PackageEntity>() {
        @Override
        public int compare(PackageEntity left, PackageEntity right) {
            return compareAppNames(left.appName, right.appName);
        }
    };
    /**
     * Same ordering for ProcessEntity; handleRunningPackageProcess sets appName to the process
     * name, so process lists sort by process name.
     */
    private static final Comparator<ProcessEntity> processEntityComparator = new Comparator<ProcessEntity>() {
        @Override
        public int compare(ProcessEntity left, ProcessEntity right) {
            return compareAppNames(left.appName, right.appName);
        }
    };
    

    /**
     * 注册所有应用管理相关路由
     */
    public static void registerRoutes(final AsyncHttpServer server) {

        // Each route maps one path to one private handler; GET routes only read, POST routes
        // change device state. The package routes read packageName from the query string, POST
        // ones included, and the two list routes take no parameters.
        CommonApi.registerGet(server, "/api/packages/applications", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                handleApplications(request, response);
            }
        });
        // The path is a regex, so any suffix after /icon/ matches, but the handler takes the
        // package from the query string, not from the path.
        CommonApi.registerGet(server, "/api/package/icon/.*", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                handlePackageIcon(request, response);
            }
        });
        // 强行停止应用
        CommonApi.registerPost(server,"/api/package/forceStop", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                forceStopPackage(request, response);
            }
        });
        // 清除应用数据
        CommonApi.registerPost(server,"/api/package/clearData", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                clearData(request, response);
            }
        });
        // 启动应用
        CommonApi.registerPost(server,"/api/package/launchPackage", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                launchPackage(request, response);
            }
        });
        // 停用应用
        CommonApi.registerPost(server,"/api/package/disable", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                disablePackage(request, response);
            }
        });
        // 启用应用
        CommonApi.registerPost(server,"/api/package/enable", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                enablePackage(request, response);
            }
        });
        //卸载应用
        CommonApi.registerPost(server,"/api/package/uninstall", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                uninstallPackage(request, response);
            }
        });
        //卸载应用user0
        CommonApi.registerPost(server,"/api/package/uninstallUser0", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                uninstallUser0(request, response);
            }
        });
        //应用详情
        CommonApi.registerGet(server,"/api/package/appInfo", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                handleAppInfo(request, response);
            }
        });
        
        //跳转谷歌商店
        CommonApi.registerPost(server,"/api/package/remoteGooglePlay", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                openRemoteGooglePlay(request, response);
            }
        });
        //dumpsys package packageName
        CommonApi.registerGet(server,"/api/package/dumpsysPackage", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                dumpsysPackage(request, response);
            }
        });
        //打开应用详情 Activity
        CommonApi.registerPost(server,"/api/package/appDetailSettings", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                openAppDetailSettings(request, response);
            }
        });
        CommonApi.registerPost(server,"/api/package/archive", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                archiveApp(request, response);
            }
        });
        CommonApi.registerPost(server,"/api/package/suspend", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                suspendPackage(request, response);
            }
        });
        CommonApi.registerPost(server,"/api/package/unsuspend", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                unsuspendPackage(request, response);
            }
        });
        CommonApi.registerGet(server, "/api/package/appSize", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                handleAppSize(request, response);
            }
        });
        // Lists the packages of running processes, with each package given only once.
        CommonApi.registerGet(server, "/api/package/runningPackages", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                handleRunningPackages(request, response);
            }
        });
        // Lists running processes, one entry per process, with package details from the first
        // package of each.
        CommonApi.registerGet(server, "/api/package/runningPackageProcess", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                handleRunningPackageProcess(request, response);
            }
        });
        // Read-only summary of the autostart, background-running and boot-start states used by the
        // three POST setters below.
        CommonApi.registerGet(server, "/api/package/backgroundControlState", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                getBackgroundControlState(request, response);
            }
        });
        // Changes the RUN_ANY_IN_BACKGROUND appop through setBackgroundState.
        CommonApi.registerPost(server, "/api/package/backgroundAutostart", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                setBackgroundAutostart(request, response);
            }
        });
        // Boot start is modelled as the package's stopped state for user 0: "on" means not
        // stopped, so boot broadcasts can reach it.
        CommonApi.registerPost(server, "/api/package/bootStart", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                setBootStart(request, response);
            }
        });
        // Changes several appops, the idle whitelist, inactivity and the standby bucket.
        CommonApi.registerPost(server, "/api/package/backgroundRunning", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                setBackgroundRunning(request, response);
            }
        });
    }

    /**
     * Validation runs before concatenation and limits the name to letters, digits, underscores and
     * dots, so the command line carries a single package token.
     */
    private static void forceStopPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        ShellUtil.CommandResult result = ShellUtil.runCommand("am force-stop " + packageName, false);
        respondCommandResult(result,response);
    }

    /**
     * pm clear removes the package's data; the result goes through respondCommandResult like every
     * shell-backed route here.
     */
    private static void clearData(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        ShellUtil.CommandResult result = ShellUtil.runCommand("pm clear " + packageName,false);
        respondCommandResult(result,response);
    }

    private static void launchPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;


        // Resolving the launch intent runs on packageExecutor with a 30 s cap; a timeout, error or
        // null result all arrive as null and are reported as "launcher intent not found".
        Intent launchIntent = (Intent) runWithTimeout("startPackage", packageName, new Callable<Intent>() {
            @Override
            public Intent call() {
                return PackageUtil.getLaunchIntent(ContextProvider.ContextResolver.getContext(), packageName);
            }
        }, null, COMMAND_TIMEOUT_MS);
        if (launchIntent == null) {
            sendFailResponse(response, "launcher intent not found");
            return;
        }


        // am start -n needs an explicit package/class pair, so an intent without a component
        // cannot be started this way.
        ComponentName componentName = launchIntent.getComponent();
        if (componentName == null) {
            sendFailResponse(response, "launcher component not found");
            return;
        }

        LogUtils.logTagged(TAG, "componentName:" + componentName);
        String cmd =  "am start -n " + componentName.getPackageName() + "/" + componentName.getClassName();
        // A class name containing '$' is not passed to the shell; the command instead starts by
        // the intent's action and package, without a component.
        if(cmd.contains("$")){
            cmd = "am start -a " + launchIntent.getAction() + " -p " + launchIntent.getPackage();
        }
        ShellUtil.CommandResult result = ShellUtil.runCommand(cmd,false);
        respondCommandResult(result,response);
    }

    /**
     * Runs several shell commands in turn (appops twice through the state readers, deviceidle, am,
     * dumpsys), so it can be slow; each value is "on", "off", "unknown" or "disabled".
     */
    private static void getBackgroundControlState(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;

        Map<String, Object> data = new HashMap<>();
        Map<String, String> disabledReasons = new HashMap<>();
        // Persistence is read first, but only applied after the other states are filled, so it
        // overwrites them at the end.
        boolean persistent = isPersistentPackage(packageName);
        data.put("packageName", packageName);
        data.put("backgroundAutostart", isBackgroundAutostartOn(packageName) ? "on" : "off");
        data.put("backgroundRunning", isRunningAllowed(packageName) ? "on" : "off");
        boolean hasBootReceiver = hasBootReceiver(packageName);
        data.put("hasBootReceiver", hasBootReceiver);
        // bootStart comes from queryStoppedState: for example, a dumpsys line "User 0: ...
        // stopped=false" gives "on"; without a boot receiver it is "disabled".
        data.put("bootStart", hasBootReceiver ? queryStoppedState(packageName) : "disabled");
        if (!hasBootReceiver) {
            disabledReasons.put("bootStart", "boot receiver not found");
        }
        data.put("persistent", persistent);
        // A persistent package gets all three states forced to "disabled", and its bootStart
        // reason replaces the "boot receiver not found" reason set above.
        if (persistent) {
            data.put("backgroundAutostart", "disabled");
            data.put("bootStart", "disabled");
            data.put("backgroundRunning", "disabled");
            disabledReasons.put("backgroundAutostart", "persistent package");
            disabledReasons.put("bootStart", "persistent package");
            disabledReasons.put("backgroundRunning", "persistent package");
        }
        data.put("disabledReasons", disabledReasons);
        sendSuccessResponse(response, data);
    }

    private static void setBackgroundAutostart(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        setBackgroundState(request, response, BackgroundType.AUTOSTART);
    }

    /**
     * Blocks protected or persistent packages and packages without a boot receiver before any
     * state change is tried.
     */
    private static void setBootStart(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        Multimap query = request.getQuery();
        String packageName = query.getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        if (isProtectedOrPersistent(packageName)) {
            sendFailResponse(response, "system protected package operation is blocked");
            return;
        }
        if (!hasBootReceiver(packageName)) {
            sendFailResponse(response, "boot receiver not found");
            return;
        }
        // Only the text "true", in any case, enables; a missing or other value takes the disable
        // path.
        boolean enabled = "true".equalsIgnoreCase(orEmpty(query.getString("enabled")));
        // The state before the change is used only for the shortcut below, which skips work when
        // the package is already "on".
        String stateBeforeChange = queryStoppedState(packageName);
        if (!enabled) {
            disableBootStart(packageName, response);
            return;
        }

        if (matchesOnOff(stateBeforeChange, true)) {
            sendSuccessResponse(response, stateBeforeChange);
            return;
        }

        // changeStoppedState tries reflection first and the shell command second; the re-read
        // state after it decides the reply, not the exit code.
        ShellUtil.CommandResult result = changeStoppedState(packageName);
        String stateAfterChange = queryStoppedState(packageName);
        if (matchesOnOff(stateAfterChange, true)) {
            sendSuccessResponse(response, stateAfterChange);
            return;
        }
        // The command reported success but dumpsys still does not show "on": this is answered as
        // an explicit failure rather than as the command's success.
        if (result != null && result.exitCode == 0) {
            sendFailResponse(response, "package stopped state did not change");
            return;
        }
        // Here the command itself failed, so its combined error text is returned.
        respondCommandResult(result, response);
    }

    private static void setBackgroundRunning(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        setBackgroundState(request, response, BackgroundType.RUNNING);
    }

    /**
     * Runs pm archive; the log call uses the command string itself as the tag.
     */
    private static void archiveApp(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        String cmd = "pm archive " + packageName;
        ShellUtil.CommandResult result = ShellUtil.runCommand(cmd, false);
        LogUtils.logTagged(cmd, result == null ? "" : result.toString());
        respondCommandResult(result, response);
    }

    private static void suspendPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // The blocklist applies to suspend only; unsuspend below runs for any valid name, so a
        // protected package can still be unsuspended.
        if (isSystemProtectedPackage(packageName)) {
            sendFailResponse(response, "system protected package operation is blocked");
            return;
        }
        ShellUtil.CommandResult result = ShellUtil.runCommand("pm suspend " + packageName, false);
        respondCommandResult(result, response);
    }

    private static void unsuspendPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        ShellUtil.CommandResult result = ShellUtil.runCommand("pm unsuspend " + packageName, false);
        respondCommandResult(result, response);
    }

    /**
     * 处理获取应用列表请求
     * @param request 请求
     * @param response 响应
     */
    private static void handleApplications(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Entities are collected here so that a timeout or an exception still returns whatever was
        // built, with status 200.
        List<PackageEntity> appList = new ArrayList<>();
        try {
            final Context context = ContextProvider.ContextResolver.getContext();
            final PackageManager pm = context.getPackageManager();
            // MATCH_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept
            // their data, so such entries can appear in the list.
            List<PackageInfo> packageList = (List<PackageInfo>) runWithTimeout("getPackageAllInfo", "", new Callable<List<PackageInfo>>() {
                @Override
                public List<PackageInfo> call() {
                    return context.getPackageManager().getInstalledPackages(getPackageInfoFlags());
                }
            }, null, APPLICATIONS_TIMEOUT_MS);
            // runWithTimeout returns null on timeout or error, which yields an empty list rather
            // than a failure.
            if (packageList == null) {
                sendSuccessResponse(response, appList);
                return;
            }
            // The deadline starts after the fetch, so the fetch and the building each get up to 60
            // s.
            long deadline = deadlineFromNow(APPLICATIONS_TIMEOUT_MS);

            for (PackageInfo packageInfo : packageList) {
                if (isDeadlinePassed(deadline)) {
                    LogUtils.logTagged(TAG, "getApplications build timeout");
                    break;
                }
                if (packageInfo == null) {
                    continue;
                }
                // Each build is capped at the smaller of 30 s and the time left; with 12 s left
                // the cap is 12000 ms. A timed-out build gives an empty entity named after its
                // package, so the entry is kept.
                appList.add(buildPackageEntityWithTimeout(pm, packageInfo, null, Math.min(COMMAND_TIMEOUT_MS, remainingTimeout(deadline))));
            }
        } catch (Exception e) {
            // On an exception the partial list is sent unsorted.
            LogUtils.logTagged(TAG, "getApplications error:" + orEmpty(e.getMessage()));
            sendSuccessResponse(response, appList);
            return;
        }

        Collections.sort(appList, packageEntityComparator);
        sendSuccessResponse(response, appList);
    }

    private static void handleAppSize(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        final String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // The timeout task and the size callbacks race for this flag; whichever calls
        // compareAndSet first sends the one reply, and later callers return without sending.
        AtomicBoolean responded = new AtomicBoolean(false);
        // Scheduled before the query starts, so a callback that never arrives still produces a
        // failure reply after 30 s; the task is not cancelled after success and then finds the
        // flag already set.
        scheduleStorageTimeout(new Runnable() {
            @Override
            public void run() {
                respondOnce(response, responded, "get app storage info timeout: " + orEmpty(packageName));
            }
        });
        try {
            PackageSizeUtils.queryPackageSize(ContextProvider.ContextResolver.getContext(), packageName, new PackageSizeUtils.PackageSizeCallback() {
                @Override
                public void onSizeReady(long appSize, long dataSize, long cacheSize) {
                    // The total is the plain sum: app 10, data 20 and cache 5 give 35.
                    PackageSize packageSize = new PackageSize(appSize + dataSize + cacheSize, appSize, dataSize, cacheSize);
                    respondOnceSuccess(response, responded, packageSize);
                }

                @Override
                public void onError(Exception e) {
                    // A null exception is logged and sent as an empty message.
                    String errorMsg = orEmpty(e == null ? "" : e.getMessage());
                    LogUtils.logTagged(TAG, "getAppStorageInfo error:" + errorMsg);
                    respondOnce(response, responded, errorMsg);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while starting the query, as opposed to errors delivered
            // through onError.
            String errorMsg = orEmpty(e.getMessage());
            LogUtils.logTagged(TAG, "getAppStorageInfo invoke error:" + errorMsg);
            respondOnce(response, responded, errorMsg);
        }
    }

    /**
     * Returns the loaded label, falls back to the package name when the label is null, and returns
     * "" only when packageInfo itself is null.
     */
    private static String getAppLabel(PackageManager pm, PackageInfo packageInfo) {
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            CharSequence appLabel = packageInfo.applicationInfo.loadLabel(pm);
            if (appLabel == null) {
                return orEmpty(packageInfo.packageName);
            }
            return appLabel.toString();
        }
        if (packageInfo == null) {
            return "";
        }
        return orEmpty(packageInfo.packageName);
    }

    private static void dumpsysPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // Sends the whole raw dumpsys text as the success data.
        ShellUtil.CommandResult result = ShellUtil.runCommand("dumpsys package " + packageName, false);
        respondCommandResult(result, response);
    }

    private static void openRemoteGooglePlay(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // Opens the store listing for the package through a VIEW intent limited by -p to the store
        // package named in the command.
        String cmd = "am start -a android.intent.action.VIEW -p com.android.vending -d market://details?id=" + packageName;
        LogUtils.logTagged(TAG, "command:" + cmd);
        ShellUtil.CommandResult result = ShellUtil.runCommand(cmd, false);
        respondCommandResult(result, response);
    }

    private static void openAppDetailSettings(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // Opens the system settings details screen for the package through a package: URI.
        String cmd = "am start -a android.settings.APPLICATION_DETAILS_SETTINGS -d package:" + packageName;
        LogUtils.logTagged(TAG, "command:" + cmd);
        ShellUtil.CommandResult result = ShellUtil.runCommand(cmd, false);
        respondCommandResult(result, response);
    }

    /**
     * 卸载应用
     * @param request 请求
     * @param response 响应
     */
    private static void uninstallPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // Uninstalls for all users, unlike uninstallUser0 below.
        ShellUtil.CommandResult result = ShellUtil.runCommand("pm uninstall " + packageName,false);
        respondCommandResult(result,response);
    }

    /**
     * 卸载应用user0
     * @param request 请求
     * @param response 响应
     */
    private static void uninstallUser0(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // pm uninstall with --user 0 removes the package for user 0 only.
        ShellUtil.CommandResult result = ShellUtil.runCommand("pm uninstall --user 0 " + packageName,false);
        respondCommandResult(result,response);
    }

    /**
     * 停用应用
     * @param request 请求
     * @param response 响应
     */
    private static void disablePackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // Same blocklist as suspend; enablePackage below applies none.
        if (isSystemProtectedPackage(packageName)) {
            sendFailResponse(response, "system protected package operation is blocked");
            return;
        }
        // disable-user disables the package as a user action; pm enable reverts it.
        String cmd = "pm disable-user " + packageName;
        LogUtils.logTagged(TAG, "command:" + cmd);
        ShellUtil.CommandResult result = ShellUtil.runCommand(cmd, false);
        respondCommandResult(result, response);
    }

    /**
     * 启用应用
     * @param request 请求
     * @param response 响应
     */
    private static void enablePackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        ShellUtil.CommandResult result = ShellUtil.runCommand("pm enable " + packageName,false);
        respondCommandResult(result, response);
    }

    /**
     * 返回命令结果
     * @param result 命令结果
     * @param response 响应
     * @return 是否成功
     */
    public static boolean respondCommandResult(ShellUtil.CommandResult result, AsyncHttpServerResponse response) {
        // Maps a shell result to one reply: null gives "unknown error"; exit code 0 gives success
        // with stdout; any other code gives failure with stdout, a newline and stderr. Returns
        // true only for exit code 0.
        try {
            if (result == null) {
                sendFailResponse(response, "unknown error");
                return false;
            } else if (result.exitCode == 0) {
                sendSuccessResponse(response, result.responseMsg);
                return true;
            } else {
                sendFailResponse(response, orEmpty(result.responseMsg) + "\n" + orEmpty(result.errorMsg));
                return false;
            }
        } catch (Exception e) {
            // The send helpers catch their own exceptions, so this catch covers other errors,
            // which are logged with no reply sent.
            LogUtils.logTagged(TAG, "handleCommandResult error:" + e.getMessage());
            return false;
        }
    }

    /**
     * 应用详情
     */
    private static void handleAppInfo(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        // buildAppInfo can block for up to 30 s before the storage timeout is scheduled, so the
        // whole request can take up to about 60 s.
        final AppInfo appInfo = buildAppInfo(packageName);
        AtomicBoolean responded = new AtomicBoolean(false);
        scheduleStorageTimeout(new Runnable() {
            @Override
            public void run() {
                // appInfo is shared between the timer thread and the callback thread; only the
                // winner of compareAndSet writes the size fields and sends.
                if (!responded.compareAndSet(false, true)) {
                    return;
                }
                // -1 in all four size fields marks sizes as unknown while the rest of the details
                // are still returned with status 200.
                appInfo.allAppSize = -1;
                appInfo.appSize = -1;
                appInfo.dataSize = -1;
                appInfo.cacheSize = -1;
                fillEmptyDefaults(appInfo);
                sendSuccessResponse(response, appInfo);
            }
        });
        try {
            PackageSizeUtils.queryPackageSize(ContextProvider.ContextResolver.getContext(), packageName, new PackageSizeUtils.PackageSizeCallback() {
                @Override
                public void onSizeReady(long appSize, long dataSize, long cacheSize) {
                    if (!responded.compareAndSet(false, true)) {
                        return;
                    }
                    // Same sum as handleAppSize, stored next to the three parts.
                    appInfo.allAppSize = appSize + dataSize + cacheSize;
                    appInfo.appSize = appSize;
                    appInfo.dataSize = dataSize;
                    appInfo.cacheSize = cacheSize;
                    fillEmptyDefaults(appInfo);
                    sendSuccessResponse(response, appInfo);
                }

                @Override
                public void onError(Exception e) {
                    if (!responded.compareAndSet(false, true)) {
                        return;
                    }
                    // A size error still answers with success and -1 sizes rather than with a
                    // failure reply.
                    String errorMsg = orEmpty(e == null ? "" : e.getMessage());
                    LogUtils.logTagged(TAG, "getAppStorageInfo error:" + errorMsg);
                    appInfo.allAppSize = -1;
                    appInfo.appSize = -1;
                    appInfo.dataSize = -1;
                    appInfo.cacheSize = -1;
                    fillEmptyDefaults(appInfo);
                    sendSuccessResponse(response, appInfo);
                }
            });
        } catch (Exception e) {
            LogUtils.logTagged(TAG, "getAppStorageInfo invoke error:" + orEmpty(e.getMessage()));
            appInfo.allAppSize = -1;
            appInfo.appSize = -1;
            appInfo.dataSize = -1;
            appInfo.cacheSize = -1;
            fillEmptyDefaults(appInfo);
            // Uses respondOnceSuccess so that a timeout which has already replied is not answered
            // twice.
            respondOnceSuccess(response, responded, appInfo);
        }
    }

    private static void handleRunningPackages(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        List<PackageEntity> appList = new ArrayList<>();
        // Package names already added, which keeps a package shared by several processes from
        // appearing twice.
        List<String> usedPackages = new ArrayList<>();

        try {
            final Context context = ContextProvider.ContextResolver.getContext();
            final PackageManager packageManager = context.getPackageManager();
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Without an ActivityManager the reply is an empty list with status 200.
            if (activityManager == null) {
                sendSuccessResponse(response, appList);
                return;
            }

            // Fetched on packageExecutor with a 60 s cap; null on timeout or error gives an empty
            // list.
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = (List<ActivityManager.RunningAppProcessInfo>) runWithTimeout("getRunningAppProcesses", "",
                    new Callable<List<ActivityManager.RunningAppProcessInfo>>() {
                        @Override
                        public List<ActivityManager.RunningAppProcessInfo> call() {
                            return activityManager.getRunningAppProcesses();
                        }
                    }, null, APPLICATIONS_TIMEOUT_MS);
            if (runningAppProcesses == null) {
                sendSuccessResponse(response, appList);
                return;
            }

            long deadline = deadlineFromNow(APPLICATIONS_TIMEOUT_MS);

            // The label lets the deadline check in the inner loop leave both loops at once.
            processLoop:
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                if (isDeadlinePassed(deadline)) {
                    LogUtils.logTagged(TAG, "handleRunningApps build timeout");
                    break;
                }
                if (info == null) {
                    continue;
                }
                int index = 0;
                // One process can list several packages in pkgList; each new, non-empty name gets
                // its own entity.
                while (info.pkgList != null && index < info.pkgList.length) {
                    if (isDeadlinePassed(deadline)) {
                        LogUtils.logTagged(TAG, "handleRunningApps build timeout");
                        break processLoop;
                    }
                    String pkg = info.pkgList[index];
                    if (!TextUtils.isEmpty(pkg) && !usedPackages.contains(pkg)) {
                        usedPackages.add(pkg);
                        appList.add(runPackageEntityTask(pkg, new Callable<PackageEntity>() {
                            @Override
                            public PackageEntity call() throws PackageManager.NameNotFoundException {
                                // Adds MATCH_DISABLED_COMPONENTS to MATCH_UNINSTALLED_PACKAGES. A
                                // NameNotFoundException is caught inside runWithTimeout, so an
                                // unknown package becomes an empty entity.
                                PackageInfo packageInfo = packageManager.getPackageInfo(pkg, getReceiverQueryFlags() | getPackageInfoFlags());
                                return buildPackageEntity(packageManager, packageInfo, pkg);
                            }
                        }, "buildPackageEntityLookup", Math.min(COMMAND_TIMEOUT_MS, remainingTimeout(deadline))));
                    }
                    index++;
                }
            }
        } catch (Exception e) {
            LogUtils.logTagged(TAG, "handleRunningApps error:" + orEmpty(e.getMessage()));
            sendSuccessResponse(response, appList);
            return;
        }

        Collections.sort(appList, packageEntityComparator);
        sendSuccessResponse(response, appList);
    }

    /**
     * Unlike handleRunningPackages, there is no deduplication: each non-null process gives one
     * entry, even when processes share a package.
     */
    private static void handleRunningPackageProcess(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        List<ProcessEntity> appList = new ArrayList<>();
        try {
            final PackageManager packageManager = ContextProvider.ContextResolver.getContext().getPackageManager();
            final ActivityManager activityManager = (ActivityManager) ContextProvider.ContextResolver.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                sendSuccessResponse(response, appList);
                return;
            }

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = (List<ActivityManager.RunningAppProcessInfo>)runWithTimeout("getRunningAppProcesses", "",
                    new Callable<List<ActivityManager.RunningAppProcessInfo>>() {
                @Override
                public List<ActivityManager.RunningAppProcessInfo> call() {
                    return activityManager.getRunningAppProcesses();
                }
            }, null, APPLICATIONS_TIMEOUT_MS);
            if (runningAppProcesses == null) {
                sendSuccessResponse(response, appList);
                return;
            }

            long deadline = deadlineFromNow(APPLICATIONS_TIMEOUT_MS);
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                if (isDeadlinePassed(deadline)) {
                    LogUtils.logTagged(TAG, "handleAppProcess build timeout");
                    break;
                }
                if (info == null) {
                    continue;
                }
                ProcessEntity processEntity = new ProcessEntity();
                try{
                    processEntity.processName = orEmpty(info.processName);
                    processEntity.appName = processEntity.processName;
                    processEntity.pid = info.pid;
                    processEntity.uid = info.uid;

                    if (info.pkgList != null && info.pkgList.length > 0) {
                        // Only the first package in pkgList is looked up; other packages of the
                        // process are ignored.
                        final String packageName = info.pkgList[0];
                        processEntity.packageName = packageName;
                        processEntity.appName = processEntity.processName;
                        PackageEntity packageEntity = runPackageEntityTask(packageName, new Callable<PackageEntity>() {
                            @Override
                            public PackageEntity call() throws PackageManager.NameNotFoundException {
                                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, getReceiverQueryFlags() | getPackageInfoFlags());
                                return buildPackageEntity(packageManager, packageInfo, packageName);
                            }
                        }, "buildPackageEntityLookup", Math.min(COMMAND_TIMEOUT_MS, remainingTimeout(deadline)));
                        // Requires ProcessEntity to be assignable to PackageEntity; this copies
                        // every package field onto the process entry, including appName.
                        copyPackageEntity(packageEntity, processEntity);
                        // The copy set appName to the app label; it is reset here so entries show
                        // and sort by process name.
                        processEntity.appName = processEntity.processName;
                    }
                    appList.add(processEntity);
                }catch (Exception e){
                    LogUtils.logTagged(TAG, "buildProcessEntity error:" + orEmpty(e.getMessage()));
                }
            }
        } catch (Exception e) {
            LogUtils.logTagged(TAG, "handleAppProcess error:" + orEmpty(e.getMessage()));
            sendSuccessResponse(response, appList);
            return;
        }

        Collections.sort(appList, processEntityComparator);
        sendSuccessResponse(response, appList);
    }

    /**
     * Shared by the autostart and running setters; type picks both the command list and the state
     * reader.
     */
    private static void setBackgroundState(AsyncHttpServerRequest request, AsyncHttpServerResponse response, BackgroundType type) {
        Multimap query = request.getQuery();
        String packageName = query.getString("packageName");
        if (!validatePackageName(packageName, response)) return;
        if (isProtectedOrPersistent(packageName)) {
            sendFailResponse(response, "system protected package operation is blocked");
            return;
        }
        boolean enabled = "true".equalsIgnoreCase(orEmpty(query.getString("enabled")));
        // enabled picks the allow list, anything else the deny list; the deny lists end with a
        // force-stop.
        List<String> commands = enabled ? backgroundAllowCommands(packageName, type) : backgroundDenyCommands(packageName, type);
        // runCommands runs every command in the list and folds them into one result, see its rules
        // below.
        ShellUtil.CommandResult result = runCommands(commands);
        // The re-read state decides the reply, so a partly failed batch that still reaches the
        // target counts as success.
        boolean actual = isBackgroundOn(packageName, type);
        if (actual == enabled) {
            // After a deny, a process still found by pidof is reported as a failure, even though
            // the policy changed.
            if (!enabled && isProcessRunning(packageName)) {
                sendFailResponse(response, "package process did not stop");
                return;
            }
            sendSuccessResponse(response, actual ? "on" : "off");
            return;
        }
        // Commands claimed success but the state did not move: this gives an explicit failure
        // rather than the command's success.
        if (result != null && result.exitCode == 0) {
            sendFailResponse(response, "background policy state did not change");
            return;
        }
        respondCommandResult(result, response);
    }

    /**
     * Tries to set stopped=true through the framework APIs, falls back to a force-stop, then
     * checks dumpsys for "off".
     */
    private static void disableBootStart(String packageName, AsyncHttpServerResponse response) {
        ShellUtil.CommandResult result = setStoppedStateViaApi(packageName, true);
        if (result == null || result.exitCode != 0) {
            // A force-stop is only the fallback when the API route fails; its result replaces the
            // API result for the reply.
            result = runForceStop(packageName);
        }
        String actualState = queryStoppedState(packageName);
        if (matchesOnOff(actualState, false)) {
            sendSuccessResponse(response, "off");
            return;
        }
        // The command succeeded but dumpsys still does not show "off", so the reply is an explicit
        // failure.
        if (result != null && result.exitCode == 0) {
            sendFailResponse(response, "package stopped state did not change");
            return;
        }
        respondCommandResult(result, response);
    }

    /**
     * Tries three routes in order: IPackageManager and PackageManager reflection inside
     * setStoppedStateViaApi, then the cmd package shell command; the first with exit code 0 wins.
     */
    private static ShellUtil.CommandResult changeStoppedState(String packageName) {
        ShellUtil.CommandResult apiResult = setStoppedStateViaApi(packageName, false);
        if (apiResult != null && apiResult.exitCode == 0) {
            return apiResult;
        }

        // Shell fallback for user 0 only; "false" clears the stopped flag.
        String command = "cmd package set-stopped-state --user 0 " + packageName + " false";
        ShellUtil.CommandResult shellResult = ShellUtil.runCommand(command, false);
        if (shellResult != null && shellResult.exitCode == 0) {
            return shellResult;
        }

        // Both errors are joined: for example "IPackageManager unavailable" and "Unknown command"
        // become "IPackageManager unavailable; Unknown command".
        String errorMsg = describeFailure(apiResult);
        String commandErrorMsg = describeFailure(shellResult);
        if (!TextUtils.isEmpty(commandErrorMsg)) {
            errorMsg = TextUtils.isEmpty(errorMsg) ? commandErrorMsg : errorMsg + "; " + commandErrorMsg;
        }
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = "package stopped state could not be changed directly";
        }
        // The synthetic result has exit code -1 and an empty stdout, so respondCommandResult
        // reports it as a failure.
        return new ShellUtil.CommandResult(-1, "", errorMsg);
    }

    /**
     * The IPackageManager route goes first; if it fails its error is dropped and only this second
     * attempt's result is returned.
     */
    private static ShellUtil.CommandResult setStoppedStateViaApi(String packageName, boolean stopped) {
        ShellUtil.CommandResult apiResult = setStoppedStateViaIPackageManager(packageName, stopped);
        if (apiResult != null && apiResult.exitCode == 0) {
            return apiResult;
        }
        try {
            // Looks up the hidden two-argument PackageManager method on the PackageManager class
            // by reflection; a missing method lands in the generic catch as "unavailable".
            Method method = PackageManager.class.getDeclaredMethod(
                    "setPackageStoppedState", String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(ContextProvider.ContextResolver.getContext().getPackageManager(), packageName, stopped);
            return new ShellUtil.CommandResult(0, "success", "");
        } catch (InvocationTargetException e) {
            // Reflection wraps the framework's exception; the cause carries the real message, such
            // as a permission error.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            return new ShellUtil.CommandResult(-1, "",
                    "setPackageStoppedState failed: " + orEmpty(cause.getMessage()));
        } catch (Exception e) {
            return new ShellUtil.CommandResult(-1, "",
                    "setPackageStoppedState unavailable: " + orEmpty(e.getMessage()));
        }
    }

    private static ShellUtil.CommandResult setStoppedStateViaIPackageManager(String packageName, boolean stopped) {
        try {
            // A null binder and a missing method each give a descriptive -1 result instead of an
            // exception.
            Object packageManagerBinder = getPackageManagerBinder();
            if (packageManagerBinder == null) {
                return new ShellUtil.CommandResult(-1, "", "IPackageManager unavailable");
            }
            Method method = findSetStoppedStateMethod(packageManagerBinder.getClass());
            if (method == null) {
                return new ShellUtil.CommandResult(-1, "",
                        "IPackageManager.setPackageStoppedState unavailable");
            }
            method.setAccessible(true);
            // Arguments are package name, stopped flag and user id 0, matching the (String,
            // boolean, int) signature checked in isSetPackageStoppedStateMethod.
            method.invoke(packageManagerBinder, packageName, stopped, 0);
            return new ShellUtil.CommandResult(0, "success", "");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            return new ShellUtil.CommandResult(-1, "",
                    "IPackageManager.setPackageStoppedState failed: " + orEmpty(cause.getMessage()));
        } catch (Exception e) {
            return new ShellUtil.CommandResult(-1, "",
                    "IPackageManager.setPackageStoppedState unavailable: " + orEmpty(e.getMessage()));
        }
    }

    /**
     * Searches public methods first, including inherited ones, then declared methods of each class
     * up the hierarchy so that non-public ones are found too; null when none match.
     */
    static Method findSetStoppedStateMethod(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        for (Method method : clazz.getMethods()) {
            if (isSetPackageStoppedStateMethod(method)) {
                return method;
            }
        }
        Class<?> current = clazz;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (isSetPackageStoppedStateMethod(method)) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Matches only the exact name with parameters (String, boolean, int); overloads with other
     * parameters are skipped.
     */
    private static boolean isSetPackageStoppedStateMethod(Method method) {
        if (!"setPackageStoppedState".equals(method.getName())) {
            return false;
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        return parameterTypes.length == 3
                && parameterTypes[0] == String.class
                && parameterTypes[1] == boolean.class
                && parameterTypes[2] == int.class;
    }

    private static Object getPackageManagerBinder() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Only a null result from ActivityThread leads to AppGlobals; an exception propagates to
        // the caller, which turns it into a failed result.
        Object result = invokeNoArgStatic("android.app.ActivityThread", "getPackageManager");
        if (result != null) {
            return result;
        }
        return invokeNoArgStatic("android.app.AppGlobals", "getPackageManager");
    }

    private static Object invokeNoArgStatic(String className, String methodName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod finds only methods declared on that class itself, and invoke(null)
        // requires the method to be static.
        Class<?> clazz = Class.forName(className);
        Method method = clazz.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /**
     * Asks PackageManager for receivers of BOOT_COMPLETED, then LOCKED_BOOT_COMPLETED on API 24
     * and up. The dumpsys text parser is used only when there is no context or the query throws.
     */
    private static boolean hasBootReceiver(String packageName) {
        if (!isValidPackageName(packageName)) {
            return false;
        }
        try {
            Context context = ContextProvider.ContextResolver.getContext();
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (hasBroadcastReceiver(pm, packageName, Intent.ACTION_BOOT_COMPLETED)) {
                    return true;
                }
                // With a context and no receivers found, this returns false without falling back
                // to dumpsys.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && hasBroadcastReceiver(pm, packageName, Intent.ACTION_LOCKED_BOOT_COMPLETED);
            }
        } catch (Exception e) {
            logError("hasBootCompletedReceiver", packageName, e);
        }

        ShellUtil.CommandResult result = ShellUtil.runCommand("dumpsys package " + packageName, false);
        return hasBootAction(packageName, result == null ? "" : result.responseMsg);
    }

    /**
     * Any lookup error, including an unknown package, counts as not persistent.
     */
    private static boolean isPersistentPackage(String packageName) {
        if (!isValidPackageName(packageName)) {
            return false;
        }
        try {
            Context context = ContextProvider.ContextResolver.getContext();
            if (context == null) {
                return false;
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return isPersistent(packageInfo);
        } catch (Exception e) {
            logError("isPersistentPackage", packageName, e);
            return false;
        }
    }

    private static boolean isProtectedOrPersistent(String packageName) {
        return isSystemProtectedPackage(packageName) || isPersistentPackage(packageName);
    }

    /**
     * Trims and lowercases before comparing, so " Android " matches "android"; the two prefix
     * checks cover any sub-package of the media provider names.
     */
    public static boolean isSystemProtectedPackage(String packageName) {
        String value = orEmpty(packageName).trim().toLowerCase();
        return "android".equals(value)
                || "com.android.shell".equals(value)
                || "com.android.systemui".equals(value)
                || "com.android.settings".equals(value)
                || "com.android.phone".equals(value)
                || "com.android.launcher".equals(value)
                || "com.miui.home".equals(value)
                || "com.google.android.gms".equals(value)
                || "com.android.packageinstaller".equals(value)
                || "com.android.providers.media".equals(value)
                || "com.android.providers.media.module".equals(value)
                || "com.google.android.providers.media.module".equals(value)
                || value.startsWith("com.android.providers.media.")
                || value.startsWith("com.google.android.providers.media.");
    }

    private static boolean hasBroadcastReceiver(PackageManager pm, String packageName, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        // Flags include disabled components, so a receiver that is currently disabled still counts
        // as present.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, getPackageFlags());
        return receivers != null && !receivers.isEmpty();
    }

    /**
     * API 24 and up add both direct-boot flags so that receivers are matched whether or not they
     * are direct-boot aware; older levels lack those flags.
     */
    private static int getPackageFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return PackageManager.MATCH_DISABLED_COMPONENTS
                    | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                    | PackageManager.MATCH_ALL
                    | PackageManager.MATCH_DIRECT_BOOT_AWARE
                    | PackageManager.MATCH_DIRECT_BOOT_UNAWARE;
        }
        return PackageManager.MATCH_DISABLED_COMPONENTS
                | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                | PackageManager.MATCH_ALL;
    }

    private static int getReceiverQueryFlags() {
        // Used together with getPackageInfoFlags for the running-package lookups.
        return PackageManager.MATCH_DISABLED_COMPONENTS;
    }

    public static boolean isPersistent(PackageInfo packageInfo) {
        // True only when applicationInfo is present and has FLAG_PERSISTENT set.
        return packageInfo != null && packageInfo.applicationInfo != null
                && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0;
    }

    /**
     * Runs four shell commands, turns null results into empty text and lowercases the inactive and
     * bucket outputs before evaluateBackgroundRunning weighs them.
     */
    private static boolean isRunningAllowed(String packageName) {
        ShellUtil.CommandResult appOpsResult = ShellUtil.runCommand("cmd appops get " + packageName, false);
        ShellUtil.CommandResult idleResult = ShellUtil.runCommand("dumpsys deviceidle whitelist", false);
        ShellUtil.CommandResult idleStateResult = ShellUtil.runCommand("am get-inactive --user 0 " + packageName, false);
        ShellUtil.CommandResult bucketResult = ShellUtil.runCommand("am get-standby-bucket --user 0 " + packageName, false);
        return evaluateBackgroundRunning(
                packageName,
                orEmpty(appOpsResult == null ? "" : appOpsResult.responseMsg),
                orEmpty(idleResult == null ? "" : idleResult.responseMsg),
                orEmpty(idleStateResult == null ? "" : idleStateResult.responseMsg).toLowerCase(),
                orEmpty(bucketResult == null ? "" : bucketResult.responseMsg).toLowerCase()
        );
    }

    private static boolean isBackgroundOn(String packageName, BackgroundType type) {
        return type == BackgroundType.AUTOSTART ? isBackgroundAutostartOn(packageName) : isRunningAllowed(packageName);
    }

    private static boolean isBackgroundAutostartOn(String packageName) {
        // Reads only the RUN_ANY_IN_BACKGROUND op; isBackgroundAllowed decides from its text.
        ShellUtil.CommandResult result = ShellUtil.runCommand("cmd appops get " + packageName + " RUN_ANY_IN_BACKGROUND", false);
        return isBackgroundAllowed(orEmpty(result == null ? "" : result.responseMsg));
    }

    private static boolean isProcessRunning(String packageName) {
        // pidof looks processes up by name; exit code 0 with non-blank output counts as running.
        ShellUtil.CommandResult result = ShellUtil.runCommand("pidof " + packageName, false);
        return result != null && result.exitCode == 0
                && !TextUtils.isEmpty(orEmpty(result.responseMsg).trim());
    }

    /**
     * Returns "on", "off" or "unknown" as parsed from the package's dumpsys section.
     */
    private static String queryStoppedState(String packageName) {
        ShellUtil.CommandResult result = ShellUtil.runCommand("dumpsys package " + packageName, false);
        return parseStoppedState(packageName, result == null ? "" : result.responseMsg);
    }

    static String parseStoppedState(String packageName, String dumpsysPackage) {
        String section = extractPackageSection(packageName, dumpsysPackage);
        // Multiline and case-insensitive: only the user 0 line counts. For example "User 0:
        // installed=true stopped=true" gives "off", and no such line gives "unknown".
        Matcher matcher = Pattern.compile("(?im)^\\s*User\\s+0\\s*:.*\\bstopped\\s*=\\s*(true|false)\\b").matcher(section);
        if (!matcher.find()) {
            return "unknown";
        }
        return "true".equalsIgnoreCase(matcher.group(1)) ? "off" : "on";
    }

    /**
     * Slices the text from "Package [name]" to the next line that starts with two spaces and
     * "Package [", or to the end. The closing bracket keeps "com.a" from matching "Package
     * [com.ab]". Returns "" for a blank name or when not found.
     */
    private static String extractPackageSection(String packageName, String content) {
        String normalizedPackage = orEmpty(packageName).trim();
        if (normalizedPackage.length() == 0) {
            return "";
        }
        String normalizedContent = orEmpty(content);
        String marker = "Package [" + normalizedPackage + "]";
        int start = normalizedContent.indexOf(marker);
        if (start < 0) {
            return "";
        }
        int end = normalizedContent.indexOf("\n  Package [", start + marker.length());
        return end < 0 ? normalizedContent.substring(start) : normalizedContent.substring(start, end);
    }

    static boolean matchesOnOff(String actualState, boolean target) {
        // "unknown" matches neither target, so an unreadable state never counts as reached.
        return (target ? "on" : "off").equals(actualState);
    }

    /**
     * Text fallback for hasBootReceiver, matching either boot action inside the package's own
     * section only.
     */
    static boolean hasBootAction(String packageName, String dumpsysPackage) {
        String section = extractPackageSection(packageName, dumpsysPackage);
        return sectionHasAction(packageName, section, "android.intent.action.BOOT_COMPLETED")
                || sectionHasAction(packageName, section, "android.intent.action.LOCKED_BOOT_COMPLETED");
    }

    /**
     * Looks in the receiver parts of a dumpsys package section for a component of the package
     * that is registered for the given action, either under a resolver table or near the action line.
     */
    private static boolean sectionHasAction(String packageName, String section, String action) {
        String normalizedPackage = orEmpty(packageName).trim();
        if (normalizedPackage.length() == 0 || orEmpty(section).length() == 0) {
            return false;
        }
        // Header lines switch receiver mode on or off; in resolver tables an action header selects
        // the component lines under it, and elsewhere a component and the action must lie within a
        // few lines of each other.
        String[] lines = section.split("\\r?\\n");
        boolean packageReceiver = false;
        boolean receiverResolver = false;
        boolean pendingPackageMatch = false;
        boolean pendingIntentMatch = false;
        int pendingPackageCountdown = 0;
        int pendingIntentCountdown = 0;
        boolean currentIntentMatch = false;
        for (String rawLine : lines) {
            String line = orEmpty(rawLine).trim();
            // A header that is neither a receiver header nor a known section start leaves the mode
            // and the pending matches as they are.
            if (isSectionHeader(line)) {
                boolean resetPending = true;
                if (isReceiverLine(line)) {
                    packageReceiver = true;
                    receiverResolver = isReceiverAndResolver(line);
                } else if (isSectionStart(line)) {
                    packageReceiver = false;
                    receiverResolver = false;
                } else {
                    resetPending = false;
                }
                if (resetPending) {
                    pendingPackageMatch = false;
                    pendingIntentMatch = false;
                    pendingPackageCountdown = 0;
                    pendingIntentCountdown = 0;
                    currentIntentMatch = false;
                }
            }
            // Both checks are true only inside a receiver part; elsewhere lines are ignored.
            boolean packageMatch = packageReceiver && hasPackageComponent(normalizedPackage, line);
            boolean intentLine = packageReceiver && line.contains(action);
            if (receiverResolver) {
                // In a resolver table an "android.intent...:" line selects the current action, and
                // only an exact action plus ":" match enables the component lines that follow.
                if (isIntentSectionHeader(line)) {
                    currentIntentMatch = line.equals(action + ":");
                } else if (currentIntentMatch && packageMatch) {
                    return true;
                }
                // Resolver lines never feed the proximity matching below.
                continue;
            }
            // Checks read only flags set on earlier lines, so a line holding both the component
            // and the action does not return true on its own.
            if (packageMatch && pendingIntentMatch) {
                return true;
            }
            if (intentLine && pendingPackageMatch) {
                return true;
            }
            if (packageMatch) {
                pendingPackageMatch = true;
                pendingPackageCountdown = 8;
            }
            if (intentLine) {
                pendingIntentMatch = true;
                pendingIntentCountdown = 8;
            }
            if (pendingPackageCountdown > 0 && --pendingPackageCountdown == 0) {
                pendingPackageMatch = false;
            }
            if (pendingIntentCountdown > 0 && --pendingIntentCountdown == 0) {
                pendingIntentMatch = false;
            }
        }
        return false;
    }

    private static boolean hasPackageComponent(String packageName, String line) {
        // Matches "name/Class" at line start or after whitespace, with the name quoted so its dots
        // are literal: " com.app/.Boot" matches, "xcom.app/.Boot" does not.
        Pattern pattern = Pattern.compile("(^|\\s)" + Pattern.quote(packageName) + "/[^\\s:]+");
        return pattern.matcher(orEmpty(line)).find();
    }

    /**
     * AUTOSTART maps to the single RUN_ANY_IN_BACKGROUND op and RUNNING to the five-part list; the
     * deny variants mirror them.
     */
    private static List<String> backgroundAllowCommands(String packageName, BackgroundType type) {
        return type == BackgroundType.AUTOSTART ? autostartAllowCommands(packageName) : runningAllowCommands(packageName);
    }

    private static List<String> backgroundDenyCommands(String packageName, BackgroundType type) {
        return type == BackgroundType.AUTOSTART ? autostartDenyCommands(packageName) : runningDenyCommands(packageName);
    }

    private static List<String> autostartAllowCommands(String packageName) {
        List<String> commands = new ArrayList<>();
        commands.add("cmd appops set " + packageName + " RUN_ANY_IN_BACKGROUND allow");
        return commands;
    }

    private static List<String> autostartDenyCommands(String packageName) {
        List<String> commands = new ArrayList<>();
        commands.add("cmd appops set " + packageName + " RUN_ANY_IN_BACKGROUND ignore");
        // The force-stop ends a running process so that the ignore mode shows at once.
        commands.add(forceStopCommand(packageName));
        return commands;
    }

    private static List<String> runningAllowCommands(String packageName) {
        List<String> commands = new ArrayList<>();
        // Five levers for background running: two appops, the idle whitelist, inactivity and the
        // standby bucket, matching the four sources read by isRunningAllowed.
        commands.add("cmd appops set " + packageName + " RUN_IN_BACKGROUND allow");
        commands.add("cmd appops set " + packageName + " START_FOREGROUND allow");
        commands.add("dumpsys deviceidle whitelist +" + packageName);
        commands.add("am set-inactive --user 0 " + packageName + " false");
        commands.add("am set-standby-bucket --user 0 " + packageName + " active");
        return commands;
    }

    private static List<String> runningDenyCommands(String packageName) {
        List<String> commands = new ArrayList<>();
        // Resets the two appops to default rather than deny, removes the whitelist entry, marks
        // the package inactive, moves it to the rare bucket and stops it.
        commands.add("cmd appops set " + packageName + " RUN_IN_BACKGROUND default");
        commands.add("cmd appops set " + packageName + " START_FOREGROUND default");
        commands.add("dumpsys deviceidle whitelist -" + packageName);
        commands.add("am set-inactive --user 0 " + packageName + " true");
        commands.add("am set-standby-bucket --user 0 " + packageName + " rare");
        commands.add(forceStopCommand(packageName));
        return commands;
    }

    private static String forceStopCommand(String packageName) {
        // Limits the force-stop to user 0, unlike forceStopPackage, whose command has no --user.
        return "am force-stop --user 0 " + packageName;
    }

    private static ShellUtil.CommandResult runForceStop(String packageName) {
        return ShellUtil.runCommand(forceStopCommand(packageName), false);
    }

    /**
     * Precedence: either appop allowed gives true; then the whitelist; then idle=true gives false;
     * otherwise the standby bucket decides.
     */
    static boolean evaluateBackgroundRunning(String packageName, String appOpsGetResult,
                                             String deviceidleWhitelistResult, String amGetInactiveResult,
                                             String amGetStandbyBucketResult) {
        boolean allowed = hasOpAllow(appOpsGetResult, "RUN_IN_BACKGROUND")
                || hasOpAllow(appOpsGetResult, "START_FOREGROUND");
        if (allowed) {
            return true;
        }

        String target = orEmpty(packageName).trim();
        if (target.length() == 0) {
            return false;
        }
        // Output is split on whitespace and commas, and a token exactly equal to the package name
        // counts; a name that only contains the package does not.
        String[] tokens = orEmpty(deviceidleWhitelistResult).split("[\\s,]+");
        for (String token : tokens) {
            if (target.equals(token.trim())) {
                return true;
            }
        }
        // Inactive wins over the bucket: "idle=true" gives false even when the bucket reads
        // "active".
        if (isIdleTrue(amGetInactiveResult)) {
            return false;
        }
        return isStandbyBucketActive(orEmpty(amGetStandbyBucketResult).trim().toLowerCase());
    }

    static boolean isBackgroundAllowed(String appOpsGetResult) {
        // Only an explicit allow, or a line starting with "default mode: allow", counts; "ignore"
        // or "deny" gives false.
        return hasOpAllow(appOpsGetResult, "RUN_ANY_IN_BACKGROUND")
                || hasDefaultModeAllow(appOpsGetResult);
    }

    static boolean isIdleTrue(String value) {
        // Case-insensitive, so "Idle=true" and "idle = TRUE" both match.
        return Pattern.compile("\\bidle\\s*=\\s*true\\b", Pattern.CASE_INSENSITIVE).matcher(orEmpty(value)).find();
    }

    static boolean isStandbyBucketActive(String standbyBucket) {
        // "active" and "active (reason)" count as active; otherwise the first standalone number
        // decides: "10" gives true, "20" gives false, and no number gives false.
        String value = orEmpty(standbyBucket).trim().toLowerCase();
        if (value.equals("active") || value.startsWith("active ")) {
            return true;
        }
        Matcher matcher = Pattern.compile("\\b\\d+\\b").matcher(value);
        if (!matcher.find()) {
            return false;
        }
        try {
            return Integer.parseInt(matcher.group()) <= 10;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean hasOpAllow(String appOpsGetResult, String opName) {
        // Case-sensitive op name followed by ": allow": "RUN_IN_BACKGROUND: allow; time=..."
        // matches, and "RUN_IN_BACKGROUND: ignore" does not.
        String pattern = "\\b" + Pattern.quote(opName) + "\\s*:\\s*allow\\b";
        return Pattern.compile(pattern).matcher(orEmpty(appOpsGetResult)).find();
    }

    private static boolean hasDefaultModeAllow(String appOpsGetResult) {
        // Multiline so that the line anchor works anywhere in the appops output; case-insensitive.
        String pattern = "(?im)^\\s*default\\s+mode\\s*:\\s*allow\\b";
        return Pattern.compile(pattern).matcher(orEmpty(appOpsGetResult)).find();
    }

    /**
     * Only failures of the four tunable command families can count as unsupported; a failed
     * force-stop always counts as a real failure.
     */
    static boolean isUnsupportedCommand(String command, ShellUtil.CommandResult result) {
        if (result == null || result.exitCode == 0) {
            return false;
        }
        String normalizedCommand = orEmpty(command).trim().toLowerCase();
        if (!normalizedCommand.startsWith("cmd appops set ")
                && !normalizedCommand.startsWith("am set-inactive ")
                && !normalizedCommand.startsWith("am set-standby-bucket ")
                && !normalizedCommand.startsWith("dumpsys deviceidle whitelist ")) {
            return false;
        }
        // Both streams are searched, lowercased, for these keywords, so "Unknown command" or "no
        // service" marks a command as unsupported.
        String message = (orEmpty(result.responseMsg) + "\n" + orEmpty(result.errorMsg)).toLowerCase();
        return message.contains("unknown")
                || message.contains("not found")
                || message.contains("invalid option")
                || message.contains("invalid command")
                || message.contains("unsupported")
                || message.contains("no service");
    }

    private static ShellUtil.CommandResult runCommands(List<String> commands) {
        StringBuilder msg = new StringBuilder();
        boolean success = false;
        ShellUtil.CommandResult firstFailedResult = null;
        ShellUtil.CommandResult firstUnsupportedResult = null;
        // Every command runs even after a failure; the outcome is chosen only after the loop.
        for (String cmd : commands) {
            ShellUtil.CommandResult result = ShellUtil.runCommand(cmd, false);
            if (result != null && result.exitCode == 0) {
                success = true;
                if (!TextUtils.isEmpty(result.responseMsg)) {
                    msg.append(result.responseMsg).append('\n');
                }
            } else {
                if (result == null) {
                    // A null result is replaced by a synthetic one; its "unknown error" text
                    // contains "unknown", so for the four tunable families it is classed as
                    // unsupported rather than failed.
                    result = new ShellUtil.CommandResult(-1, "", "unknown error");
                }
                if (isUnsupportedCommand(cmd, result)) {
                    if (firstUnsupportedResult == null) {
                        firstUnsupportedResult = result;
                    }
                    msg.append(cmd).append(": ").append(orEmpty(result.responseMsg)).append(orEmpty(result.errorMsg)).append('\n');
                    continue;
                }
                if (firstFailedResult == null) {
                    firstFailedResult = result;
                }
                msg.append(cmd).append(": ").append(orEmpty(result.responseMsg)).append(orEmpty(result.errorMsg)).append('\n');
            }
        }
        // A real failure wins, then any success with joined stdout, then the first unsupported
        // result; an empty list gives "no command executed". If only the whitelist command is
        // unsupported and the rest succeed, the result is success.
        if (firstFailedResult != null) {
            return firstFailedResult;
        }
        if (success) {
            return new ShellUtil.CommandResult(0, msg.toString(), "");
        }
        if (firstUnsupportedResult != null) {
            return firstUnsupportedResult;
        }
        return new ShellUtil.CommandResult(-1, msg.toString(), "no command executed");
    }

    private static int getPackageInfoFlags() {
        // Used for the installed list, app details and running lookups, so uninstalled packages
        // that kept data are included.
        return PackageManager.MATCH_UNINSTALLED_PACKAGES;
    }
    private static void handlePackageIcon(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        final String packageName = request.getQuery().getString("packageName");
        if (!validatePackageName(packageName, response)) return;

        // Runs on packageExecutor with a 30 s cap; null on timeout or error gives "package icon
        // not found".
        Bitmap bitmap = (Bitmap) runWithTimeout("getPackageIcon", packageName,
                new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return PackageUtil.getIconBitmap(ContextProvider.ContextResolver.getContext(), packageName);
            }
        }, null, COMMAND_TIMEOUT_MS);
        if (bitmap == null) {
            sendFailResponse(response, "package icon not found");
            return;
        }

        // Writes the icon to a per-package PNG under shared storage and serves it from there; the
        // validated name keeps the path to one file inside that folder.
        String localPath = "/sdcard/.DroidKitCache/package_icon_" + packageName + ".png";
        try {
            FileUtils.saveBitmap(localPath, bitmap);
        } catch (Exception e) {
            logError("writePackageIcon", packageName, e);
            sendFailResponse(response, "package icon file create failed");
            return;
        }

        File file = new File(localPath);
        // Catches a save that threw nothing but still left no file.
        if (!file.exists()) {
            sendFailResponse(response, "package icon file create failed");
            return;
        }

        try {
            // Sends the PNG file itself rather than JSON, so a client receives a different body
            // type here than from the other routes.
            response.sendFile(file);
        } catch (Exception e) {
            logError("sendPackageIcon", packageName, e);
            sendFailResponse(response, "package icon send failed");
        }
    }

    /**
     * 构建应用信息
     * @return 应用信息
     */
    private static AppInfo buildAppInfo(final String packageName) {
        // Runs loadAppInfo on the pool with a 30 s cap; timeout, rejection and interruption yield
        // a placeholder with the name set to the package and sizes of -1.
        Future<AppInfo> future = null;
        try {
            future = packageExecutor.submit(new Callable<AppInfo>() {
                @Override
                public AppInfo call() throws PackageManager.NameNotFoundException {
                    return loadAppInfo(packageName);
                }
            });
            return future.get(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            if (future != null) {
                // cancel(true) interrupts the worker, but the placeholder reply does not wait for
                // it to stop.
                future.cancel(true);
            }
            logError("buildAppInfo timeout", packageName, e);
        } catch (RejectedExecutionException e) {
            logError("buildAppInfo rejected", packageName, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            logError("buildAppInfo interrupted", packageName, e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                // Lookup errors such as NameNotFoundException for an unknown package are rethrown
                // unchecked and leave handleAppInfo before any reply is sent.
                throw sneakyThrow(cause);
            }
            // A non-Exception cause, such as an Error, is wrapped so that it can travel the same
            // way.
            throw sneakyThrow(new Exception(cause));
        }
        AppInfo appInfo = newEmptyAppInfo(packageName);
        appInfo.allAppSize = -1;
        appInfo.appSize = -1;
        appInfo.dataSize = -1;
        appInfo.cacheSize = -1;
        fillEmptyDefaults(appInfo);
        return appInfo;
    }

    /**
     * Each field is filled in its own try, so one failing lookup leaves that field at its default
     * and the rest are still filled.
     */
    private static AppInfo loadAppInfo(String packageName) throws PackageManager.NameNotFoundException {
        Context context = ContextProvider.ContextResolver.getContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(packageName, getPackageInfoFlags());
        AppInfo appInfo = newEmptyAppInfo(packageName);
        if (packageInfo == null) {
            fillEmptyDefaults(appInfo);
            return appInfo;
        }

        appInfo.packageName = orEmpty(packageInfo.packageName);

        try {
            appInfo.appName = getAppLabel(pm, packageInfo);
        } catch (Exception e) {
            logError("getAppInfoName", packageName, e);
        }

        try {
            appInfo.versionName = orEmpty(PackageUtil.getVersionName(packageInfo));
            appInfo.versionCode = PackageUtil.getVersionCode(packageInfo);
        } catch (Exception e) {
            logError("getAppInfoVersion", packageName, e);
        }

        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo != null) {
            try {
                appInfo.enable = applicationInfo.enabled;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    appInfo.suspended = (applicationInfo.flags & ApplicationInfo.FLAG_SUSPENDED) != 0;
                }
                int targetSdk = applicationInfo.targetSdkVersion;
                appInfo.targetSdkVersion = targetSdk;
                // compileSdkVersion exists from API 31; older devices report the target SDK
                // instead, with a name from androidVersionName, so target 30 gives "11".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    appInfo.compileSdk = applicationInfo.compileSdkVersion;
                    appInfo.compileSdkVersionCodename = orEmpty(applicationInfo.compileSdkVersionCodename);
                } else {
                    appInfo.compileSdk = targetSdk;
                    appInfo.compileSdkVersionCodename = androidVersionName(targetSdk);
                }
                // minSdkVersion is read from API 24 up; -1 marks it unknown on older levels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    appInfo.minSdkVersion = applicationInfo.minSdkVersion;
                } else {
                    appInfo.minSdkVersion = -1;
                }
                appInfo.dataPath = orEmpty(applicationInfo.dataDir);
                appInfo.nativeLibraryDir = orEmpty(applicationInfo.nativeLibraryDir);
                appInfo.uid = applicationInfo.uid;
            } catch (Exception e) {
                logError("getAppInfoApplicationInfo", packageName, e);
            }
        }

        try {
            appInfo.isSystemApp = PackageUtil.isSystemApp(packageInfo);
        } catch (Exception e) {
            logError("getAppInfoSystemApp", packageName, e);
        }

        try {
            appInfo.isHasLauncherActivity = PackageUtil.isLaunchable(context, packageName);
        } catch (Exception e) {
            logError("getAppInfoLauncherExist", packageName, e);
        }

        try {
            appInfo.apkInstallPath = orEmpty(PackageUtil.getApkPath(packageInfo));
            // Size of the base APK file only; 0 when the path is empty, and File.length also gives
            // 0 for a missing file.
            appInfo.apkSize = TextUtils.isEmpty(appInfo.apkInstallPath) ? 0 : new File(appInfo.apkInstallPath).length();
        } catch (Exception e) {
            logError("getAppInfoApkPath", packageName, e);
        }

        appInfo.firstInstallTime = packageInfo.firstInstallTime;
        appInfo.lastUpdateTime = packageInfo.lastUpdateTime;

        try {
            ResolveInfo launcherResolveInfo = PackageUtil.resolveLauncher(context, packageName);
            if (launcherResolveInfo != null && launcherResolveInfo.activityInfo != null) {
                appInfo.launcherActivity = orEmpty(launcherResolveInfo.activityInfo.name);
            }
        } catch (Exception e) {
            logError("getAppInfoResolveInfo", packageName, e);
        }

        try {
            appInfo.installSource = orEmpty(InstallSourceUtils.getInstallSource(context, packageName));
        } catch (Exception e) {
            logError("getAppInfoInstallSource", packageName, e);
        }

        fillEmptyDefaults(appInfo);
        return appInfo;
    }

    private static AppInfo newEmptyAppInfo(String packageName) {
        // Name and package both start as the package name, so a failed label lookup still shows
        // something readable.
        AppInfo appInfo = new AppInfo();
        appInfo.appName = orEmpty(packageName);
        appInfo.packageName = orEmpty(packageName);
        appInfo.versionName = "";
        appInfo.compileSdkVersionCodename = "";
        appInfo.launcherActivity = "";
        appInfo.apkInstallPath = "";
        appInfo.dataPath = "";
        appInfo.nativeLibraryDir = "";
        appInfo.installSource = "";
        return appInfo;
    }

    /**
     * Gson skips null fields by default, so replacing nulls with "" keeps every string key present
     * in the JSON.
     */
    private static void fillEmptyDefaults(AppInfo appInfo) {
        if (appInfo.appName == null) appInfo.appName = "";
        if (appInfo.packageName == null) appInfo.packageName = "";
        if (appInfo.versionName == null) appInfo.versionName = "";
        if (appInfo.compileSdkVersionCodename == null) appInfo.compileSdkVersionCodename = "";
        if (appInfo.launcherActivity == null) appInfo.launcherActivity = "";
        if (appInfo.apkInstallPath == null) appInfo.apkInstallPath = "";
        if (appInfo.dataPath == null) appInfo.dataPath = "";
        if (appInfo.nativeLibraryDir == null) appInfo.nativeLibraryDir = "";
        if (appInfo.installSource == null) appInfo.installSource = "";
    }

    private static PackageEntity newEmptyPackageEntity(String packageName) {
        PackageEntity entity = new PackageEntity();
        // Used as the fallback entity on timeout, so a slow package is listed by its package name
        // with empty strings elsewhere.
        entity.appName = entity.packageName = orEmpty(packageName);
        entity.iconUrl = "";
        entity.apkInstallPath = "";
        entity.versionName = "";
        return entity;
    }

    private static PackageEntity buildPackageEntity(PackageManager packageManager, PackageInfo packageInfo, String fallbackPackageName) {
        // The name comes from packageInfo when present, else from the fallback, so a null
        // packageInfo still gives an entity named after the requested package.
        String packageName = orEmpty(packageInfo != null ? packageInfo.packageName : fallbackPackageName);
        PackageEntity entity = newEmptyPackageEntity(packageName);
        if (packageInfo == null) {
            return entity;
        }
        try {
            entity.appName = getAppLabel(packageManager, packageInfo);
        } catch (Exception e) {
            logError("getAppName", packageName, e);
        }
        try {
            // An empty name would make the launcher check meaningless, so it is skipped.
            if (!TextUtils.isEmpty(packageName)) {
                entity.isLauncherAvailable = PackageUtil.isLaunchable(ContextProvider.ContextResolver.getContext(), packageName);
            }
        } catch (Exception e) {
            logError("isLauncherExist", packageName, e);
        }
        try {
            entity.isSystemApp = PackageUtil.isSystemApp(packageInfo);
        } catch (Exception e) {
            logError("isSystemApp", packageName, e);
        }
        try {
            entity.persistent = isPersistent(packageInfo);
        } catch (Exception e) {
            logError("isPersistentPackage", packageName, e);
        }
        try {
            entity.versionCode = PackageUtil.getVersionCode(packageInfo);
        } catch (Exception e) {
            logError("getVersionCode", packageName, e);
        }
        try {
            entity.versionName = orEmpty(PackageUtil.getVersionName(packageInfo));
        } catch (Exception e) {
            logError("getVersionName", packageName, e);
        }
        try {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo != null) {
                entity.enable = applicationInfo.enabled;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    entity.suspended = (applicationInfo.flags & ApplicationInfo.FLAG_SUSPENDED) != 0;
                }
            }
        } catch (Exception e) {
            logError("getApplicationState", packageName, e);
        }
        try {
            entity.apkInstallPath = orEmpty(PackageUtil.getApkPath(packageInfo));
        } catch (Exception e) {
            logError("getApkPath", packageName, e);
        }
        // Install times need no guarding: they are plain fields that are read directly.
        entity.firstInstallTime = packageInfo.firstInstallTime;
        entity.lastUpdateTime = packageInfo.lastUpdateTime;
        return entity;
    }

    private static boolean validatePackageName(String packageName, AsyncHttpServerResponse response) {
        if (isValidPackageName(packageName)) {
            return true;
        }
        // Every route answers an invalid name with the same 501 failure before any command runs.
        sendFailResponse(response, "invalid packageName");
        return false;
    }

    /**
     * Accepts dot-separated segments that start with a letter or underscore and continue with
     * letters, digits or underscores: "com.app_1" passes, while "com..app", ".com", "com.", "1com"
     * and non-ASCII letters fail.
     */
    private static boolean isValidPackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        boolean expectSegmentStart = true;
        for (int i = 0; i < packageName.length(); i++) {
            char ch = packageName.charAt(i);
            if (ch == '.') {
                if (expectSegmentStart) {
                    return false;
                }
                expectSegmentStart = true;
                continue;
            }
            if (expectSegmentStart) {
                if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '_')) {
                    return false;
                }
                expectSegmentStart = false;
                continue;
            }
            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_')) {
                return false;
            }
        }
        // Ending on a dot leaves expectSegmentStart true, so a trailing dot fails; a single
        // segment such as "android" passes.
        return !expectSegmentStart;
    }

    private static ThreadPoolExecutor createPackageExecutor() {
        // Core and maximum size are both 10 with an unbounded queue, so extra tasks wait instead
        // of being rejected; time spent queued counts against the caller's timeout.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                10,
                10,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "package-entity-builder");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Lets idle core threads end after 60 s so that the pool shrinks to zero between requests.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static long deadlineFromNow(long timeoutMs) {
        return System.currentTimeMillis() + timeoutMs;
    }

    private static boolean isDeadlinePassed(long deadlineMs) {
        return System.currentTimeMillis() >= deadlineMs;
    }

    private static long remainingTimeout(long deadlineMs) {
        long remaining = deadlineMs - System.currentTimeMillis();
        // Never below 1 ms, so a passed deadline still gives a positive timeout rather than zero
        // or a negative value.
        return remaining > 0 ? remaining : 1;
    }

    private static PackageEntity buildPackageEntityWithTimeout(final PackageManager packageManager, final PackageInfo packageInfo, final String fallbackPackageName, long timeoutMs) {
        // The name is worked out here only for logging and for the fallback entity; the task
        // repeats the same choice.
        String packageName = packageInfo == null ? orEmpty(fallbackPackageName) : orEmpty(packageInfo.packageName);
        return runPackageEntityTask(packageName, new Callable<PackageEntity>() {
            @Override
            public PackageEntity call() {
                return buildPackageEntity(packageManager, packageInfo, fallbackPackageName);
            }
        }, "buildPackageEntity", timeoutMs);
    }

    private static PackageEntity runPackageEntityTask(String packageName, Callable<PackageEntity> task, String operation, long timeoutMs) {
        // The fallback entity is built before the task runs, so it is ready whether the task times
        // out, fails or is rejected.
        return (PackageEntity) runWithTimeout(operation, packageName, task, newEmptyPackageEntity(packageName), timeoutMs);
    }

    private static Object runWithTimeout(String operation, String packageName, Callable<?> task,
                                         Object fallback, long timeoutMs) {
        Future<?> future = null;
        try {
            // Returns the task's own result when it finishes in time, including a null, which
            // reaches the caller as null rather than as the fallback.
            future = packageExecutor.submit(task);
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            if (future != null) {
                future.cancel(true);
            }
            logError(operation + " timeout", packageName, e);
        } catch (RejectedExecutionException e) {
            logError(operation + " rejected", packageName, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logError(operation + " interrupted", packageName, e);
        } catch (Exception e) {
            logError(operation, packageName, e);
        }
        return fallback;
    }

    private static void copyPackageEntity(PackageEntity source, PackageEntity target) {
        // A field-by-field copy of every PackageEntity field the builders here set; strings are
        // shared references.
        target.packageName = source.packageName;
        target.appName = source.appName;
        target.isLauncherAvailable = source.isLauncherAvailable;
        target.isSystemApp = source.isSystemApp;
        target.persistent = source.persistent;
        target.enable = source.enable;
        target.suspended = source.suspended;
        target.versionName = source.versionName;
        target.versionCode = source.versionCode;
        target.iconUrl = source.iconUrl;
        target.apkInstallPath = source.apkInstallPath;
        target.firstInstallTime = source.firstInstallTime;
        target.lastUpdateTime = source.lastUpdateTime;
    }

    private static void respondOnce(AsyncHttpServerResponse response, AtomicBoolean responded, String msg) {
        // compareAndSet gives exactly one winner among the timeout, callback and catch paths;
        // later calls return without sending.
        if (!responded.compareAndSet(false, true)) {
            return;
        }
        sendFailResponse(response, msg);
    }

    private static void respondOnceSuccess(AsyncHttpServerResponse response, AtomicBoolean responded, Object data) {
        if (!responded.compareAndSet(false, true)) {
            return;
        }
        sendSuccessResponse(response, data);
    }

    private static void scheduleStorageTimeout(final Runnable timeoutTask) {
        // The returned ScheduledFuture is dropped, so the task cannot be cancelled; exceptions are
        // logged here, since nobody reads that future.
        storageTimeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    timeoutTask.run();
                } catch (Exception e) {
                    LogUtils.logTagged(TAG, "storage timeout error:" + e.getMessage());
                }
            }
        }, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private static int compareAppNames(String left, String right) {
        // Case-insensitive comparison with nulls treated as "", so a null name sorts before any
        // non-empty name.
        return orEmpty(left).compareToIgnoreCase(orEmpty(right));
    }

    private static void logError(String operation, String packageName, Exception e) {
        // A single log format for every lookup failure, with null package and message shown as
        // empty.
        LogUtils.logTagged(TAG, operation + " error, packageName:" + orEmpty(packageName)
                + ", error:" + orEmpty(e == null ? "" : e.getMessage()));
    }

    private static String describeFailure(ShellUtil.CommandResult result) {
        if (result == null || result.exitCode == 0) {
            return "";
        }
        // stdout and stderr are joined directly, then tabs, newlines and runs of spaces collapse
        // to single spaces.
        String msg = orEmpty(result.responseMsg) + orEmpty(result.errorMsg);
        msg = msg.replace('\n', ' ').replace('\t', ' ').replaceAll("\\s+", " ").trim();
        if (msg.isEmpty()) {
            return "";
        }
        // Cuts at the first " at " to drop stack-trace text: "Error: denied at
        // com.x.Foo(Foo.java)" becomes "Error: denied". An ordinary " at " in the message is cut
        // the same way.
        int locationIndex = msg.indexOf(" at ");
        if (locationIndex > 0) {
            msg = msg.substring(0, locationIndex).trim();
        }
        return msg;
    }

    private static String androidVersionName(int sdk) {
        // Maps API levels 21 to 36 to release names, for example 32 to "12L" and 27 to "8.1"; any
        // other level gives "Unknown".
        if (sdk == 36) {
            return "16";
        }
        if (sdk == 35) {
            return "15";
        }
        if (sdk == 34) {
            return VERSION_14;
        }
        if (sdk == 33) {
            return VERSION_13;
        }
        if (sdk == 32) {
            return VERSION_12L;
        }
        if (sdk == 31) {
            return VERSION_12;
        }
        if (sdk == 30) {
            return VERSION_11;
        }
        if (sdk == 29) {
            return VERSION_10;
        }
        if (sdk == 28) {
            return VERSION_9;
        }
        if (sdk == 27){
            return VERSION_8_1;
        }
        if (sdk == 26) {
            return "8.0";
        }
        if (sdk == 25) {
            return "7.1";
        }
        if (sdk == 24) {
            return "7.0";
        }
        if (sdk == 23) {
            return "6.0";
        }
        if (sdk == 22) {
            return "5.1";
        }
        if (sdk == 21) {
            return "5.0";
        }
        return "Unknown";
    }

    private static void sendSuccessResponse(AsyncHttpServerResponse response, Object data) {
        try {
            // Every success uses status 200 with the data wrapped by Response.success.
            response.code(200);
            response.send(gson.toJson(Response.success(data)));
        } catch (Exception e) {
            LogUtils.logTagged(TAG, "sendSuccessResponse error:" + e.getMessage());
        }
    }

    private static void sendFailResponse(AsyncHttpServerResponse response, String errorMsg) {
        try {
            // Every failure, including invalid input, uses status 501, with the message built by
            // buildFailJson.
            response.code(501);
            response.send(buildFailJson(errorMsg));
        } catch (Exception e) {
            LogUtils.logTagged(TAG, "sendFailResponse error:" + e.getMessage());
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String buildFailJson(String errorMsg) {
        String safeMsg = orEmpty(errorMsg);
        // The code is the string "501" and the message is passed for both text arguments; a null
        // message becomes "".
        return gson.toJson(new Response(String.valueOf(501), safeMsg, safeMsg));
    }

    private static boolean isReceiverLine(String line) {
        // Case-insensitive, so both a plain receivers header and a receiver resolver table header
        // turn receiver mode on.
        return orEmpty(line).toLowerCase().contains("receiver");
    }

    private static boolean isReceiverAndResolver(String line) {
        String value = orEmpty(line).trim().toLowerCase();
        // Only a header naming both receiver and resolver switches sectionHasAction to the
        // per-action table logic.
        return value.contains("receiver")
                && value.contains("resolver");
    }

    private static boolean isSectionHeader(String line) {
        String value = orEmpty(line).trim();
        // Lines ending in ':' count as headers, except action lines starting with
        // "android.intent.", which are handled as resolver entries instead.
        return value.endsWith(":") && !value.startsWith("android.intent.");
    }

    private static boolean isIntentSectionHeader(String line) {
        String value = orEmpty(line).trim();
        return value.startsWith("android.intent.") && value.endsWith(":");
    }

    private static boolean isSectionStart(String line) {
        String value = orEmpty(line).trim().toLowerCase();
        // Headers that end a receiver part; the "user " prefix also ends it at per-user state
        // lines.
        return value.startsWith("activities:")
                || value.startsWith("activity resolver")
                || value.startsWith("services:")
                || value.startsWith("service resolver")
                || value.startsWith("providers:")
                || value.startsWith("provider resolver")
                || value.startsWith("queries")
                || value.startsWith("permissions:")
                || value.startsWith("requested permissions:")
                || value.startsWith("install permissions:")
                || value.startsWith("runtime permissions:")
                || value.startsWith("user ")
                || value.startsWith("pkgflags")
                || value.startsWith("declared permissions:");
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the throwable leaves unchanged;
        // the RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Chooses between the autostart and running variants of the command lists and state readers in
     * setBackgroundState.
     */
    private enum BackgroundType {
        AUTOSTART,
        RUNNING
    }

}
