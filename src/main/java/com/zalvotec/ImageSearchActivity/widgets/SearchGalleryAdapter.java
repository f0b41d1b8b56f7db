/*
 * Gallery adapter whose items carry a paged search Result next to the thumbnail state of
 * ThumbGalleryAdapter.Item, with the item title taken from that result.
 */
package com.zalvotec.ImageSearchActivity.widgets;

import android.content.Context;

import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;

import java.util.List;

public class SearchGalleryAdapter extends ThumbGalleryAdapter<SearchGalleryAdapter.Item>
{
	public SearchGalleryAdapter(Context context)
	{
		super(context);
	}
	public SearchGalleryAdapter(Context context, List<Item> objects)
	{
		super(context, objects);
	}

	public static class Item extends ThumbGalleryAdapter.Item
	{
		private static final long serialVersionUID = 1207672081567754360L;

		public AbstractPagedImageSearch.Result result;

		public Item()
		{
		}
		public Item(Item item)
		{
			// The copy shares the same Result instance rather than copying it.
			super(item);
			this.result = item.result;
		}
		public Item(AbstractPagedImageSearch.Result result)
		{
			this.result = result;
			this.title = result.getTitle();
		}
	}
}
