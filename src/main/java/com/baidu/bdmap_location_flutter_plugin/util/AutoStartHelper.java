/*
 * Static helpers that classify the device by manufacturer and brand and open a matching settings
 * or security screen. openAutoStartSettings picks a branch per brand. The brand helpers launch a
 * vendor package through launchPackage, which falls back to this app's details page in Settings
 * when launching throws. openAppDetailsSettings is that last fallback, and it returns false only
 * if even that page cannot be opened. getRomBrand applies the same classification to return a
 * brand label, and both methods use getEmuiApiLevel to recognise EMUI devices by a system
 * property. isServiceRunning separately checks the running-services list for a class name.
 */
package com.baidu.bdmap_location_flutter_plugin.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.List;

public class AutoStartHelper {

    /**
     * 检测应用是否后台运行，即检测指定 service 服务是否灭活
     * @param service 特定服务
     */
    public static boolean isServiceRunning(Context context, final String service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList;

        if (manager != null) {
            // Integer.MAX_VALUE asks for every entry. Matching compares fully qualified class
            // names, so callers must pass the full name, for example LocationService's package
            // plus class.
            serviceList = manager.getRunningServices(Integer.MAX_VALUE);

            // An empty list means no match, so false.
            if (serviceList.size() <= 0)
                return false;

            for (ActivityManager.RunningServiceInfo info : serviceList) {
                if (info.service.getClassName().equals(service)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 一键跳转到自启动管理页面
     */
    public static boolean openAutoStartSettings(Context context) {
        String manufacturer = Build.MANUFACTURER;
        // The brand is lower-cased, but the manufacturer is compared case-sensitively against
        // "Xiaomi".
        String brand = Build.BRAND.toLowerCase();

        if (manufacturer.equals("Xiaomi") || brand.equals("xiaomi")) {
            return xiaomi(context);
        } else if (getEmuiApiLevel() > 0 || brand.equals("huawei") || brand.equals("honor")) {
            return openAppDetailsSettings(context);
        } else if (brand.equals("vivo")) {
            return vivo(context);
        } else if (brand.equals("meizu")) {
            return meizu(context);
        } else if (brand.equals("samsung")) {
            return samsung(context);
        } else if (brand.equals("smartisan")) {
            return smartisan(context);
        }else {
            //  找不到对应手机品牌直接跳转到应用详情，由用户自己设置
            return openAppDetailsSettings(context);
        }
    }

    /**
     * 三星
     */
    private static boolean samsung(Context context) {
        try {
            return launchPackage("com.samsung.android.sm_cn", context);
        } catch (Exception e) {
            return launchPackage("com.samsung.android.sm", context);
        }
    }

    /**
     * 小米
     */
    private static boolean xiaomi(Context context) {
        // Xiaomi devices go straight to the app details page instead of a vendor package.
        return openAppDetailsSettings(context);

    }

    /**
     * vivo
     */
    private static boolean vivo(Context context) {
        return launchPackage("com.iqoo.secure", context);
    }

    /**
     * 魅族
     */
    private static boolean meizu(Context context) {
        return launchPackage("com.meizu.safe", context);
    }

    /**
     * 锤子
     */
    private static boolean smartisan(Context context) {
        return launchPackage("com.smartisanos.security", context);
    }

    public static boolean launchPackage(String packageName, Context context) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launch activity.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // NEW_TASK is needed because the context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the lookup or the launch falls back to the app details page,
            // whose result becomes this method's result.
            return openAppDetailsSettings(context);
        }
    }


    public static String getRomBrand() {
        String brand = Build.BRAND.toLowerCase();
        // Uses the same checks in the same order as openAutoStartSettings, plus oppo and letv. An
        // unmatched device returns its lower-cased brand unchanged.
        if (Build.MANUFACTURER.equals("Xiaomi") || brand.equals("xiaomi")) {
            return "xiaomi";
        } else if(getEmuiApiLevel() > 0 || brand.equals("huawei") || brand.equals("honor")) {
            return "huawei";
        } else if (brand.equals("vivo")) {
            return "vivo";
        } else if (brand.equals("oppo")) {
            return "oppo";
        } else if (brand.equals("letv")) {
            return "letv";
        } else if (brand.equals("meizu")) {
            return "meizu";
        } else if (brand.equals("samsung")) {
            return "samsung";
        } else if (brand.equals("smartisan")) {
            return "smartisan";
        }else {
            return brand;
        }
    }

    private static int getEmuiApiLevel() {
        int emuiApiLevel = 0;
        try {
            // SystemProperties is not public API, so it is reached through reflection. Any failure
            // in the lookup or in parsing leaves 0, which callers treat as not EMUI.
            Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
            Method get = systemPropertyClazz.getDeclaredMethod("get", String.class);
            emuiApiLevel = Integer.parseInt((String) get.invoke(systemPropertyClazz, "ro.build.hw_emui_api_level"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emuiApiLevel;
    }

    /**
     * 如果没有找到相匹配的包名，则跳转到应用信息页面，由用户自己设置
     */
    public static boolean openAppDetailsSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI with this app's own name selects its details page.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // False only when the Settings details activity itself cannot be started.
            return false;
        }
    }
}
