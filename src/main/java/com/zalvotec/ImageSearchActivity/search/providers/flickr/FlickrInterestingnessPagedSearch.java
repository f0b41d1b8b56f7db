/*
 * Pages through Flickr's interestingness list one day at a time. Each read requests the current
 * page, for mDate once it is set. When a page comes back short, the next read restarts at page 1
 * of the previous day, counting back from the current UTC day if no date was set yet.
 * mSentResultsCount carries the offset across days so results keep a running position. Reading
 * stops when the service reports no photos for a date more than two days before now.
 */
package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import android.os.AsyncTask;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrInterestingnessPagedSearch extends AbstractFlickrPagedSearch
{
    public static final String NAME = "flickrinterestingness";

    /**
     * Date of the list being read; null until the first short page, then moved back one day at a
     * time.
     */
    protected Calendar mDate = null;
    /**
     * Running total of results delivered across all pages and dates, used as the next offset.
     */
    protected int mSentResultsCount = 0;

    /** supports mDate as input param*/
    public static final String PARAM_DATE = "date";
    /**
     * Formats mDate as year-month-day for the date parameter.
     */
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Sets the key and the interestingness method before defaults are applied.
     */
    public FlickrInterestingnessPagedSearch(String apikey)
    {
        this._setParam("api_key", apikey);
        this._setParam("method", "flickr.interestingness.getList");

        _setParamDefaults();
    }

    /**
     * Uses the given parameters instead of setting api_key and method itself, then applies
     * defaults.
     */
    public FlickrInterestingnessPagedSearch(Map<String, String> params)
    {
        _setParams(params);

        _setParamDefaults();
    }

    @Override public void readNextPage(final OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError, final Runnable onDone) {
        final int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
        final int page = getIntParamInc(PARAM_PAGE, DEFAULT_PAGE, +1);
        AsyncTask task = new AsyncTask<Void, Void, Void>() {

            @Override protected Void doInBackground(Void... params)
            {
                boolean certError = false;
                String error = null;
                try
                {
                    // Reads before the first short page send no date taken from mDate.
                    if (mDate != null)
                        _setParam(PARAM_DATE, DATE_FORMATTER.format(mDate.getTime()));
                    _setParam(PARAM_PAGE, page);
                    _setParam("format", "json");
                    _setParam("nojsoncallback", "1");
                    _setParam("extras", "url_t,url_m,url_n,url_z,url_c,url_l,url_o,o_dims" + (mGetExtrasTags ? ",tags" : ""));

                    JSONObject json = new JSONObject(fetch(URL_BASE));
                    if (isCancelled())
                        return null;

                    ArrayList<Result> results = new ArrayList<Result>();
                    if (json.getString("stat").equals("ok"))
                    {
                        JSONArray resultsArr = json.getJSONObject("photos").getJSONArray("photo");
                        for (int i = 0; i < resultsArr.length(); i++)
                        {
                            FlickrResult result = new FlickrResult(resultsArr.getJSONObject(i));
                            if (isValidResult(result))
                                results.add(result);
                        }

                        // The offset is the count of results already sent, for earlier pages and dates.
                        // After 42 results are sent, page 1 of the next date starts at 42.
                        _triggerOnResults(onResults, results, mSentResultsCount);
                        // Counting only valid results keeps the offset in line with what listeners
                        // actually received, unlike the page-based offset in the base class.
                        mSentResultsCount += results.size();

                        // got less than requested, so it's expected if there are no more
                        if (resultsArr.length() < perPage)
                        {
                            // next fetch will query the previous date to see if there are more results
                            _setParam(PARAM_PAGE, 1);
                            // With no date yet, the current UTC day is taken and then stepped
                            // back, so the next read asks for the day before today.
                            if (mDate == null)
                                mDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            mDate.add(Calendar.DAY_OF_MONTH, -1);
                        }
                    }
                    else if (!json.getString("message").equals("No interesting photos are available for that date"))
                    {
                        // unexpected errors
                        D.e("Flickr search error: " + json);
                        // Any other failure message is reported as an error.
                        error = json.getString("message");
                    }
                    else
                    {
                        // check if there was error because theres an invalid date - no results for date - could happen if next
                        // available date is to distant in the past
                        Calendar earliestDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // A date earlier than two days before now with no photos ends the search:
                        // three days back stops, while one day back steps to the previous day.
                        earliestDate.add(Calendar.DAY_OF_MONTH, -2);
                        if (mDate.before(earliestDate))
                        {
                            _triggerOnNoMoreResults(onNoMoreResults, true);
                        }
                        else
                        {
                            // otherwise treat error like empty result
                            _triggerOnResults(onResults, results, (page - 1) * perPage);

                            // go back a day and try again on next read
                            mDate.add(Calendar.DAY_OF_MONTH, -1);
                        }
                    }
                }
                catch (SSLHandshakeException e)
                {
                    e.printStackTrace();
                    // A certificate failure gets its own message, set after the finally block.
                    certError = true;
                }
                catch (IOException | JSONException e)
                {
                    e.printStackTrace();
                    error = "There was an error accessing the Flickr service";
                }
                finally
                {
                    mFetching = false;
                }
                if (certError)
                    error = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
                // Called on each path that was not cancelled; error is null after a delivered page
                // or in the no-photos cases.
                _triggerOnError(onError, error);
                return null;
            }
        };
        mActiveTask = executeTask(task);
        mFetching = true;
    }

    @Override public String getName()
    {
        return NAME;
    }
}
