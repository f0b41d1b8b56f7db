/*
 * Checks parts of the image search against rows added through MediaTable, with a bare Host
 * activity as the context. setUp makes AsyncTasks run on the calling thread. Each readNextPage has
 * therefore called its callbacks by the time read returns, and the Page it fills can be checked at
 * once. The tests cover MediaQueryPagedImageSearch's paging, ordering and title matching,
 * SearchHelper's size-capped loading and SearchGalleryAdapter's selection.
 */
package com.zalvotec.ImageSearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseActivityState;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageSearchRulesTest
{
	/**
	 * The smallest concrete BaseActivity, with no preference class.
	 */
	public static class Host extends BaseActivity<BaseApplication<?>, BaseDrawerFragment<?>, BaseActivityState>
	{
		@Override
		public Class<?> getPreferenceClass()
		{
			return null;
		}
	}

	static class Page
	{
		List<String> titles = new ArrayList<>();
		/**
		 * -1 means the results callback never ran.
		 */
		int offset = -1;
		boolean end;
		String error;
	}

	Host host;

	@Before
	public void setUp()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // page reads run inline
		MediaTable.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		// get() hands back the activity without running its lifecycle callbacks.
		host = Robolectric.buildActivity(Host.class).get();
	}

	void insert(String title, long dateAdded)
	{
		MediaTable.add(host, title, dateAdded, null);
	}

	Page read(MediaQueryPagedImageSearch search)
	{
		final Page p = new Page();
		// The callbacks are, in order: results, end, error and a fourth that does nothing; each of
		// the first three stores into the Page.
		search.readNextPage((results, offset) -> {
			for (AbstractPagedImageSearch.Result r : results)
				p.titles.add(r.getTitle());
			p.offset = offset;
		}, () -> p.end = true, msg -> p.error = msg, () -> {});
		return p;
	}

	@Test
	public void mediaQueryPagesNewestFirstTwentyAtATime()
	{
		// pairs share a date, so _ID (insert order) breaks the tie
		for (int i = 0; i < 45; i++)
			insert("img" + i, i / 2);
		MediaQueryPagedImageSearch search = new MediaQueryPagedImageSearch(host, "");
		assertTrue(search.isEmptySearch());

		int[] offsets = {0, 20, 40};
		// Newest first: img44 alone has date 22, then 43 and 42 share date 21 and 43 comes first
		// because it has the higher _ID.
		int next = 44;
		for (int page = 0; page < 3; page++)
		{
			Page p = read(search);
			assertNull(p.error);
			assertEquals(offsets[page], p.offset);
			// 45 rows give pages of 20, 20 and 5 at offsets 0, 20 and 40, and only the last page
			// reports the end.
			assertEquals(page < 2 ? 20 : 5, p.titles.size());
			for (String title : p.titles)
				assertEquals("img" + next--, title);
			assertEquals(page == 2, p.end);
		}
		assertTrue(search.hasNoMoreResults());
	}

	@Test
	public void mediaQueryTitleGlobIsCaseSensitiveAndWrapsBareTerms()
	{
		String[] titles = {"Cat on mat", "cat", "A Cat", "dog"};
		for (int i = 0; i < titles.length; i++)
			insert(titles[i], i);

		// A bare term matches anywhere in the title but with case, so "cat" is left out, and "A
		// Cat" (date 2) comes before "Cat on mat" (date 0).
		assertEquals(Arrays.asList("A Cat", "Cat on mat"), read(new MediaQueryPagedImageSearch(host, "Cat")).titles);
		// A term with a wildcard is used as given: only titles starting with lower-case c match.
		assertEquals(Arrays.asList("cat"), read(new MediaQueryPagedImageSearch(host, "c*")).titles);
		Page all = read(new MediaQueryPagedImageSearch(host, ""));
		// An empty search returns all four rows on one page, newest date first.
		assertEquals(Arrays.asList("dog", "A Cat", "cat", "Cat on mat"), all.titles);
		assertTrue(all.end);
	}

	Uri png(int w, int h, int color) throws Exception
	{
		Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		src.eraseColor(color);
		File f = File.createTempFile("img", ".png");
		try (FileOutputStream o = new FileOutputStream(f))
		{
			src.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return Uri.fromFile(f);
	}

	@Test
	public void loadLocalImageMemorySafeFitsWithinSizeKeepingAspect() throws Exception
	{
		Bitmap big = SearchHelper.loadLocalImageMemorySafe(host, png(2000, 1000, 0xff336699), new Size(300, 300));
		assertEquals(300, big.getWidth());
		// 2000 x 1000 into 300 x 300: the wider side sets the scale to 300 / 2000 = 0.15, so the
		// height is 1000 × 0.15 = 150.
		assertEquals(150, big.getHeight());
		assertEquals(0xff336699, big.getPixel(150, 75));

		Bitmap small = SearchHelper.loadLocalImageMemorySafe(host, png(100, 50, 0xff000000), new Size(300, 300));
		// An image that already fits inside the box is not enlarged.
		assertEquals(100, small.getWidth());
		assertEquals(50, small.getHeight());
	}

	@Test
	public void selectionAdapterCountsAndClearsSelections()
	{
		List<SearchGalleryAdapter.Item> items = new ArrayList<>();
		for (int i = 0; i < 4; i++)
		{
			SearchGalleryAdapter.Item item = new SearchGalleryAdapter.Item();
			item.title = "t" + i;
			items.add(item);
		}
		SearchGalleryAdapter adapter = new SearchGalleryAdapter(host, items);
		adapter.setSelected(2, true);
		adapter.setSelected(0, true);
		assertEquals(2, adapter.getSelectedItemsCount());
		// Selected items come back in list order, not in the order they were selected.
		assertEquals(Arrays.asList(items.get(0), items.get(2)), adapter.getSelectedItems());
		assertTrue(adapter.isSelected(2));

		adapter.setSelected(2, false);
		assertEquals(Arrays.asList(items.get(0)), adapter.getSelectedItems());
		View cell = adapter.getView(1, null, new FrameLayout(host));
		// getView is expected to bind item 1's title into its R.id.title view.
		assertEquals("t1", ((android.widget.TextView) cell.findViewById(R.id.title)).getText().toString());

		adapter.removeSelection();
		assertEquals(0, adapter.getSelectedItemsCount());
		assertFalse(adapter.isSelected(0));
	}
}
