package com.solvelin.appsupport.helper;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Drives the sett_choose_save_path preference and creates uniquely named files in the storage dir.
 */
public class SaveLocationHelper {

	// the string for the summary/value shown in sett_choose_save_path settings preference

	public static void updateSaveLocation(final PreferenceBaseActivity activity, final Preference savePathPreference) {
		// Reading the save location needs storage permission, so the preference is only wired up
		// once permission is granted.
		activity.runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
			@Override public void onPermissionsGranted(boolean permissionsGranted, int[] grantResults) {
				if(permissionsGranted)
					activity.runHandled(new Runnable() { public void run() {
						updateSaveLocationHavingPermission(activity, savePathPreference);
					}});
				else {
					activity.toast("Permission denied");
					// After a denial, clicking the preference starts the whole permission request
					// again.
					savePathPreference.setOnPreferenceClickListener(new SerializableOnPreferenceClickListener() {
						private static final long serialVersionUID = 7298983956553024515L;

						public boolean onPreferenceClick(Preference preference) {
							SaveLocationHelper.updateSaveLocation(activity, savePathPreference);
							return true;
						}
					});
				}
			}
		});
	}

	private static void updateSaveLocationHavingPermission(final PreferenceBaseActivity activity, Preference savePathPreference) {
		// determine default save dir
		savePathPreference.setSummary(getDefaultSaveDirSummary(activity));
		savePathPreference.setOnPreferenceClickListener(new SerializableOnPreferenceClickListener() {
			private static final long serialVersionUID = -3906870276636307895L;

			public boolean onPreferenceClick(Preference preference) {
				String value = getCustomSaveDirPath(activity);
				String folderStr;
				if(value != null)
					folderStr = Str.cutPrefix("file://", value);
				else
					folderStr = value;
				AH.browseWritableFolder(activity, folderStr, true, getNewOnBrowseWritableFolderFinishedListener());
				return true;
			}
		});
	}

	public static String getCustomSaveDirPath(Context context) {
		return AH.getSettings(context).getString("sett_save_path", null);
	}

	private static String getDefaultSaveDirSummary(Context context) {
		Uri uri = StorageHelper.getStorageUri(context);
		String summary;
		// On Lollipop and later the custom value is a document tree URI, so its last path segment
		// is shown instead of a path.
		if(getCustomSaveDirPath(context) != null)
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				summary = uri.getPath();
			else // document tree
				summary = uri.getLastPathSegment();
		else
			summary = uri.getPath();
		return summary;
	}

	private static AH.OnBrowseWritableFolderFinishedListener getNewOnBrowseWritableFolderFinishedListener() {
		return new AH.OnBrowseWritableFolderFinishedListener() {
			private static final long serialVersionUID = 6872830971002063828L;

			public void onBrowseWritableFolderFinished(BaseActivity activity, String value) {
				D.i("newValue=" + value);
				// A null or empty result removes the setting, which sends saving back to the
				// default dir.
				if(value != null && value.length() > 0) {
					AH.getSettings(activity).edit().putString("sett_save_path", value).apply();
				} else {
					AH.getSettings(activity).edit().remove("sett_save_path").apply();
					activity.toast(activity.getString(R.string.t_Save_location_was_reset));
				}

				// reset the cached storage and cache dirs
				StorageHelper.resetStorageAndCacheDirs();

				// get preference
				PreferenceFragmentCompat frag = (PreferenceFragmentCompat)activity.getSupportFragmentManager().findFragmentByTag("frag");
				// The preference can only be found through the fragment tagged "frag" in this
				// activity.
				if(frag == null) throw new Error("Invalid frag=" + frag);
				Preference savePathPreference = frag.findPreference("sett_choose_save_path");

				// Runs after the cache reset, so getStorageUri() resolves again with the new
				// setting.
				savePathPreference.setSummary(getDefaultSaveDirSummary(activity));
			}

		};
	}

	/**
	 * Looks up a child by exact name in the given dir.
	 */
	private static boolean documentExists(DocumentFile documentFile, String nm) {
		return documentFile.findFile(nm) != null; 
	}

	/**
	 * Create new non-existent file in the storage dir with the next available number
	 * If the dir is a media URI, the file is inserted through the content resolver,
	 * otherwise a new document is created in the dir
	 *
	 * @param fileNm incomplete, without the extension
	 * @param mainFileFormat extension used to create the main file (first)
	 * @param allFileFormats the extensions to check for existing (used for getting the next suffix for filename)
	 */
	public static Uri createNextNonExistentFile(Context context, String fileNm, @NonNull FileFormat mainFileFormat, @NonNull FileFormat[] allFileFormats) {
		Uri dirUri = StorageHelper.getStorageUri(context);
		return createNextNonExistentFile(context, dirUri, fileNm, mainFileFormat, allFileFormats);
	}

	/**
	 * @param fileNm incomplete, without the extension
	 * @param mainFileFormat extension used to create the main file (first)
	 * @param allFileFormats the extensions to check for existing (used for getting the next suffix for filename)
	 */
	public static Uri createNextNonExistentFile(Context context, Uri dirUri, String fileNm, @NonNull FileFormat mainFileFormat, @NonNull FileFormat[] allFileFormats) {
		return createNextNonExistentFile(context, dirUri, fileNm, null, mainFileFormat, allFileFormats);
	}

	/**
	 * @param fileNm incomplete, without the extension
	 * @param tabs may be null; tab names are also treated as existing names
	 * @param mainFileFormat extension used to create the main file (first)
	 * @param allFileFormats the extensions to check for existing (used for getting the next suffix for filename)
	 */
	public static Uri createNextNonExistentFile(Context context, Uri dirUri, String fileNm, ArrayList<? extends TabbedBaseActivityTab> tabs, @NonNull FileFormat mainFileFormat, @NonNull FileFormat[] allFileFormats) {
		// Both branches need the MIME type, so a missing one fails before anything is created.
		if(mainFileFormat.mimeType == null)
			throw new Error("Invalid mimeType=" + mainFileFormat.mimeType + " for ext=" + mainFileFormat.getDefaultExtension());
		// Media URIs go through the content resolver. The display name is fileNm as given, with no
		// number suffix or extension prefix, and no existence check is made.
		if(dirUri.getAuthority().equals(MediaStore.AUTHORITY)) {
			ContentValues fileValues = new ContentValues();
			fileValues.put(MediaStore.Audio.Media.DISPLAY_NAME, fileNm);
			fileValues.put(MediaStore.Audio.Media.MIME_TYPE, mainFileFormat.mimeType);
			fileValues.put(MediaStore.Audio.Media.RELATIVE_PATH, context.getResources().getString(R.string.storage_external_parent_dirname) + '/' + context.getResources().getString(R.string.storage_dirname));
			Uri uri = context.getContentResolver().insert(dirUri, fileValues);
			D.w("new newUri=" + uri);
			return uri;
		} else {
			// truncate the base name, leaving room for the number suffix and the extension prefix
			String extPrefix = mainFileFormat.getExtensionPrefix();
			// The base name is capped at 121 characters minus the extension prefix. Example: a
			// 4-character prefix leaves 117.
			int maxLength = 121 - extPrefix.length();
			if(fileNm.length() > maxLength)
				fileNm = fileNm.substring(0, maxLength);

			DocumentFile dirDocumentFile = StorageHelper.getDocumentFile(context, dirUri);
			String baseNm = fileNm;
			String nm = baseNm;
			// The first pass tests the bare name. Each later pass tests the name set at the end of
			// the previous pass, so the candidates are "name", "name (2)" … "name (998)".
			for(int num = 2; num < 1000; num++) {
				boolean exists = false;
				for(FileFormat fileFormat : allFileFormats) {
					// check default extension
					String ext = fileFormat.getDefaultExtension();
					// A name counts as taken if any format's default or secondary extension
					// exists. So "a.jpg" blocks "a" even when saving another format.
					if(ext != null && documentExists(dirDocumentFile, nm + "." + ext)) exists = true;
					// check secondary extension
					ext = fileFormat.getSecondaryExtension();
					if(ext != null && documentExists(dirDocumentFile, nm + "." + ext)) exists = true;
				}
				// check queue tab names
				if(tabs != null && tabNameExists(tabs, nm)) exists = true;

				if(!exists) {
					// is ok to create the file
					String fullNm = nm + extPrefix;
					DocumentFile newDocumentFile = dirDocumentFile.createFile(mainFileFormat.mimeType, fullNm);
					if(newDocumentFile == null)
						throw new Error("Invalid newDocumentFile=" + newDocumentFile + ", canWrite()=" + dirDocumentFile.canWrite() + ", dirUri=" + dirUri + ", mimeType=" + mainFileFormat.mimeType + ", nm=" + fullNm);
					// force create it by closing the output stream
					Uri newUri = newDocumentFile.getUri();
					try {
						// Opening and closing a stream makes the document exist. On IOException
						// the loop moves on to the next number.
						OutputStream os = IS.getOutputStream(context, newUri);
						os.close();
						return newUri;
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
				nm = baseNm + " (" + num + ")";
			}
			throw new Error("Could not create next non-existent file");
		}
	}

	/**
	 * mimeType must be set before the format is passed to createNextNonExistentFile().
	 */
	public abstract static class FileFormat implements Serializable {
		private static final long serialVersionUID = -4121054551402502924L;

		public String mimeType;

		public abstract String getDefaultExtension();

		public String getExtensionPrefix() { return ""; }

		/**
		 * The secondary extension to check for existence (used when selecting a new suffix based on file name)
		 * Ex. if default extension is "mxl", the secondary ext could be "mxl.gz"
		 *
		 * @return null by default, need to override and return a string extension to use as secondary extension
		 */
		public String getSecondaryExtension() { return null; }

	}

	/**
	 * OnPreferenceClickListener that also implements Serializable
	 */
	interface SerializableOnPreferenceClickListener extends Preference.OnPreferenceClickListener, Serializable {}

	public static boolean tabNameExists(ArrayList<? extends TabbedBaseActivityTab> tabs, String name) {
		return getTabByName(tabs, name) != null;
	}
	/**
	 * @param tabs may be null
	 * @param name compared with tab.name
	 */
	public static <T extends TabbedBaseActivityTab> T getTabByName(ArrayList<T> tabs, String name) {
		// Returns null for null tabs or no match. The comparison is exact and case-sensitive.
		if(tabs == null) return null;
		for(T tab : tabs)
			if(tab.name.equals(name))
				return tab;
		return null;
	}

}
