/*
 * Records screens, lifecycle steps, sampled events, exceptions and user properties as Android log
 * lines. Every line is gated by a static on flag that stays null until a start call sets it. The
 * current screen name and a set of keyed suffixes are shared static state: sendScreen combines
 * them, and the lifecycle and exception lines reuse the screen name. A few static helpers format
 * device, locale, date and yes/no text for use in labels.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * App analytics without an outside service: screens, events and exceptions are written to the log
 * (tag "A") while analytics is on.
 */
public final class A {
    private static final String TAG = "A";
    private static final Random random = new Random();
    /**
     * A LinkedHashMap keeps suffixes in first-put order, and putting an existing key replaces its
     * text without moving its place.
     */
    private static final Map<String, String> screenSuffixes = new LinkedHashMap<>();
    /**
     * Null means not started. activityStart then starts analytics from the sett_enableanalytics
     * preference, which defaults to true.
     */
    private static Boolean on = null;
    /**
     * The last screen name without suffixes, which resume, pause and exception lines use.
     */
    private static String screen = "";

    private A() {
    }

    /** Starts analytics; dryRun has no effect since nothing leaves the device. */
    public static void contextStart(Context context, boolean enabled, boolean dryRun) {
        on = enabled;
    }

    /** null until started, then whether events are logged. */
    public static Boolean isOn() {
        return on;
    }

    public static void activityStart(Activity activity) {
        // Only the first start reads the preference; later activities keep the value already set.
        if (on == null)
            contextStart(activity, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sett_enableanalytics", true), false);
        sendScreen(activity.getClass().getSimpleName());
    }

    public static void activityStop(Activity activity) {
        log("stop", activity.getClass().getSimpleName());
    }

    public static void activityResume() {
        log("resume", screen);
    }

    public static void activityPause() {
        log("pause", screen);
    }

    /** Events are written as they happen, so there is nothing left to send. */
    public static void dispatch() {
    }

    public static synchronized void sendScreen(String name) {
        screen = name;
        StringBuilder sb = new StringBuilder(name);
        // For example, the screen "Main" with the suffixes "-a" and "-b" logs "Main-a-b".
        for (String suffix : screenSuffixes.values())
            sb.append(suffix);
        log("screen", sb.toString());
    }

    /** Sets the suffix under key that later screens carry. */
    public static synchronized void updateScreenSuffix(String key, String suffix) {
        screenSuffixes.put(key, suffix);
    }

    public static void sendBehaviorEvent(String action, String label) {
        sendEvent("behavior", action, label, false, 1f);
    }

    public static void sendBehaviorEvent(String action, String label, boolean nonInteraction, float samplingRatio) {
        sendEvent("behavior", action, label, nonInteraction, samplingRatio);
    }

    public static void sendAdEvent(String action, String label, boolean nonInteraction, float samplingRatio) {
        sendEvent("ad", action, label, nonInteraction, samplingRatio);
    }

    public static void sendDebugEvent(String label, String description) {
        sendEvent("debug", label, description, true, 1f);
    }

    /** Logged only when a random draw in [0,1) falls under samplingRatio. */
    private static void sendEvent(String category, String action, String label, boolean nonInteraction, float samplingRatio) {
        // nextFloat is in [0,1), so a ratio of 1 always logs and 0 never does. A ratio of 0.1 logs
        // about one event in ten, and log() still checks the on flag.
        if (random.nextFloat() < samplingRatio)
            log("event", category + " / " + action + " / " + label + (nonInteraction ? " (ni)" : "")
                    + (samplingRatio < 1f ? " (sampled " + samplingRatio + ")" : ""));
    }

    public static void sendException(String description, boolean fatal) {
        // Exceptions do not go through log() but check the same flag, so they are silent until
        // analytics is started and on.
        if (Boolean.TRUE.equals(on))
            Log.e(TAG, (fatal ? "fatal exception: " : "exception: ") + description + " @" + screen);
    }

    public static void sendException(Throwable e, boolean fatal) {
        sendException(D.getExceptionInfo(e), fatal);
    }

    public static void sendCustomException(Throwable e, boolean fatal) {
        sendException("custom " + D.getExceptionInfo(e), fatal);
    }

    public static void setUserProperty(String name, String value) {
        log("user property", name + "=" + value);
    }

    /** Sets the property to the largest power of two not above value (value itself when below 1). */
    public static void setUserPropertyFlooredExponentially(String name, int value) {
        // For example, 100 gives 64, 64 stays 64, and 0 or a negative value passes through
        // unchanged.
        setUserProperty(name, String.valueOf(value < 1 ? value : Integer.highestOneBit(value)));
    }

    private static void log(String kind, String text) {
        // Boolean.TRUE.equals keeps both null (not started) and false silent.
        if (Boolean.TRUE.equals(on))
            Log.i(TAG, kind + ": " + text);
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getRegion() {
        return Locale.getDefault().toString();
    }

    public static String getLocalDate() {
        // Locale.US keeps the date in ASCII digits whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getDevice() {
        return getDevice(" ");
    }

    public static String getDevice(String separator) {
        return Build.MANUFACTURER + separator + Build.MODEL;
    }

    public static String YN(boolean b) {
        return b ? "Y" : "N";
    }

    public static String yn(boolean b) {
        return b ? "y" : "n";
    }

    /** The first n characters of the value's text. */
    public static String c(Object value, int n) {
        String s = String.valueOf(value);
        // For example, c("abcdef", 3) gives "abc", and a null value becomes "null" before it is
        // cut.
        return s.length() > n ? s.substring(0, n) : s;
    }
}
