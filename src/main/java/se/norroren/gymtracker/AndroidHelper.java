/*
 * Static helpers for the app's Android code. They classify keyboard editor actions and send
 * problem and exception reports to Google Analytics through EasyTracker; these report calls are
 * silent no-ops on a null context or activity and swallow any failure. They also measure an
 * average character width once and cache it, format second counts as clock text, and read the
 * display size in pixels.
 */
package se.norroren.gymtracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import org.apache.commons.lang3.exception.ExceptionUtils;

import se.norroren.gymtracker.main.GymTrackerApplication;

public class AndroidHelper {

    /**
     * Cached result of getPixelSizeOf1Char; 0 means not measured yet, so the measurement runs only
     * until a non-zero width is stored.
     */
    private static float pixelSizeOf1Char = 0;

    /**
     * Treats both IME_ACTION_DONE and IME_ACTION_UNSPECIFIED (0) as an enter/done action.
     */
    public static boolean isEditorEnterDoneOrNextAction(int pEditorActionId)
    {
        return pEditorActionId ==  EditorInfo.IME_ACTION_DONE || pEditorActionId ==  EditorInfo.IME_ACTION_UNSPECIFIED;
    }

    public static void logProblem(String pMsg, GymTrackerApplication pApplication){
        // pApplication must be non-null, because getApplicationContext is called on it before the
        // Context overload's null check.
        logProblem(pMsg, pApplication.getApplicationContext());
    }

    public static void logProblem(String pMsg, Context pContext){
        // A null context skips reporting, and the catch below swallows any Throwable, so reporting
        // a problem can never disrupt the caller.
        if (pContext!=null) {
            try{
                EasyTracker easyTracker = EasyTracker.getInstance(pContext);
                // Sent as a non-fatal exception: the message, ": ", then the current thread's call
                // stack at the time of this call.
                if (easyTracker!=null)
                    easyTracker.send(MapBuilder
                            .createException(pMsg + ": " + getFullStackTrace(), /*Is the exception fatal?*/ false)
                            .build()
                    );
            }catch (Throwable t){
                /* ignore ... */
            }
        }
    }

    public static void logProblem(String pMsg, Activity pActivity){
        if (pActivity!=null) {
            try{
                EasyTracker easyTracker = EasyTracker.getInstance(pActivity);
                if (easyTracker!=null)
                    easyTracker.send(MapBuilder
                            .createException(pMsg + ": " + getFullStackTrace(), /*Is the exception fatal?*/ false)
                            .build()
                    );
                }catch (Throwable t){
                /* ignore ... */
            }
        }
    }

    private static String getFullStackTrace()
    {
        StringBuilder sb = new StringBuilder();
        // The captured stack also holds the frames of getStackTrace and this helper itself;
        // elements are joined with no separator.
        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        for (StackTraceElement el : stackTrace)
            sb.append(el);
        return sb.toString();
    }

    // @param pException Exception to be logged
    // @param pMsg Optional message about when/where the exception was raised
    public static void logException(final Exception pException, final String pMsg, final Activity pActivity){
        if (pActivity!=null) {
            try{
                EasyTracker easyTracker = EasyTracker.getInstance(pActivity);
                // Unlike logProblem, this is reported as fatal and carries the given exception's
                // own stack trace rather than the current thread's stack.
                if (easyTracker!=null)
                    easyTracker.send(MapBuilder
                                    .createException(pMsg + ": " + ExceptionUtils.getStackTrace(pException), /*Is the exception fatal?*/ true)
                                    .build()
                    );
            }catch (Throwable t){
                /* ignore ... */
            }
        }
    }

    // @param pThrowable Throwable to be logged
    // @param pMsg Optional message about when/where the exception was raised
    public static void logException(final Throwable pThrowable, final String pMsg, final Context pContext){
        if (pContext!=null) {
            try{
                EasyTracker easyTracker = EasyTracker.getInstance(pContext);
                if (easyTracker!=null)
                    easyTracker.send(MapBuilder
                                    .createException(pMsg + ": " + ExceptionUtils.getStackTrace(pThrowable), /*Is the exception fatal?*/ true)
                                    .build()
                    );
            }catch (Throwable t){
                /* ignore ... */
            }
        }
    }

    public static float getPixelSizeOf1Char(){
        // Needs GymTrackerApplication.context() to be available on first call.
        if (pixelSizeOf1Char == 0) {
            Paint paint = new Paint();
            // The base size of 15 is scaled by screen density, for example 15 × 2.0 = 30 px. The
            // 21-character sample's width is then divided by 21 to give the average character
            // width.
            paint.setTextSize(15);

            //Retrieve resources
            Resources r = GymTrackerApplication.context().getResources();

            //Get the screen's density scale
            final float scale = r.getDisplayMetrics().density;
            //Convert the dps to pixels, based on density scale
            paint.setTextSize(paint.getTextSize() * scale);

            // Average width of one character of a sample text
            pixelSizeOf1Char = paint.measureText("ABCDEFGHIJ KLMNOPQRST") / 21;

        }
        return pixelSizeOf1Char;
    }

    // @return HH:MM:SS
    public static String convertSecondsToHoursMinutesAndSecondsText(final long pTimeInSeconds){
        // Example: 3725 s gives 3725/3600 = 1 hour, 3725/60 = 62 % 60 = 2 minutes and 3725 % 60 =
        // 5 seconds, so "01:02:05".
        final long hours = pTimeInSeconds / 3600 % 60;
        final long minutes = pTimeInSeconds /60 % 60;
        final long seconds = pTimeInSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    // @return MM:SS or HH:MM:SS text if time is >= 60 min

    public static String convertSecondsToMinutesAndSecondsText(final long pTimeInSeconds){
        String result;
        // Below one hour only minutes and seconds are shown, so 125 gives "02:05". From 3600 on,
        // the hour form is used, so 3600 gives "01:00:00".
        if (pTimeInSeconds < 3600l) {
            final long minutes = pTimeInSeconds / 60 % 60;
            final long seconds = pTimeInSeconds % 60;
            result = String.format("%02d:%02d", minutes, seconds);
        } else {
            result = convertSecondsToHoursMinutesAndSecondsText(pTimeInSeconds);
        }
        return result;
    }

    public static Point getScreenSize(Context pContext){
        WindowManager wm = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();

        // Display.getSize exists from API level 13 (HONEYCOMB_MR2). Older devices fall back to
        // getWidth and getHeight, and both paths yield pixel dimensions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenSize = new Point();
            display.getSize(screenSize);
        } else {
            screenSize.set(display.getWidth(), display.getHeight());
        }

        return screenSize;
    }
}
