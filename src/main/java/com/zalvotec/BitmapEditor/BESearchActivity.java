/*
 * Search activity that plugs the editor's preference screen, drawable fallback, ad codes and
 * storage settings into the generic search base. A search action is reported only when the
 * launching intent carries ACTION_SEARCH. A what's-new dialog appears once per app version code:
 * the shown version is stored under "whatsnew_on" before the dialog opens, and an instance flag
 * keeps it from opening twice in the same activity.
 */
package com.zalvotec.BitmapEditor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.BasicSearchActivity;

import java.util.ArrayList;

public class BESearchActivity<SF  extends BESearchFragment>
		extends BasicSearchActivity<BEApplication, SF, BEDrawerFragment<?>, BEState>
{
	public static final String ACTION_SEARCH = "com.zalvotec.PhotoEditor.action.SEARCH";

	int mSettThemeResid = 0;

	protected boolean whatsNewDialogShown = false;

	// --------------------


	@Override
	public Class<?> getPreferenceClass() {
		return BEPreferenceActivity.class;
	}

	// ----------------------

	@Override
	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that super does not handle go to the fragment with the request code cut to its
		// low 16 bits, e.g. 0x10005 becomes 5; the method returns true either way.
		if(!super.processActivityResult(requestCode, resultCode, data))
			((BESearchFragment)frag).onActivityResult(requestCode & 0xffff, resultCode, data);
		return true;
	}

    @Override
    public boolean isSearchAction() {
        // A null intent counts as no search action.
        return (getIntent() != null) && ACTION_SEARCH.equals(getIntent().getAction());
    }

	@Override
	protected Drawable _loadDrawableFallback(String drawableName, int tintAttrResId) {
		return BEActivity.loadDrawableFallback(this, drawableName, tintAttrResId);
	}

    @Override
    public int getAdCode(boolean isInterstitial) {
        return isInterstitial ? R.string.ad_fs_code : R.string.ad_code_search;
    }

	@Override
	protected void showWhatsNew() {
		if (!whatsNewDialogShown) {
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
				int settWhatsNewOn = AH.getSettings(this).getInt("whatsnew_on", 0);
				// The stored value defaults to 0, so on a first run any positive version code
				// passes; after that only a higher version code shows the dialog again.
				if (settWhatsNewOn < pi.versionCode) {
					// The version is committed before the dialog is built, so a failure while
					// showing it does not bring the dialog back on the next start.
					AH.getSettings(this).edit()
							.putInt("whatsnew_on", pi.versionCode)
							.commit();

					DialogWhatsNew.show(this, new Runnable1<LinearLayout>() {
						@Override
						public void run(LinearLayout ll) {

							ArrayList<String> nitv = new ArrayList<>();
							try {
								// If this lookup fails, the version heading is left out and the
								// remaining lines still show.
								PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
								nitv.add("New in v" + pi.versionName + ":");
							} catch (PackageManager.NameNotFoundException e) {
							}
							nitv.add("Added new material design themes with 19 palettes to choose from;");
							nitv.add("Updated icons and workflow to match Android guidelines;");
							nitv.add("Bugfixes and small improvements;");
							for (int i = 0; i < nitv.size(); i++) {
								String str = nitv.get(i);
								TextView txt = new TextView(BESearchActivity.this);
								txt.setText(str);
								txt.setPadding(0, 5, 0, 0);
								ll.addView(txt);
							}
						}
					});

					whatsNewDialogShown = true;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

    @Override
    public void loadSettings()
    {
        super.loadSettings();

        SharedPreferences settings = AH.getSettings(this);
        // Runs after super has loaded its settings; either saved path is null when it was never
        // set.
        BESettings.initStorageDirectory(this,
                settings.getString("sett_save_path", null),
                settings.getString("wmpath", null));
    }

}
