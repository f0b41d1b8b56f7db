/*
 * Resolves and caches three writable directories (saved pictures, app files and cache), and offers
 * helpers for naming, downloading and deleting files and for reporting save failures. The getters
 * and getWritableExternalStorageFile call _assignDirs whenever a cached directory is null or no
 * longer writable. _assignDirs reads the active activity's save-path setting and its candidate
 * directories, then passes each candidate set to _chooseDir, which returns the first usable
 * directory or throws. invalidateDirs clears the cache so that the next getter resolves the
 * directories again. runWithReadWriteExternalPermissions calls it after storage permission is
 * granted, so the new access is taken into account.
 */
package com.solvelin.TextureEditor.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.utils.ErrorDescriptor;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.EH;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class StorageHelper {

    /**
     * Shared by every static method here; null means the directory has not been resolved yet.
     */
    @Nullable
    private static File storageDir, filesDir, cacheDir;

    @NonNull
    public static File getStorageDir() {
        // A cached directory that has lost write access is treated like a missing one, and
        // _assignDirs then recomputes all three directories together.
        if (storageDir == null || !storageDir.canWrite())
            _assignDirs();
        return storageDir;
    }

    @NonNull
    public static File getFilesDir() {
        if (filesDir == null || !filesDir.canWrite())
            _assignDirs();
        return filesDir;
    }

    @NonNull
    public static File getCacheDir() {
        if (cacheDir == null || !cacheDir.canWrite())
            _assignDirs();
        return cacheDir;
    }

    /**
     * Only storageDir and cacheDir are cleared, so filesDir stays cached until it becomes
     * unwritable.
     */
    public static void invalidateDirs() {
        storageDir = cacheDir = null;
    }

    /**
     * Init method for static class
     */
    private static void _assignDirs() {
        // The active activity must be non-null here, because its resources and settings are read
        // directly.
        BaseActivity context = TEApplication.getActiveActivity();

        // Storage dir

        SharedPreferences settings = AH.getSettings(context);
        String settingsKey = "sett_save_path";
        // The setting is null when the user never chose a path; otherwise it is either an absolute
        // path or a folder name to place under each candidate.
        String settingsVal = settings.getString(settingsKey, null);
        String dirname = context.getResources().getString(R.string.storage_dirname);
        // Order matters, because _chooseDir tries the candidates front to back and treats dirs[0]
        // as primary storage when deciding whether to report a failure.
        File[] dirs = EH.getPossibleStorageDirs(context, EH.DIRECTORY_PICTURES);
        storageDir = _chooseDir(settingsVal, dirname, dirs);

        // Files dir

        settingsVal = null; // not a setting
        // new File(dir, "") resolves to dir itself, so the files directory is used as is.
        dirname = ""; // don't append "" folder
        File dir = context.getFilesDir();
        dirs = new File[]{dir};
        filesDir = _chooseDir(settingsVal, dirname, dirs);

        // Cache dir

        settingsVal = null; // not a setting
        dirname = ""; // don't append "" folder
        dirs = EH.getPossibleCacheDirs(context);
        cacheDir = _chooseDir(settingsVal, dirname, dirs);

    }

    /**
     * Tries an absolute user setting first, then each writable candidate with the folder name
     * appended, and returns the first path that tryMakeWritableDir accepts.
     */
    @NonNull
    private static File _chooseDir(@Nullable final String settingsValue, @NonNull String defaultDirname,
                                   @NonNull final File... dirs) {
        final String dirname = defaultDirname;
        Function1<Boolean, File> tryCreateDir = new Function1<Boolean, File>() {
            @Override
            public Boolean run(File path) {
                // On success the path is returned at once and nothing is logged.
                if (EH.tryMakeWritableDir(path))
                    return true;

                // To check if failure is caused by primary external storage
                boolean isPrimaryStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && path != null && dirs[0] != null
                        && path.getAbsolutePath().startsWith(dirs[0].getAbsolutePath());
                // On KitKat and later, failures under the first candidate are not reported; only
                // paths on other storage produce a debug event.
                if (!isPrimaryStorage)
                    TEA.sendDebugEvent("TE.StorageHelper._chooseDir().tryCreateDir() failed path creation",
                            D.getStandardInfo() + ", path=" + path + ", path.canWrite=" + path.exists()
                                    + ", path.canWrite=" + path.canWrite() + ", settingsValue=" + settingsValue + ", dirname=" + dirname + ", dirs=[" + Str.join(", ", dirs) + "]");
                return false;
            }
        };


        // User setting
        if (!Str.isEmpty(settingsValue)) {
            // A relative setting such as "MyTex" replaces the default folder name, so candidates
            // become dir + "/MyTex". If an absolute setting cannot be created, the loop continues
            // with the default name.
            if (new File(settingsValue).isAbsolute()) {
                File path = new File(settingsValue);
                if (tryCreateDir.run(path))
                    return path;
            } else
                defaultDirname = "/" + settingsValue;
        }

        // Choose
        for (File dir : dirs) {
            // Candidates that are null or unwritable are skipped silently, without a debug event.
            if (dir != null && dir.canWrite()) {
                File path = new File(dir.getAbsolutePath(), defaultDirname);
                if (tryCreateDir.run(path))
                    return path;
            }
        }

        // Nothing writable found
        TEA.sendDebugEvent("TESettings._assignDirs() no path found", "");
        // Reached when every candidate fails, including when dirs is empty; the getters let this
        // unchecked exception propagate.
        throw new RuntimeException("Writable path could not be found");
    }

    private static String _getFilename(@NonNull String basename, @NonNull String ext) {
        // Both ("tex", "png") and ("tex", ".png") produce "tex.png".
        if (!ext.startsWith("."))
            ext = "." + ext;
        return basename + ext;
    }

    public static File getWritableExternalStorageFile(@NonNull String basename, @NonNull String ext, boolean checkExists) {
        if (storageDir == null || !storageDir.canWrite())
            _assignDirs();

        File f;
        // Example with basename "img", ext "png", and img.png and img2.png present: i=1 and i=2
        // exist, so img3.png is returned. Without checkExists, i=1 is always returned. At i=999
        // the name is returned even if that file exists.
        for (int i = 1; ; i++) {
            f = new File(storageDir, _getFilename(i == 1 ? basename : basename + i, ext));
            if (!checkExists || !f.exists() || i >= 999)
                break;
        }

        return f;
    }

    public static boolean isSecondaryExtStorageError(@NonNull FileNotFoundException e, @NonNull File tmpFile) {
        File extStorageDir = Environment.getExternalStorageDirectory();
        Throwable cause = e.getCause();
        // True only on KitKat or later when the cause reports an EACCES denial and tmpFile lies
        // outside the primary external storage directory.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && cause != null && cause.getMessage() != null
                && cause.getMessage().contains("open failed: EACCES (Permission denied)")
                && !tmpFile.getAbsolutePath().startsWith(extStorageDir.getAbsolutePath());
    }

    /**
     * Copies the URL's content to path in 8 KB chunks. Any error, including content that is not an
     * InputStream, is printed and swallowed, and the method returns normally.
     */
    public static void downloadFile(@NonNull String url, @NonNull String path) {
        try {
            final URL u = new URL(url);
            final InputStream stream = (InputStream) u.getContent();

            final byte[] buffer = new byte[8192];
            int len;

            final OutputStream outStream = new FileOutputStream(path);

            while ((len = stream.read(buffer)) != -1)
                outStream.write(buffer, 0, len);

            outStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception thrown while gathering these details is reported in a second, shorter event
     * instead, so this method never throws.
     */
    public static void logSaveError(FileNotFoundException e, String tmpFilePath) {
        try {
            Activity context = TEApplication.getEditor();
            File envExtStDir = Environment.getExternalStorageDirectory();
            File envExtStPubDirPics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File envDataDir = Environment.getDataDirectory();
            File ctxExtFilesDir = context.getExternalFilesDir(null);
            File ctxExtCacheDir = context.getExternalCacheDir();

            // Each directory is printed with its canWrite result in brackets, or "?" when it is
            // null. READ_EXTERNAL_STORAGE is only checked on Jelly Bean or later.
            TEA.sendDebugEvent("save() FileNotFoundException",
                    "tmpFilePath=" + tmpFilePath + ", new File(tmpFilePath).canWrite()=" + new File(tmpFilePath).canWrite()
                            + ", envExtStState=" + Environment.getExternalStorageState()
                            + ", envExtStDir=" + envExtStDir + " [" + envExtStDir.canWrite()
                            + "], envExtStPubDirPics=" + envExtStPubDirPics + " [" + envExtStPubDirPics.canWrite()
                            + "], envDataDir=" + envDataDir + " [" + envDataDir.canWrite()
                            + "], ctxExtFilesDir=" + ctxExtFilesDir + " [" + (ctxExtFilesDir != null ? ctxExtFilesDir.canWrite() : "?")
                            + "], ctxExtCacheDir=" + ctxExtCacheDir + " [" + (ctxExtCacheDir != null ? ctxExtCacheDir.canWrite() : "?")
                            + "], storageDir=" + (storageDir != null ? storageDir.getAbsolutePath() + " [" + new File(storageDir.getAbsolutePath()).canWrite() + "]" : "?")
                            + ", cacheDir=" + (cacheDir != null ? cacheDir.getAbsolutePath() + " [" + new File(cacheDir.getAbsolutePath()).canWrite() + "]" : "?")
                            + ", READ_EXTERNAL_STORAGE=" + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) : "?")
                            + ", WRITE_EXTERNAL_STORAGE=" + ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            + ", e=" + ErrorDescriptor.getExceptionInfo(e)
            );
        } catch (Throwable e1) {
            TEA.sendDebugEvent("save() FileNotFoundException log error", "e=" + ErrorDescriptor.getExceptionInfo(e1) + ", tmpFilePath=" + tmpFilePath);
        }
    }

    public static boolean deleteFileRecursive(@NonNull File path) {
        // Children are deleted first, so each directory is already empty when its own delete runs.
        // The result reflects only the top path.
        if (path.isDirectory())
            for (File child : path.listFiles())
                deleteFileRecursive(child);

        return path.delete();
    }

    public static void runWithReadWriteExternalPermissions(@NonNull final CompletionListener callback) {

        // The permission request and its result go through the currently active activity.
        BaseActivity activity = TEApplication.getActiveActivity();
        activity.runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean granted, int[] grantResults) {
                if (granted) {
                    // Clearing the cache before the callback runs means any directory lookup
                    // inside the callback picks locations again, now with storage access.
                    invalidateDirs();
                    callback.onComplete(true);
                } else {
                    // On denial the cached directories are left as they were.
                    callback.onComplete(false);
                }
            }

        });
    }

}
