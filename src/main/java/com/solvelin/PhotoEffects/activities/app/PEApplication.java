/*
 * Chooses the AdMob ad unit key for a screen by appending a placement suffix to the prefix from
 * getAdmobCodePref.
 */
package com.solvelin.PhotoEffects.activities.app;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.appsupport.activity.BaseApplication;

public class PEApplication extends TEApplication {
	@Override
	public String getAdCodeString(BaseApplication.AdsPlatformType type, boolean isInGallery, boolean isInSearchResult) {
		if(type == BaseApplication.AdsPlatformType.Admob) {
			String prefix = getAdmobCodePref();
			// Gallery wins when both flags are true; neither gives the default unit.
			if(isInGallery)
				return prefix + "GALLERY_AD_UNIT_ID";
			else if(isInSearchResult)
				return prefix + "SEARCH_RESULT_AD_UNIT_ID";
			else
				return prefix + "DEFAULT_AD_UNIT_ID";
		}
		// Every platform other than AdMob gets null.
		return null;
	}
}
