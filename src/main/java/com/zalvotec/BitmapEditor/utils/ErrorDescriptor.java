/*
 * Formats a Throwable as a single line for debug events. The output holds the class name, the
 * quoted message and a compact stack trace from D.getTrace with this package's prefix. The
 * detailed form adds a bracketed section with device, OS release/SDK and thread id, each cause in
 * short form, and optional extra text. Any failure while formatting is caught and appended, so
 * callers always receive a string.
 */
package com.zalvotec.BitmapEditor.utils;

import android.os.Build;

import com.zalvotec.BitmapEditor.F;
import com.zalvotec.debug.D;

public class ErrorDescriptor
	{
	public static final String PACKAGE_PREFIX = "com.zalvotec.BitmapEditor.";

	// returns one line providing useful error info from stack trace
	public static String getExceptionInfo(Throwable exception)
		{
		return getExceptionInfo(exception, null);
		}

	public static String getExceptionInfo(Throwable exception, String extraDetails)
		{
		return getExceptionInfo(exception, extraDetails, true);
		}

	/**
	 * Shape with details: Name "msg" at <trace> [device=…, v=…/…, t=…, cause=(…) | extra]; without
	 * details it stops after the trace.
	 */
	protected static String getExceptionInfo(Throwable exception, String extraDetails, boolean details)
		{
		if (exception == null)
			return "[null]";
		StringBuilder sb = new StringBuilder();
		try
			{
			sb.append(exception.getClass().getName());
			if (exception.getMessage() != null)
				sb.append(" \"" + exception.getMessage() + "\"");
			sb.append(" at ").append(getTrace(exception.getStackTrace()));
			if (!details)
				return sb.toString();

			sb.append(" [");
			appendStandardInfo(sb);

			// Causes use the short form, so the device and thread section appears only once per
			// line.
			for (Throwable cause = exception.getCause(); cause != null; cause = cause.getCause())
				sb.append(", cause=(" + getExceptionInfo(cause, null, false) + ")");
			if (extraDetails != null)
				sb.append(" | ").append(extraDetails);
			sb.append(']');
			}
		catch (Throwable e)
			{
			// Whatever was built before the failure is kept, and the formatting error is appended
			// after "##".
			appendShortError(sb, "##", e);
			}
		return sb.toString();
		}

	public static String getStandardInfo()
		{
		return appendStandardInfo(new StringBuilder()).toString();
		}

	public static StringBuilder appendStandardInfo(StringBuilder sb)
		{
		sb.append("device=" + F.getDeviceName());
		sb.append(", v=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
		sb.append(", t=" + Thread.currentThread().getId());
		return sb;
		}

	// returns one line containing string representation of stack trace
	public static String getTrace()
		{
		StackTraceElement trace[] = Thread.currentThread().getStackTrace();
		// Drops the first three frames of the current stack before formatting.
		int skip = 0;
		skip += 3;
		return getTrace(trace, skip);
		}

	public static String getTrace(StackTraceElement trace[])
		{
		return getTrace(trace, 0);
		}

	public static String getTrace(StackTraceElement trace[], int skip)
		{
		return D.getTrace(trace, skip, PACKAGE_PREFIX);
		}

	/**
	 * Writes prefix, message, "@" and trace; a failure inside falls back to "####" plus that
	 * error's message, so nothing propagates.
	 */
	public static void appendShortError(StringBuilder sb, String prefix, Throwable exception)
		{
		try
			{
			sb.append(prefix);
			if (exception != null)
				sb.append(exception.getMessage()).append('@').append(getTrace(exception.getStackTrace()));
			else
				sb.append("[null]");
			}
		catch (Throwable e)
			{
			sb.append("####" + ((e != null) ? e.getMessage() : "[null]"));
			}
		}

	// string helper functions
	public static String unprefix(String str, String prefix)
		{
		// e.g. unprefix("com.zalvotec.BitmapEditor.BEDocument", PACKAGE_PREFIX) gives "BEDocument";
		// a non-matching string is returned unchanged, and a null str throws.
		return str.startsWith(prefix) ? str.substring(prefix.length()) : str;
		}

	}
