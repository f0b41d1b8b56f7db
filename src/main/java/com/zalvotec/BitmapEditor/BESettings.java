/*
 * Resolves two writable directories and keeps them in static fields: STORAGE_PATH under the
 * pictures directories for saved images, and STORAGE_VM_PATH under the cache directories. clearVM
 * reads STORAGE_VM_PATH, so it does nothing until initStorageDirectory has run. _chooseDir tries
 * the user's setting first, then each candidate root in order, and returns the first directory it
 * can make writable; if none works, it throws.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.os.Build;

import com.solvelin.appsupport.helper.EH;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.helpers.Str;

import java.io.File;

public class BESettings {
    // programmatically set PATH of storage based on storage_dirname resource
    public static String STORAGE_PATH;
    /**
     * Null until initStorageDirectory runs.
     */
    public static String STORAGE_VM_PATH;

    public static void initStorageDirectory(Context context, String savePathSetting, String vmPathSetting) {
        String storageDirname = context.getResources().getString(R.string.storage_dirname);
        String storageVmDirname = context.getResources().getString(R.string.storage_vm_dirname);

        // With the default setting, the pictures path is <root>/<storage_dirname> and the VM path
        // is <root>/<storage_dirname>/<storage_vm_dirname>, using the first root that works.
        STORAGE_PATH = _chooseDir(savePathSetting, storageDirname, "", EH.getPossibleStorageDirs(context, EH.DIRECTORY_PICTURES))
                .getAbsolutePath();
        STORAGE_VM_PATH = _chooseDir(vmPathSetting, storageDirname, "/" + storageVmDirname, EH.getPossibleCacheDirs(context))
                .getAbsolutePath();
    }

    protected static File _chooseDir(String settingsValue, String dirname, String pathSuffix, File... dirs) {
        Function1<Boolean, File> tryCreateDir = new Function1<Boolean, File>() {
            @Override
            public Boolean run(File path) {
                if (EH.tryMakeWriteableDir(path))
                    return true;
                else {
                    // checks if it is not permission denied because of internal path on 4.4+
                    boolean internalStoragePermissionsError = Build.VERSION.SDK_INT >= 19 && path != null && dirs[0] != null &&
                            path.getAbsolutePath().startsWith(dirs[0].getAbsolutePath());
                    if (!internalStoragePermissionsError)
                        BEA.sendDebugEvent("BESettings.initStorageDirectory() failed path creation", ErrorDescriptor.getStandardInfo() +
                                ", path=" + path + ", settingsValue=" + settingsValue + ", dirname=" + dirname + ", pathSuffix=" + pathSuffix +
                                ", dirs=[" + Str.join(", ", dirs) + "]");

                    return false;
                }
            }
        };

        File dir;
        String fullPathSuffix = dirname + pathSuffix;

        // 1) try custom path selected in settings
        if (!Str.isEmpty(settingsValue)) {
            // An absolute setting is used as it is, without the dirname or suffix. If it cannot be
            // made writable, the search falls back to the default dirname under each root. A
            // relative setting such as "MyPics" replaces the dirname, giving "/MyPics" plus the
            // suffix under each root.
            if (new File(settingsValue).isAbsolute()) {
                dir = new File(settingsValue);
                if (tryCreateDir.run(dir))
                    return dir;
            } else
                fullPathSuffix = "/" + settingsValue + pathSuffix;
        }

        // 2) try default external or internal storage path
        for (int i = 0; i < dirs.length; i++) {
            // A null root is passed as it is to the writability check.
            if (dirs[i] != null && fullPathSuffix != null)
                dir = new File(dirs[i].getAbsolutePath(), fullPathSuffix);
            else
                dir = dirs[i];

            if (tryCreateDir.run(dir))
                return dir;
        }

        BEA.sendDebugEvent("BESettings.initStorageDirectory() no path found", "");
        // this should never happen
        throw new RuntimeException("Writeable path could not be found");
    }

    // delete temporary .db files from the VM storage dir, keeping the camera file
    public static void clearVM() {
        // Returns before initialization, so no directory is scanned.
        if (STORAGE_VM_PATH == null || STORAGE_VM_PATH.length() == 0)
            return;

        File VMdir = new File(STORAGE_VM_PATH);
        if (VMdir.isDirectory()) {
            for (File file : VMdir.listFiles()) {
                String filename = file.getName();
                // The regex must match the whole name: "a.db" is deleted but "a.db-journal" is
                // kept. The camera file is kept even if its name ends in .db.
                if (!filename.equals(BEActivity.STORAGE_VM_CAMERA_FILENAME) && filename.matches(".*\\.db"))
                    file.delete();
            }
        }
    }
}
