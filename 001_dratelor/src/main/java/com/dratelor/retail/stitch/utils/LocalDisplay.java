/*
 * Caches screen size and density in static fields through a one-time init and converts between dp
 * and pixels with them, including a conversion scaled for layouts designed at 320dp width. Other
 * methods read bar heights from system resources and theme attributes, detect a navigation bar,
 * and report free storage and memory. The conversions read the static fields directly, so init
 * must run before any of them.
 */
package com.dratelor.retail.stitch.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Method;

/**
 * 提供一些显示用的屏幕参数，使用 {@link #init(Context)} 方法进行初始化，每次应用只需要调用一次即可。
 *
 */
public class LocalDisplay {

    /**
     * Once true, later init calls return at once, so the values are not refreshed after a rotation
     * or resize.
     */
    private static boolean sInitialized;

    /**
     * These stay 0 until init runs. On Android 11 and above the sizes exclude system bar insets;
     * before that they come from the default display's metrics.
     */
    public static int SCREEN_WIDTH_PIXELS;
    public static int SCREEN_HEIGHT_PIXELS;
    public static float SCREEN_DENSITY;
    public static int SCREEN_WIDTH_DP;
    public static int SCREEN_HEIGHT_DP;

    /**
     * 初始化，传入任意 {@link Context} 都可以，最好传入 Application 的 {@link Context}
     * @param context   用于获取 DisplayMetrics 的上下文，判断设备的屏幕尺寸。
     */
    public static void init(Context context) {
        if (sInitialized || context == null) {
            return;
        }
        sInitialized = true;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            // Counts the system bars even while they are hidden, so the result is the same in
            // immersive mode.
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int widthPixels = metrics.getBounds().width() - insets.left - insets.right;
            int heightPixels = metrics.getBounds().height() - insets.top - insets.bottom;
            float density = context.getResources().getDisplayMetrics().density;
            SCREEN_WIDTH_PIXELS = widthPixels;
            SCREEN_HEIGHT_PIXELS = heightPixels;
            SCREEN_DENSITY = density;
            // Truncated: 1080 px at density 2.625 is 411.43, stored as 411 dp.
            SCREEN_WIDTH_DP = (int) (widthPixels / density);
            SCREEN_HEIGHT_DP = (int) (heightPixels / density);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            SCREEN_WIDTH_PIXELS = dm.widthPixels;
            SCREEN_HEIGHT_PIXELS = dm.heightPixels;
            SCREEN_DENSITY = dm.density;
            SCREEN_WIDTH_DP = (int) (SCREEN_WIDTH_PIXELS / SCREEN_DENSITY);
            SCREEN_HEIGHT_DP = (int) (SCREEN_HEIGHT_PIXELS / SCREEN_DENSITY);
        }
    }

    /**
     * 屏幕密度法
     */
    public static int dp2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density 2.75
        // is 27.5, which becomes 28 px.
        return (int) (dpValue * SCREEN_DENSITY + 0.5f);
    }

    public static float floatDP2PX(float dpValue) {
        // Not rounded, as the result stays a float.
        return dpValue * SCREEN_DENSITY;
    }

    public static int px2dp(float pxValue) {
        // Same rounding in the other direction: 100 px at density 3 is 33.33, which becomes 33 dp.
        return (int) (pxValue / SCREEN_DENSITY + 0.5f);
    }

    /**
     * 按照dp2px方法计算的像素单位缺省一律使用320*480像素的设计规范来开发的，
     * 因此需要根据实际屏宽320dp做转换
     * @param size             设计尺寸
     * @return                 实际尺寸
     */
    public static int designedDP2px(float size) {
        // Scales the size by real width over 320 dp before converting: on a 360 dp wide screen at
        // density 3, a size of 16 becomes 18 dp and then 54 px.
        float calculated = SCREEN_WIDTH_DP != 320 ? size * SCREEN_WIDTH_DP / 320f : size;
        return dp2px(calculated);
    }

    public static int getScreenWidth(Context context) {
        // init returns early once it has run, so this fills the fields only when no init has
        // happened yet.
        if(SCREEN_WIDTH_PIXELS <= 0) LocalDisplay.init(context);
        return SCREEN_WIDTH_PIXELS;
    }

    /**
     * Reads the cached value without initializing, so it is 0 before init.
     */
    public static int getScreenHeight() {
        return SCREEN_HEIGHT_PIXELS;
    }

    public static int getScreenHeight(Activity activity) {
        // Adds the navigation bar height from system resources when checkDeviceHasNavigationBar
        // reports a bar; otherwise returns the cached height.
        return checkDeviceHasNavigationBar(activity) ?
                (SCREEN_HEIGHT_PIXELS + getNavigationBarHeight(activity)):
                SCREEN_HEIGHT_PIXELS;
    }

    public static int getStatusBarHeight(Context activity) {
        int result = 0;
        Resources res = activity.getResources();
        // Looks up the framework dimension by name; when it is absent the identifier is 0 and the
        // result stays 0.
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
            result = res.getDimensionPixelSize(resId);
        return result;
    }

    public static void setPadding(View view, float leftdp, float topdp,float rightdp, float bottomdp){
        // Left and right padding is scaled to screen width through designedDP2px, while top and
        // bottom use plain dp2px.
        view.setPadding(LocalDisplay.designedDP2px(leftdp), LocalDisplay.dp2px(topdp),LocalDisplay.designedDP2px(rightdp), LocalDisplay.dp2px(bottomdp));
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen","android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static boolean checkDeviceHasNavigationBar(Context activity) {
        // 先读系统配置 config_showNavigationBar，再用系统属性 qemu.hw.mainkeys 覆盖判断是否有navigation bar
        boolean haveNav = false;
        Resources res = activity.getResources();
        int resId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resId > 0) haveNav = res.getBoolean(resId);
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties is reached by reflection; if the lookup fails, the configuration
            // value stands, and any property value other than "1" or "0" also leaves it unchanged.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                haveNav = false;
            } else if ("0".equals(navBarOverride)) {
                haveNav = true;
            }
        } catch (Exception e) {
        }
        return haveNav;
    }

    public static int getActionBarHeight(Context context){
        int actionBarHeight = 0;
        // Resolves the theme's actionBarSize attribute; when the theme does not define it,
        // getDimension returns the default 0.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        // Returns the TypedArray to the shared pool, so it must come after the value has been
        // read.
        styledAttributes.recycle();
        return actionBarHeight;
    }

    public static long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Bytes available to the app on the data partition, which holds app-private storage.
        return stat.getAvailableBytes();
    }

    public static long getFreeMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is the system's available memory in bytes, not this process's usage.
        return memoryInfo.availMem;
    }
}
