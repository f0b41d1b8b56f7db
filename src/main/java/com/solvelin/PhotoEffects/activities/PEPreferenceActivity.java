/*
 * Preference screen for this app, reusing the TextureEditor preference activity unchanged.
 */
package com.solvelin.PhotoEffects.activities;

import com.solvelin.TextureEditor.activities.TEPreferenceActivity;

public class PEPreferenceActivity extends TEPreferenceActivity {
}
