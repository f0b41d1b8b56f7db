/*
 * Turns content, file and document URIs into local file paths or single column values read through
 * the content resolver, and checks URI permissions for the app's processes. getDocumentPath sorts
 * a URI by scheme and document authority. It then either builds a path from a storage directory or
 * passes the URI to getColumnUsingContentResolver, which every column getter here also uses. That
 * query helper reads only the first row, returns null when there is no row or on any failure, and
 * always closes its cursor. The permission methods need no prior setup and hold no state.
 */
package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;

public class DocumentHelper {
	/**
	 * Compared with uri.getAuthority() in getDocumentPath to choose how a document id is decoded.
	 */
	public static final String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
	public static final String AUTHORITY_DOWNLOADS        = "com.android.providers.downloads.documents";
	public static final String AUTHORITY_MEDIA            = "com.android.providers.media.documents";

	/**
	 * Returns null instead of throwing for a non-numeric or null string, so callers can tell
	 * numeric download ids from named ones.
	 */
	private static Long getLong(String value) {
		try { return Long.valueOf(value); }
		catch (Throwable t) { return null; }
	}
	/** @return the local file path if it can be resolved, otherwise usually the uri string; null for a null uri or an unknown media type */
	@Deprecated
	@SuppressLint("NewApi")
	@Nullable
	public static String getDocumentPath(@NonNull Context context, @Nullable Uri uri) {
		if (uri == null) return null;
		D.w("uri=" + uri);
		D.printCallers();
		// DocumentsContract exists only from KitKat on; this flag guards the document branch,
		// which is why NewApi lint is suppressed on the method.
		final boolean     doc_api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		try {
			final String scheme = uri.getScheme();
			if (doc_api && DocumentsContract.isDocumentUri(context, uri)) {
				final String authority = uri.getAuthority();
				if (AUTHORITY_EXTERNAL_STORAGE.equals(authority)) {
					// Ids look like "primary:Pictures/a.jpg"; splitting gives type "primary" and
					// subdir "/Pictures/a.jpg", so the result is the external storage directory
					// plus that suffix. A type other than primary or home falls through to the uri
					// string at the end.
					final String[] split = DocumentsContract.getDocumentId(uri).split(":");

					final String type   = split[0];
					final String subdir = split.length >= 2 ? "/" + split[1] : "";
					if ("primary".equalsIgnoreCase(type)) { return Environment.getExternalStorageDirectory() + subdir; }
					if ("home".equalsIgnoreCase(type)) { return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + subdir; }
				}
				else if (AUTHORITY_DOWNLOADS.equals(authority)) {
					String     id = DocumentsContract.getDocumentId(uri);
					Long downloadId = getLong(id);
					// non-numeric ids are either the downloads root or a "raw:" file path
					if (downloadId ==  null) {
						if (id != null && id.equals("downloads")) return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
						return Str.cutPrefix("raw:", id);
					}
					final Uri    contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), downloadId);
					try {
						// The query helper catches its own errors and returns null, so a failed
						// lookup yields null here rather than the uri string.
						return getDataColumnUsingContentResolver(context, contentUri, null, null);
					} catch (Throwable t) {
						t.printStackTrace();
						return uri.toString();
					}
				} else if (AUTHORITY_MEDIA.equals(authority)) {
					final String   docType = DocumentsContract.getDocumentId(uri);
					// An id like "image:17" selects the images table and queries row _id=17. An id
					// without a colon makes split[1] throw, and the outer catch turns that into
					// the uri string result.
					final String[] split   = docType.split(":");
					final String          type  = split[0];
					final Uri             contentUri;

					if ("image".equals(type)) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(type)) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else if ("audio".equals(type)) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					else return null;
					return  getDataColumnUsingContentResolver(context, contentUri, "_id=?", new String[] { split[1] });
				}
			}
			else if ("content".equalsIgnoreCase(scheme)) return getDataColumnUsingContentResolver(context, uri, null, null);
			else if ("file".equalsIgnoreCase(scheme)) return uri.getPath();
		}
		catch (Exception e) {
			D.w("ERROR e=" + e);
			e.printStackTrace();
		}

		return uri.toString();
	}

	@Nullable
	private static String getDataColumnUsingContentResolver(@NonNull Context context, @NonNull Uri uri,  @Nullable  String selection, @Nullable String[] selectionArgs) {
		return getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
	}

	@Nullable
	private static String getColumnUsingContentResolver(@NonNull Context context, @NonNull Uri uri, @NonNull String column, @Nullable String selection, @Nullable String[] selectionArgs) {
		// A null uri is reported and yields null instead of reaching the resolver.
		if (uri == null) {
			A.sendCustomException(new Error("Invalid uri=" + uri), false);
			return null;
		}
		Cursor cursor = null;
		// Asking for just the wanted column keeps the cursor to that one field.
		final String   projection[] = { column };
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			// Only the first row is read; an empty or null cursor gives null.
			if (cursor != null && cursor.moveToFirst()) {
				// A missing column throws here and is caught below, so the caller sees null.
				final int column_index = cursor.getColumnIndexOrThrow(column);
				final String value = cursor.getString(column_index);
				return (value);
			}
		} catch (Throwable t) {
			A.sendCustomException(new Error("Err querying uri=" + uri + ": " + t.getMessage(), t), false);
		}
		finally {
			// Runs on the return path as well, so the cursor is released in every case.
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/** @return the uri display name, extracted from the content resolver, or null if error */
	@Nullable
	public static String getContentResolverUriDisplayName(@NonNull Context context, @NonNull Uri uri) {
		return getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns.DISPLAY_NAME, null, null);
	}

	/** @return the uri size in bytes, extracted from the content resolver, or null if error */
	@Nullable
	public static String getContentResolverUriSizeBytes(@NonNull Context context, @NonNull Uri uri) {
		// The size comes back as the column's string form, not parsed into a number.
		return getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns.SIZE, null, null);
	}
	/** Use getContentResolverUriDisplayName() instead! */
	@Deprecated @Nullable
	public static String getUriDisplayNameUsingContentResolver(@NonNull Context context, @NonNull Uri uri) {
		return getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns.DISPLAY_NAME, null, null);
	}

	public static long getContentResolverUriId(@NonNull Context context, @NonNull Uri uri) {
		// A null id_str from a failed query makes parseLong throw NumberFormatException to the
		// caller.
		final String id_str = getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns._ID, null, null);
		return Long.parseLong(id_str);
	}

	public static Uri getContentResolverUri(@NonNull Uri base, long id) {
		return ContentUris.withAppendedId(base, id);
	}

	public static boolean hasPermission(Context context, Uri uri, int permissionFlags) {
		// Outside an incoming binder call the calling pid and uid are this process's own, so this
		// then checks the app itself.
		return context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), permissionFlags)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return PackageManager.PERMISSION_GRANTED / PackageManager.PERMISSION_DENIED for our app's process, or -1 if no such process was found
	 */
	public static int getUriPermission(Context context, Uri uri, int permissionFlags) {
		String packageName = context.getPackageName();
		ActivityManager activityManager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
		int myUid = android.os.Process.myUid();
		if (runningAppProcessInfoList != null) {
			for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
				// Matching both the package name and the uid picks the app's main process; the
				// first match decides the result.
				if (processInfo.processName.equals(packageName) && processInfo.uid == myUid) {
					return context.checkUriPermission(uri, processInfo.pid, processInfo.uid, permissionFlags);
				}
			}
		}
		// Reached when the process list is null or no process matches.
		return -1;
	}

	/**
	 * @return names of the processes running with our uid that are granted the permission flags on the uri
	 */
	public static List<String> checkGrantedPermissionProcesses(Context context, Uri uri, int permissionFlags) {
		ActivityManager         activityManager         = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();

		List<String> grantedProcess = new ArrayList<>();
		int          myUid          = android.os.Process.myUid();
		if (runningAppProcessInfoList != null) {
			for (RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
				// Every process sharing this uid is checked, including secondary processes whose
				// names differ from the package name.
				if (processInfo.uid == myUid) {
					int status = context.checkUriPermission(uri, processInfo.pid, processInfo.uid, permissionFlags);
					if (status == PackageManager.PERMISSION_GRANTED) {
						grantedProcess.add(processInfo.processName);
					}
				}
			}
		}
		// Empty when no process matches or the list is null.
		return grantedProcess;
	}
}
