/*
 * Binds the search activity to the PE fragment, themes and preferences, and shows the what's-new
 * dialog at most once per installed version code.
 */
package com.zalvotec.PhotoEditor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.BESearchActivity;

import java.util.ArrayList;

public class PESearchActivity extends BESearchActivity<PESearchFragment>
{
	@Override
	protected Function1<String, Context> getThemesInitialiser()
	{
		return PEThemeInfo.themesListInitialiser;
	}

	@Override
	public Class<?> getPreferenceClass()
	{
		return PEPreferenceActivity.class;
	}

	@Override
	protected void showWhatsNew()
	{
		// whatsNewDialogShown stops a second dialog from appearing within the same activity
		// instance.
		if (whatsNewDialogShown)
			return;
		
		try
		{
			PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			int settWhatsNewOn = AH.getSettings(this).getInt("whatsnew_on", 0);
			// whatsnew_on holds the last version code shown and defaults to 0. With a stored 0 and
			// versionCode 12, the dialog shows and 12 is stored; on the next launch 12 < 12 is
			// false, so it is skipped.
			if (settWhatsNewOn < pi.versionCode)
			{
	    		// mark
	            AH.getSettings(this).edit().putInt("whatsnew_on", pi.versionCode).commit();
	            
	            // display
				DialogWhatsNew.show(this, new Runnable1<LinearLayout>() {
					// Fills the dialog's layout when it is built. It adds a version header line
					// only if the package lookup succeeds, then the fixed notes, each as its own
					// TextView with 5 px of top padding.
					@Override
					public void run(LinearLayout ll)
					{
						ArrayList<String> nitv = new ArrayList<String>();
						try {
							PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
							nitv.add("New in v" + pi.versionName + ":");
						} catch (PackageManager.NameNotFoundException e) {
						}
						nitv.add("Added new material design with better workflow to match Android guidelines;");
						nitv.add("Bugfixes and small improvements;");
						for (int i = 0; i < nitv.size(); i++) {
							String item = nitv.get(i);
							TextView txt = new TextView(PESearchActivity.this);
							txt.setText(item);
							txt.setPadding(0, 5, 0, 0);
							ll.addView(txt);
						}
					}
				});
				// Set only after the dialog call returns.
				whatsNewDialogShown = true;
			}
		} catch (Throwable e)
		{
            // Any failure, including the package lookup, is printed and the dialog is skipped.
            e.printStackTrace();
		}
	}

	
}
