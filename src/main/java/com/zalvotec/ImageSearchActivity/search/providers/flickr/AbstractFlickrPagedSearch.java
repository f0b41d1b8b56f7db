/*
 * Base for paged Flickr REST searches: it fills a shared parameter set with defaults and paging
 * values, and readNextPage runs one request on a background task. That task parses the JSON photo
 * list into FlickrResult objects, filters them with isValidResult, and reports results, end of
 * data or an error through the inherited trigger methods. setSkipResults and readNextPage share
 * the page parameter, so a skip sets the page the next read requests. FlickrResult turns each
 * photo record into size-specific image URLs, and ColorCode supplies the values for the
 * color_codes filter.
 */
package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFlickrPagedSearch extends AbstractPagedImageSearch {

	public static final String URL_BASE = "https://api.flickr.com/services/rest/";
	public static final int DEFAULT_PERPAGE = 50;
	public static final String PARAM_PERPAGE = "per_page";
	public static final int DEFAULT_PAGE = 1;
	public static final String PARAM_PAGE = "page";

	protected boolean mGetExtrasTags = false;


	/**
	 * Sets the per-page count, media type and license filter as defaults; the subclass
	 * constructors call it after setting their own parameters.
	 */
	protected void _setParamDefaults() {
		_setParamDefault(PARAM_PERPAGE, DEFAULT_PERPAGE);
		_setParamDefault("media", "photos");
		_setParamDefault("license", "4,5");
	}

	public void setColorCodes(ColorCode... colors) {
		_setParam("color_codes", Str.join(", ", colors));
	}

    @Override
    public void setSkipResults(int skipResults) {
        super.setSkipResults(skipResults);

        // offset to page
        int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
        // Integer division already truncates, so the page is the number of whole pages skipped
        // plus one: skipping 120 at 50 per page gives 120/50 = 2, so page 3.
        int page = (int) Math.floor(skipResults / perPage) + 1;

        _setParam(PARAM_PAGE, page);
    }

    @Override public void readNextPage(final OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError, final Runnable onDone) {
		final int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		// The page for this request is read from the shared page parameter through getIntParamInc
		// and is reused below for the result offset.
		final int page = getIntParamInc(PARAM_PAGE, DEFAULT_PAGE, +1);
		AsyncTask task = new AsyncTask<Void, Void, Void>() {

			@Override protected Void doInBackground(Void... params) {
				String error = null;
				try {
					// Parameters are set just before fetch. JSON output without a callback wrapper
					// is requested so the body parses directly as a JSONObject.
					_setParam(PARAM_PAGE, page);
					_setParam("format", "json");
					_setParam("nojsoncallback", "1");
					// The extras ask for the size URLs and original dimensions that FlickrResult
					// reads, plus tags only when mGetExtrasTags is set.
					_setParam("extras", "url_t,url_m,url_n,url_z,url_c,url_l,url_o,o_dims" + (mGetExtrasTags ? ",tags" : ""));

					JSONObject json = new JSONObject(fetch(URL_BASE));
					// A cancelled task returns before any listener is called.
					if (isCancelled())
						return null;
					if (json.getString("stat").equals("ok")) {
						JSONArray resultsArr = json.getJSONObject("photos").getJSONArray("photo");

						ArrayList<Result> results = new ArrayList<Result>();
						for (int i = 0; i < resultsArr.length(); i++) {
							FlickrResult result = new FlickrResult(resultsArr.getJSONObject(i));
							if (isValidResult(result))
								results.add(result);
						}

						// The offset is the index of the page's first result: page 3 at 50 per
						// page gives (3 - 1) * 50 = 100.
						_triggerOnResults(onResults, results, (page - 1) * perPage);
						// End of data is judged on the raw array length, before invalid results
						// are dropped, so a full page whose entries are all filtered out still
						// allows another read.
						_triggerOnNoMoreResults(onNoMoreResults, resultsArr.length() < perPage);
					} else {
						D.e("Flickr search error: " + json);
						// A non-ok status passes the service's own message on as the error.
						error = json.getString("message");
					}
				} catch (SSLHandshakeException e) {
					e.printStackTrace();
					error = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					error = "There was an error accessing the Flickr service";
				} finally {
					// mFetching is cleared whether the request succeeded or threw.
					mFetching = false;
				}
				// Reached on every path except cancellation; error stays null when the page was
				// delivered.
				_triggerOnError(onError, error);
				return null;
			}
		};
		mActiveTask = executeTask(task);
		mFetching = true;
	}


	/**
	 * Holds one Flickr photo record and builds static image URLs from its farm, server, id and
	 * secret.
	 */
	public static class FlickrResult extends Result {

        private static final long serialVersionUID = -8074367450686752630L;

		public String id, owner, secret, server, title, tags, originalsecret;
		public int farm, width, height;

		/**
		 * Required fields are read with getString and getInt, so a record missing id, owner,
		 * title, secret, server or farm throws JSONException and fails the whole page; tags and
		 * url_o are optional.
		 */
		public FlickrResult(JSONObject json) throws JSONException {
			this.id = json.getString("id");
			this.owner = json.getString("owner");
			this.title = json.getString("title");

			this.secret = json.getString("secret");
			this.server = json.getString("server");
			this.farm = json.getInt("farm");

			this.width = _getDimension(json, "width_");
			this.height = _getDimension(json, "height_");

			this.tags = json.optString("tags", null);

			String orig = json.optString("url_o", null);
			if (orig != null) {
				// The original image has its own secret, taken from the url_o file name: a name
				// ending in _abc12_o.jpg yields abc12. Without 5 to 20 lowercase hex digits there,
				// originalsecret stays null.
				Matcher m = Pattern.compile("_([0-9a-f]{5,20})_o[.]\\w+$").matcher(orig);
				if (m.find() && !Str.isEmpty(m.group(1)))
					this.originalsecret = m.group(1);
			}
		}

		/**
		 * Returns the value for the first key present among the prefix plus o, k, h, l, c, z, n,
		 * m, t in that order, so width_o wins over width_z; -1 means no such key was returned.
		 */
		protected int _getDimension(JSONObject json, String dimensionPrefix) throws JSONException {
			final char[] suffixes = new char[] { 'o', 'k', 'h', 'l', 'c', 'z', 'n', 'm', 't' };
			for (char s : suffixes) {
				if (json.has(dimensionPrefix + s))
					return json.getInt(dimensionPrefix + s);
			}
			return -1;
		}

		@Override public String getTitle() {
			return this.title;
		}
		@Override public String getContextUrl() {
			return "https://www.flickr.com/photos/" + this.owner + "/" + this.id;
		}
		@Override public int getWidth() {
			return this.width;
		}
		@Override public int getHeight() {
			return this.height;
		}
		/**
		 * The full image is the original when its secret is known, otherwise suffix b.
		 */
		@Override public String getImageUrl() {
			return getThumbUrl(!Str.isEmpty(this.originalsecret) ? "o" : "b");
		}
		/**
		 * Picks the first suffix whose bound covers both dimensions; the square s and q bounds
		 * apply only with cropToFit. For 200 by 150 without cropping, the 100 bound fails and 240
		 * matches, giving m; 120 by 120 with cropping gives q.
		 */
		@Override public String getThumbUrl(Size maxSize, boolean cropToFit) {
			int w = maxSize.width, h = maxSize.height;
			return w <= 75 && h <= 75 && cropToFit ? getThumbUrl("s") :
					w <= 150 && h <= 150 && cropToFit ? getThumbUrl("q") :
					w <= 100 && h <= 100 ? getThumbUrl("t") :
					w <= 240 && h <= 240 ? getThumbUrl("m") :
					w <= 320 && h <= 320 ? getThumbUrl("n") :
					w <= 500 && h <= 500 ? getThumbUrl("") :
					w <= 640 && h <= 640 ? getThumbUrl("z") :
					w <= 800 && h <= 800 ? getThumbUrl("c") :
					w <= 1024 && h <= 1024 ? getThumbUrl("b") :
					!Str.isEmpty(this.originalsecret) ? getThumbUrl("o") :
					getThumbUrl("b");
		}

		/**
		 * Only the o suffix uses originalsecret, and only when it is known; an empty suffix drops
		 * the underscore part, giving id_secret.jpg.
		 */
		public String getThumbUrl(String sizeSuffix) {
			String secret = !Str.isEmpty(this.originalsecret) && "o".equals(sizeSuffix) ? this.originalsecret : this.secret;
			return "http://farm" + this.farm + ".staticflickr.com/" + this.server + "/"
					+ this.id + "_" + secret + (Str.isEmpty(sizeSuffix) ? "" : "_" + sizeSuffix) + ".jpg";
		}
	}

	public enum ColorCode {
		RED("0", "red"),
		DARK_ORANGE("1", "brown"),
		ORANGE("2", "orange"),
		PALE_PINK("b", "pink"),
		LEMON_YELLOW("4", "lemon yellow"),
		SCHOOL_BUS_YELLOW("3", "supernova"),
		GREEN("5", "chartreuse"),
		DARK_LIME_GREEN("6", "green"),
		CYAN("7", "teal"),
		BLUE("8", "blue"),
		VIOLET("9", "purple"),
		PINK("a", "persian rose"),
		WHITE("c", "white"),
		GRAY("d", "gray"),
		BLACK("e", "black");

		protected String code, closestColorName;
		ColorCode(String code, String closestColorName) {
			this.code = code;
			this.closestColorName = closestColorName;
		}
		/**
		 * Case-insensitive match on closestColorName in declaration order; returns null when no
		 * name matches.
		 */
		public static ColorCode findByClosestColorName(String name) {
			for (ColorCode c : values()) {
				if (c.closestColorName.equalsIgnoreCase(name))
					return c;
			}
			return null;
		}
		/**
		 * Returns the short code rather than the constant name, so string conversion of a
		 * ColorCode, as in setColorCodes, yields the code.
		 */
		@Override public String toString() {
			return code;
		}
	}


	/**
	 * Affects only reads started afterwards, since each background task rebuilds the extras
	 * parameter.
	 */
	public void setGetExtrasTags(boolean getExtrasTags) {
		this.mGetExtrasTags = getExtrasTags;
	}
}
