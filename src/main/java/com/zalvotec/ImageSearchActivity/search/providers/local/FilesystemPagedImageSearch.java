/*
 * Searches the local filesystem from PATH_BASE for files whose names match a wildcard pattern and
 * hands them out in pages on a background task. The constructor builds a
 * CancellableFileFinderInterator whose predicate accepts files by pattern or, with no real
 * pattern, by image extension. Each readNextPage call then pulls from that one shared iterator, so
 * pages come out in order and no file is visited twice. FilesystemResult wraps a File, reads its
 * dimensions lazily and returns the file itself instead of downloading.
 */
package com.zalvotec.ImageSearchActivity.search.providers.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.utils.files.CancellableFileFinderInterator;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import com.zalvotec.utils.files.Predicate;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilesystemPagedImageSearch extends AbstractPagedImageSearch
	{
	public static final String NAME = "filesystem";

	public static String PATH_BASE = "/";
	CancellableFileFinderInterator mFileFinder;
	int mPerPage = 1;
	int mCurrentPageIndex = -1;

	public FilesystemPagedImageSearch(String pattern)
		{
		_initFileFinder(PATH_BASE, pattern);
		}

	public FilesystemPagedImageSearch(Map<String, String> params)
		{
		// The map is also kept in mParams, and its "wildcard_pattern" entry supplies the pattern.
		mParams.putAll(params);
		_initFileFinder(PATH_BASE, params.get("wildcard_pattern"));
		}

	protected void _initFileFinder(final String path, final String wildcardPattern)
		{
		// a pattern without wildcards matches anywhere in the file name
		final String wildcard = wildcardPattern == null || wildcardPattern.length() == 0 ? "*" : !wildcardPattern.contains("*") ? ("*" + wildcardPattern + "*") : wildcardPattern;

		mFileFinder = new CancellableFileFinderInterator(new File(path), null, null, new Predicate<File>()
			{
			@Override
			public boolean apply(File file)
				{
				if(file.isDirectory())
					return false;
				// A bare "*" would accept every file, so it is replaced by the image-extension
				// check.
				if(wildcard != null && wildcard.length() > 0 && !wildcard.equals("*"))
					return FilenameUtils.wildcardMatch(file.getName(), wildcard, IOCase.INSENSITIVE);
				else
					return file.getName().matches(".*\\.(bmp|gif|jpe?g|png|webp|tga|dds|psd)$");
				}
			});
		}

	@Override
	public void readNextPage(OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError, Runnable onFinished)
		{
		// The index starts at -1, so the first call reads page 0 and reports offset 0; with
		// mPerPage at 1, page 5 has offset 5.
		final int pageIndex = ++mCurrentPageIndex;

		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>()
			{
			@Override
			protected Void doInBackground(Void... params)
				{
				String error = null;
				try
					{
					List<AbstractPagedImageSearch.Result> results = new ArrayList<AbstractPagedImageSearch.Result>();
					// Files that fail isValidResult do not count toward mPerPage, so the loop
					// keeps pulling until it has a full page or the finder runs out.
					while(mFileFinder.hasNext(mActiveTask) && results.size() < mPerPage)
						{
						File file = mFileFinder.next(mActiveTask);
						FilesystemResult result = new FilesystemResult(file);
						if(isValidResult(result))
							results.add(result);
						}

					_triggerOnResults(onResults, results, pageIndex * mPerPage);
					_triggerOnNoMoreResults(onNoMoreResults, !mFileFinder.hasNext());
					}
				catch(Throwable e)
					{
					e.printStackTrace();
					error = e.getMessage();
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

	public static class FilesystemResult extends Result
		{
		private static final long serialVersionUID = -6848618831092771695L;
		public File file;
		protected transient Point _size;

		public FilesystemResult(File file)
			{
			this.file = file;
			}

		@Override
		public String getTitle()
			{
			return file.getName();
			}

		@Override
		public int getWidth()
			{
			return _getSize().x;
			}

		@Override
		public int getHeight()
			{
			return _getSize().y;
			}

		protected Point _getSize()
			{
			// inJustDecodeBounds reads only the image header, and the size is cached; _size is
			// transient, so after deserialization it is read again from the file.
			if(_size == null)
				{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				_size = new Point(options.outWidth, options.outHeight);
				}
			return _size;
			}

		@Override
		public String getImageUrl()
			{
			return file.toURI().toString();
			}

		@Override
		public String getThumbUrl(Size desiredSize, boolean square)
			{
			return file.toURI().toString();
			}

		@Override
		public String getContextUrl()
			{
			return null;
			}

		@Override
		protected File getFile(Context context, URL url, String destName) throws IOException
			{
			return file; // already local, nothing to download
			}

		@Override
		public boolean isLocal()
			{
			return true;
			}

		@Override
		public Bitmap getThumb(Size desiredSize, boolean square)
			{
			return loadFileThumb(file.getPath(), desiredSize);
			}
		}
	}
