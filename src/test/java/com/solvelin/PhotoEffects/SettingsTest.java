/*
 * Robolectric tests of PEPreferenceActivity, which is reached from the gallery's settings action.
 * settings() goes through the gallery, takes the intent the gallery started, and builds the
 * preference activity from it. pref() looks up preferences inside the fragment tagged "frag". The
 * tests cover choosing a save folder through a document tree, the about dialog's device and
 * version text, and the bug-report dialog's check of its text before it sends a mail.
 */
package com.solvelin.PhotoEffects;

import static com.solvelin.PhotoEffects.PEDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.PhotoEffects.activities.PEPreferenceActivity;
import com.solvelin.PhotoEffects.activities.search.PESearchActivity;
import com.solvelin.TextureEditor.R;
import com.solvelin.appsupport.helper.AH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen's jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/** opened from the gallery's drawer */
	static PEPreferenceActivity settings() throws Exception
	{
		PESearchActivity g = gallery();
		g.findViewById(R.id.actionSettings).performClick();
		// Builds the activity from the very intent the gallery started, so its extras match a real
		// launch.
		PEPreferenceActivity s = Robolectric.buildActivity(PEPreferenceActivity.class, started(g, PEPreferenceActivity.class)).setup().get();
		// A condition that never holds runs every round, so the fragment's preferences are in
		// place.
		waitFor(() -> false);
		return s;
	}

	static Preference pref(PEPreferenceActivity s, String key)
	{
		// findPreference returns null for a key outside the hierarchy, which the first assertion
		// of saveLocation relies on.
		return ((PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentByTag("frag")).findPreference(key);
	}

	@Test
	public void saveLocation() throws Exception
	{
		PEPreferenceActivity s = settings();
		assertNull(pref(s, "sett_allow_multithreaded")); // only PhotoEditor serves it
		Preference p = pref(s, "sett_choose_save_path");
		p.performClick();
		ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FMine");
		// Returns the tree uri as the picker's result.
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(tree));
		waitFor(() -> false);
		// The whole tree uri string is stored under sett_save_path.
		assertEquals(tree.toString(), AH.getSettings(s).getString("sett_save_path", null));
		// The summary shows the tree's decoded document id, not the full uri.
		assertEquals("primary:Pictures/Mine", p.getSummary().toString());
	}

	@Test
	public void aboutShowsTheGpu() throws Exception
	{
		PEPreferenceActivity s = settings();
		pref(s, "about_app").performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView msg = d.findViewById(com.solvelin.appsupport.R.id.appMessage);
		// The GPU lines arrive after the dialog opens, so the test waits for the Renderer text.
		waitFor(() -> msg.getText().toString().contains("Renderer"));
		assertTrue(msg.getText().toString(), msg.getText().toString().contains("Vendor: Robolectric stand-in"));
		assertTrue(msg.getText().toString().contains("Renderer: No GPU (stand-in)"));
		// The message opens with the app name, version and package.
		assertTrue(msg.getText().toString().startsWith("Photo Effects version 1.0 / 1\nPackage: com.solvelin.PhotoEffects"));
	}

	@Test
	public void reportSendsTheMailWithTheFreeSpace() throws Exception
	{
		PEPreferenceActivity s = settings();
		pref(s, "report").performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = d.findViewById(R.id.description);
		text.setText("too short");
		// A short description is refused: the dialog stays open and no activity starts.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(d.isShowing());
		assertNull(shadowOf(s).getNextStartedActivity());

		text.setText("The blur effect shows nothing");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A long enough description starts a chooser that wraps ACTION_SEND.
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Bug report: Photo Effects", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("\nFree space: "));
		// The body ends with a separator line followed by the typed description.
		assertTrue(body, body.endsWith("\n_______________________\n\nThe blur effect shows nothing"));
		// The dialog closes only after a send succeeds.
		assertFalse(d.isShowing());
	}
}
