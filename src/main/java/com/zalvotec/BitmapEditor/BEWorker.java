/*
 * Runs a dedicated worker thread with its own Looper that takes editing actions and applies them
 * to one BEDocument, so loading, rendering and saving stay off the main thread. Callers queue work
 * with runOnWorkerThreadHandled or sendMsgToWorkerThread; run() builds threadHandler, which
 * unpacks each message into a BEAction and calls it with the document. Around that sit layer
 * building (bitmaps, URLs, PSD trees), text rendering through an off-screen EditText, saving,
 * sharing and setting the wallpaper, and memory trimming. Progress reaches the fragment's progress
 * manager only from the worker thread itself. After recycle() clears the document and stops the
 * looper, progress calls throw BEWorkerRecycledError.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.compat.MediaFile;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.components.EditTextBackEvent;
import com.zalvotec.BitmapEditor.exceptions.BEWorkerRecycledError;
import com.zalvotec.BitmapEditor.filters.image.BicubicScaleFilter;
import com.zalvotec.BitmapEditor.helpers.BEMediaScannerConnectionClient;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.utils.MemoryTrimmer;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.messagers.WorkerMessager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import psd.model.Layer;
import psd.model.LayersContainer;
import psd.model.Psd;
import psd.parser.BlendMode;
import psd.parser.layer.LayerParser;
import psd.parser.layer.additional.LayerTypeToolHandler;
import psd.parser.layer.additional.LayerTypeToolParser;
import psd.parser.layer.additional.Matrix;
import psd.parser.object.PsdDescriptor;

public class BEWorker extends WorkerMessager implements ProgressEvents
{
	/**
	 * Each format holds its MIME type, the lowest SDK_INT it works on, and its accepted
	 * extensions. The first extension is the one fixExtension appends.
	 */
	public enum SaveFormat
	{
		PNG("image/png", 0, "png"),
		JPG("image/jpeg", 0, "jpg", "jpeg"),
		WEBP("image/webp", 14, "webp");

		/**
		 * share() always exports in this format.
		 */
		public static SaveFormat DEFAULT = SaveFormat.PNG;

		public String mimeType;
		public int minApiLevelSupport;
		public String[] extensions;

		SaveFormat(String mimeType, int minApiLevelSupport, String... extensions)
		{
			this.mimeType = mimeType;
			this.minApiLevelSupport = minApiLevelSupport;
			this.extensions = extensions;
		}

		/**
		 * Checks the formats in declaration order and returns the first whose extensions match,
		 * ignoring case. For example "JPEG" gives JPG and "bmp" gives null.
		 */
		static public SaveFormat getByExtension(String extension)
		{
			for(SaveFormat sf : values())
				if(sf.isValidExtension(extension))
					return sf;
			return null;
		}

		public String getDefaultExtension()
		{
			return extensions[0];
		}

		public String getMimeType()
		{
			return mimeType;
		}

		public boolean isValidExtension(String extension)
		{
			boolean res = false;
			for(String ext : extensions)
				if(ext.equalsIgnoreCase(extension))
				{
					res = true;
					break;
				}
			return res;
		}

		/**
		 * Swaps an unknown extension for the default one and appends it when there is none. For
		 * PNG, "photo.bmp" has ext "bmp" (length 3), so it keeps substring(0, 9 - 1 - 3) = "photo"
		 * and returns "photo.png"; "photo" becomes "photo.png"; "a.PNG" is returned unchanged.
		 */
		public String fixExtension(String filePath)
		{
			String ext = getExtension(filePath);
			if(ext != null && ! isValidExtension(ext))
				filePath = filePath.substring(0, filePath.length() - 1 - ext.length()) + "." + getDefaultExtension();
			else if(ext == null)
				filePath = filePath + "." + getDefaultExtension();
			return filePath;
		}

		/**
		 * PNG and JPG have level 0, so they pass on every device; WEBP needs SDK 14 or later.
		 */
		public boolean isSupported()
		{
			return Build.VERSION.SDK_INT >= minApiLevelSupport;
		}

		/**
		 * Returns the text after the last dot. It returns null for a null path, a path with no
		 * dot, or one that ends in a dot; "a.tar.gz" gives "gz".
		 */
		static public String getExtension(String filePath)
		{
			String s = null;
			if(filePath != null)
			{
				final int p = filePath.lastIndexOf(".");
				if(p > -1 && p < filePath.length() - 1)
					s = filePath.substring(p + 1);
			}
			return s;
		}

	}

    protected static final long PROGRESS_UPDATE_INTERVAL_LIMIT_NS = TimeUnit.MILLISECONDS.toNanos(100); // 100 ms

    /**
     * Every operation acts on this document. recycle() sets it to null, and checkRecycledAndThrow
     * then stops later progress calls before they reach it.
     */
    public BEDocument doc = null;
	public BEViewEvents event;
	public Handler handler;
	/**
	 * Set at the start of run(), so it holds this worker thread's id only once the thread has
	 * started.
	 */
	public long threadId;
	MediaScannerConnection mediaScannerConnection;
	/**
	 * The process-wide default handler that was in place before the constructor replaced it. The
	 * replacement forwards to it, and recycle() puts it back.
	 */
	protected Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * Each thread gets its own EditText, made on its first get() from the document's activity.
	 * drawMultilineText uses it when no view is passed. The layout params must be set here because
	 * updateEditText throws when they are missing.
	 */
	public ThreadLocal<EditTextBackEvent> textViewCache = new ThreadLocal<EditTextBackEvent>(){
		@Override
		protected EditTextBackEvent initialValue()
		{
			EditTextBackEvent et = new EditTextBackEvent(doc.frag.activity, null, 0);

			et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			et.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			return et;
		}

	};


	// be aware that the button is styled only at creation time
	public ThreadLocal<ImageButton> imageButtonCache = new ThreadLocal<ImageButton>(){
		@Override
		protected ImageButton initialValue()
		{
			// Built from doc's context and activity, so doc must still be set the first time a
			// thread calls get().
			final ImageButton ib = new ImageButton(doc.frag.activity);
			ib.setBackgroundDrawable(DH.getAttrTintedDrawable(doc.ct, R.drawable.ic_selected_black_30dp, R.attr.colorPrimary));
			ib.setImageDrawable(DH.getDrawableTintedMenuAction(doc.frag.activity, R.drawable.ic_edit_black_24dp));
			ib.setPadding(0, 0, 0, 0);
			return ib;
		}

	};

	protected boolean recycled = false;
	protected long lastProgressUpdateNs = 0;



	/**
	 * The thread gets a temporary name from elapsed time and is then renamed to a fixed one. The
	 * constructor also stores the file path on the document, before run() starts.
	 */
	public BEWorker(BEDocument doc, Handler handler, String filePath)
	{
		super("Thread " + SystemClock.elapsedRealtime());
		this.doc = doc;
		this.handler = handler;
		setName("BEWorkerThread");
		doc.filepath = filePath;

		// Thread.setDefaultUncaughtExceptionHandler is static, so the handler below covers every
		// thread in the process. The old handler is captured first so that errors still reach it
		// and recycle() can restore it.
		mDefaultHandler = getDefaultUncaughtExceptionHandler();
		setDefaultUncaughtExceptionHandler( new UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
                doc.frag.handleProcessError(ex, "UNCAUGHT");
				mDefaultHandler.uncaughtException(thread, ex);
			}
		});

	}

	/**
	 * With waitForScanCompleted, the listener goes to the scanner client. Otherwise the scan
	 * starts with no listener and onScanCompletedListener runs at once on the calling thread, so
	 * it must not be null in that case.
	 */
	public static void galleryAddFile(final Context context, final String filePath,
                                      final boolean waitForScanCompleted, final Runnable onScanCompletedListener)
	{
		final BEMediaScannerConnectionClient mscc = new BEMediaScannerConnectionClient(context);
		if(waitForScanCompleted)
			mscc.scanFile(filePath, onScanCompletedListener);
		else
		{
			mscc.scanFile(filePath, null);
			onScanCompletedListener.run();
		}
	}

	public void setEvents(BEViewEvents newEvents)
	{
		event = newEvents;
	}

	/**
	 * Applies the rendered canvas as the system wallpaper, shrinking it first when it is bigger
	 * than the target size. The progress step opened here is always closed in the finally block.
	 * Any failure goes to doc.handleProcessError.
	 */
	protected void setAsWallpaper() {
		boolean needsResize = false;
		onStartProgress("Applying wallpaper", 10);
		final WallpaperManager wm = WallpaperManager.getInstance(doc.frag.ct);
		try {
			doc.refreshFast();

			// desired wallpaper size, falling back to the device size
			Size screenSize = AH.getDeviceSize(doc.frag.ct);
			// WallpaperManager reports 0 or less when it has no preference, so each dimension
			// falls back to the device size on its own.
			int dw = wm.getDesiredMinimumWidth() > 0 ? wm.getDesiredMinimumWidth() : screenSize.width;
			int dh = wm.getDesiredMinimumHeight() > 0 ? wm.getDesiredMinimumHeight() : screenSize.height;

			final float resZoom = BEPainter.getZoomFill(doc.getWidth(), doc.getHeight(), dw, dh);
			int w = Math.round(doc.getWidth() * resZoom);
			int h = Math.round(doc.getHeight() * resZoom);

			BufferedImage wallpaperImage = doc.getPainter().renderCanvasOptimized();
			// The image is only ever scaled down. needsResize is true only when a rounded target
			// side is smaller than the document, and the alert then says the wallpaper was
			// resized.
			if(doc.getWidth() > w || doc.getHeight() > h)
				needsResize = true;
			if(needsResize)
				wallpaperImage = new BicubicScaleFilter(w, h, this).filter(wallpaperImage, null);

			wm.setBitmap(LogBitmap.getBitmap(wallpaperImage.getBitmap()));
			doc.frag.msg(t(needsResize ? R.string.alert_wallpaper_resized : R.string.alert_wallpaper_set), true);

			AH.minimizeToDesktop(doc.frag.activity);
		}
		catch(Throwable e)
		{
			doc.handleProcessError(e);
		}
		finally
		{
			onEndProgress("Applying wallpaper");
		}
	}


	/**
	 * Loads a string resource and fills its placeholders by index, "$0" with the first
	 * replacement, "$1" with the second and so on. For example "Size $0" with "800 x 600" becomes
	 * "Size 800 x 600".
	 */
	public String t(int resource, String... replacements)
	{
		final Resources res = doc.frag.getResources();
		String result = res.getString(resource);
		for(int i = 0; i < replacements.length; ++i)
			result = result.replace("$" + i, replacements[i]);
		return result;
	}

	/**
	 * Throws once recycled. Only a call on this worker thread registers a step; calls from any
	 * other thread get null and add nothing.
	 */
	@Override
	public BEFragment.ProgressStep onStartProgress(final String stepLabel, int stepMaxProgress)
	{
		checkRecycledAndThrow();
		BEFragment.ProgressStep step = null;
		if(Thread.currentThread() == this)
		{
			step = BEFragment.ProgressStep.obtain(stepLabel, stepMaxProgress);
			doc.frag.progressManager.addStep(step);
		}
		return step;
	}

	/**
	 * Updates the current step only when called on the worker thread, and always returns false, so
	 * callers of this overload never see a cancellation.
	 */
	@Override
	public boolean onProgress(int stepProgress)
	{
        if (Thread.currentThread() == this)
        {
            doc.frag.progressManager.updateCurrentStep(stepProgress);
        }
		return false;
	}

    /**
     * A null step returns false. The step is updated only from the worker thread, but its
     * cancellation flag is returned on every thread.
     */
    @Override
    public boolean onProgress(BEFragment.ProgressStep step, int stepProgress)
    {
		if(step == null)
			return false;
		if (Thread.currentThread() == this)
        {
            doc.frag.progressManager.updateStep(step, stepProgress);
        }
		return step.isCancelled();
    }

	/**
	 * Closes the step by its label, so the label must match the one given to onStartProgress, as
	 * save() and share() do.
	 */
	@Override
	public void onEndProgress(final String stepLabel)
	{
		checkRecycledAndThrow();
		if(Thread.currentThread() == this)
		{
			doc.frag.progressManager.endStep(stepLabel);
		}
	}

    /**
     * A null step, as returned to non-worker threads by onStartProgress, is ignored.
     */
    @Override
    public void onEndProgress(BEFragment.ProgressStep step)
    {
		checkRecycledAndThrow();
		if(step != null && Thread.currentThread() == this)
		{
			doc.frag.progressManager.endStep(step);
		}
    }


	@Override
	public boolean isInProgress()
	{
		checkRecycledAndThrow();
		return doc.isInProgress();
	}

	@Override
	public boolean allowMultiThreading()
	{
		// Reads the same settings key that setAllowMultiThreading writes; it defaults to true when
		// nothing has been stored.
		return doc.activity.getSettings().getBoolean("sett_allow_multithreaded", true);
	}

	@Override
	public void setAllowMultiThreading(boolean on)
	{
        doc.activity.getSettings().edit().putBoolean("sett_allow_multithreaded", on).commit();
	}

    /**
     * The view listener gets the zoom later on the main thread, while the current tool's onZoom
     * runs at once on the calling thread.
     */
    public void onZoom()
	{
		doc.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				event.onZoom(doc.getViewZoom());
			}
		});
        if (doc.currentTool != null) {
			doc.currentTool.onZoom(doc);
		}
	}
    /**
     * Unlike onZoom, the listener is called directly on the calling thread, so callers must
     * already be on a thread where that listener may run.
     */
    void onColorChange(int newColor)
    {
        event.onColorChange(newColor);
        if (doc.currentTool != null) doc.currentTool.onColorChange(doc, newColor);
    }

	/**
	 * Consumes every event without handling it.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	public Tool getCurrentTool()
	{
		return doc.currentTool;
	}


	/**
	 * Reads the URL content as an InputStream and copies it to dstPath in 8 KB chunks. Failures
	 * are only printed, so the caller goes on to load whatever is at dstPath.
	 */
	protected void download_file(String urlPath, String dstPath)
	{
		D.w("");
		try{
			final URL url_src = new URL(urlPath);
			final InputStream is = (InputStream) url_src.getContent();
			final byte[] buffer = new byte[8192];
			int bytesRead;
			final FileOutputStream output = new FileOutputStream(dstPath);
			while((bytesRead = is.read(buffer)) != -1)
			{
				output.write(buffer, 0, bytesRead);
			}
			output.close();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Recycles the bitmap of every layer and then empties the list. If one layer fails, the error
	 * is reported and the loop moves on to the next layer. Callers run this before they load a new
	 * image.
	 */
	public void init()
	{
		for(BELayer layer : doc.getLayers())
		{
			try{
				layer.getBitmap().recycle();
			}catch(Throwable e){
				doc.handleProcessError(e);
			}
		}
		doc.getLayers().clear();
	}

	/**
	 * Clears the selection first if this layer is the selected one, then marks it deleted, removes
	 * it and redraws. The listener is told on the main thread through the worker attached to the
	 * document.
	 */
	public void deleteLayer(final BELayer layer)
	{
		if(doc.getSelectedLayer() == layer)
			doc.layersHistory.setSelectedLayer(null);
		try{
			layer.setDeleted(true);
		}catch(Throwable e){
			doc.handleProcessError(e);
		}
		doc.getLayers().remove(layer);
		doc.refreshFast();

		doc.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				doc.worker.event.onDeleteLayer(layer);
			}
		});
	}

	/**
	 * Runs the commands in order. The first command that throws stops the rest, but the full
	 * refresh and func still run, and func runs on the main thread.
	 */
	public void runActions(final ArrayList<AbstractCommand> commands, final BEAction func)
	{
		try{
			for(AbstractCommand command : commands)
				doc.executeCommand(command);
		}catch(Throwable e){
			doc.handleProcessError(e);
		}

		doc.refreshFull();

		doc.runOnMainThread(func);
	}

	/**
	 * Lays out the EditText with updateEditText, then draws it into bmp with its top-left corner
	 * at rect's origin.
	 */
	public void drawMultilineText(EditText et, LogBitmap bmp, final Rect rect, String text, String fontName,
								  int color, float size, boolean bold, boolean italic, boolean strikethru, boolean underline, int alignment, boolean wrap, float lineSpacing,
								  boolean shadowCast, float shadowRadius, float shadowOffsetX, float shadowOffsetY, int shadowColor)
	{
		if(text == null)
			throw new IllegalArgumentException("invalid text=" + text);

		if(et == null)
			et = textViewCache.get();

		updateEditText(et, bmp, rect, text, fontName, color, size, bold, italic, strikethru, underline, alignment, wrap, lineSpacing,
						shadowCast, shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);

		// widen the clipping by the text padding so that shadows are not cut off
		final Rect pad = DrawTextCommand.getTextExtendedPadding(size, shadowRadius, shadowOffsetX, shadowOffsetY);
		// The view clips its drawing to its own bounds. This Canvas widens every clipRect by the
		// text padding so that shadows drawn outside the view are not cut off.
		final Canvas canvas = new Canvas(LogBitmap.getBitmap(bmp)) {
			@Override
			public boolean clipRect(float left, float top, float right, float bottom)
			{
				return super.clipRect(left - pad.left, top - pad.top, pad.right + right, pad.bottom + bottom);
			}
		};
		canvas.save();
		canvas.translate(rect.left, rect.top);
		et.draw(canvas);
		canvas.restore();
	}

	/**
	 * Uses the size measured by the last updateEditText; only the origin of rect is used.
	 */
	public Rect getEditTextBounds(EditText et, Rect rect)
	{
		return new Rect(rect.left, rect.top, rect.left + et.getMeasuredWidth(), rect.top + et.getMeasuredHeight());
	}


	/**
	 * Loads the text and all its style into et, then measures and lays it out so it can be drawn
	 * or queried with getEditTextBounds. It throws on a null view, null text, missing layout
	 * params, or a font name that getFontInfo cannot find.
	 */
	public void updateEditText(EditText et, LogBitmap bmp, final Rect rect, String text, String fontName,
							   int color, float size, boolean bold, boolean italic, boolean strikethru, boolean underline, int alignment, boolean wrap, float lineSpacing,
							   boolean shadowCast, float shadowRadius, float shadowOffsetX, float shadowOffsetY, int shadowColor)
	{
		if(et == null)
			throw new IllegalArgumentException("invalid et=" + et);

		if(text == null)
			throw new IllegalArgumentException("invalid text=" + text);

		final FontInfo fi = getFontInfo(fontName);
		if(fi == null)
			throw new Error("FontInfo fi=" + fi + " for fontName=" + fontName);

		Paint shapePaint = new Paint();
		shapePaint.setTextSize(size);
		shapePaint.setAntiAlias(true);
		if(strikethru)
			shapePaint.setStrikeThruText(true);
		if(underline)
			shapePaint.setUnderlineText(true);
		// The shadow values are fractions of the text size. With size 40, a radius of 0.1 gives 4
		// px and an offset of 0.05 gives 2 px.
		if(shadowCast)
			shapePaint.setShadowLayer(shadowRadius * size, shadowOffsetX * size, shadowOffsetY * size, shadowColor);

		Typeface typeface;
		if(fi.deviceFont)
		{
			int style = 0;
			if(bold)
				style |= Typeface.BOLD;
			if(italic)
				style |= Typeface.ITALIC;
			typeface = fi.tryGetTypeface(style);
		}
		else
		{
			// fonts without style variants get faked bold and italic
			final Typeface tfLight = fi.tryGetTypeface(Typeface.NORMAL);
			typeface = tfLight;
			if(bold && ! fi.deviceFont)
				shapePaint.setFakeBoldText(true);
			if(italic && ! fi.deviceFont)
				shapePaint.setTextSkewX(-0.25f);
		}
		// When no typeface can be created, a message is shown and the paint keeps its default
		// typeface, so the text still renders.
		if(typeface != null)
			shapePaint.setTypeface(typeface);
		else
			doc.frag.msg(t(R.string.Invalid_font_file));

		if(et.getLayoutParams() == null)
			throw new IllegalArgumentException("layout params must be set: " + et.getLayoutParams());

		// Setting all the text settings of the text area
		et.setText(text);

		et.setTextColor(color);

		et.setGravity(alignment);
		// The value is a multiplier (extra 0, multiplier lineSpacing). A value of 0 or less leaves
		// the view's current spacing as it is.
		if(lineSpacing > 0)
			et.setLineSpacing(0, lineSpacing);
		et.getPaint().set(shapePaint);

		// Padding is a quarter of the text size, rounded up, on every side. Size 30 gives
		// ceil(7.5) = 8 px.
		int p = (int) Math.ceil(size * .25f);
		et.setPadding(p, p, p, p);
		// With wrap, the width is fixed at rect's width, so long lines break; without it the width
		// is unbounded and each line sets its own width. The height is always unbounded, so all
		// the lines are measured.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(rect.width(), wrap ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		et.measure(widthMeasureSpec, heightMeasureSpec);
		// Laid out at 0,0 because drawMultilineText moves the canvas to the target position before
		// drawing.
		et.layout(0, 0, et.getMeasuredWidth(), et.getMeasuredHeight());


    }

    /**
     * Makes sure the fragment has loaded its fonts, then searches them for an exact,
     * case-sensitive name match. It returns null and logs when there is none, and throws Error for
     * a null name.
     */
    public FontInfo getFontInfo(String fontName)
	{
		if(fontName == null)
			throw new Error("invalid fontName=" + fontName);

		doc.frag.initFonts();
		final ArrayList<FontInfo> fInfos = doc.frag.fontInfos;
		for(FontInfo info : fInfos)
		{
			if(info.name.equals(fontName))
				return info;
		}
		D.e("getFontInfo not found fontName=*" + fontName + "*");
		return null;
	}

	/**
	 * This and the next three overloads use alpha 1, filter 0, no stretching unless given, and no
	 * name unless given.
	 */
	public BELayer addLayer(BufferedImage bitmap, boolean newImage)
	{
		return addLayer(bitmap, newImage, 0, 0, 1.0f, 0, false, null);
	}

	public BELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y)
	{
		return addLayer(bitmap, newImage, x, y, 1.0f, 0, false, null);
	}

	public BELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y, String layerName)
	{
		return addLayer(bitmap, newImage, x, y, 1.0f, 0, false, layerName);
	}

	public BELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y, boolean stretchToCanvas, String layerName)
	{
		return addLayer(bitmap, newImage, x, y, 1.0f, 0, stretchToCanvas, layerName);
	}
    
	/**
	 * With newImage, the document takes the bitmap's size and its old layers are recycled before
	 * the new one is added. A new image's layer is not selected; any other new layer becomes the
	 * selected one.
	 */
	public BELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y,
	                        float alpha, int fltr, boolean stretchToCanvas, String layerName)
	{
		if(newImage)
		{
			doc.setSizeAndCenterView(bitmap.getWidth(), bitmap.getHeight());
			init();
		}
		// The original bitmap is recycled once the stretched copy exists. An IOException returns
		// null and adds no layer.
		if(stretchToCanvas)
		{
			try
			{
				final BufferedImage bmpStretched = bitmap.scaleForced(doc.getWidth(), doc.getHeight());
				bitmap.recycle();
				bitmap = bmpStretched;
			}
			catch(IOException e)
			{
				doc.handleProcessError(e);
				return null;
			}
		}

		final BELayer newLayer = new BELayer(x, y, alpha, fltr, layerName, bitmap, doc);
		doc.layersHistory.addLayer(newLayer);
		if(! newImage)
			doc.layersHistory.setSelectedLayer(newLayer);

        // Redraws only when the surface already has a size. Otherwise it marks the surface so the
        // refresh happens once the surface is ready.
        if(doc.getPainter().getSurfaceView() != null && doc.getPainter().getSurfaceView().getWidth() > 0
			&& doc.getPainter().getSurfaceView().getHeight() > 0)
        {
			doc.refreshFast();
        }
		else if(doc.getPainter().getSurfaceView() != null)
			doc.getPainter().getSurfaceView().needsRefresh = true;

		return newLayer;
	}

	/**
	 * Writes the image and reports the result to onSaved on the main thread. The progress step is
	 * closed under the same label on both success and failure. On success the document is marked
	 * saved, the path is registered as last opened, and the title is updated.
	 */
	@SuppressLint("NewApi")
	public void save(final String filePath, final BEWorker.SaveFormat saveFormat,
					 final int quality, final boolean waitForScanCompletedIfAddedToGallery, final Runnable1<Boolean> onSaved)
	{
		D.e("save('" + filePath + "', " + saveFormat + ", " + quality + ")");

		onStartProgress("Saving...", -1);

		try {
			_writeImage(filePath, saveFormat, quality, waitForScanCompletedIfAddedToGallery, new Runnable1<Boolean>() {
				@Override
				public void run(Boolean success)
				{
					onEndProgress("Saving...");
					doc.runOnMainThread(onSaved, success);

					if (success) {
						doc.saved = true;
						doc.runOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								((BEActivity) doc.frag.activity).registerLastOpened(filePath);
								doc.frag.updateTitle();
							}
						});
						doc.frag.msg(t(R.string.image_saved), true);
					}
				}

			});
		}
		catch(Throwable error)
		{
			onEndProgress("Saving...");
			doc.runOnMainThread(onSaved, false);
		}


	}

	public void share()
	{
		final BEWorker.SaveFormat saveFormat = BEWorker.SaveFormat.DEFAULT;
		onStartProgress("Exporting...", -1);

		try {

			doc.generateFilename(BESettings.STORAGE_PATH, saveFormat);
			_writeImage(doc.filepath, saveFormat, 100, false, new Runnable1<Boolean>() {
				@Override
				public void run(Boolean success)
				{
					onEndProgress("Exporting...");

					if (success) {
						final Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + doc.filepath));
						shareIntent.setType(saveFormat.getMimeType());
						doc.activity.startActivity(Intent.createChooser(shareIntent, t(R.string.Send)));
					}
				}

			});
		}
		catch(Throwable error)
		{
			onEndProgress("Exporting...");
		}

	}

	/**
	 * Compresses into filePath + ".temp". Only after that succeeds is an existing file at filePath
	 * deleted and the temp file renamed over it, so a failure partway through leaves any old file
	 * in place. onFinished is called with true after the gallery step, or with false on failure.
	 */
	protected void _writeImage(final String filePath, final BEWorker.SaveFormat saveFormat,
                               int quality, boolean waitForScanCompletedIfAddedToGallery, final Runnable1<Boolean> onFinished)
	{
		final String tmpFilePath = filePath + ".temp";

		OutputStream out = null;
		try{
			LogBitmap bmp;
			try
			{
				bmp = doc.getPainter().renderCanvasOptimized().getBitmap();
			}
			catch(OutOfMemoryError oom)
			{
				// free memory, report the failure and retry once
				final String preMemInfo = AH.getFreeMemoryInfo();
				MemoryTrimmer.onTrimMemory.run();
				BEA.sendDebugEvent("save() OutOfMemoryError",
						"filePath=" + filePath
								+ ", doc.getMemoryInfo()=" + doc.getMemoryInfo()
								+ ", AH.getFreeMemoryInfo()=" + AH.getFreeMemoryInfo()
								+ ", space[" + BESettings.STORAGE_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_PATH)
								+ ", space[" + BESettings.STORAGE_VM_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_VM_PATH)
								+ ", preMemInfo=" + preMemInfo
								+ ", oom=" + ErrorDescriptor.getExceptionInfo(oom));
				bmp = doc.getPainter().renderCanvasOptimized().getBitmap();
			}
			try
			{
				out = new FileOutputStream(tmpFilePath);
				// Any quality outside 0 to 100 becomes 100; for example, -1 becomes 100.
				if(quality < 0 || quality > 100)
					quality = 100;
			}
			catch(FileNotFoundException fnfe)
			{
				final File envExtStDir = Environment.getExternalStorageDirectory();
				boolean isSecondaryExtStorageError = false;
				// On KitKat and later, a permission-denied cause for a path outside the primary
				// external storage directory is treated as a secondary-storage limit. That case
				// shows a dialog and reports false instead of an error.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						&& fnfe.getCause() != null
						&& fnfe.getCause().getMessage() != null
						&& fnfe.getCause().getMessage().contains("open failed: EACCES (Permission denied)")
						&& ! tmpFilePath.startsWith(envExtStDir.getAbsolutePath()))
					isSecondaryExtStorageError = true;

				if(! isSecondaryExtStorageError)
				{
					try
					{
						final File envExtStPubDirPics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						final File envDataDir = Environment.getDataDirectory();
						final File ctxExtFilesDir = doc.activity.getExternalFilesDir(null);
						final File ctxExtCacheDir = doc.activity.getExternalCacheDir();
						BEA.sendDebugEvent("save() FileNotFoundException",
								"out=" + out
										+ ", tmpFilePath=" + tmpFilePath
										+ ", new File(tmpFilePath).canWrite()=" + new File(tmpFilePath).canWrite()
										+ ", envExtStState=" + Environment.getExternalStorageState()
										+ ", envExtStDir=" + envExtStDir + " [" + envExtStDir.canWrite() + "]"
										+ ", envExtStPubDirPics=" + envExtStPubDirPics + " [" + envExtStPubDirPics.canWrite() + "]"
										+ ", envDataDir=" + envDataDir + " [" + envDataDir.canWrite() + "]"
										+ ", ctxExtFilesDir=" + ctxExtFilesDir + " [" + ctxExtFilesDir.canWrite() + "]"
										+ ", ctxExtCacheDir=" + ctxExtCacheDir + " [" + ctxExtCacheDir.canWrite() + "]"
										+ ", savePath=" + BESettings.STORAGE_PATH + " [" + new File(BESettings.STORAGE_PATH).canWrite() + "]"
										+ ", savePath=" + BESettings.STORAGE_VM_PATH + " [" + new File(BESettings.STORAGE_VM_PATH).canWrite() + "]"
										+ ", fnfe=" + ErrorDescriptor.getExceptionInfo(fnfe));
					}
					catch(Throwable e1)
					{
						BEA.sendDebugEvent("save() FileNotFoundException log error",
								"e=" + ErrorDescriptor.getExceptionInfo(e1)
										+ ", tmpFilePath=" + tmpFilePath);
					}

				}

				// Any other missing-file error is logged above and rethrown to the outer catch.
				if(! isSecondaryExtStorageError)
					throw fnfe;

				MediaFile.showWriteLimitationDialog(doc.frag.activity);
				onFinished.run(false);
				return;
			}

			// WEBP is used only where the device supports it. PNG is used otherwise, including for
			// WEBP on older devices, and PNG's lossless compression ignores the quality value.
			if(saveFormat == BEWorker.SaveFormat.WEBP && BEWorker.SaveFormat.WEBP.isSupported())
				bmp.compress(Bitmap.CompressFormat.WEBP, quality, out);
			else if(saveFormat == BEWorker.SaveFormat.JPG)
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			else
			{
				// Always PNG otherwise
				bmp.compress(Bitmap.CompressFormat.PNG, quality, out);
			}
			bmp.recycle();

			// We wrote everything OK, so move tmp to dst, first delete old file if any
			File fileTmp = new File(tmpFilePath);
			File fileDst = new File(filePath);
			if(fileDst.exists())
				fileDst.delete();
			fileTmp.renameTo(fileDst);
			final OutputStream finalOut = out;
			final int finalQuality = quality;
			// onFinished runs before the cleanup, so the stream is flushed and closed only after
			// the caller has been told the write succeeded.
			if(doc != null)
				galleryAddFile(doc.getContext(), filePath, waitForScanCompletedIfAddedToGallery, new Runnable()
				{
					@Override
					public void run()
					{
						onFinished.run(true);
						_writeImageCleanUp(tmpFilePath, finalOut, filePath, finalQuality, saveFormat);
					}
				});

		}
		catch(Throwable e)
		{
            // Errors that informIfKnownError already handled are not reported again, but the
            // caller is still told the write failed.
            if (doc != null && doc.frag != null && ! doc.frag.informIfKnownError(e)) {
                BEA.sendDebugEvent("save() error",
                        "filePath=" + filePath
                                + ", saveFormat=" + saveFormat
                                + ", quality=" + quality
                                + ", e=" + ErrorDescriptor.getExceptionInfo(e));
                doc.handleProcessError(e);
            }
			onFinished.run(false);
			_writeImageCleanUp(tmpFilePath, out, filePath, quality, saveFormat);
		}

	}

	/**
	 * Deletes the temp file if it still exists, which it no longer does under that name after a
	 * successful rename. It then flushes and closes the stream. Failures in either step are only
	 * reported and never thrown.
	 */
	protected void _writeImageCleanUp(final String tmpFilePath, final OutputStream out,
									  final String filePath, final int quality, final SaveFormat saveFormat)
	{
		if(tmpFilePath != null)
			try
			{
				final File f = new File(tmpFilePath);
				if(f.exists())
					f.delete();
			}
			catch(Throwable e)
			{
				BEA.sendDebugEvent("save() close delete tmp file error",
						"tmpFilePath=" + tmpFilePath
								+ ", filePath=" + filePath
								+ ", saveFormat=" + saveFormat
								+ ", quality=" + quality
								+ ", e=" + ErrorDescriptor.getExceptionInfo(e));
			}
		if(out != null)
		{
			try
			{
				out.flush();
				out.close();
			}
			catch(Throwable e)
			{
				BEA.sendDebugEvent("save() close error",
						"filePath=" + filePath
								+ ", saveFormat=" + saveFormat
								+ ", quality=" + quality
								+ ", e=" + ErrorDescriptor.getExceptionInfo(e));
			}

		}
	}

	/**
	 * Loads only when every requested storage permission is granted. Otherwise nothing is loaded
	 * and onFinishedListener is not called.
	 */
	public void addLayerFromFileAsync(final String filePath, final boolean newImage,
								 final boolean stretchToCanvas, final String name, final Runnable1<Boolean> onFinishedListener)
	{
		doc.activity.runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean grantedAll, int[] grantResults) {
				if(grantedAll)
					addLayerFromFileSync(filePath, newImage, stretchToCanvas, name, onFinishedListener);
			}
		});

	}

	/**
	 * Loads a file or URL into layers and always ends by closing the progress step and calling
	 * onFinishedListener with the result. A path containing "://" is first downloaded to the
	 * camera temp file, and error messages are suppressed for it. The last three characters, in
	 * any case, choose PSD parsing; otherwise native formats use BitmapFactory and all others use
	 * BitmapLoader.
	 */
	public void addLayerFromFileSync(String filePath, boolean newImage,
								 boolean stretchToCanvas, String name, final Runnable1<Boolean> onFinishedListener)
	{
		onStartProgress("Opening file, please wait...", 10);

		boolean noErrMsg = false;
		boolean success = false;

		if(filePath.indexOf("://") > -1)
		{
			//get the url and download image
			final String tmpCamPath = BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME;
			download_file(filePath, tmpCamPath);
			filePath = tmpCamPath;
			noErrMsg = true;
		}


		if(filePath.substring(filePath.length() - 3).toLowerCase(Locale.US).equals("psd"))
		{
			success = _addPsdLayers(filePath, newImage);
		}
		else if(F.isNativeImageFormat(filePath))
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try{
				// downsample images larger than the screen
				if(((BEApplication)((BEActivity)doc.frag.activity).app).settOptimize)
				{
					// With optimization on, a first bounds-only decode reads the image size so a
					// sample size can be picked before the full decode.
					options.inJustDecodeBounds = true;
					LogBitmapFactory.decodeFile(filePath, options);
					DisplayMetrics metrics = doc.frag.getResources().getDisplayMetrics();
					int phoneW = metrics.widthPixels;
					int phoneH = metrics.heightPixels;
					int imageW = options.outWidth;
					int imageH = options.outHeight;
					float getFitZoom = BEPainter.getZoomFit(imageW, imageH, phoneW, phoneH);
					float getFitZoomRotated = BEPainter.getZoomFit(imageW, imageH, phoneH, phoneW);
					// Uses the larger of the two fit zooms (portrait and landscape screen),
					// inverts it, keeps it at 1 or more, and rounds down. A best fit of 0.3 gives
					// floor(3.33) = 3. BitmapFactory rounds that down to a power of two, 2.
					options.inSampleSize = (int) Math.floor(Math.max(1, 1 / Math.max(getFitZoom, getFitZoomRotated)));
				}

				options.inJustDecodeBounds = false;
				final LogBitmap bmp = LogBitmapFactory.decodeFile(filePath, options);

				if(bmp == null)
				{
					if(! noErrMsg)
						doc.frag.msg("ERROR opening file " + filePath);
					if(newImage)
						doc.deleteIE();
				}
				else
				{
					onProgress(3);

					final BufferedImage tmp = new BufferedImage(bmp, this);
					addLayer(tmp, newImage, 0, 0, stretchToCanvas, name);
					final String tmpCamPath = BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME;
					// The downloaded temp file is deleted once it has become a layer.
					if(filePath.equals(tmpCamPath))
					{
						final File tmpCamFile = new File(tmpCamPath);
						if(tmpCamFile.exists())
							tmpCamFile.delete();
					}
					success = true;
				}
			}catch(OutOfMemoryError e)
			{
				// Decodes the bounds again so the message can give the size and the memory needed
				// at 4 bytes per pixel. 4000 x 3000 gives 48,000,000 bytes, which is shown as 45
				// MB after integer division.
				options.inJustDecodeBounds = true;
				LogBitmapFactory.decodeFile(filePath, options);
				doc.setSize(options.outWidth, options.outHeight);
				final long memLength = doc.getWidth() * doc.getHeight() * 4;
				doc.frag.msg(t(R.string.alert_insufficient_memory_left, doc.getWidth() + " x " + doc.getHeight()) + " (" + memLength/1024/1024 + " MB)");

				doc.handleProcessError(e);

				doc.deleteIE();
			}catch(Throwable e)
			{
				doc.handleProcessError(e);
			}
		}
		else
		{
			try
			{
                final BitmapLoader.LoadOptions loadOptions = null;
                final LogBitmap bmp = LogBitmap.wrap(BitmapLoader.getBitmapFromFile(filePath, loadOptions));
				if(bmp != null)
				{
					onProgress(3);
					final BufferedImage tmp = new BufferedImage(bmp, this);
					addLayer(tmp, newImage, 0, 0, stretchToCanvas, name);
					success = true;
				}
				else
				{
					doc.frag.dialog("Image could not be loaded", "Error");

					if(newImage)
						doc.closeActiveDoc();
				}
			}
			catch(Throwable e)
			{
				doc.handleProcessError(e);
				if(newImage)
					doc.closeActiveDoc();
			}
		}

		onEndProgress("Opening file, please wait...");
		D.w("doc.frag.isInLongProgress=" + doc.frag.isInLongProgress);
		onFinishedListener.run(success);
	}

	/**
	 * The anonymous Psd subclass adds a "TySh" parser to each layer's parser before the layer is
	 * built, so type-tool data is parsed; its handler only logs what it finds. It returns false
	 * only on an IOException; other errors propagate.
	 */
	boolean _addPsdLayers(String filePath, boolean newImage)
	{
		boolean res = true;
		try
		{
			final File psdFile = new File(filePath);
			final Psd psd = new Psd(psdFile, this) {
				@Override
				protected Layer createLayer(LayerParser parser)
				{
					parser.putAdditionalInformationParser("TySh", new LayerTypeToolParser(new LayerTypeToolHandler()
					{
						@Override
						public void typeToolDescriptorParsed(int version, PsdDescriptor descriptor)
						{
							D.w("version: " + version + ", " + descriptor);
						}

						@Override
						public void typeToolTransformParsed(Matrix transform)
						{
							D.w("transform: " + transform);
						}
					}));
					return super.createLayer(parser);
				}
			};

			D.w("psd.getLayersCount()=" + psd.getLayersCount());

			if(newImage)
			{
				doc.setSizeAndCenterView(psd.getWidth(), psd.getHeight());
				init();
			}
			// Top-level layers start from full opacity; nested layers multiply it down in
			// _addPsdLayersContainer.
			_addPsdLayersContainer(psd, 1f);

		}
		catch(IOException e)
		{
			doc.handleProcessError(e);
			res = false;
		}
		return res;
	}

	/**
	 * Walks the layer tree depth-first, adding each visible layer's image before its children. A
	 * hidden layer skips its whole subtree. Opacity multiplies down the tree: a group at alpha 128
	 * gives 0.502, and a child at 255 inside it also gets 0.502. Each layer is added with newImage
	 * false, so the last one added ends up selected.
	 */
	void _addPsdLayersContainer(LayersContainer<Layer> container, float alpha) {
		for(int i=0; i<container.getLayersCount(); ++i)
		{
			final Layer psdLayer = container.getLayer(i);

			if(psdLayer.isVisible())
			{
				final float layerAlpha = alpha * psdLayer.getAlpha() / 255f;
				if (psdLayer.getImage() != null) {
					final BufferedImage psdLayerImage = psdLayer.getImage();
					// map the PSD blend mode to the layer overlay mode
					int overlay = 0;
					if (psdLayer.getBlendMode() == BlendMode.DARKEN)
						overlay = 2;
                    if (psdLayer.getBlendMode() == BlendMode.MULTIPLY)
                        overlay = 9;
                    if (psdLayer.getBlendMode() == BlendMode.SCREEN)
                        overlay = 10;
                    if (psdLayer.getBlendMode() == BlendMode.LIGHTEN)
                        overlay = 8;
					if (psdLayer.getBlendMode() == BlendMode.DIFFERENCE)
						overlay = 1;

					addLayer(psdLayerImage, false, psdLayer.getX(), psdLayer.getY(), layerAlpha, overlay, false, null);
				}
				_addPsdLayersContainer(psdLayer, layerAlpha);
			}

		}
	}


	public void clearBuffers()
	{
		for(BELayer layer : doc.getLayers())
			layer.recycleBuffers();
	}

	/**
	 * Levels are compared by their enum order. Every level clears the layer buffers, and Medium or
	 * higher also cleans the painter. High or higher calls tryUseVM on all layers and drops their
	 * tiny previews. Exactly Medium calls tryUseVM only on unselected layers.
	 */
	public void trimMemory(final BEDocument.MemoryTrimLevel level)
	{
		clearBuffers();
        if(level.compareTo(BEDocument.MemoryTrimLevel.Medium) >= 0)
            doc.getPainter().clean();

		if(level.compareTo(BEDocument.MemoryTrimLevel.High) >= 0)
		{
			for(BELayer layer : doc.getLayers())
			{
				layer.tryUseVM();
				layer.clearTinyPreview();
			}
		}
		else if(level == BEDocument.MemoryTrimLevel.Medium)
		{
			for(BELayer layer : doc.getUnselectedLayers())
				layer.tryUseVM();
		}
	}



	/**
	 * The Handler is created after Looper.prepare(), so it is bound to this thread. Looper.loop()
	 * blocks until recycle() quits the looper.
	 */
	@Override
	public void run()
	{
		threadId = Thread.currentThread().getId();

		try
		{
			Looper.prepare();

			threadHandler =  new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Messages 100 and 102 carry {BEAction, Object[] params}. They are skipped
					// while the document is in an invalid state, and every other id is ignored.
					final Object[] prm = (Object[])(Object[]) msg.obj;

					try {
						switch (msg.what)
						{
							case 102:
							case 100:

								if(BEDocument.hasInvalidState(doc))
									break;

								((BEAction)prm[0]).call(doc, (Object[])prm[1]);
								break;
							default:
								break;
						}
					}
					catch(Throwable e)
					{
						// Errors are reported unless they have an ignorable root cause, so one
						// failed action does not stop the loop.
						if(! F.hasIgnorableRootError(e, doc))
							doc.handleProcessError(e);
					}
					finally
					{
						super.handleMessage(msg);
					}
				}
			};

			Looper.loop();
		}
		catch(Throwable e)
		{
			if(doc != null)
				doc.handleProcessError(e);
			else
				e.printStackTrace();
		}

    }


	/**
	 * Wraps the Runnable in a BEAction and sends it with the standard id 100.
	 */
	public void runOnWorkerThreadHandled(final Runnable func)
	{
		runOnWorkerThreadHandled(100, new BEAction()
		{
			@Override
			public void run()
			{
				func.run();
			}
		});
	}

	/**
	 * On the worker thread the action runs at once, inside the current call. From any other thread
	 * it is queued. A null action is dropped.
	 */
	public void runOnWorkerThreadHandled(int actionId, final BEAction action, Object... prms)
	{
		if(action == null)
			return;

		if (Thread.currentThread() == this)
		{
			// if we are running from worker, run it directly
			try {
				action.call(doc, prms);
			}
			catch (Throwable e) {
				if(doc != null)
					doc.handleProcessError(e);
			}
		}
		else
		{
			sendMsgToWorkerThread(actionId, new Object[]{action, prms});
		}

	}

	public void sendMsgToWorkerThread(int action, Object[] message)
	{
		// Called before threadHandler is used, because the handler exists only once run() has
		// created it.
		waitForThreadHandler();
		// Removing queued 102 messages first means only the newest of them is left waiting.
		if(action == 102)
			threadHandler.removeMessages(action); // keep only the latest priority message queued

		sendMsg(action, message);
	}


	protected void checkRecycledAndThrow()
	{
		if(recycled)
			throw new BEWorkerRecycledError();
	}

	/**
	 * recycle() discards queued messages of ids 0, 100, 101 and 102 and quits the looper so run()
	 * returns. It clears the references, which makes later progress calls throw, and restores the
	 * original default exception handler.
	 */
	public void recycle()
	{
		recycled = true;
		doc = null;
		handler = null;
		event = null;
		if(threadHandler != null){
			try{
				threadHandler.removeMessages(0);
				threadHandler.removeMessages(100);
				threadHandler.removeMessages(101);
				threadHandler.removeMessages(102);
				threadHandler.getLooper().quit();
			}
			catch(Throwable e)
			{
				BEA.sendDebugEvent("BEWorker.recycle() looper cleanup error", "e=" + ErrorDescriptor.getExceptionInfo(e));
			}
			threadHandler = null;
		}
		setDefaultUncaughtExceptionHandler(mDefaultHandler);
		mDefaultHandler = null;
	}

}
