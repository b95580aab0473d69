/*
 * Gathers a snapshot of device facts (build properties, CPU, memory, battery, screen, storage,
 * sensors) into the DeviceInfo and BatteryInfo models. Sources are mixed: Build constants, system
 * services reached through ContextProvider.ContextResolver, and shell commands run by runCommand
 * whose text output is scraped with regexes. Battery values come from one "dumpsys battery" run
 * per call. Its "key: value" lines are pulled out by getDumpsysValue and then passed to small
 * formatters that return "N/A" when a key is missing or not numeric. Design capacity is looked up
 * separately through a chain of reflective PowerProfile and XML lookups, with -1 meaning "not
 * found".
 */
package com.teltelix.adbserverlibs.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;
import com.teltelix.adbserverlibs.model.BatteryInfo;
import com.teltelix.adbserverlibs.model.DeviceInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DeviceInfoCollector {

    /**
     * Returns the first argument that passes isValidCapacity, in order, or -1.0 if none passes;
     * for example (-1, 500, 3000) gives 3000, since 500 is not above 1000.
     */
    static double firstValidCapacity(double byPowerProfile, double byPackage, double byXml) {
        if (isValidCapacity(byPowerProfile)) {
            return byPowerProfile;
        }
        if (isValidCapacity(byPackage)) {
            return byPackage;
        }
        return isValidCapacity(byXml) ? byXml : -1.0;
    }

    /**
     * Returns the command's standard output with each line ending in "\n", then trimmed at both
     * ends. If exec, reading or waiting fails, the stack trace is printed and whatever output was
     * already read (possibly an empty string) is returned. The reader is closed and the process
     * destroyed in every case.
     */
    private static String runCommand(String command) {
        InputStreamReader isr;
        BufferedReader br = null;
        Process process = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // Run through a shell so that pipes in the command work
            process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            isr = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return stringBuilder.toString().trim();
    }
    private static String extractCpuField(String text, String key) {
        // The key is placed into the regex unescaped, so "|" in it acts as alternation; MULTILINE
        // lets ^ match at the start of each line, and group 2 captures everything after the colon
        // and any spaces around it.
        String regex = "^(" + key + ")\\s*:\\s*(.*)";
        Pattern r = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher m = r.matcher(text);
        // Only the first matching line is used, whichever alternative it matched; "N/A" if no line
        // matches.
        if (m.find()) {
            return m.group(2);
        }
        return "N/A";
    }

    public static String getCpuName() {
        String result = runCommand("cat /proc/cpuinfo");
        String cpuName = extractCpuField(result, "Hardware|model name");
        return cpuName;
    }

    private static String getCpuCoreCount() {
        String result = "";
        try {
            // Counts the lines of /proc/cpuinfo that contain "processor"; an empty result falls
            // back to the runtime's processor count.
            result = runCommand("cat /proc/cpuinfo | grep processor | wc -l");
            if (result.equals("Unknown") || result.isEmpty()) {
                result = "" + Runtime.getRuntime().availableProcessors();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "" + Runtime.getRuntime().availableProcessors();          
        }
        return result;
    }

    public static String getCpuMaxFrequency() {
        String maxFreq = "N/A";
        String cmd = "cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        String cpuFreqStr = runCommand(cmd);
        if (!cpuFreqStr.isEmpty()) {
            try {
                // The sysfs value is in kHz, and integer division truncates: "2841600" becomes
                // 2841 MHz. Empty or non-numeric output leaves "N/A".
                int freq = Integer.parseInt(cpuFreqStr) / 1000;
                maxFreq = freq + " MHz";
            } catch (NumberFormatException e) {
            }
        }
        return maxFreq;
    }

    /**
     * Picks the largest binary unit (1024-based) below which the value falls and prints up to two
     * decimals, e.g. 1536 gives "1.5KB" and 1073741824 gives "1GB".
     */
    private static String formatBytes(long bytes) {
        String size;
        DecimalFormat format = new DecimalFormat("#.##");
        if (bytes < 1024) {
            size = format.format((double) bytes) + "B";
        } else if (bytes < 1024 * 1024) {
            size = format.format((double) bytes / 1024) + "KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            size = format.format((double) bytes / (1024 * 1024)) + "MB";
        } else {
            size = format.format((double) bytes / (1024 * 1024 * 1024)) + "GB";
        }
        return size;
    }

    private static String getTotalMemory() {
        String totalMemory = "Unknown";
        try {
            ActivityManager activityManager = (ActivityManager) ContextProvider.ContextResolver.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the MemoryInfo object passed in; totalMem is then formatted, and
            // any failure gives "Unknown".
            activityManager.getMemoryInfo(memoryInfo);
            totalMemory = formatBytes(memoryInfo.totalMem);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Unknown";          
        }
        return totalMemory;      
    }

    private static String getAvailableMemory() {
        String freeMemory = "Unknown";
        try {
            ActivityManager activityManager = (ActivityManager) ContextProvider.ContextResolver.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            freeMemory = formatBytes(memoryInfo.availMem);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Unknown";          
        }
        return freeMemory;
    }

    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    private static boolean isValidCapacity(double value) {
        // Values of 1000 or less, including the -1 "not found" result of every lookup, are treated
        // as absent capacities.
        return value > 1000;
    }

    /**
     * Second stage of the capacity chain. It tries the resolver's current context first, then a
     * fixed list of package contexts. Any context that is null or identical to the caller's is
     * skipped, because that one was already tried by getBatteryCapacity.
     */
    private static double getBatteryCapacityFromSystemPackages(Context currentContext){
        Context context = ContextProvider.ContextResolver.getCurrentContext();
        if (context != null && context != currentContext){
            double capacity = getBatteryCapacityFromPowerProfile(context);
            if (isValidCapacity(capacity)){
                return capacity;
            }
        }

        String[] packages = {
                "android",
                "com.android.systemui",
                "com.android.providers.settings",
                "com.android.vending",
                "com.android.keychain"
        };

        for (String pkg : packages) {
            Context pkgContext = ContextProvider.ContextResolver.getContextForPackage(pkg);
            if (pkgContext != null && pkgContext != currentContext) {
                double capacity = getBatteryCapacityFromPowerProfile(pkgContext);
                if (isValidCapacity(capacity)) {
                    return capacity;
                }
            }
        }
        // No context produced a capacity above 1000.
        return -1;
    }

    /**
     * Tries three sources in turn and stops at the first value above 1000: PowerProfile with the
     * given context, then other contexts, then the power_profile XML resource. It returns -1 when
     * every source fails.
     */
    public static double getBatteryCapacity(Context context) {
        double byPowerProfile = getBatteryCapacityFromPowerProfile(context);
        if (isValidCapacity(byPowerProfile)) {
            return byPowerProfile;
        }
        double byPackage = getBatteryCapacityFromSystemPackages(context);
        if (isValidCapacity(byPackage)){
            return byPackage;
        }
        double byXml = getBatteryCapacityFromXml(context);
        // The first two values have already failed the check by this point, so the result is byXml
        // if it is valid, otherwise -1.0.
        return firstValidCapacity(byPowerProfile, byPackage, byXml);
    }

    private static String getBatteryPercent(String dumpsysOutput) {
        String level = getDumpsysValue(dumpsysOutput, "level");
        String scale = getDumpsysValue(dumpsysOutput, "scale");
        return calculatePercent(level, scale);
    }

    private static String getChargeType(String dumpsysOutput) {
        // The order sets priority when several sources report true: AC, then Wireless, Dock and
        // USB. "None" is returned when none of them is "true", including when the key is missing.
        if ("true".equalsIgnoreCase(getDumpsysValue(dumpsysOutput, "AC powered"))) {
            return "AC";
        }
        if ("true".equalsIgnoreCase(getDumpsysValue(dumpsysOutput, "Wireless powered"))) {
            return "Wireless";
        }
        if ("true".equalsIgnoreCase(getDumpsysValue(dumpsysOutput, "Dock powered"))) {
            return "Dock";
        }
        if ("true".equalsIgnoreCase(getDumpsysValue(dumpsysOutput, "USB powered"))) {
            return "USB";
        }
        return "None";
    }

    private static String getDumpsysValue(String dumpsysOutput, String key) {
        if (dumpsysOutput == null || dumpsysOutput.isEmpty()) {
            return "N/A";
        }
        // The key is quoted so spaces or symbols in it match literally. Leading spaces on the line
        // are allowed, and case is ignored. For example, key "level" matches the line "  level:
        // 85" and yields "85", while "Capacity level: 3" does not match because the key must come
        // first on the line.
        String regex = "^\\s*" + Pattern.quote(key) + ":\\s*(.+)$";
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(dumpsysOutput);
        if (m.find()) {
            String value = m.group(1).trim();
            // Each value found is logged, so one dumpsys parse produces one log line per key read.
            LogUtils.logTagged("BatteryInfo", key + " = " + value);
            return value;
        }
        return "N/A";
    }

    /**
     * Rounds level/scale to a whole percent, with scale defaulting to 100 when missing. For
     * example, level 45 and scale 50 give 90%. A scale of zero or less returns the raw level with
     * "%", and a non-numeric level or scale gives "N/A".
     */
    private static String calculatePercent(String level, String scale) {
        if (level.equals("N/A")) {
            return "N/A";
        }
        try {
            int levelVal = Integer.parseInt(level);
            int scaleVal = scale.equals("N/A") ? 100 : Integer.parseInt(scale);
            if (scaleVal <= 0) {
                return levelVal + "%";
            }
            int percent = (int) Math.round(levelVal * 100.0 / scaleVal);
            return percent + "%";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * Codes 1 to 5 come back as the same digit, any other integer becomes "1", and non-numeric
     * text becomes "N/A".
     */
    private static String parseBatteryStatus(String statusRaw) {
        if (statusRaw.equals("N/A")) return "N/A";
        try {
            int code = Integer.parseInt(statusRaw);
            switch (code) {
                case 1: return "1";
                case 2: return "2";
                case 3: return "3";
                case 4: return "4";
                case 5: return "5";
                default: return "1";
            }
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * Maps the numeric health codes 1 to 7 used by Android's BatteryManager to labels;
     * out-of-range integers become "Unknown" and non-numeric text becomes "N/A".
     */
    private static String parseBatteryHealth(String healthRaw) {
        if (healthRaw.equals("N/A")) return "N/A";
        try {
            int code = Integer.parseInt(healthRaw);
            switch (code) {
                case 1: return "Unknown";
                case 2: return "Good";
                case 3: return "Overheat";
                case 4: return "Dead";
                case 5: return "Over voltage";
                case 6: return "Unspecified failure";
                case 7: return "Cold";
                default: return "Unknown";
            }
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * Integers 0 to 5 come back as their trimmed digit; any other text, numeric or not, is
     * returned as given.
     */
    private static String parseCapacityLevel(String levelRaw) {
        if (levelRaw.equals("N/A")) return "N/A";
        try {
            int level = Integer.parseInt(levelRaw.trim());
            switch (level) {
                case 0:  levelRaw = "0"; break;
                case 1:  levelRaw = "1"; break;
                case 2:  levelRaw = "2"; break;
                case 3:  levelRaw = "3"; break;
                case 4:  levelRaw = "4"; break;
                case 5:  levelRaw = "5"; break;
                default: break;
            }
            return levelRaw;
        } catch (NumberFormatException e) {
            return levelRaw;
        }
    }

    static String formatCapacity(double capacity) {
        if (isValidCapacity(capacity)){
            // Double concatenation keeps the decimal part, so 4000 prints as "4000.0mAh".
            return capacity + "mAh";
        }
        return "N/A";
    }

    private static String formatVoltage(String voltageRaw) {
        if (voltageRaw.equals("N/A")) return "N/A";
        return voltageRaw + " mV";
    }

    private static String formatTemperature(String tempRaw) {
        if (tempRaw.equals("N/A")) return "N/A";
        try {
            float temp = Float.parseFloat(tempRaw);
            // dumpsys reports temperature in tenths of a degree: "315" becomes "31.5 °C".
            temp = temp / 10.0f;
            return temp + " °C";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    private static String formatMaxChargingCurrent(String currentRaw) {
        if (currentRaw.equals("N/A")) return "N/A";
        try {
            long microAmp = Long.parseLong(currentRaw.trim());
            // Microamps to milliamps with truncation: "500000" gives "500 mA".
            long milliAmp = microAmp / 1_000;
            return milliAmp + " mA";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    private static String formatMaxChargingVoltage(String voltageRaw) {
        if (voltageRaw.equals("N/A")) return "N/A";
        try {
            long microVolt = Long.parseLong(voltageRaw.trim());
            DecimalFormat df = new DecimalFormat("#.##");
            // Microvolts to volts with up to two decimals: "5000000" gives "5 V" and "9123456"
            // gives "9.12 V".
            double volt = microVolt / 1_000_000.0;
            return df.format(volt) + " V";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * Prefers an estimate from design capacity times the level ratio. For example, 4000 mAh at
     * level 50 of scale 100 gives 2000 mAh. If the capacity is not above 1000 or the ratio is
     * unusable, it falls back to dumpsys's own counter in µAh.
     */
    static String getChargeCounter(double batteryCapacityMah, String levelStr, String scaleStr, String chargeMicroStr) {
        double ratio = getBatteryLevelRatio(levelStr, scaleStr);
        if (isValidCapacity(batteryCapacityMah) && ratio >= 0) {
            long chargeMah = Math.round(batteryCapacityMah * ratio);
            return chargeMah + " mAh";
        }
        return parseChargeCounter(chargeMicroStr);
    }

    private static double parseDoubleSafe(String value) {
        if (value == null) return -1;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns level/scale in [0, 1], with scale defaulting to 100. It returns -1 for a missing or
     * non-numeric level, a scale of zero or less, or a level outside 0..scale.
     */
    private static double getBatteryLevelRatio(String level, String scale) {
        if (level != null && !level.equals("N/A")) {
            try {
                double levelVal = Double.parseDouble(level.trim());
                double scaleVal = (scale != null && !scale.equals("N/A")) ? Double.parseDouble(scale.trim()) : 100.0;
                if (levelVal < 0 || scaleVal <= 0 || levelVal > scaleVal) return -1;
                return levelVal / scaleVal;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Third stage of the capacity chain. It walks the parse events of the power_profile XML
     * resource until the first <item name="battery.capacity"> and parses its text. An unparsable
     * value returns -1 through parseDoubleSafe.
     */
    private static double getBatteryCapacityFromXml(Context context) {
        if (context == null) return -1;
        XmlResourceParser parser = null;
        try {
            int xmlResId = getPowerProfileResId(context);
            if (xmlResId == 0) {
                return -1;
            }
            parser = context.getResources().getXml(xmlResId);
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    if ("battery.capacity".equals(name)) {
                        return parseDoubleSafe(parser.nextText());
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on the early return from inside the loop too, so the parser is closed on every
            // path.
            if (parser != null) {
                parser.close();
            }
        }
        return -1;
    }

    private static int getPowerProfileResId(Context context) {
        try {
            // Reads the resource id reflectively from the framework's internal R class; any
            // failure falls through to a name lookup.
            Field f = Class.forName("com.android.internal.R$xml").getField("power_profile");
            return f.getInt(null);
        } catch (Exception e) {
            // ignore
        }

        // getIdentifier returns 0 when no such resource exists, which the XML reader treats as
        // "not found".
        return context.getResources().getIdentifier("power_profile", "xml", "android");
    }

    private static String parseChargeCounter(String chargeMicroStr) {
        if (chargeMicroStr.equals("N/A")) return "N/A";
        try {
            long microAmpHours = Long.parseLong(chargeMicroStr.trim());
            // dumpsys reports the charge counter in µAh; integer division truncates, so "2500999"
            // gives "2500 mAh".
            long milliAmpHours = microAmpHours / 1000L;
            return milliAmpHours + " mAh";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * First stage of the capacity chain. It builds the internal PowerProfile class for the context
     * through reflection and asks it for "battery.capacity". Any reflection or invocation failure
     * prints a trace and returns -1.
     */
    private static double getBatteryCapacityFromPowerProfile(Context context) {
        try {
            Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(context);
            Method getAveragePowerMethod = powerProfileClass.getMethod("getAveragePower", String.class);
            double capacity = (double) getAveragePowerMethod.invoke(powerProfile, "battery.capacity");
            return capacity;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static BatteryInfo getBatteryInfo(Context context) {
        BatteryInfo info = new BatteryInfo();
        // One dumpsys run serves every field below, and level and scale are read once and reused
        // for the percent, the charge counter and batteryScale.
        String dumpsysOutput = runCommand("dumpsys battery");
        // The capacity lookup starts from ContextResolver's context rather than from the context
        // argument.
        double designCapacity = getBatteryCapacity(ContextProvider.ContextResolver.getContext());
        String level = getDumpsysValue(dumpsysOutput, "level");
        String scale = getDumpsysValue(dumpsysOutput, "scale");

        info.totalBattery = formatCapacity(designCapacity);
        info.currentBatteryPercent = calculatePercent(level, scale);
        info.batteryStatus = parseBatteryStatus(getDumpsysValue(dumpsysOutput, "status"));
        info.batteryTemperature = formatTemperature(getDumpsysValue(dumpsysOutput, "temperature"));
        info.batteryVoltage = formatVoltage(getDumpsysValue(dumpsysOutput, "voltage"));
        info.batteryHealth = parseBatteryHealth(getDumpsysValue(dumpsysOutput, "health"));
        info.chargeType = getChargeType(dumpsysOutput);
        info.chargeCounter = getChargeCounter(designCapacity, level, scale, getDumpsysValue(dumpsysOutput, "Charge counter"));
        info.maxChargingCurrent = formatMaxChargingCurrent(getDumpsysValue(dumpsysOutput, "Max charging current"));
        info.maxChargingVoltage = formatMaxChargingVoltage(getDumpsysValue(dumpsysOutput, "Max charging voltage"));
        info.batteryTechnology = getDumpsysValue(dumpsysOutput, "technology");
        info.batteryScale = scale;
        info.chargingState = getDumpsysValue(dumpsysOutput, "Charging state");
        info.capacityLevel = parseCapacityLevel(getDumpsysValue(dumpsysOutput, "Capacity level"));
        return info;
    }

    /**
     * Returns {width, height, dpi} in that order, each "N/A" when its line is not found. Only the
     * "Physical" lines of "wm size" and "wm density" are matched, so any override values printed
     * by those commands are ignored.
     */
    private static String[] getScreenMetrics() {
        String width = "N/A", height = "N/A", dpi = "N/A";
        String sizeOutput = runCommand("wm size");
        if (sizeOutput != null && !sizeOutput.isEmpty()) {
            Pattern p = Pattern.compile("Physical size:\\s*(\\d+)x(\\d+)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(sizeOutput);
            if (m.find()) {
                width = m.group(1).trim();
                height = m.group(2).trim();
            }
        }
        String densityOutput = runCommand("wm density");
        if (densityOutput != null && !densityOutput.isEmpty()) {
            Pattern p = Pattern.compile("Physical density:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(densityOutput);
            if (m.find()) {
                dpi = m.group(1).trim();
            }
        }
        return new String[]{width, height, dpi};
    }

    private static String getSensorNames() {
        try {
            Context context = ContextProvider.ContextResolver.getContext();
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            StringBuilder sb = new StringBuilder();
            for (Sensor sensor : sensors) {
                sb.append(sensor.getName()).append(", ");
            }
            String result = sb.toString();
            // Removes the trailing ", " left by the loop, so an empty sensor list yields "".
            if (result.length() > 2) {
                result = result.substring(0, result.length() - 2);
            }
            return result.isEmpty() ? "" : result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Unknown";
        }
    }

    private static void fillStorageInfo(DeviceInfo info) {
        try {
            // Measures the data partition. "Free" counts blocks available to apps, and "used" is
            // total minus that. For example, 64 GB total with 16 GB available gives 48 GB used and
            // "75%".
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = statFs.getBlockSizeLong();
            long totalBlocks = statFs.getBlockCountLong();
            long availBlocks = statFs.getAvailableBlocksLong();
            long totalBytes = totalBlocks * blockSize;
            long freeBytes = availBlocks * blockSize;
            long usedBytes = totalBytes - freeBytes;

            info.storageTotal = formatBytes(totalBytes);
            info.storageFree = formatBytes(freeBytes);
            info.storageUsed = formatBytes(usedBytes);
            info.storageUsedPercent = new DecimalFormat("#.#").format((double) usedBytes / totalBytes * 100.0) + "%";
        } catch (Exception ex) {
            ex.printStackTrace();
            info.storageTotal = "Unknown";
            info.storageFree = "Unknown";
            info.storageUsed = "Unknown";
            info.storageUsedPercent = "Unknown";
        }
    }

    public static DeviceInfo getDeviceInfo(Context context) {       
        Gson gson = new Gson();
        DeviceInfo info = new DeviceInfo();

        // Build info
        info.id = Build.ID;
        info.product = Build.PRODUCT;
        info.model = Build.MODEL;
        info.brand = Build.BRAND;
        info.device = Build.DEVICE;
        info.board = Build.BOARD;
        info.manufacturer = Build.MANUFACTURER;

        // Gson serializes the ABI array into a JSON array string, such as
        // ["arm64-v8a","armeabi-v7a"].
        info.abi = gson.toJson(getSupportedAbis());
        info.hardware = Build.HARDWARE;

        info.androidVersion = Build.VERSION.RELEASE;
        info.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        info.codename = Build.VERSION.CODENAME;
        info.incremental = Build.VERSION.INCREMENTAL;
        info.release = Build.VERSION.RELEASE;

        // CPU info
        info.cpuName = getCpuName();
        info.cpuNum = getCpuCoreCount();
        info.cpuFreq = getCpuMaxFrequency();

        // Memory info
        info.totalMemory = getTotalMemory();
        info.availableMemory = getAvailableMemory();

        // Battery info
        String dumpsysBatteryOutput = runCommand("dumpsys battery");
        double batteryCapacity = getBatteryCapacity(ContextProvider.ContextResolver.getContext());
        info.totalBattery = formatCapacity(batteryCapacity);
        info.currentBatteryPercent = getBatteryPercent(dumpsysBatteryOutput);
        info.batteryStatus = parseBatteryStatus(getDumpsysValue(dumpsysBatteryOutput, "status"));
        info.batteryTemperature = formatTemperature(getDumpsysValue(dumpsysBatteryOutput, "temperature"));
        info.batteryVoltage = formatVoltage(getDumpsysValue(dumpsysBatteryOutput, "voltage"));
        info.batteryHealth = parseBatteryHealth(getDumpsysValue(dumpsysBatteryOutput, "health"));

        // Screen info
        String[] screenVals = getScreenMetrics();
        // The indices follow the {width, height, dpi} order returned by getScreenMetrics.
        info.screenWidth = screenVals[0];
        info.screenHeight = screenVals[1];
        info.screenDpi = screenVals[2];

        // Storage info
        fillStorageInfo(info);

        // Sensors info
        info.sensors = getSensorNames();
        return info;
    }
}
