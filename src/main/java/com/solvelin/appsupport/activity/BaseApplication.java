/*
 * Loads the user settings from the default shared preferences into public fields, applies a chosen
 * language to the resource configuration, and keeps a typed state object in a file in the app's
 * files dir. getState() reads that file lazily, or else builds a fresh instance of the class given
 * as the subclass's S argument. persistState() writes to a temporary file and renames it over the
 * old one, and resetState() deletes the file and starts a new state. All three state methods are
 * synchronized on the application, so they share one lock.
 */
package com.solvelin.appsupport.activity;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.types.TypeResolver;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the loaded settings and the persistent application state {@code S} (a file in the app's
 * files dir), picks the language and gives ad unit codes.
 */
public class BaseApplication<S extends BaseApplicationState> extends Application {

	public enum AdsPlatformType { Admob }

	/**
	 * getState, persistState and resetState all use this name; persistState first writes to the
	 * same path with ".tmp" appended.
	 */
	private static final String STATE_FILE_NAME = "application.state";

	public String settTheme, settLanguage, settAdType;
	public int settThemeResid, settWhatsNewOn;
	public boolean settShowAds, settInAppPurchases;

	/**
	 * Null until the first getState() or resetState() call; it is guarded by the instance lock.
	 */
	private S state;

	/** codes of the languages of the app */
	public ArrayList<String> getAppLanguages() {
		// Only "en" is listed here, so updateConfigurationLanguage ignores any other stored code
		// unless a subclass adds it.
		ArrayList<String> languages = new ArrayList<>();
		languages.add("en");
		return languages;
	}

	public void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		settTheme = getSettingsTheme(prefs);
		// The theme is found by its style name; an unknown one falls back to the manifest theme.
		settThemeResid = getResources().getIdentifier(settTheme, "style", getPackageName());
		if (settThemeResid == 0)
			settThemeResid = getApplicationInfo().theme;
		// An unset preference falls back to the device locale's language code.
		settLanguage = prefs.getString("sett_language", Locale.getDefault().getLanguage());
		settShowAds = prefs.getBoolean("sett_showads", true);
		settAdType = prefs.getString("sett_adtype", AdsPlatformType.Admob.name());
		settInAppPurchases = prefs.getBoolean("sett_inapppurchases", true);
		// This is 0 when "what's new" has never been recorded under the key.
		settWhatsNewOn = prefs.getInt(getWhatsNewPrefKey(), 0);
	}

	/** name of the chosen theme ("sett_theme"), by default ThemeInfo.defaultThemeResourceId */
	protected String getSettingsTheme(SharedPreferences prefs) {
		return prefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
	}

	/** applies the language chosen in "sett_language", if it is one of the app's languages */
	public void updateConfigurationLanguage(SharedPreferences prefs) {
		String language = prefs.getString("sett_language", null);
		// A missing code, or one not in getAppLanguages(), leaves the current configuration
		// untouched.
		if (language == null || !getAppLanguages().contains(language))
			return;
		// Codes like "zh-rtw" carry a region after "-r".
		String[] parts = language.split("-r");
		// For "zh-rtw" the split gives ["zh", "tw"], so the locale is zh_TW; "en" gives one part
		// and a language-only locale.
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.US)) : new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.setLocale(locale);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	public void updatePPConsent(boolean consent) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pp_consent", consent).apply();
	}

	/** setting holding the version code for which "what's new" was shown */
	public String getWhatsNewPrefKey() {
		return "whatsnew_on";
	}

	public boolean appHasAds() {
		return settShowAds;
	}

	/** prefix of the AdMob unit codes */
	public String getAdmobCodePref() {
		// The prefix is empty when the preference was never stored.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("admob_code_pref", "");
	}

	/** ad unit code for the platform and place; null when there is none */
	public String getAdCodeString(AdsPlatformType type, boolean isInGallery, boolean isInSearchResult) {
		// The base class has no ad units; subclasses return their codes here.
		return null;
	}

	// State

	/** the application state, loaded from its file or created */
	@SuppressWarnings("unchecked")
	public synchronized S getState() {
		if (state == null) {
			File file = new File(getFilesDir(), STATE_FILE_NAME);
			if (file.exists())
				try (InputStream in = new FileInputStream(file)) {
					// Any failure while reading is only logged, and a new state is created below.
					state = (S) BaseApplicationState.readObjectFromFile(in);
				} catch (Throwable e) {
					D.e("state not read, e=" + e);
				}
			if (state == null)
				state = newState();
		}
		return state;
	}

	/** writes the state to its file */
	public synchronized void persistState() {
		// Writing to a sibling temporary file leaves the previous state file intact if
		// serialization fails; only a complete write is renamed into place.
		File file = new File(getFilesDir(), STATE_FILE_NAME), tmp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			// getState() makes sure a state exists, creating one if it was never loaded; the
			// synchronized lock is reentrant, so the nested call does not block.
			BaseApplicationState.writeObjectToFile(getState(), out);
		} catch (Throwable e) {
			throw new RuntimeException("Could not persist state", e);
		}
		if (!tmp.renameTo(file))
			throw new RuntimeException("Could not write " + file);
	}

	/** drops the state and its file */
	public synchronized void resetState() {
		// The delete result is ignored, so a missing file is not an error.
		new File(getFilesDir(), STATE_FILE_NAME).delete();
		state = newState();
	}

	@SuppressWarnings("unchecked")
	private S newState() {
		try {
			// This resolves the type argument that the concrete subclass gives to BaseApplication;
			// index 0 is S. The class needs an accessible no-argument constructor, or a
			// RuntimeException is thrown.
			return (S) TypeResolver.resolveRawArguments(BaseApplication.class, getClass())[0].newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
