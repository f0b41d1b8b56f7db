/*
 * Pages through the device's images as listed by the media store, filtered by a title glob and
 * ordered newest first. One cursor is queried lazily and then cached, so its position is the
 * paging state. readNextPage asks for storage permission, then runs readNextPageSync, which on a
 * background task advances that shared cursor by up to one page and wraps each row in a
 * MediaQueryResult. Results, end of data and errors are reported through the base class triggers.
 * MediaQueryResult reads its size, stream and thumbnails through the content resolver of the
 * activity it holds, trying stored micro and mini thumbnails before decoding a scaled copy of the
 * image itself.
 */
package com.zalvotec.ImageSearchActivity.search.providers.local;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaQueryPagedImageSearch extends AbstractPagedImageSearch
{
    /**
     * Used for the content resolver, permission requests and toasts; the constructors taking a
     * plain Activity cast it, so anything other than a BaseActivity fails there with
     * ClassCastException.
     */
    BaseActivity<?,?,?> mActivity;

    public static String PATH_BASE = "/";

    public static final Uri mediaImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Page size: a page stops filling at this many accepted results, and each page's reported
     * offset is its index times this value.
     */
    int mPerPage = 20;
    /**
     * Index of the last page requested; starting at -1 makes the first read page 0 with offset 0.
     */
    int mCurrentPageIndex = -1;
    /**
     * Kept across pages because each page continues from where the previous one left the cursor.
     */
    Cursor _mCursorCache;

    public MediaQueryPagedImageSearch(BaseActivity<?,?,?> activity, String titleGlob)
    {
        mActivity = activity;
        // Stored under the "title_glob" key, which getCursor and isEmptySearch read.
        _setParam("title_glob", titleGlob);
    }
    /**
     * Performs a search of images based on the query terms
     */
    public MediaQueryPagedImageSearch(BaseActivity<?,?,?> activity, Map<String, String> params)
    {
        mActivity = activity;
        // Only the "title_glob" entry is read by this class.
        mParams.putAll(params);
    }
    public MediaQueryPagedImageSearch(Activity activity, String titleGlob)
    {
        this((BaseActivity<?,?,?>)activity, titleGlob);
    }
    public MediaQueryPagedImageSearch(Activity activity, Map<String, String> params)
    {
        this((BaseActivity<?,?,?>)activity, params);
    }

    // Fetching methods
    public Cursor getCursor()
    {
        // Returning the cached cursor keeps later pages reading onward instead of restarting from
        // the first row.
        if (_mCursorCache != null)
            return _mCursorCache;

        String titleGlob = mParams.get("title_glob");
        // Normalises the glob: empty becomes "*", "cat" becomes "*cat*" so it matches anywhere in
        // the title, and "cat*" is kept as given.
        if (Str.isEmpty(titleGlob))
            titleGlob = "*";
        else if (!titleGlob.contains("*"))
            titleGlob = "*" + titleGlob + "*";

        String[] columns = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
        };

        // For an empty search both stay null, so every image matches and the "*" computed above
        // goes unused.
        String select = null;
        String[] selectArgs = null;
        if (!isEmptySearch())
        {
            select = "";
            if (titleGlob != null)
            {
                select += MediaStore.Images.Media.TITLE + " GLOB ?";
                selectArgs = new String[] {titleGlob };
            }
        }
        // Ties on DATE_ADDED are broken by descending _ID so the row order is fully fixed; a null
        // result from query is cached as null, so the next call queries again.
        return _mCursorCache = mActivity.getContentResolver().query(mediaImagesUri, columns, select, selectArgs, MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");
    }

    public boolean isEmptySearch()
    {
        return Str.isEmpty(mParams.get("title_glob"));
    }

    @Override
    public void readNextPage(final AbstractPagedImageSearch.OnResponseListener onResults,
                             final Runnable onEnd, final Runnable1<String> onError, final Runnable onChangeRunnable)
    {
        // On denial only a toast is shown: no callback runs and the page index is not advanced.
        mActivity.runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener()
        {
            @Override
            public void onPermissionsGranted(boolean granted, int[] results)
            {
                if (granted)
                    readNextPageSync(onResults, onEnd, onError, onChangeRunnable);
                else // Permission denied, display toast
                    mActivity.toast("Permission denied");
            }
        });
    }
    public void readNextPageSync(
            final AbstractPagedImageSearch.OnResponseListener onResults,
            final Runnable onEnd, final Runnable1<String> onError, final Runnable onChangeRunnable)
    {
        // Captured before the increment so this task reports its own page offset even if another
        // read is started before it runs.
        final int localPageIndex = mCurrentPageIndex + 1;
        ++mCurrentPageIndex;
        mFetching = true;
        mActiveTask = executeTask(new AsyncTask<Void, Void, Void>()
        {
            protected Void doInBackground(Void... params)
            {
                String err = null;
                Cursor cursor = getCursor();
                if(cursor != null)
                {
                    // Forwards content changes to onChangeRunnable; a new observer is registered
                    // on the shared cursor for every page read.
                    ContentObserver observer = new ContentObserver(null)
                    {
                        @Override
                        public void onChange(boolean selfChange)
                        {
                            super.onChange(selfChange);
                            onChangeRunnable.run();
                        }
                    };
                    cursor.registerContentObserver(observer);

                    try
                    {
                        List<Result> results = new ArrayList<Result>();

                        //  foreach cursor
                        int cursor_ImageId     = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int cursor_ImageTitle  = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                        int cursor_ImageMime  = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

                        // The size check comes first so the cursor is not advanced onto a row that
                        // would not fit this page; rows rejected by isValidResult don't count, so
                        // a page can consume more than mPerPage rows.
                        while (results.size() < mPerPage && cursor.moveToNext() )
                        {
                            int imageid     = cursor.getInt(cursor_ImageId);
                            String title    = cursor.getString(cursor_ImageTitle);
                            String mime     = cursor.getString(cursor_ImageMime);

                            // Builds the per-image content Uri from the collection Uri and the row
                            // id.
                            Uri uri = DocumentHelper.getContentResolverUri(mediaImagesUri, imageid);

                            MediaQueryResult result = new MediaQueryResult(mActivity, imageid, title, mime, uri);
                            if(isValidResult(result))
                                results.add(result);
                        }
                        // The offset is localPageIndex * mPerPage, e.g. the third page (index 2)
                        // reports offset 40.
                        _triggerOnResults(onResults, results, localPageIndex * mPerPage); // tell the world what we've found!
                        // If the page filled exactly on the last row, the cursor is not yet after
                        // the last row, so the end is only reported by the next read, which
                        // returns an empty page.
                        _triggerOnNoMoreResults(onEnd, cursor.isAfterLast());
                    }
                    catch (Throwable ex)
                    {
                        // Any failure while reading rows becomes an error message instead of
                        // propagating out of the task.
                        ex.printStackTrace();
                        err = ex.getMessage();
                    }
                    finally
                    {
                        mFetching = false;
                    }
                }
                else
                    err = "There was an error accessing the media gallery";

                // Runs on every path, with err still null when the page was read without a
                // failure.
                _triggerOnError(onError, err);
                return null;
            }
        });
    }

    @Override
    public String getName()
    {
        // Returns the NAME constant, "mediaquery".
        return NAME;
    }
    public static final String NAME = "mediaquery";






    // Result representation class
    static public class MediaQueryResult extends Result
    {
        private static final long serialVersionUID = -5560306129764146270L;

        public int imageId;
        public String title;
        public String mimeType;
        /**
         * Wrapped because android.net.Uri is Parcelable, not Serializable.
         */
        public ObjectSerializable<Uri> uri;
        /**
         * Cached width and height; transient, so it is measured again after deserialization.
         */
        protected transient Point _size;
        /**
         * Transient, so after deserialization this is null and every method that needs the content
         * resolver needs it set again.
         */
        public transient Activity activity;

        public MediaQueryResult(Activity activity, int imageId, String title, String mimeType, Uri uri)
        {
            this.activity = activity;
            this.imageId = imageId;
            this.title = title;
            this.mimeType = mimeType;
            this.uri = new ObjectSerializable<Uri>(uri);
        }
        @Override
        public boolean isLocal()
        {
            return true;
        }

        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public String getMimeType()
        {
            return mimeType;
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
        /**
         * Decodes only the image bounds once and caches them, so later width and height calls open
         * no stream.
         */
        protected Point _getSize()
        {
            if (_size == null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream is = getInputStream();
                BitmapFactory.decodeStream(is, new Rect(), options);
                IS.close(is);
                _size = new Point(options.outWidth, options.outHeight);
            }
            return _size;
        }




        @Override
        public String getImageUrl()
        {
            // Returns the content Uri as a string, not a file system path.
            return this.getFilepath().toString();
        }



        @Override
        public String getThumbUrl(Size size, boolean thumbOnly)
        {
            String filepath = _getThumbFilepath(MediaStore.Images.Thumbnails.MINI_KIND);
            return filepath == null ? null : "file://" + filepath;
        }

        /**
         * Returns null when the Uri cannot be opened, so callers must check before decoding.
         */
        public InputStream getInputStream()
        {
            InputStream is = null;
            try
            {
                is = activity.getContentResolver().openInputStream(this.uri.get());
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            return is;
        }


        public Uri getFilepath()
        {
            return this.uri.get();
        }

        @Override
        public Bitmap getThumb(Size size, boolean thumbOnly)
        {
            Bitmap bitmap = null;

            // Micro thumbnails are tried only for thumb-only requests within 96x96, e.g. 96x80
            // tries MICRO first while 120x80 goes straight to MINI.
            if (size.width <= 96 && size.height <= 96 && thumbOnly)
            {
                bitmap = _loadThumbType(size, MediaStore.Images.Thumbnails.MICRO_KIND);
                if (bitmap != null)
                    return bitmap;
            }

            bitmap = _loadThumbType(size, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null)
                return bitmap;

            // Last resort when no stored thumbnail file could be loaded.
            bitmap = _generateThumb(size);
            return bitmap;
        }

        protected Bitmap _loadThumbType(Size size, int type)
        {
            Bitmap bitmap = null;
            String thumbFilepath = _getThumbFilepath(type);
            // The recorded path is checked because the thumbnail file may no longer exist.
            if (thumbFilepath != null && new File(thumbFilepath).exists())
            {
                bitmap = loadFileThumb(thumbFilepath, size);
                if (bitmap != null)
                    return bitmap;
            }
            return null;
        }

        protected Bitmap _generateThumb(Size size)
        {
            Bitmap bitmap = null;
            Rect outPadding = new Rect();
            // The stream is opened twice because the bounds-only pass consumes the first one.
            InputStream eIs = getInputStream();
            if (eIs == null)
                return null;
            BitmapFactory.Options eOptions = new BitmapFactory.Options(); // We want to get the current dimensions without actually loading the bitmap in memory !!!
            eOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(eIs, outPadding, eOptions);
            IS.close(eIs);

            InputStream is = getInputStream();
            if (is == null)
                return null;

            // For a 4000x3000 image and a 200x200 request, scaleW is 20 and scaleH is 15, so
            // inSampleSize is 15, which BitmapFactory rounds down to a power of two, 8, giving
            // 500x375; a request larger than the image floors to 0, which decodes at full size.
            float scaleW = (float)eOptions.outWidth / (float)size.width;
            float scaleH = (float)eOptions.outHeight / (float)size.height;
            float scaleFactor = Math.min(scaleW, scaleH);

            // Reuses the bounds options with only the decode flag and sample size changed.
            BitmapFactory.Options options = eOptions; // Now we load the thumb optimized
            options.inJustDecodeBounds = false;
            options.inSampleSize = (int) Math.floor(scaleFactor);
            bitmap = BitmapFactory.decodeStream(is, outPadding, options);

            IS.close(is);
            return bitmap;
        }

        protected String _getThumbFilepath(int type)
        {
            String ret = null;
            String[] columns = new String[] {MediaStore.Images.Media.DATA };
            // Looks up the stored thumbnail of the given kind for this image id; the DATA column
            // gives its file path, and the result stays null when there is no row.
            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(activity.getContentResolver(), imageId, type, columns);
            if(cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                        ret = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                finally
                {
                    cursor.close();
                }
            }

            return ret;
        }

        protected Bitmap _getThumb(int type)
        {
            Bitmap ret = null;
            BitmapFactory.Options options = null;
            ret = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId, type, options);
            return ret;
        }

        Cursor _getCursor()
        {
            String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media._ID };
            String selection = MediaStore.Images.Media._ID + " = " + imageId;
            Cursor cursor = activity.getContentResolver().query(mediaImagesUri, projection, selection, null, null);
            cursor.moveToFirst();
            return cursor;
        }

        @Override
        protected File getFile(Context context, URL url, String extension) throws IOException
        {
            // Always throws, so the image must be reached through getImageUri.
            throw new Error("No longer supported. Use uri instead!");
        }
        @Override
        public Uri getImageUri(Context context) throws IOException
        {
            return this.uri.get();
        }
        @Override
        public String getContextUrl()
        {
            // Local images have no page to link to, so no context URL is given.
            return null;
        }
    }


}
