/*
 * Static helpers for screen geometry and window chrome. They read display metrics and orientation,
 * convert between px and dp, and set system UI flags, status and navigation bar colours, and
 * padding that keeps content clear of the bars. setWindowUiMode is the main entry point: it picks
 * colours and flags by API level and WindowUiMode, then calls adjustViewGroupPaddingForStatusBar
 * unless isNavigationBarRightOfContent reports landscape. Orientation locking works in pairs, with
 * lockActivityOrientation pinning the current orientation and unlockActivityOrientation releasing
 * it.
 */
package com.obtetra.acc_mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;

public class DeviceUtil {
    /**
     * Returns the orientation of the device.
     *
     * @param context The context needed to get the Windows Service.
     * @return Values indicating the following orientation:
     * 1-Portrait, 2-Landscape, 3-Square.
     */
    public static int getScreenOrientation(Context context) {
        // Compares the pixel size of the default display. For example, 1080x1920 yields 1,
        // 1920x1080 yields 2, and equal sides yield 3.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        if (width == height) {
            orientation = 3;
        } else {
            if (width < height) {
                orientation = 1;
            } else {
                orientation = 2;
            }
        }
        return orientation;
    }

    /**
     * Returns the width of the screen in pixels
     * @param context
     * @return width of the screen
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Indicates whether the device is in landscape or not.
     *
     * @param context The context needed to get the Windows Service.
     * @return Returns TRUE if the device is in landscape mode, FALSE if not.
     */
    public static boolean isLandscape(Context context) {
        // Uses Display.getSize and a strict comparison, so a square display reports false.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dv = wm.getDefaultDisplay();

        Point point = new Point();
        dv.getSize(point);

        return point.x > point.y;
    }

    /**
     * Hides the system bars in sticky immersive mode. Only applied on
     * API Level 19 and above.
     *
     * @param activity   The activity from where the full screen is called.
     * @param lowprofile Whether the low profile flag is added as well.
     */
    public static void hideOverlay(Activity activity, boolean lowprofile) {
        // Does nothing below API 19, because the sticky immersive flag applied here exists only
        // from KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // These flags hide both bars, lay content out under the status bar, and let a swipe reveal
        // the bars for a moment before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        if (lowprofile) {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Shows the system bars with the layout extended behind them (API Level 19 and above).
     */
    public static void showOverlay(Activity activity, boolean isLowProfile){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // Only layout flags are set here. The bars stay visible and content is laid out behind
        // them.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (isLowProfile){
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        if (uiOptions != 0)
            activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * setWindowUiMode applies flags only for FULLSCREEN_STANDARD and
     * IMMERSIVE_LOW_PROFILE_WITH_OVERLAY. The other two values get only the colour and padding
     * steps.
     */
    public enum WindowUiMode {
        FULLSCREEN_STANDARD,
        IMMERSIVE_LOW_PROFILE_WITH_OVERLAY,
        IMMERSIVE_WITH_OVERLAY,
        IMMERSIVE_WITHOUT_OVERLAY
    }

    /**
     * On API 21 and above it tints the status bar, and tints the navigation bar unless that bar is
     * meant to stay transparent. Below 21 it sets a background drawable on viewGroup instead.
     * Flags are applied on API 19 and above. Status-bar padding is added when the configuration is
     * not landscape, and is always added below API 21.
     */
    public static void setWindowUiMode(Activity activity, ViewGroup viewGroup, WindowUiMode windowUiMode, boolean isTransparentNavBar){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!isTransparentNavBar) {
                activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.dark_transparent));
            }
            activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(), R.color.obtetra_blue, null));
        } else {
            viewGroup.setBackgroundResource(R.drawable.bg_main_activity);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (windowUiMode == WindowUiMode.FULLSCREEN_STANDARD){
                // In landscape the standard mode leaves the existing flags untouched, so content
                // is not laid out under a navigation bar that sits beside it.
                if (!isNavigationBarRightOfContent(activity))
                    /**
                     * In order to show the nav bar translucency the view layout flags needs to be set to
                     * SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                     */
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (windowUiMode == WindowUiMode.IMMERSIVE_LOW_PROFILE_WITH_OVERLAY){
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

        /* Add Padding for Status Bar as needed */
        if (!isNavigationBarRightOfContent(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            adjustViewGroupPaddingForStatusBar(activity, viewGroup);

    }

    /**
     * Reads the platform dimen named status_bar_height. It replaces the top padding instead of
     * adding to it, so calling it again gives the same result.
     */
    public static void adjustViewGroupPaddingForStatusBar(Activity activity, ViewGroup viewGroup){
/* add top padding to make room for status bar*/
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
        viewGroup.setPadding(
                viewGroup.getPaddingLeft(),
                statusBarHeight,
                viewGroup.getPaddingRight(),
                viewGroup.getPaddingBottom());
    }

    /**
     * The call resolves to the more specific Activity overload, so the answer comes from
     * Configuration.orientation and not from a pixel comparison. Any landscape configuration
     * returns true.
     */
    public static boolean isNavigationBarRightOfContent(Activity activity) {
        boolean isNavBarOnRightOfContent = false;

        int screenOrientation = getScreenOrientation(activity);

        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            isNavBarOnRightOfContent = true;
        }
        return isNavBarOnRightOfContent;
    }

    /**
     * Returns a Configuration constant: 1 for portrait, 2 for landscape, or 0 if undefined.
     */
    public static int getScreenOrientation(Activity context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * The context must be an Activity because of the cast. The bottom padding grows by the
     * navigation bar height on every call that passes the check, so it should be applied once per
     * view.
     */
    public static void adjustViewgroupHeightForTransparentNavBar(Context context, ViewGroup viewGroup, boolean isTransparetNavBar){
        if (isTransparetNavBar && !isNavigationBarRightOfContent((Activity) context)) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarHeight = 0;
            // If the platform has no navigation_bar_height dimen, the height stays 0 and the
            // padding is unchanged.
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            }
            viewGroup.setPadding(
                    viewGroup.getPaddingLeft(),
                    viewGroup.getPaddingTop(),
                    viewGroup.getPaddingRight(),
                    viewGroup.getPaddingBottom() + navigationBarHeight);
            // Lets scrolling children draw into the added bottom padding, so content shows through
            // a transparent navigation bar.
            viewGroup.setClipToPadding(false);
        }
    }

    /**
     * Divides by the display density; for example, 300 px at density 2.0 gives 150 dp.
     */
    public static float convertPixelToDensityPixel(Context context, int pixel) {
        return pixel/context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses the application context from MainController, so no Context argument is needed. For
     * example, 100 dp at density 3.0 gives 300 px.
     */
    public static float convertDensityPixelToPixel(float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                MainController.Companion.getInstance().getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * Compares the full physical display size with the size available to the app. Any gap in
     * either dimension returns true; for example, real 1080x2340 against usable 1080x2214 returns
     * true.
     */
    public static boolean hasSoftwareKeyboard(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        //check if navigation bar or soft keyboard is present
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * Pins the orientation the activity currently shows, using the display rotation to tell normal
     * from reverse. For example, landscape with ROTATION_270 requests REVERSE_LANDSCAPE. An
     * undefined configuration falls to the default branch and requests plain portrait.
     */
    public static void lockActivityOrientation(Activity activity){
        if (activity == null) {
            return;
        }

        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        final int orientation = activity.getResources().getConfiguration().orientation;
        int request_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    request_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    request_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    request_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    request_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default:
                break;
        }
        activity.setRequestedOrientation(request_orientation);
    }

    /**
     * Unlock the orientation.
     **/
    public static void unlockActivityOrientation(Activity activity) {
        if (activity == null) {
            return;
        }

        // UNSPECIFIED lets the system choose the orientation again, which undoes
        // lockActivityOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Returns the display size in pixels from Display.getSize as a new Point.
     */
    public static Point getScreenSize(Activity mActicity) {
        WindowManager wm = mActicity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static float getScreenDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }
}
