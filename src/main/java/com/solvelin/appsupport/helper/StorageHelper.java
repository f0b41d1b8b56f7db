/*
 * Resolves the app's storage and cache directory URIs, caches them in two static fields and hands
 * out DocumentFiles and file descriptors for them. The getters fill both fields lazily through
 * _assignStorageAndCacheDirs, which needs the external storage permission and picks each directory
 * with _chooseDir. The save-path setting is tried first for storage. Otherwise the first candidate
 * parent dir in which a named subfolder can be made wins. resetStorageAndCacheDirs clears both
 * caches so the next getter call resolves them again, for example after the save location changes.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageHelper {

    @Deprecated
    public static void invalidateDirs() {
        resetStorageAndCacheDirs();
    }
    /**
     * Nulls both fields together, so the next getStorageUri or getCacheUri call runs the full
     * assignment, which recomputes both URIs.
     */
    public static void resetStorageAndCacheDirs() {
        storageDir = null; // force reasign storage and cache dirs
        cacheDir = null; // force reasign storage and cache dirs
    }
    @NonNull
    public static DocumentFile getStorageDocumentFile(@NonNull Context context) {
        return getDocumentFile(context, getStorageUri(context));
    }
    @NonNull
    public static DocumentFile getCacheDocumentFile(@NonNull Context context) {
        return getDocumentFile(context, getCacheUri(context));
    }
    /**
     * On the first call this can throw an Error when the permission is missing, or a
     * RuntimeException when no writable directory is found. Later calls return the cached URI
     * without checking the disk again.
     */
    @NonNull
    public static Uri getStorageUri(@NonNull Context context) {
        if(storageDir == null)
            _assignStorageAndCacheDirs(context);
        return storageDir;
    }
    @NonNull
    public static Uri getCacheUri(@NonNull Context context) {
        if(cacheDir == null)
            _assignStorageAndCacheDirs(context);
        return cacheDir;
    }

    private static void _assignStorageAndCacheDirs(@NonNull Context context) {
        // Both fields start cleared, so the storage branch below always chooses afresh, and the
        // cache dir is reassigned on every run.
        resetStorageAndCacheDirs(); // initilize to null

        // Throws instead of returning, so no URI is ever cached without the storage permission.
        // The getters above do not catch this.
        boolean hasPermissions = AH.hasPermissions(context, BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
        if(!hasPermissions)
            throw new Error("Invalid hasPermissions=" + hasPermissions);

        // customStorageDir
        String customStorageDir = SaveLocationHelper.getCustomSaveDirPath(context);

        // externalStorageDirName
        String externalStorageDirName = context.getResources().getString(R.string.storage_external_parent_dirname);
        // Both resource names must be non-empty, because they form the path of the storage
        // subfolder.
        if(externalStorageDirName == null || externalStorageDirName.length() == 0)
            throw new Error("storage_external_parent_dirname not set in sett.xml");

        // storageDirNm
        String storageDirNm = context.getResources().getString(R.string.storage_dirname);
        if(storageDirNm == null || storageDirNm.length() == 0)
            throw new Error("storage_dirname not set in sett.xml");

        // storage_dirname
        if(storageDir == null) {
            File[] possibleStorageDirs = EH.getPossibleStorageDirs(context, externalStorageDirName);
            // Storage honours the custom save path and uses storageDirNm as the subfolder inside a
            // candidate parent.
            storageDir = _chooseDir(context, customStorageDir, storageDirNm, possibleStorageDirs);
        }

        // cache_dirname
        {
            File[] possibleCacheDirs = EH.getPossibleCacheDirs(context);
            // The cache gets no custom path and an empty dirname, so new File(parent, "") makes
            // each candidate dir itself the target.
            cacheDir = _chooseDir(context, null, "", possibleCacheDirs);
        }
    }

    /*
    If a custom dir path is set, it is used first
    Else, a subfolder with dirname is created inside the first writable dir of the dirs parameter,
        for example: /mnt/sdcard/DCIM/appName1

    @param dirname - this is the name of the folder inside a storage folder
    @param dirs - candidate parent dirs, in order of preference
    */
    @NonNull
    private static Uri _chooseDir(@NonNull Context context, @Nullable String customDirPath, @NonNull final String dirname, @NonNull final File... dirs) {
        // Returns true when EH.tryMakeWritableDir succeeds for the path. On failure it sends a
        // debug event, unless it is skipped below.
        Function1<Boolean, File> tryDir = new Function1<Boolean, File>() {
            // true on success
            public Boolean run(File path) {
                if(EH.tryMakeWritableDir(path))
                    return true;
                else {
                    // do monitoring of these paths
                    boolean skipMonitoring = false;
                    // On KitKat and later, failures for paths under the first candidate dir are
                    // not reported.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        if(path != null && dirs[0] != null && path.getAbsolutePath().startsWith(dirs[0].getAbsolutePath()))
                            skipMonitoring = true;
                    if(!skipMonitoring) {
                        String debugData = D.getStandardInfo() + ", path=" + path + ", path.canWrite=" + path.exists() + ", path.canWrite=" + path.canWrite()
                            + ", settingsValue=" + customDirPath + ", dirname=" + dirname + ", dirs=[" + Str.join(", ", (Object[])dirs) + "]";
                        A.sendDebugEvent("StorageHelper._chooseDir().tryCreateDir() failed path creation", debugData);
                    }
                    return false;
                }
            }
        };

        // create the dir for custom path
        // if null nothing happens
        if(!Str.isEmpty(customDirPath))
            try {
                // Below Lollipop the saved value is mapped to a filesystem path, which must be
                // creatable. From Lollipop on it is opened as a document tree URI, and writability
                // is only checked later by getDocumentFile.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    String path = AH.getPath(context, Uri.parse(customDirPath));
                    File customDirFile = new File(path);
                    if(tryDir.run(customDirFile))
                        return DocumentFile.fromFile(customDirFile).getUri();
                } else {
                    // lollipop
                    DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(customDirPath));
                    // A null tree shows a message and falls through to the candidate dirs, but
                    // keeps the setting.
                    if(root != null)
                        return root.getUri();
                    else
                        AH.msg(context, "Error using the saved location: " + customDirPath);
                }
            } catch(Throwable ex) { // no folder
                // Any failure with the custom path removes the setting so later resolutions skip
                // it. It also tells the user and falls through to the default candidates.
                AH.getSettings(context).edit().remove("sett_save_path").apply();
                AH.msg(context, context.getString(R.string.t_Save_location_was_reset));
                D.e("Invalid custom settingsValue=" + customDirPath);
                A.sendCustomException(ex, false);
                ex.printStackTrace(); // log to LogCat
            }

        // create dirs + dirname
        for(File subDir : dirs) {
            // Null candidates are skipped, and the parent itself must be made writable before its
            // subfolder is tried.
            if(subDir == null) continue;
            if(!EH.tryMakeWritableDir(subDir)) {
                D.i("could not create: " + subDir);
                continue;
            }
            File dirnameFolder = new File(subDir.getAbsolutePath(), dirname);
            if(tryDir.run(dirnameFolder))
                return DocumentFile.fromFile(dirnameFolder).getUri(); // !! return subfolder !!
        }

        // there is no folder that can be created to store files
        String debugData = "";
        A.sendDebugEvent("TESettings._assignStorageAndCacheDirs() no path found", debugData);
        // Reached only when the custom path and every candidate failed, so callers never get a
        // null URI.
        throw new RuntimeException("Writable path could not be found");
    }

    /**
     * Changes the URI to a writable DocumentFile
     */
    public static DocumentFile getDocumentFile(Context context, Uri parentDirUri) {
        DocumentFile dirDocumentFile;
        // A file: URI is wrapped directly. Any other scheme is treated as a document tree URI.
        if(ContentResolver.SCHEME_FILE.equals(parentDirUri.getScheme()))
            dirDocumentFile = DocumentFile.fromFile(new File(parentDirUri.getPath()));
        else
            dirDocumentFile = DocumentFile.fromTreeUri(context, parentDirUri);
        D.w("dirDocumentFile=" + dirDocumentFile);
        // Both checks throw an Error, so callers always receive a non-null directory they can
        // write to.
        if(dirDocumentFile == null)
            throw new Error("Invalid dirDocumentFile=" + dirDocumentFile + " for uri=" + parentDirUri);
        if(!dirDocumentFile.canWrite())
            throw new Error("Can not write to dirDocumentFile=" + dirDocumentFile + " for uri=" + parentDirUri);
        return dirDocumentFile;
    }

    /**
     * mode is passed to ContentResolver.openFileDescriptor, for example "r" or "rw". The returned
     * descriptor is a duplicate, so the caller owns it and must close it.
     */
    public static FileDescriptor getFileDescriptor(Context context, Uri fileUri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor;
        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, mode);
        // The caller gets a copy of its own to close: the ParcelFileDescriptor is closed here, as
        // it would close its descriptor whenever it was collected.
        try (ParcelFileDescriptor owner = parcelFileDescriptor) {
            return Os.dup(owner.getFileDescriptor());
        } catch (ErrnoException | IOException e) {
            // Failures from dup and from closing the ParcelFileDescriptor are turned into
            // FileNotFoundException with the URI in front of the message, so callers handle one
            // checked type.
            throw new FileNotFoundException(fileUri + ": " + e.getMessage());
        }
    }

    /**
     * A null value means "not resolved yet". Here these fields are written only by
     * resetStorageAndCacheDirs and _assignStorageAndCacheDirs.
     */
    @Nullable public static Uri storageDir;
    @Nullable public static Uri cacheDir;

}
