/*
 * Serves files on the device over HTTP by registering routes on the given AsyncHttpServer for
 * listing, opening, downloading, deleting and renaming paths, and for returning PNG preview
 * images. Every handler reads its target from the query parameter "path", URL-decodes it, and
 * answers with a Gson-serialized Response or an error with code 501. Preview images are cached as
 * PNGs under /sdcard and reused while the source path and modification time stay the same. APK
 * icons are found by a chain of fallbacks: the archive's binary manifest, a copy in
 * /data/local/tmp, the PackageManager archive parser, the hidden PackageParser, then
 * ApplicationInfo.loadIcon.
 */
package com.teltelix.adbserverlibs.features;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.local.FileListCallback;
import com.teltelix.adbserverlibs.local.LocalFileEntity;
import com.teltelix.adbserverlibs.local.LocalFileService;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.FileUtils;
import com.teltelix.adbserverlibs.utils.ContextProvider;
import com.teltelix.adbserverlibs.utils.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;

public abstract class FileApi {

    /**
     * Must be called once per server; the single Gson and LocalFileService created here are
     * captured by every handler and shared across all requests.
     */
    public static void registerRoutes(final AsyncHttpServer server) {
        Gson gson = new Gson();
        final LocalFileService fileService = LocalFileService.create(ContextProvider.ContextResolver.getContext());

        CommonApi.registerGet(server, "/api/file/files", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) throws UnsupportedEncodingException {
                Multimap params = request.getQuery();
                String path = params.getString("path");
                // URLDecoder turns "%2B" into "+" and "+" into a space, so a query value "a%2Bb+c"
                // becomes the path "a+b c"; a missing parameter gives null, and decode then
                // throws, so the exception leaves handle.
                path = URLDecoder.decode(path, "UTF-8");
                final LocalFileEntity entity = new LocalFileEntity(path , 1);

                // The reply is written from the callback, so the response is completed whenever
                // listFiles delivers its list, not when handle returns.
                fileService.listFiles(entity, new FileListCallback() {
                    @Override
                    public void onFiles(List files) {
                        response.send(gson.toJson(Response.success(files)));
                        response.code(200);
                    }
                });
            }
        });

        CommonApi.registerPost(server, "/api/file/openOnDevice", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws UnsupportedEncodingException, JSONException {
                Multimap params = request.getQuery();
                String path = params.getString("path");
                path = URLDecoder.decode(path, "UTF-8");

                // APK paths are refused here with 501 before anything is launched on the device;
                // the check ignores case, so "App.APK" is refused too.
                if (path.toLowerCase().endsWith(".apk")) {
                    response.code(501);
                    response.send(Response.fails("501",""));

                    return;
                }

                LocalFileEntity entity = new LocalFileEntity(path , 1);
                DeviceLauncher.FileLauncher.open(ContextProvider.ContextResolver.getContext(), entity);

                Gson gson = new Gson();
                response.send(gson.toJson(Response.success("")));
                response.code(200);
            }
        });

        CommonApi.registerPost(server, "/api/file/openOnFileExplorer", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws UnsupportedEncodingException {
                System.out.println("open on the file explorer");
                Multimap params = request.getQuery();
                String path = params.getString("path");
                path = URLDecoder.decode(path, "UTF-8");
                // The reply is success whatever the launcher does, since nothing is returned from
                // open to check.
                FileExplorer.ExplorerLauncher.open(path);

                Gson gson = new Gson();
                response.send(gson.toJson(Response.success("")));
                response.code(200);
            }
        });

        CommonApi.registerGet(server, "/api/file/openOnLocal/.*", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) throws UnsupportedEncodingException, JSONException {
                Multimap params = request.getQuery();
                String path = params.getString("path");
                path = URLDecoder.decode(path, "UTF-8");

                // APK files are not served for download; the same case-insensitive suffix check as
                // openOnDevice.
                if (path.toLowerCase().endsWith(".apk")) {
                    response.code(501);
                    response.send(Response.fails("501",""));
                    return;
                }

                File file = new File(path);
                // A path that does not exist gets 501 instead of an empty file.
                if(file.exists()) {
                    response.sendFile(file);
                } else {
                    response.code(501);
                    response.send(Response.fails("501",""));
                }
            }
        });

        CommonApi.registerGet(server, "/api/file/thumbnail/.*", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) throws UnsupportedEncodingException, JSONException {
                Multimap params = request.getQuery();
                String path = params.getString("path");
                path = URLDecoder.decode(path, "UTF-8");

                if (path.toLowerCase().endsWith(".apk")) {
                    response.code(501);
                    response.send(Response.fails("501",""));
                    return;
                }

                File file = new File(path);
                // Directories and missing paths get 501 before any frame extraction is attempted.
                if(!file.exists() || !file.isFile()) {
                    response.code(501);
                    response.send(Response.fails("501",""));
                    return;
                }

                // The cache name combines the path hash and the modification time, so a changed
                // file yields a new name and is re-extracted; for a hash of -123 and lastModified
                // 5000 the name is thumb_123_5000.png. Math.abs(Integer.MIN_VALUE) stays negative,
                // which only adds a minus sign to the name.
                String cachePath = "/sdcard/.DroidKitCache/thumb_" + Math.abs(path.hashCode()) + "_" + file.lastModified()
                        + ".png";
                File cacheFile = new File(cachePath);
                if(!cacheFile.exists()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    Bitmap bitmap = null;
                    try {
                        retriever.setDataSource(path);
                        // Takes the sync frame nearest time 0; sources with no video frame give
                        // null or throw, and in both cases no cache file is written, so the
                        // request falls through to 501.
                        bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if(bitmap != null) {
                            FileUtils.saveBitmap(cachePath, bitmap);
                        }
                    } catch (Exception e) {
                        // no frame could be extracted; answered with the error response below
                    } finally {
                        // The retriever is released and the bitmap recycled only after the PNG has
                        // been saved, so the pixel memory is freed whether extraction succeeded or
                        // failed.
                        try { retriever.release(); } catch (Exception ignore) {}
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }

                // Existence is checked again because extraction or saving may have produced
                // nothing.
                if(cacheFile.exists()) {
                    response.sendFile(cacheFile);
                } else {
                    response.code(501);
                    response.send(Response.fails("501",""));
                }
            }
        });

        CommonApi.registerGet(server, "/api/file/apkIcon/.*", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) throws UnsupportedEncodingException, JSONException {
                Multimap params = request.getQuery();
                String path = params.getString("path");
                path = URLDecoder.decode(path, "UTF-8");

                File file = new File(path);
                // No APK check is made here; loadApkIcon rejects other paths. For a missing file
                // lastModified is 0, giving a name like apk_icon_123_0.png that is only written if
                // an icon is found.
                String cachePath = "/sdcard/.DroidKitCache/apk_icon_" + Math.abs(path.hashCode()) + "_" + file.lastModified()
                        + ".png";
                File cacheFile = new File(cachePath);
                if(!cacheFile.exists()) {
                    Bitmap bitmap = loadApkIcon(path);
                    if(bitmap != null) {
                        FileUtils.saveBitmap(cachePath, bitmap);
                    }
                }

                // As with thumbnails, only a cache file that really exists is sent; otherwise 501.
                if(cacheFile.exists()) {
                    response.sendFile(cacheFile);
                } else {
                    response.code(501);
                    response.send(Response.fails("501",""));
                }
            }
        });

        CommonApi.registerPost(server, "/api/file/delete", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws UnsupportedEncodingException, JSONException {
                Multimap params = request.getQuery();
                String path = params.getString("path");
                path = URLDecoder.decode(path, "UTF-8");

                // A false result from deleteRecursively maps to 501; the response carries no
                // detail about which entry failed.
                if(FileUtils.deleteRecursively(path)) {
                    response.send(new Gson().toJson(Response.success("")));
                    response.code(200);
                } else {
                    response.code(501);
                    response.send(Response.fails("501",""));
                }
            }
        });

        CommonApi.registerPost(server, "/api/file/rename", new CommonApi.RequestHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws UnsupportedEncodingException, JSONException {
                Multimap params = request.getQuery();
                String path = params.getString("path");
                path = URLDecoder.decode(path, "UTF-8");
                // newName is decoded separately with the same rules as path and handed to
                // FileUtils.renameFile together with the original path.
                String newName = params.getString("newName");
                newName = URLDecoder.decode(newName, "UTF-8");

                if(FileUtils.renameFile(path, newName)) {
                    response.send(new Gson().toJson(Response.success("")));
                    response.code(200);
                } else {
                    response.code(501);
                    response.send(Response.fails("501",""));
                }
            }
        });
    }

    /**
     * Turns the drawable into a Bitmap for saving; null in gives null out, so callers can pass an
     * unresolved icon straight through.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if(drawable == null) {
            return null;
        }

        if(drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is returned as is; the callers here only save it and
            // never recycle it.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables are drawn onto an ARGB canvas of at least 144 pixels a side: a vector
        // with intrinsic size -1 gives 144x144, a 96x96 icon becomes 144x144 and a 192x108 one
        // becomes 192x144, the drawable being stretched to the canvas bounds.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 144), Math.max(drawable.getIntrinsicHeight(), 144), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns the APK's icon as a Bitmap, or null when the path is not an existing .apk file or
     * every lookup fails.
     */
    private static Bitmap loadApkIcon(String path) {
        File sourceFile = new File(path);
        // The .apk suffix check ignores case, matching the checks in the route handlers.
        if(!sourceFile.exists() || !sourceFile.isFile() || !path.toLowerCase().endsWith(".apk")) {
            LogUtils.logTagged("FilesApi", "loadApkIcon invalid path:" + path
                    + ", exists:" + sourceFile.exists()
                    + ", file:" + sourceFile.isFile());
            return null;
        }

        File parseFile = sourceFile;
        // only a temporary copy made for parsing is deleted afterwards
        File workingFile = null;
        try {
            PackageManager pm = ContextProvider.ContextResolver.getContext().getPackageManager();
            String parsePath = path;
            // The cheapest route is tried first: reading the icon id from the manifest of the
            // original file.
            Drawable drawable = loadManifestIcon(parsePath);
            if (drawable == null) {
                // If that fails, a copy is tried; copyApkForParser returns the source itself when
                // no copy is made, and then the retry is skipped because it would read the same
                // file again.
                parseFile = copyApkForParser(sourceFile);
                parsePath = parseFile.getPath();
                if (!parsePath.equals(path)) {
                    // workingFile is set only for a real copy, so the finally block can never
                    // delete the user's original APK.
                    workingFile = parseFile;
                    drawable = loadManifestIcon(parsePath);
                }
            }

            if (drawable != null) {
                return drawableToBitmap(drawable);
            }

            // When the manifest route gave no icon, parsing continues against parsePath, which is
            // the copy if one was made.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(parsePath, 0);
            ApplicationInfo applicationInfo = packageInfo == null ? null : packageInfo.applicationInfo;
            if (applicationInfo == null) {
                // The hidden PackageParser is tried only when PackageManager returns no package
                // info.
                applicationInfo = parseApplicationInfo(parseFile);
            }
            if (applicationInfo == null) {
                LogUtils.logTagged("FilesApi", "parse archive applicationInfo failed:" + path);
                return null;
            }

            // An archive's ApplicationInfo has no install location, so both directories are
            // pointed at the archive for loadIcon to read its resources.
            applicationInfo.sourceDir = parsePath;
            applicationInfo.publicSourceDir = parsePath;
            drawable = loadArchiveIcon(parsePath, applicationInfo);
            if (drawable == null) {
                LogUtils.logTagged("FilesApi", "archive resource icon failed:" + path
                        + ", icon:" + applicationInfo.icon);
                // loadIcon is the last fallback, used only after building archive Resources
                // directly gave nothing.
                drawable = applicationInfo.loadIcon(pm);
            }
            if (drawable == null) {
                LogUtils.logTagged("FilesApi", "loadIcon failed:" + path
                        + ", icon:" + applicationInfo.icon);
            }
            return drawableToBitmap(drawable);
        } catch (Exception e) {
            LogUtils.logTagged("FilesApi", "loadApkIcon error:" + path
                    + ", " + e.getClass().getName() + ":" + e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early null returns and exceptions, so a temporary
            // copy is removed once parsing ends.
            deleteApkParseTemp(workingFile);
        }
    }

    /**
     * Deletes a parser copy; anything that isIsApkParseTemp does not recognise, including null, is
     * left alone, and failures are only logged.
     */
    private static void deleteApkParseTemp(File file) {
        if (!isApkParseTemp(file)) {
            return;
        }
        try {
            if (file.exists() && !file.delete()) {
                LogUtils.logTagged("FilesApi", "delete apk parser temp failed:" + file.getPath());
            }
        } catch (Exception e) {
            LogUtils.logTagged("FilesApi", "delete apk parser temp error:" + file.getPath()
                    + ", " + e.getClass().getName() + ":" + e.getMessage());
        }
    }

    /**
     * Recognises only files named by copyApkForParser: directly in /data/local/tmp, with its
     * prefix and an .apk suffix, e.g. /data/local/tmp/droidkit_apk_parse_1_2_3_4_5.apk; a file in
     * a subfolder of that directory is rejected.
     */
    private static boolean isApkParseTemp(File file) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        String dir = parent == null ? "" : parent.getPath();
        String name = file.getName();
        return "/data/local/tmp".equals(dir)
                && name.startsWith("droidkit_apk_parse_")
                && name.endsWith(".apk");
    }

    /**
     * Loads the icon from the archive's own resources using the id in ApplicationInfo, returning
     * null when there is no id or the archive cannot be mounted.
     */
    private static Drawable loadArchiveIcon(String path, ApplicationInfo info) {
        int iconResId = info.icon;
        // On API 25 and later, roundIcon is read by reflection as a fallback when icon is 0; a
        // failed lookup leaves the id at 0.
        if(iconResId == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                iconResId = (int) ApplicationInfo.class.getField("roundIcon").get(info);
            } catch (Exception ignored) {
            }
        }
        if(iconResId == 0) {
            return null;
        }

        try {
            // AssetManager's no-argument constructor and addAssetPath are hidden APIs, hence
            // reflection; a cookie of 0 means the archive could not be added.
            AssetManager assetManager = AssetManager.class.getDeclaredConstructor().newInstance();
            int cookie = (int) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, path);
            if(cookie == 0) {
                return null;
            }

            Context context = ContextProvider.ContextResolver.getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Device display metrics and configuration are reused so resource qualifiers resolve
            // as they would for an installed app.
            Resources resources = new Resources(assetManager, metrics, context.getResources().getConfiguration());

            return loadDrawableForDensities(resources, iconResId);
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the application icon resource id straight from the archive's binary manifest.
    private static Drawable loadManifestIcon(String path) {
        // Kept outside the try so the finally block can close it on every path.
        XmlResourceParser parser = null;
        try {
            AssetManager assetManager = AssetManager.class.getDeclaredConstructor().newInstance();
            int cookie = (int) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, path);
            if(cookie == 0) {
                return null;
            }

            parser = assetManager.openXmlResourceParser(cookie, "AndroidManifest.xml");
            int iconResId = 0;
            int event;
            // Scanning stops at the first application start tag; a manifest without one leaves the
            // id at 0 and yields null.
            while((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if(event == XmlResourceParser.START_TAG && "application".equals(parser.getName())) {
                    // getAttributeResourceValue returns the given default 0 when the attribute is
                    // absent or not a resource reference, which triggers the roundIcon attempt.
                    iconResId = parser.getAttributeResourceValue(
                            "http://schemas.android.com/apk/res/android", "icon", 0);
                    if(iconResId == 0) {
                        iconResId = parser.getAttributeResourceValue(
                                "http://schemas.android.com/apk/res/android", "roundIcon", 0);
                    }
                    break;
                }
            }
            if(iconResId == 0) {
                return null;
            }

            Context context = ContextProvider.ContextResolver.getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Resources resources = new Resources(assetManager, metrics, context.getResources().getConfiguration());
            // The AssetManager built here from the original or copied file backs the Resources
            // used to load the drawable.
            return loadDrawableForDensities(resources, iconResId);
        } catch (Exception e) {
            LogUtils.logTagged("FilesApi", "manifest icon parse failed:" + path
                    + ", " + e.getClass().getName() + ":" + e.getMessage());
            return null;
        } finally {
            if(parser != null) {
                parser.close();
            }
        }
    }

    /**
     * Returns the first drawable found, trying the highest density first so the largest available
     * icon is preferred.
     */
    private static Drawable loadDrawableForDensities(Resources resources, int iconResId) {
        if(iconResId == 0) {
            return null;
        }

        int[] densities = new int[]{
                DisplayMetrics.DENSITY_XXXHIGH,
                DisplayMetrics.DENSITY_XXHIGH,
                DisplayMetrics.DENSITY_XHIGH,
                DisplayMetrics.DENSITY_HIGH,
                DisplayMetrics.DENSITY_DEFAULT,
                DisplayMetrics.DENSITY_DEFAULT
        };
        // A NotFoundException for one density is swallowed and the next density is tried.
        for(int density : densities) {
            try {
                Drawable drawable = resources.getDrawableForDensity(iconResId, density, null);
                if(drawable != null) {
                    return drawable;
                }
            } catch (Resources.NotFoundException ignored) {
            }
        }
        try {
            // The plain lookup at the device's own density is the last attempt; any failure there
            // becomes null.
            return resources.getDrawable(iconResId, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the hidden PackageParser through reflection, with flags 0, to get the ApplicationInfo
     * of an archive PackageManager could not read.
     */
    private static ApplicationInfo parseApplicationInfo(File file) {
        try {
            Class<?> parserClass = Class.forName("android.content.pm.PackageParser");
            Object parser = parserClass.getDeclaredConstructor().newInstance();
            Method parsePackage = parserClass.getDeclaredMethod("parsePackage", File.class, int.class);
            Object pkg = parsePackage.invoke(parser, file, 0);
            if(pkg == null) {
                return null;
            }
            Object appInfo = pkg.getClass().getField("applicationInfo").get(pkg);
            // A field value of any other type is treated as no result.
            return appInfo instanceof ApplicationInfo ? (ApplicationInfo) appInfo : null;
        } catch (Exception e) {
            // Errors thrown inside parsePackage arrive wrapped by reflection, so the underlying
            // cause is added to the log line when present.
            Throwable cause = e.getCause();
            String causeText = cause == null ? "" : ", cause=" + cause.getClass().getName() + ":" + cause.getMessage();
            LogUtils.logTagged("FilesApi", "PackageParser fallback failed:" + file.getPath()
                    + ", " + e.getClass().getName() + ":" + e.getMessage() + causeText);
            return null;
        }
    }

    // Copies an APK from shared storage into /data/local/tmp so it can be parsed; falls back to the source.
    private static File copyApkForParser(File source) {
        String sourcePath = source.getPath();
        // Only paths under shared storage are copied; any other path is returned unchanged, which
        // loadApkIcon takes to mean no copy.
        if(!sourcePath.startsWith("/sdcard/") && !sourcePath.startsWith("/storage/emulated/")) {
            return source;
        }

        // The name includes path hash, length, modification time, nanoTime and thread id so that
        // concurrent requests for the same APK write to different files.
        File target = new File("/data/local/tmp/droidkit_apk_parse_"
                + Math.abs(sourcePath.hashCode()) + "_" + source.length()
                + "_" + source.lastModified()
                + "_" + System.nanoTime()
                + "_" + Thread.currentThread().getId() + ".apk");
        try {
            FileUtils.copyFile(sourcePath, target.getPath());
            // A copy counts only if its length equals the source's, so a partial copy is not
            // parsed.
            if(target.exists() && target.length() == source.length()) {
                return target;
            }
            LogUtils.logTagged("FilesApi", "copy apk for parser length mismatch:" + sourcePath);
        } catch (Exception e) {
            LogUtils.logTagged("FilesApi", "copy apk for parser failed:" + sourcePath
                    + ", " + e.getClass().getName() + ":" + e.getMessage());
        }
        // After a failed or short copy the partial file is removed and the source is returned
        // instead.
        deleteApkParseTemp(target);
        return source;
    }
}
