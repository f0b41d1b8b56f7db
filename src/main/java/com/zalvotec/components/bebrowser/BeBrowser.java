/*
 * Vertical layout with an EditText URL bar above a WebView that takes the remaining height.
 * Addresses reach _load from setText or from the keyboard's Go action; _load normalises them and
 * starts the WebView. The WebView's client callbacks feed URLs back through _onUrl, which drops
 * repeats against lastUrl, updates the bar and notifies the listener. _startProgress and
 * _endProgress use the inProgress flag so that Events gets one start and one end per load, and
 * progress only between them.
 */
package com.zalvotec.components.bebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.components.actionbar.ActionModeCompat;

/**
 * In-app browser: a URL bar over a WebView. The URL bar always shows the address of the page
 * (getText() reads it), typing an address and pressing Go opens it, and page loads are reported
 * as progress events.
 */
public class BeBrowser extends LinearLayout
	{
	public interface Events
		{
		void onStartProgress(String label, int max);

		void onProgress(int progress);

		void onEndProgress();
		}

	public interface OnUrlChangedListener
		{
		void onUrlChanged(String url);
		}

	private final EditText urlBar;
	private final WebView webView;
	/**
	 * Optional; every call into it is checked for null first.
	 */
	private Events events;
	private OnUrlChangedListener onUrlChangedListener;
	/**
	 * Last address passed on by _onUrl, used to drop repeated callbacks for the same page. An
	 * empty load resets it to null, so the same address is reported again when it is next loaded.
	 */
	private String lastUrl;
	/**
	 * True once _load got a non-empty address and false after an empty one; page callbacks do not
	 * change it.
	 */
	private boolean pageLoaded;
	/**
	 * Set between _startProgress and _endProgress, and it also gates the progress callbacks.
	 */
	private boolean inProgress;

	public BeBrowser(Context context)
		{
		this(context, null);
		}

	public BeBrowser(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		setOrientation(VERTICAL);

		urlBar = new EditText(context);
		urlBar.setSingleLine(true);
		urlBar.setHint("http://");
		urlBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		urlBar.setImeOptions(EditorInfo.IME_ACTION_GO);
		urlBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
			// Go may come as an editor action with no key event, or as a key press that fires for
			// both down and up. Acting only on null or ACTION_DOWN loads the page once per press,
			// and returning true consumes the action.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
				_load(getText());
			return true;
			}
		});
		addView(urlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient()
		{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
			// Links and redirects that start a page update the bar here. _startProgress does
			// nothing if a load is already being reported.
			_onUrl(url);
			_startProgress();
			}

		@Override
		public void onPageFinished(WebView view, String url)
			{
			// After a redirect the finished URL can differ from the started one, so it goes
			// through _onUrl again.
			_onUrl(url);
			_endProgress();
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
			{
			// Progress that comes outside a reported load is dropped, for example after
			// _endProgress or when no Events is set.
			if (inProgress && events != null)
				events.onProgress(newProgress);
			}
		});
		// Height 0 with weight 1 gives the WebView all the height left below the URL bar.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}

	/**
	 * The action mode's done button is where callers take the address, so only the theme is used.
	 */
	public void setActionModeCompat(ActionModeCompat actionModeCompat, boolean darkTheme)
		{
		urlBar.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
		urlBar.setHintTextColor(darkTheme ? Color.GRAY : Color.DKGRAY);
		}

	public void setEvents(Events events)
		{
		this.events = events;
		}

	public void setOnUrlChangedListener(OnUrlChangedListener listener)
		{
		onUrlChangedListener = listener;
		}

	/**
	 * Shows the address and opens it; an empty one leaves the page.
	 */
	public void setText(String url)
		{
		// The bar is set first, so _onUrl finds the text unchanged and does not rewrite it, unless
		// a scheme is added.
		urlBar.setText(url);
		_load(url);
		}

	public String getText()
		{
		return urlBar.getText().toString();
		}

	public void clear()
		{
		// Goes through the empty-address path, which shows about:blank, and then clears the
		// WebView's history.
		setText("");
		webView.clearHistory();
		}

	public void recycle()
		{
		// Closes any reported progress first so Events gets its end call. The WebView must not be
		// used after destroy().
		_endProgress();
		webView.stopLoading();
		webView.destroy();
		}

	public boolean isPageLoaded()
		{
		return pageLoaded;
		}

	public boolean canGoBack()
		{
		return webView.canGoBack();
		}

	public void goBack()
		{
		webView.goBack();
		}

	public boolean canGoForward()
		{
		return webView.canGoForward();
		}

	public void goForward()
		{
		webView.goForward();
		}

	private void _load(String url)
		{
		// Null counts as empty, and surrounding spaces are trimmed.
		url = url == null ? "" : url.trim();
		if (url.length() == 0)
			{
			// For an empty address: end the progress, stop loading and show a blank page;
			// about:blank is never shown in the bar.
			_endProgress();
			webView.stopLoading();
			webView.loadUrl("about:blank");
			pageLoaded = false;
			lastUrl = null;
			return;
			}
		if (!url.contains(":"))
			url = "http://" + url;
		pageLoaded = true;
		// Reported before loading so the bar and the listener change at once; the later
		// onPageStarted for the same URL is then dropped as a repeat.
		_onUrl(url);
		webView.loadUrl(url);
		}

	private void _onUrl(String url)
		{
		// about:blank is the page shown for an empty address, so it never reaches the bar or the
		// listener.
		if (url == null || url.equals(lastUrl) || url.equals("about:blank"))
			return;
		lastUrl = url;
		// The bar is only rewritten when its text differs, so a callback for the text already
		// there leaves it alone.
		if (!url.equals(getText()))
			urlBar.setText(url);
		if (onUrlChangedListener != null)
			onUrlChangedListener.onUrlChanged(url);
		}

	private void _startProgress()
		{
		// Only one start per load. When no Events is set nothing is recorded, so the progress and
		// end calls are skipped as well.
		if (inProgress || events == null)
			return;
		inProgress = true;
		// A maximum of 100 matches the WebView's 0..100 progress values.
		events.onStartProgress("Loading page...", 100);
		}

	private void _endProgress()
		{
		if (!inProgress)
			return;
		inProgress = false;
		if (events != null)
			events.onEndProgress();
		}
	}
