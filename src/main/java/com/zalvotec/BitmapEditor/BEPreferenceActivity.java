/*
 * Preference screen whose "report" entry opens a bug-report dialog and adds to the report body one
 * line with the free and total size of the storage volume at BESettings.STORAGE_VM_PATH.
 */
package com.zalvotec.BitmapEditor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.StatFs;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;
import android.text.format.Formatter;

import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.runnables.Runnable1;

public class BEPreferenceActivity extends PreferenceBaseActivity {

	@Override
	public void onCreatePreferences(PreferenceFragmentCompat frag, SharedPreferences sPrefs) {

		PreferenceScreen prefScreen = (PreferenceScreen) frag.findPreference("report");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogBugReportFragment.show(BEPreferenceActivity.this, new Runnable1<StringBuilder>() {
					@Override
					public void run(StringBuilder body) {
						Activity activity = BEPreferenceActivity.this;

						String spaceStr;
						try {
							StatFs stat = new StatFs(BESettings.STORAGE_VM_PATH);
							// The block count is cast to long before multiplying, so the byte
							// total of a large volume does not overflow int.
							long totalBytes = ((long) stat.getBlockCount()) * stat.getBlockSize();
							long freeBytes = ((long) stat.getAvailableBlocks()) * stat.getBlockSize();
							spaceStr = Formatter.formatFileSize(activity, freeBytes) + "/" + Formatter.formatFileSize(activity, totalBytes);
						} catch (Throwable e) {
							// A failure while reading the volume still yields the free-space line,
							// with the error message in place of the sizes.
							spaceStr = "#error:" + e.getMessage();
						}

						body.append(activity.getString(R.string.Free_space) + ": " + spaceStr + "\n");
					}
				});
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

}
