/*
 * Base for paged image-search providers. Subclasses implement readNextPage and getName, build
 * request URLs from the sorted parameter map with buildUrl, download pages with fetch, and report
 * through the _trigger helpers. Those helpers apply the skip count, the end-of-results flag and
 * error reporting. Nested Result describes one hit and downloads its image or thumbnail into a
 * file cache, recording each finished download in PagedImageSearchHelper's shared URL-to-path map
 * so later calls reuse it. checkCertificatesWithPlatform replaces the process-wide HTTPS defaults
 * before downloads, and page loads run as an AsyncTask kept in mActiveTask so cancel can stop
 * them.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.files.FileCache;
import com.zalvotec.utils.files.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class AbstractPagedImageSearch
{
	/**
	 * Keys with this prefix stay out of the query; fetch sends them as request headers with the
	 * prefix removed, so "header:Accept" becomes the Accept header.
	 */
	protected static final String HEADER_PREFIX = "header:";
	/**
	 * Keys with this prefix are left out of both the query and the headers.
	 */
	protected static final String META_PREFIX = "meta:";
	protected static final String ERROR_MSG_SSL_HANDSHAKE = "There was a certification error, this can be caused by"
			+ " incorrect time on the device. Please correct and try again.";
	/**
	 * Captured at class load, before checkCertificatesWithPlatform replaces the default, so the
	 * verifiers installed later delegate to the platform check rather than to themselves.
	 */
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	/**
	 * Being a TreeMap, it keeps keys sorted, so buildUrl emits parameters in the same order for
	 * the same map.
	 */
	protected TreeMap<String, String> mParams = new TreeMap<String, String>();
	/**
	 * Absolute number of leading results to drop; _triggerOnResults compares it with each page's
	 * offset.
	 */
	protected int mResultsToSkip = 0;
	protected volatile boolean mFetching = false;
	/**
	 * Set only by _triggerOnNoMoreResults; nothing here clears it.
	 */
	boolean mNoMoreResults = false;
	/**
	 * Kept so cancel can interrupt the running page load; volatile because it is set and read on
	 * different threads.
	 */
	protected volatile AsyncTask<Void, Void, Void> mActiveTask;
	/**
	 * Optional predicate used by isValidResult; null keeps every result.
	 */
	protected Function1<Boolean, Result> resultsFilter;

	public abstract void readNextPage(final AbstractPagedImageSearch.OnResponseListener resultsListener,
			final Runnable noMoreListener, final Runnable1<String> errorListener, final Runnable cancelListener);

	public abstract String getName();

	public static abstract class Result implements Serializable
	{
		private static final long serialVersionUID = -9058469775216538286L;

		public abstract int getWidth();

		public abstract int getHeight();

		public abstract String getTitle();

		public abstract String getImageUrl();

		public abstract String getContextUrl();

		public abstract String getThumbUrl(Size size, boolean fitInside);

		/**
		 * @return (Constructs a new Bitmap from the decoded bitmap data.)
		 */
		public Bitmap getThumb(Size size, boolean fitInside) throws MalformedURLException, IOException
		{
			// Decoded straight from the network with no file cache; an OutOfMemoryError gives
			// null, and finally still closes the stream.
			URL url = new URL(getThumbUrl(size, fitInside));

			InputStream input = url.openStream();
			try {
				return BitmapFactory.decodeStream(input);
			} catch (OutOfMemoryError e) {
				// failed for some reason related to image size, return null
				e.printStackTrace();
				return null;
			} finally {
				input.close();
			}
		}

		public Bitmap loadFileThumb(String filePath, Size size)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions, with no pixels allocated; an unreadable
			// file leaves -1 there, which returns null below.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			// load a smaller version of the file
			if (options.outWidth == -1 || options.outHeight == -1)
				return null;

			// The larger ratio rounded up makes both sides fit: a 4000x3000 file for a 200x200
			// target gives ratios 20 and 15, so inSampleSize 20.
			float widthScale = (float)options.outWidth / size.width;
			float heightScale = (float)options.outHeight / size.height;
			float maxScale = Math.max(widthScale, heightScale);

			// New options are needed so the second decode loads pixels instead of repeating the
			// bounds-only pass.
			options = new BitmapFactory.Options();
			options.inSampleSize = (int)Math.ceil(maxScale);
			return BitmapFactory.decodeFile(filePath, options);
		}

		protected File getFile(Context context, URL url, String cacheDirName) throws IOException
		{
			File cachedDownload;
			// A previous download of this URL is reused only while its file exists and is
			// non-empty.
			if ((cachedDownload = PagedImageSearchHelper.getCachedDownload(url)) != null)
				return cachedDownload;

			FileCache cache = new FileCache(context, cacheDirName);
			// Adding the URL's hash in hex keeps URLs that share a path from colliding on one file
			// name.
			String thumbFileName = "download" + Integer.toHexString(url.hashCode()) + "_"
					+ FilenameUtils.toFileSystemSafeName(url.getFile());
			File cacheFile = cache.getFile(thumbFileName);

			// Installs the platform-checking HTTPS defaults before connecting, on every download
			// that was not cached.
			AbstractPagedImageSearch.checkCertificatesWithPlatform();

			// looks like some pages add chars that need escaping to URL, producing
			// illegal urls that are impossible to open
			URLConnection connection = null;
			try {
				connection = url.openConnection();
			} catch (IllegalArgumentException e) {
				// Only this failure is retried, with every % escaped as %25, so "a%zz.jpg" becomes
				// "a%25zz.jpg"; other IllegalArgumentExceptions and a second failure are rethrown.
				if (e.getMessage().matches("Invalid % sequence.*")) {
					// try to fix the URL and retry
					URL url2 = new URL(url.toString().replace("%", "%25"));
					try {
						connection = url2.openConnection();
						A.sendDebugEvent("AbstractPagedImageSearch.getFile() invalid % sequence solved", "url=" + url
								+ ", fixedURL=" + url2);
					} catch (IllegalArgumentException iae2) {
						A.sendDebugEvent("AbstractPagedImageSearch.getFile() invalid % sequence not solved", "iae2="
								+ D.getExceptionInfo(iae2) + ", url=" + url + ", fixedURL=" + url2);
						throw iae2;
					}
				} else {
					throw e;
				}
			}

			// Status and content-type checks apply only to HTTP(S); other schemes go straight to
			// copying.
			if (connection instanceof HttpURLConnection) {
				// set timeouts
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				httpConnection.setConnectTimeout(30000);
				httpConnection.setReadTimeout(30000);
				httpConnection.setInstanceFollowRedirects(true);

				// accept only 2xx responses
				int responseCode = httpConnection.getResponseCode(); // warning: this can return < 0 without exception!
				// getResponseCode sends the request; anything outside 200..299, negatives
				// included, returns null instead of throwing.
				if (responseCode < 200 || responseCode >= 300)
					return null;

				// fail if content type seems invalid
				String contentType = Str.join(", ", httpConnection.getHeaderFields().get("Content-Type"));
				// Several Content-Type values are joined and tested as one string that must start
				// with image/ or mention an image extension anywhere: "binary/png" passes,
				// "text/html" returns null.
				if (contentType != null && !contentType.matches("image/.*|.*(jpe?g|png|gif|w?bmp|web[mp]).*")) {
					A.sendDebugEvent("AbstractPagedImageSearch.Result.getFile() non-image response content-type",
							"contentType=" + contentType);
					return null;
				}
			}

			InputStream input = null;
			OutputStream output = null;
			try {
				input = connection.getInputStream();
				output = new FileOutputStream(cacheFile);
				try {
					// _copyStream wraps IO failures in RuntimeException; turning them back into
					// IOException lets callers handle them with their other IO errors.
					_copyStream(input, output);
				} catch (RuntimeException e) {
					throw new IOException(e);
				}

				// Registered only after a complete copy, so a failed download stays unrecorded and
				// is fetched again next time.
				PagedImageSearchHelper.putCachedDownload(url, cacheFile);
				return cacheFile;
			} finally {
				if (input != null)
					input.close();
				// Flush and close run in finally, after the return value is computed and also when
				// copying failed.
				if (output != null) {
					output.flush();
					output.close();
				}
			}
		}

		/**
		 * Copies in 1 KB chunks until read returns -1, closing and flushing neither stream; any
		 * exception becomes a RuntimeException.
		 */
		static void _copyStream(InputStream input, OutputStream output)
		{
			try {
				byte[] buffer = new byte[1024];
				for (;;) {
					int numRead = input.read(buffer, 0, 1024);
					if (numRead == -1)
						break;
					output.write(buffer, 0, numRead);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public boolean hasCachedImageFile()
		{
			try {
				// Consults only the in-memory download map; a malformed image URL surfaces as an
				// unchecked RuntimeException.
				return PagedImageSearchHelper.getCachedDownload(new URL(getImageUrl())) != null;
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Call this method from background thread
		 */
		public Uri getImageUri(Context context) throws IOException
		{
			// Downloads first if needed, so this blocks on network IO.
			return AH.getIntentFileUri(context, getImageFile(context));
		}

		/**
		 * Call this method from background thread
		 */
		public File getImageFile(Context context) throws IOException
		{
			URL url = new URL(getImageUrl());
			File file = PagedImageSearchHelper.getCachedDownload(url);
			if (file != null)
				return file;
			// getFile checks the cache again; null here means a non-2xx status or a non-image
			// content type.
			return getFile(context, url, Result.imagesDirPath);
		}

		/**
		 * Holds only the most recent getThumbFile result, which is null when that download was
		 * rejected.
		 */
		protected File lastThumbFile;

		public boolean hasCachedThumbFile()
		{
			// Also requires the file to still exist and be non-empty, in case it was removed from
			// the cache directory.
			return lastThumbFile != null && lastThumbFile.exists() && lastThumbFile.length() > 0;
		}

		public File getCachedThumbFile()
		{
			return lastThumbFile;
		}

		/**
		 * Call this method from background thread
		 */
		public File getThumbFile(Context context, Size size, boolean fitInside)
				throws MalformedURLException, IOException
		{
			// A size or fitInside value that yields a different thumbnail URL is downloaded and
			// cached separately.
			lastThumbFile = getFile(context, new URL(getThumbUrl(size, fitInside)), Result.thumbnailsDirPath);
			return lastThumbFile;
		}

		public String getMimeType()
		{
			return null;
		}

		public boolean isLocal()
		{
			return false;
		}

		/**
		 * Passed as cache directory names by getImageFile and getThumbFile; being static, they
		 * must be assigned before either is called.
		 */
		public static String imagesDirPath;
		public static String thumbnailsDirPath;
	}
	public static interface OnResponseListener
	{
		public void run(List<Result> response, int results);
	}
	/**
	 * Use this to set up https connections checked against the platform trust store
	 */
	public static void checkCertificatesWithPlatform()
	{
		// Server chains are forwarded to the platform default trust manager, which is looked up
		// anew on each check.
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers()
			{
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
			{
				_defaultTrustManager().checkServerTrusted(certs, authType);
			}
		} };

		try {
			// The context becomes the default socket factory for every later HttpsURLConnection in
			// the process; if creating or initializing it fails, the error is only printed and the
			// previous default stays.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		// Create host name verifier that uses the platform default check
		HostnameVerifier hostsVerifier = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session)
			{
				// A mismatch with the session's peer host is only logged; the verifier captured at
				// class load decides.
				if (!hostname.equalsIgnoreCase(session.getPeerHost()))
					System.out.println("Warning: URL host '" + hostname + "' is different to SSLSession host '"
							+ session.getPeerHost() + "'.");
				return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
			}
		};

		// Install the host verifier
		HttpsURLConnection.setDefaultHostnameVerifier(hostsVerifier);
	}

	private static X509TrustManager _defaultTrustManager() throws CertificateException
	{
		try {
			// A null KeyStore loads the platform trust anchors; the first X509 manager is used,
			// and any failure becomes a CertificateException, so the handshake fails.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			for (TrustManager tm : tmf.getTrustManagers())
				if (tm instanceof X509TrustManager)
					return (X509TrustManager)tm;
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default trust manager");
	}

	public TreeMap<String, String> getParams()
	{
		// Returns the live map, so a caller's changes affect later requests.
		return mParams;
	}

	protected void _setParams(Map<String, String> params)
	{
		// Overwrites existing keys, unlike _setParamDefault.
		mParams.putAll(params);
	}

	protected void _setParam(String key, String value)
	{
		mParams.put(key, value);
	}

	protected void _setParam(String key, int value)
	{
		mParams.put(key, String.valueOf(value));
	}

	protected void _setParamDefault(String key, String value)
	{
		// Only fills absent keys, so values supplied earlier override the provider defaults.
		if (!mParams.containsKey(key))
			mParams.put(key, value);
	}

	protected void _setParamDefault(String key, int value)
	{
		if (!mParams.containsKey(key))
			mParams.put(key, String.valueOf(value));
	}

	protected int getIntParam(String key, int errorValue)
	{
		return getIntParamInc(key, 0, errorValue);
	}

	protected int getIntParamInc(String key, int increment, int errorValue)
	{
		try {
			// A missing or non-numeric value gives errorValue without the increment; "5" with
			// increment 1 gives 6.
			if (mParams.containsKey(key))
				return Integer.parseInt(mParams.get(key)) + increment;
		} catch (NumberFormatException e) {
		}
		return errorValue;
	}

	protected String buildUrl(String url)
	{
		StringBuffer query = new StringBuffer(url);

		String separator;
		if (url.indexOf('?') == -1)
			separator = "?";
		else if (url.endsWith("?") || url.endsWith("&"))
			separator = "";
		else
			separator = "&";
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (entry.getKey().startsWith(HEADER_PREFIX) || entry.getKey().startsWith(META_PREFIX))
				continue;
			// Null values are omitted rather than written as empty.
			if (entry.getValue() == null)
				continue;
			query.append(separator);
			query.append(entry.getKey());
			query.append('=');
			query.append(_urlEncode(entry.getValue()));
			separator = "&";
		}
		return query.toString();
	}

	protected String fetch(String url) throws MalformedURLException, IOException
	{
		url = buildUrl(url);
		D.v("Requesting image-search page: " + url);

		URLConnection connection = new URL(url).openConnection();
		// Header values are sent as they are, without URL encoding.
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (entry.getKey().startsWith(HEADER_PREFIX))
				connection.setRequestProperty(entry.getKey().substring(HEADER_PREFIX.length()), entry.getValue());
		}
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
			// This per-connection verifier calls the captured platform verifier directly,
			// bypassing the logging one installed by checkCertificatesWithPlatform.
			httpsConnection.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session)
				{
					return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
				}
			});
		}

		// read the whole stream as a single token
		java.util.Scanner s = new java.util.Scanner(connection.getInputStream());
		// \A matches only at the start of input, so next() returns the whole body; an empty body
		// gives null.
		s.useDelimiter("\\A");
		String out = s.hasNext() ? s.next() : null;
		s.close();

		return out;
	}

	/**
	 * @return Result of URLEncoder with some characters unescaped (i.e. commas in range parameters)
	 */
	protected String _urlEncode(String value)
	{
		try {
			// Commas are restored after encoding, so "10,20" stays "10,20" rather than "10%2C20";
			// spaces become "+".
			value = URLEncoder.encode(value, "UTF-8").replace("%2C", ",");
		} catch (UnsupportedEncodingException e) {
		}
		return value;
	}

	public void setSkipResults(int skipResults)
	{
		mResultsToSkip = skipResults;
	}

	public void cancel()
	{
		// Cancels with interruption; mFetching is cleared even when no task was running, while
		// mActiveTask keeps its reference.
		if (mActiveTask != null && !mActiveTask.isCancelled())
			mActiveTask.cancel(true);
		mFetching = false;
	}

	public boolean isFetching()
	{
		return mFetching;
	}

	@SuppressWarnings("unchecked")
	protected AsyncTask<Void, Void, Void> executeTask(AsyncTask<Void, Void, Void> task)
	{
		// From API 11 plain execute runs tasks one after another, so the thread pool executor lets
		// several fetches run at once.
		if (Build.VERSION.SDK_INT >= 11) {
			// wrapped in function for backwards compatibility
			_runTaskHoneycomb(task);
		} else
			task.execute((Void[]) null);
		return task;
	}

	/**
	 * Call only when SDK_INT is at least 11, as executeTask does.
	 */
	@TargetApi(11)
	protected void _runTaskHoneycomb(AsyncTask<Void, Void, Void> task)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/** Override this if search limits number of concurrent fetches */
	public int getConcurrentFetchLimit(int defaultLimit)
	{
		return defaultLimit;
	}

	protected void _triggerOnResults(OnResponseListener onResultsListener, List<Result> result, int offset)
	{
		if (onResultsListener == null)
			return;
		// Offsets are absolute: with skip 25, offset 20 and 10 results, items 5..9 go out, still
		// labelled offset 20; with skip 30 the test 30 < 30 fails, so an empty sublist is
		// delivered.
		if (offset < mResultsToSkip) {
			if (offset + result.size() < mResultsToSkip) {
				// skip whole results
				return;
			} else {
				// crop results
				onResultsListener.run(result.subList(mResultsToSkip - offset, result.size()), offset);
			}
		} else {
			onResultsListener.run(result, offset);
		}
	}

	protected void _triggerOnNoMoreResults(Runnable listener, boolean condition)
	{
		if (listener == null || !condition)
			return;
		// Set only when a listener exists and the condition holds; without a listener
		// hasNoMoreResults stays false.
		mNoMoreResults = true;
		listener.run();
	}

	protected void _triggerOnError(Runnable1<String> listener, String message)
	{
		if (listener == null || message == null)
			return;
		// The listener runs before the analytics event; a null message reports nothing.
		listener.run(message);
		A.sendDebugEvent("paged image search '" + getName() + "' error", message);
	}

	public boolean hasNoMoreResults()
	{
		return mNoMoreResults;
	}

	public void setResultsFilter(Function1<Boolean, AbstractPagedImageSearch.Result> resultsFilter)
	{
		this.resultsFilter = resultsFilter;
	}

	protected boolean isValidResult(Result result)
	{
		if (resultsFilter == null)
			return true;
		Boolean valid = resultsFilter.run(result);
		// A filter returning null keeps the result; only an explicit false drops it.
		return valid == null || valid;
	}

}
