/*
 * Preference screen that adds storage details to bug reports and GPU details to the About dialog.
 * The report option appends free and total space from the filesystem of the app's cache directory.
 * The About view is returned at once, and its message is extended later once graphics capabilities
 * have been read on a background thread.
 */
package com.solvelin.TextureEditor.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.solvelin.TextureEditor.R;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.tengine.context.TEgl;
import com.zalvotec.helpers.Str;

import java.io.File;

public class TEPreferenceActivity extends PreferenceBaseActivity {
	@Override
	public void onCreatePreferences(PreferenceFragmentCompat fragment, SharedPreferences sp) {
		//Prefs
		Preference prefChooseSavePath = fragment.findPreference("sett_choose_save_path");
		// The save-location preference is optional in the layout, so it is updated only when
		// present.
		if (prefChooseSavePath != null) {
			SaveLocationHelper.updateSaveLocation(this, prefChooseSavePath);
		}

		// Override report dialog
		PreferenceScreen prefReport = (PreferenceScreen) fragment.findPreference("report");
		// Returning true from the listener marks the click handled, so the default report action
		// is replaced by the dialog.
		prefReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				DialogBugReportFragment.show(TEPreferenceActivity.this, new Runnable1<StringBuilder>() {
					public void run(StringBuilder sb) {
						Activity act = TEPreferenceActivity.this;
						String freeSizeStr;
						try {
							File extStorageDir = act.getCacheDir();
							StatFs stat = new StatFs(extStorageDir.getAbsolutePath());
							long availableBlocks, totalBlocks, blockSize;
							// Block counts times block size give bytes, multiplied as longs; e.g.
							// 1000 free blocks of 4096 bytes is 4,096,000 bytes.
							availableBlocks = stat.getAvailableBlocks();
							totalBlocks = stat.getBlockCount();
							blockSize = stat.getBlockSize();
							String free = Formatter.formatFileSize(act, availableBlocks * blockSize);
							String total = Formatter.formatFileSize(act, totalBlocks * blockSize);
							freeSizeStr = free + "/" + total;
						} catch (Throwable e) {
							// Any failure becomes an "#error:" line, so the report is still built.
							freeSizeStr = "#error:" + e.getMessage();
						}
						sb.append(act.getString(R.string.t_Free_space))
								.append(": ")
								.append(freeSizeStr)
								.append("\n");
					}
				});
				return true;
			}
		});
	}

	@Override
	protected View getAboutAppDialogView() {
		final View vw = super.getAboutAppDialogView();

		// Capabilities are read and the message built off the UI thread, then posted back with
		// runOnUiThread because views may only be changed on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final TextView msgTxt = vw.findViewById(com.solvelin.appsupport.R.id.appMessage);
				String message = msgTxt.getText().toString();
				TEgl.insureCapabilitiesRead();
				String nl = "\n";

				message += nl;
				message += nl;

				message += nl + "Graphics";
				message += nl;

				message += nl + "Vendor: " + TEgl.GPU_VENDOR;
				message += nl + "Renderer: " + TEgl.GPU_RENDERER;
				// Version strings go through Str.cutPrefix with their OpenGL ES prefixes before
				// display.
				message += nl + "Version: " + Str.cutPrefix("OpenGL ES", TEgl.GPU_VERSION);
				message += nl + "Shading language version: " + Str.cutPrefix("OpenGL ES GLSL ES", TEgl.GPU_SHADING_LANGUAGE_VERSION);

				final String message2 = message;
				runOnUiThread(new Runnable() {
					public void run() {
						msgTxt.setText(message2);
					}
				});
			}
		}).start();
		return vw;
	}
}
