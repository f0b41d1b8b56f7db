/*
 * Turns a Throwable into a one-line log string: class name, quoted message, a trace from
 * D.getTrace limited by the app package prefix, then a bracketed block. That block holds D's
 * standard info, each cause in the chain and optional extra text. Failures while formatting are
 * appended as a short error rather than thrown.
 */
package com.solvelin.TextureEditor.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvotec.debug.D;

/**
 * Short text description of an exception for logging purposes
 *
 */
public class ErrorDescriptor {
    private static final String PACKAGE_PREFIX = "com.solvelin.TextureEditor.";

    public static String getExceptionInfo(@Nullable Throwable e) {
        return getExceptionInfo(e, null);
    }

    public static String getExceptionInfo(@Nullable Throwable e, @Nullable String extraInfo) {
        return getExceptionInfo(e, extraInfo, true);
    }
    private static String getExceptionInfo(@Nullable Throwable e, @Nullable String extraInfo, boolean appendStandardInfo) {
        if (e == null)
            return "[null]";
        StringBuilder text = new StringBuilder();
        try {
            text.append(e.getClass().getName());
            if (e.getMessage() != null)
                text.append(" \"").append(e.getMessage()).append("\"");
            text.append(" at ").append(getTrace(e.getStackTrace()));
            if (appendStandardInfo) {
                text.append(" [");
                D.appendStandardInfo(text);
                // Walks the full cause chain here, formatting each cause with appendStandardInfo
                // false so it adds no bracket block and no causes of its own; A caused by B caused
                // by C yields two flat cause=(...) entries.
                while (e != null) {
                    e = e.getCause();
                    if (e != null)
                        text.append(", cause=(").append(getExceptionInfo(e, null, false)).append(")");
                }
                if (extraInfo != null)
                    text.append(" | ").append(extraInfo);
                text.append(']');
            }
        }
        catch (Throwable e2) {
            // Text built so far is kept and the failure is appended after "##", so a logging call
            // never throws from here.
            appendShortError(text, "##", e2);
        }
        return text.toString();
    }

    public static String getTrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // A freshly captured stack begins with the frames of Thread.getStackTrace and this lookup
        // itself, unlike a thrown exception's trace, which is why skip is 3 here and 0 in the
        // other overloads.
        return getTrace(stack, 3);
    }

    /**
     * The app package prefix is always passed along, so every trace built in this class is limited
     * in the same way.
     */
    private static String getTrace(@NonNull StackTraceElement[] stack) {
        return getTrace(stack, 0);
    }
    private static String getTrace(@NonNull StackTraceElement[] stack, int skip) {
        return D.getTrace(stack, skip, PACKAGE_PREFIX);
    }

    public static void appendShortError(@NonNull StringBuilder text, @NonNull String sep, @Nullable Throwable e) {
        try {
            text.append(sep);
            if (e != null)
                text.append(e.getMessage()).append('@').append(getTrace(e.getStackTrace()));
            else
                text.append("[null]");
        }
        catch (Throwable e2) {
            text.append("####").append(e2.getMessage());
        }
    }
}
