/*
 * Loads a typeface by name from the application's assets and checks that a second request returns
 * the same object. It also checks that getAssetsPath returns an assets-relative path unchanged.
 */
package com.solvelin.appsupport.components.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypefacesTest
{
	@Test
	public void fontLoadsFromTheAppsAssetsOnceByName()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.solvelin.PhotoEffects", app.getPackageName());
		Typeface tf = Typefaces.get(app, "DejaVuSerif");
		assertNotNull(tf);
		assertSame(tf, Typefaces.get(app, "DejaVuSerif"));
		assertEquals("fonts/A.OTF", Typefaces.getAssetsPath("fonts/A.OTF"));
	}
}
