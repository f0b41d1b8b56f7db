/*
 * Exercises BeBrowser, whose children are a URL bar and a WebView, over Robolectric's
 * ShadowWebView, which records loads but runs no page, so page events are sent by calling the
 * captured WebViewClient and WebChromeClient. It loads a local file typed into the bar, then
 * checks that the listener, the bar text and the progress events follow the page, and that
 * clearing the text blanks it.
 */
package com.zalvotec.components.bebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeBrowserTest
{
	@Test
	public void loadsALocalFileAndReportsUrlChanges() throws Exception
	{
		Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		BeBrowser b = new BeBrowser(a);
		a.setContentView(b);
		final List<String> urls = new ArrayList<>();
		final List<String> ev = new ArrayList<>();
		b.setOnUrlChangedListener(urls::add);
		b.setEvents(new BeBrowser.Events()
		{
			public void onStartProgress(String label, int max) { ev.add("start"); }
			public void onProgress(int p) { ev.add("p" + p); }
			public void onEndProgress() { ev.add("end"); }
		});
		File f = new File(a.getCacheDir(), "page.html");
		Files.write(f.toPath(), "<html><a href='#x'>x</a></html>".getBytes());
		String url = "file://" + f.getPath();

		// typed into the URL bar and sent
		EditText bar = (EditText) b.getChildAt(0);
		bar.setText(url);
		// IME_ACTION_GO plays the keyboard's Go key.
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		WebView wv = (WebView) b.getChildAt(1);
		ShadowWebView sw = shadowOf(wv);
		assertEquals(url, sw.getLastLoadedUrl());
		assertTrue(b.isPageLoaded());
		assertEquals(Arrays.asList(url), urls);

		// the page moves on by itself: the bar and the listener follow, progress is reported
		sw.getWebViewClient().onPageStarted(wv, url + "#x", null);
		sw.getWebChromeClient().onProgressChanged(wv, 50);
		sw.getWebViewClient().onPageFinished(wv, url + "#x");
		assertEquals(Arrays.asList(url, url + "#x"), urls);
		assertEquals(url + "#x", b.getText());
		// Started, one progress at 50, then finished map one to one onto start, p50 and end.
		assertEquals(Arrays.asList("start", "p50", "end"), ev);

		b.setText("");
		assertFalse(b.isPageLoaded());
		assertEquals("about:blank", sw.getLastLoadedUrl());
		// Still two: the about:blank load is not reported as a URL change.
		assertEquals(2, urls.size());
		b.recycle();
	}
}
