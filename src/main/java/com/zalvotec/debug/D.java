/*
 * Static logging and diagnostic helpers that write to logcat. Activate should run first: it sets
 * DEBUG from the app's debuggable flag or from a match of ANDROID_ID against a resource list, and
 * it loads the label that oc uses. Until then DEBUG is false and the label is "at". The trace
 * helpers take a Throwable's stack and format its frames as Class.method:line joined by " < ";
 * getExceptionInfo combines that with device data and the cause chain.
 */
package com.zalvotec.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zalvotec.Common.R;

/**
 * Debug output (logcat, tag "D") and one-line diagnostics. w/i/v and the caller traces are written
 * only when DEBUG is set by Activate; e is always written.
 */
public final class D {
    private static final String TAG = "D";
    /**
     * Public and mutable, so callers can switch the optional output directly; Activate overwrites
     * it.
     */
    public static boolean DEBUG = false;
    public static boolean isTestDevice = false;
    private static boolean debugBuild = false;
    /**
     * Written before the location in oc's output and replaced from resources by Activate.
     */
    private static String callLocation = "at";

    private D() {
    }

    /** Reads the debuggable flag, the call-location label and whether this device is a test device. */
    public static void Activate(Context context) {
        debugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        callLocation = context.getString(R.string.debug_call_location);
        String id = getAndroidId(context);
        // Reset before the loop so that a repeated Activate reflects only the current id.
        isTestDevice = false;
        // The comparison ignores case, and a null id matches no entry, because
        // equalsIgnoreCase(null) is false.
        for (String testId : context.getResources().getStringArray(R.array.test_devices))
            if (testId.equalsIgnoreCase(id))
                isTestDevice = true;
        DEBUG = debugBuild || isTestDevice;
    }

    public static boolean isDebugBuild() {
        return debugBuild;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        if (DEBUG)
            Log.w(TAG, String.valueOf(msg));
    }

    /** Marks that the caller was reached. */
    public static void w() {
        // Frame 0 is this method and frame 1 its caller, so the caller's location is logged.
        if (DEBUG)
            Log.w(TAG, "passed " + new Throwable().getStackTrace()[1]);
    }

    public static void i(String msg) {
        if (DEBUG)
            Log.i(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        if (DEBUG)
            Log.v(TAG, String.valueOf(msg));
    }

    /** Logs msg with the location stackDepth frames above this call (1 = the caller). */
    public static void oc(int stackDepth, String msg) {
        if (!DEBUG)
            return;
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Frame 0 is oc itself, so a stackDepth of 1 names its caller. A depth past the end of the
        // stack prints "?" instead.
        Log.w(TAG, msg + " [" + callLocation + " " + (stackDepth < stack.length ? stack[stackDepth] : "?") + "]");
    }

    public static void printCallers() {
        // Integer.MAX_VALUE stands for every frame, and logCallers keeps the end inside the stack.
        logCallers(new Throwable().getStackTrace(), Integer.MAX_VALUE);
    }

    public static void printCallers(int depth) {
        logCallers(new Throwable().getStackTrace(), depth);
    }

    private static void logCallers(StackTraceElement[] stack, int depth) {
        // Frame 0 is printCallers and frame 1 is its caller, which is named first; the list starts
        // at frame 2. The end is computed as a long so that 2 + MAX_VALUE cannot overflow. With 10
        // frames and a depth of 3, the end is min(10, 5) = 5, which lists frames 2 to 4.
        if (DEBUG && stack.length > 1)
            Log.w(TAG, "callers of " + stack[1] + ": "
                    + getTrace(stack, 2, null, (int) Math.min(stack.length, 2L + depth)));
    }

    /** The trace from the caller on. */
    public static String getTrace() {
        // Frame 0 is this method, so a skip of 1 starts the trace at the caller.
        return getTrace(new Throwable().getStackTrace(), 1, null);
    }

    /** The trace from skip frames above the caller, with packagePrefix cut from class names. */
    public static String getTrace(int skip, String packagePrefix) {
        // With a skip of 0 the trace starts at the caller; with 1 it starts at the caller's
        // caller.
        return getTrace(new Throwable().getStackTrace(), 1 + skip, packagePrefix);
    }

    /** One line: "Class.method:line < Class.method:line ...", packagePrefix cut from class names. */
    public static String getTrace(StackTraceElement[] trace, int skip, String packagePrefix) {
        return getTrace(trace, skip, packagePrefix, trace.length);
    }

    private static String getTrace(StackTraceElement[] trace, int skip, String packagePrefix, int end) {
        StringBuilder sb = new StringBuilder();
        // A negative skip starts at frame 0.
        for (int i = Math.max(skip, 0); i < end; i++) {
            String cls = trace[i].getClassName();
            // Only a leading match is cut. With the prefix "com.zalvotec." the class
            // com.zalvotec.debug.D prints as debug.D.
            if (packagePrefix != null && cls.startsWith(packagePrefix))
                cls = cls.substring(packagePrefix.length());
            if (sb.length() > 0)
                sb.append(" < ");
            sb.append(cls).append('.').append(trace[i].getMethodName()).append(':').append(trace[i].getLineNumber());
        }
        return sb.toString();
    }

    public static String getExceptionInfo(Throwable e) {
        return getExceptionInfo(e, null);
    }

    /** 'class "msg" at trace [standard info, cause=(...) | extra]' */
    public static String getExceptionInfo(Throwable e, String extra) {
        // A null Throwable gives "[null]" instead of an exception.
        if (e == null)
            return "[null]";
        StringBuilder sb = new StringBuilder();
        // Anything thrown while the text is built is appended after "##", so the partial text is
        // still returned.
        try {
            appendShortInfo(sb, e);
            sb.append(" [");
            appendStandardInfo(sb);
            // Walks the whole cause chain and adds one ", cause=(...)" per level, each with its
            // own message and full trace.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
                appendShortInfo(sb.append(", cause=("), cause).append(')');
            if (extra != null)
                sb.append(" | ").append(extra);
            sb.append(']');
        }
        catch (Throwable e2) {
            sb.append("##").append(e2.getMessage());
        }
        return sb.toString();
    }

    private static StringBuilder appendShortInfo(StringBuilder sb, Throwable e) {
        // The class name, then the message in quotes if there is one, then the complete stack from
        // frame 0.
        sb.append(e.getClass().getName());
        if (e.getMessage() != null)
            sb.append(" \"").append(e.getMessage()).append('"');
        return sb.append(" at ").append(getTrace(e.getStackTrace(), 0, null));
    }

    public static String getStandardInfo() {
        return appendStandardInfo(new StringBuilder()).toString();
    }

    public static StringBuilder appendStandardInfo(StringBuilder sb) {
        // The device maker and model, the Android release and API level, and the id of the calling
        // thread.
        return sb.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", v=").append(Build.VERSION.RELEASE).append('/').append(Build.VERSION.SDK_INT)
                .append(", t=").append(Thread.currentThread().getId());
    }
}
