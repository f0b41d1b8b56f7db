/*
 * Runs Imgur gallery searches one page at a time on a background task and turns each JSON page
 * into ImgurResult objects for the shared paged-search callbacks. The constructor stores the query
 * and the client-ID header as params, and setSkipResults picks the starting page. Each
 * readNextPage call claims the next number from fetchedPage, then parses the response, reports
 * results with their absolute offset, signals whether more pages exist and passes on an error
 * message. ImgurResult maps a requested size onto a one-letter URL suffix.
 */
package com.zalvotec.ImageSearchActivity.search.providers.imgur;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImgurPagedSearch extends AbstractPagedImageSearch
	{
	public static final String NAME = "imgur";

	public static String URL_BASE = "https://api.imgur.com/3/gallery/search/viral";
	public static final String PARAM_PAGE = "meta:page";
	public static final int DEFAULT_PERPAGE = 20;
	public static final int DEFAULT_PAGE = 1;
	/**
	 * Next page to request. It starts at 1, or at the page set by setSkipResults, and moves
	 * forward by one page on each readNextPage call.
	 */
	int fetchedPage = DEFAULT_PAGE;

	public ImgurPagedSearch(String query, String clientId)
		{
		_setParam("q", query);
		_setParam("header:Authorization", "Client-ID " + clientId);
		}

	public ImgurPagedSearch(Map<String, String> params)
		{
		_setParams(params);
		}

	@Override
	public void setSkipResults(int skip)
		{
		super.setSkipResults(skip);

		// Integer division already rounds down, so skip 45 gives 45 / 20 = 2 and page 3, whose
		// first result has offset 40.
		int page = DEFAULT_PAGE + (int) Math.floor(skip / DEFAULT_PERPAGE);
		_setParam(PARAM_PAGE, page);
		fetchedPage = page;
		}

	@Override
	public void readNextPage(OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError, Runnable onFinished)
		{
		// The page is read and the counter advanced before the task starts, so a second call made
		// while this one runs asks for the following page instead of repeating this one.
		final int page = fetchedPage++;

		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>()
			{

			@Override
			protected Void doInBackground(Void... params)
				{
				// The generic message stays set unless a successful response is fully parsed, so a
				// "success": false reply or an IO or JSON failure reaches onError with this text.
				String error = "There was an error accessing the Imgur service";
				try
					{
					JSONObject json = new JSONObject(fetch(URL_BASE + "/" + page));

					// A cancelled task returns before any callback, including onError, though
					// finally still clears mFetching.
					if(isCancelled())
						return null;

					if(json.getBoolean("success"))
						{
						JSONArray resultsArr = json.getJSONArray("data");
						List<AbstractPagedImageSearch.Result> results = new ArrayList<Result>();
						for(int i = 0; i < resultsArr.length(); i++)
							{
							// Items lacking "type" are skipped; an item without "id" makes
							// ImgurResult throw JSONException, which abandons the whole page
							// through the catch below.
							if(resultsArr.getJSONObject(i).has("type"))
								{
								ImgurResult result = new ImgurResult(resultsArr.getJSONObject(i));
								if(isValidResult(result))
									results.add(result);
								}
							}

						_triggerOnResults(onResults, results, (page - 1) * DEFAULT_PERPAGE); // pages start at 1, result offsets at 0

						// The test uses the raw item count, not the filtered results, so a full
						// page of 20 with some items dropped still counts as not the last.
						_triggerOnNoMoreResults(onNoMoreResults, resultsArr.length() < DEFAULT_PERPAGE); // a short page is the last one

						error = null;
						}
					else
						D.e("Imgur search error: " + json);
					}
				catch(SSLHandshakeException e)
					{
					error = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
					e.printStackTrace();
					}
				catch(IOException | JSONException e)
					{
					e.printStackTrace();
					}
				finally
					{
					mFetching = false;
					}
				_triggerOnError(onError, error);
				return null;
				}
			});

		mFetching = true;
		}

	@Override
	public String getName()
		{
		return NAME;
		}

	public static class ImgurResult extends Result
		{
		private static final long serialVersionUID = 1964277319068859066L;
		public String id, title, type;
		public int width, height, size, views;
		public String section;

		/**
		 * Missing numbers become -1, and title, type and section become null when absent or JSON
		 * null.
		 */
		public ImgurResult(JSONObject json) throws JSONException
			{
			id = json.getString("id");
			title = _optString(json, "title");
			type = _optString(json, "type");
			width = json.optInt("width", -1);
			height = json.optInt("height", -1);
			size = json.optInt("size", -1);
			views = json.optInt("views", -1);
			section = _optString(json, "section");
			}

		protected String _optString(JSONObject json, String key)
			{
			return json.isNull(key) ? null : json.optString(key, null);
			}

		@Override
		public String getTitle()
			{
			return title;
			}

		@Override
		public String getContextUrl()
			{
			return "http://i.imgur.com/" + id;
			}

		@Override
		public int getWidth()
			{
			return width;
			}

		@Override
		public int getHeight()
			{
			return height;
			}

		@Override
		public String getImageUrl()
			{
			return getImageUrl("");
			}

		@Override
		public String getThumbUrl(Size desiredSize, boolean square)
			{
			// The first matching rule wins: 50x50 square gives "s", 100x100 square gives "b",
			// 100x100 not square gives "t", and anything over 1024 on either side falls back to
			// "t".
			if(desiredSize.width <= 60 && desiredSize.height <= 60 && square) // Thumbnail square
				return getImageUrl("s");
			if(desiredSize.width <= 160 && desiredSize.height <= 160 && square) // Small square
				return getImageUrl("b");
			if(desiredSize.width <= 160 && desiredSize.height <= 160) // Small thumbnail
				return getImageUrl("t");
			if(desiredSize.width <= 320 && desiredSize.height <= 320) // Medium thumbnail
				return getImageUrl("m");
			if(desiredSize.width <= 640 && desiredSize.height <= 640) // Large thumbnail
				return getImageUrl("l");
			if(desiredSize.width <= 1024 && desiredSize.height <= 1024) // Huge thumbnail
				return getImageUrl("h");
			return getImageUrl("t"); // fallback
			}

		public String getImageUrl(String modifier)
			{
			// the modifier suffix selects the size variant of the image
			return "http://i.imgur.com/" + id + modifier + ".jpg";
			}
		}
	}
