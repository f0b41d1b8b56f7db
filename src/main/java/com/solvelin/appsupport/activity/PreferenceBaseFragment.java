/*
 * Builds the settings screen from R.xml.preferences, fills the theme list from ThemeInfo.themes
 * and makes the about and credits entries open dialogs whose views come from the host activity.
 * The host must be a PreferenceBaseActivity because getActivity() is cast to that type. The
 * fragment's own setup runs first, and then the activity's onCreatePreferences receives the
 * fragment and its shared preferences to configure the remaining entries.
 */
package com.solvelin.appsupport.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;

/**
 * The preference list of a PreferenceBaseActivity (tag "frag"): it loads R.xml.preferences, lists
 * the themes, opens the about and credits views, and lets the activity set up the rest.
 */
public class PreferenceBaseFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preferences, rootKey);
		// The cast throws ClassCastException if any other activity hosts this fragment.
		final PreferenceBaseActivity activity = (PreferenceBaseActivity) getActivity();

		ListPreference theme = findPreference("sett_theme");
		if (theme != null) {
			// Entries and entry values are parallel arrays, so index i shows themes[i].title and
			// stores themes[i].name; the saved setting is therefore the theme name, and an empty
			// theme list gives two empty arrays.
			CharSequence[] titles = new CharSequence[ThemeInfo.themes.size()], names = new CharSequence[titles.length];
			for (int i = 0; i < titles.length; i++) {
				titles[i] = ThemeInfo.themes.get(i).title;
				names[i] = ThemeInfo.themes.get(i).name;
			}
			theme.setEntries(titles);
			theme.setEntryValues(names);
			// On a fresh install nothing is stored yet, so the default theme name is set and the
			// list shows a selection.
			if (theme.getValue() == null)
				theme.setValue(ThemeInfo.defaultThemeResourceId);
		}

		listenDialog("about_app", new ViewFactory() {
			public View get() { return activity.getAboutAppDialogView(); }
		});
		listenDialog("credits", new ViewFactory() {
			public View get() { return activity.getCreditsDialogView(); }
		});

		// Called last so the activity finds the theme list and the dialog listeners already in
		// place.
		activity.onCreatePreferences(this, getPreferenceManager().getSharedPreferences());
	}

	/**
	 * The dialog view is built only when the entry is clicked, so each click asks the activity for
	 * a view at that moment.
	 */
	private interface ViewFactory {
		View get();
	}

	/** a click on the preference shows the view in a dialog */
	private void listenDialog(String key, final ViewFactory view) {
		Preference pref = findPreference(key);
		if (pref != null)
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					new AlertDialog.Builder(getActivity()).setTitle(preference.getTitle()).setView(view.get())
							.setPositiveButton(android.R.string.ok, null).show();
					// True marks the click as handled.
					return true;
				}
			});
	}
}
