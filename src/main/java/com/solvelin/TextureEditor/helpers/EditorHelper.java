/*
 * Builds editor tabs and loads, shares or exports their images. Every addTab variant goes through
 * _addTab, which picks a SaveFormat from the URI's title. An IEF archive is rebuilt by readIef;
 * any other source gets an empty tab, and a DocumentSetup fills that tab's Document on a worker
 * thread. The image loaders read the size first, take a scale ratio from _getImageSafeLoadRatio,
 * decode with a power-of-two sample size and then resize to the exact ratio. Sharing and wallpaper
 * work run on named background threads through the editor activity and block the tab while they
 * run.
 */
package com.solvelin.TextureEditor.helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.annotation.AnyThread;
import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.Common.StreamRetrieval;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EditorHelper {

	/**
	 * Creates a blank tab whose document is one ColorLayer filling a width by height canvas; there
	 * is no source URI, so _addTab always takes its non-IEF branch.
	 */
	@NonNull
	@UiThread
	public static TEApplicationTab addTab(@IntRange(from = 1) final int width, @IntRange(from = 1) final int height, @ColorInt final int backgroundColor) {
		return _addTab(null, null, new DocumentSetup() {
			@Override
			public void setup(@NonNull Document document) {
				document.setCanvasSize(width, height);
				document.addLayers(new ColorLayer(width, height, backgroundColor));
			}
		});
	}

	/**
	 * Nullable because an ImageShare whose title resolves to the IEF format goes through the
	 * archive path, and that path returns null on an IOException. The setup then sizes the canvas
	 * to the decoded, possibly downscaled bitmap, not to the original image.
	 */
	@Nullable
	@UiThread
	public static TEApplicationTab addTab(@NonNull final ImageShare imageShare) {
		return _addTab(imageShare.getTitle(), imageShare.getFile(), new DocumentSetup() {
			@Override
			void setup(@NonNull Document document) {
				Bitmap bitmap = imageShare.readImageScaledOptimizedSafe();
				document.setCanvasSize(bitmap.getWidth(), bitmap.getHeight());
				document.addLayers(new ImageLayer(new MemoryBitmapLoadable(bitmap)));
			}
		});
	}


	/**
	 * Tries the content resolver display name, then the last path segment, then the document path,
	 * and returns null only for a null URI or when all three fail.
	 */
	public static String getUriTitle(Context ctx, Uri uri) {
		String title = null;
		if (uri != null) {
			title = DocumentHelper.getContentResolverUriDisplayName(ctx, uri);
			if (title == null)
				title = uri.getLastPathSegment();
			if (title == null)
				title = DocumentHelper.getDocumentPath(ctx, uri);
		}
		// The greedy pattern drops everything up to and including the last "_2f", so
		// "a_2fb_2fc.png" becomes "c.png"; a title without "_2f" is returned unchanged.
		return title != null ? title.replaceFirst("^.*_2f", "") : title;
	}

	/**
	 * The layer is added before the canvas takes its size, and the view is then fitted with
	 * ScaleMode.FIT; there is no source URI.
	 */
	@NonNull
	@UiThread
	public static TEApplicationTab addTab(@NonNull final Layer layer) {
		return _addTab(layer.getName(), null, new DocumentSetup() {
			@Override
			void setup(@NonNull Document document) {
				document.addLayers(layer);
				document.setCanvasSize(layer.getWidth(), layer.getHeight());
				document.setViewUsync(ScaleMode.FIT);
			}
		});
	}

	/**
	 * Decoding runs on a new handled thread so the caller's thread is not blocked, and the layer
	 * is added through an AddLayerCommand executed on the tab.
	 */
	@AnyThread
	public static void addNewImageLayerAndRefreshAsync(@NonNull final TEApplicationTab tab, @NonNull final ImageShare imageShare) {
		TEApplication.getEditor().runOnNewThreadHandled("imageDld", new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = imageShare.readImageScaledOptimizedSafe();
				tab.executeUsync(new AddLayerCommand(new ImageLayer(bitmap)));
			}
		});
	}

	/**
	 * Reads an image through the content resolver, scaled down to what _getImageSafeLoadRatio
	 * allows and never scaled up. A failed open, read or decode, and any IOException, reaches the
	 * caller as a RuntimeException.
	 */
	@NonNull
	@WorkerThread
	public static Bitmap readImageScaledOptimizedSafe(@NonNull Context ctx, @NonNull final Uri uri) {

		try {
			// Done before _getImageSafeLoadRatio, which queries TEgl.getMaxImageSize.
			TEgl.insureCapabilitiesRead();
			InputStream it = ctx.getContentResolver().openInputStream(uri);
			if (it == null)
				throw new RuntimeException("Image file stream could not be opened");
			// The whole stream is held in memory because it is read twice: once for the size and
			// once for the decode.
			final byte[] bytes = IS.getByteArrayFromInputStream(it);
			if (bytes == null)
				throw new RuntimeException("Image file stream could not be read");

			Point size = BitmapHelper.getImageSize(bytes);
			final float ratio = _getImageSafeLoadRatio(size);
			Bitmap bitmap = MemoryTrimmer.create(new Function<Bitmap>() {
				@Override
				public Bitmap run() {
					// Find best downscaling to minimize memory while loading
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Picks the largest power of two not above 1/ratio. For ratio 0.3, -log2(0.3)
					// is about 1.74, which floors to 1 and gives a sample size of 2; a ratio of 1
					// gives 1, meaning no subsampling.
					int sampleSize = (int) Math.pow(2, Math.floor(-Math.log(ratio) / Math.log(2)));
					options.inSampleSize = sampleSize;

					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				}
			});
			if (bitmap == null)
				throw new RuntimeException("Image could not be read: " + uri);

			// Downscaled to fit exactly to optimal size
			if (ratio < 1)
				bitmap = _resizeBitmap(bitmap, (int) (size.x * ratio), (int) (size.y * ratio));
			// The bitmap's final size is (int)(size * ratio) when ratio is below 1; otherwise it
			// is the decoded size.
			return bitmap;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same pipeline as the URI variant, but it decodes from a local file path, and a decode
	 * failure is its only RuntimeException.
	 */
	@Deprecated
	@NonNull
	@WorkerThread
	public static Bitmap readImageScaledOptimizedSafe(@NonNull final String filePath /** local file */) {
		TEgl.insureCapabilitiesRead();
		Point size = BitmapHelper.getImageSize(filePath);
		final float ratio = _getImageSafeLoadRatio(size);
		Bitmap bitmap = MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				// Find best downscaling to minimize memory while loading
				BitmapFactory.Options options = new BitmapFactory.Options();
				int sampleSize = (int) Math.pow(2, Math.floor(-Math.log(ratio) / Math.log(2)));
				options.inSampleSize = sampleSize;

				return BitmapFactory.decodeFile(filePath, options);
			}
		});
		if (bitmap == null)
			throw new RuntimeException("Image could not be read: " + filePath);

		// Downscaled to fit exactly to optimal size
		if (ratio < 1)
			bitmap = _resizeBitmap(bitmap, (int) (size.x * ratio), (int) (size.y * ratio));
		return bitmap;
	}


	/**
	 * Formats a byte count with two decimals at most, switching units at 1024: 512 gives "512 B",
	 * 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
	 */
	public static String KB(int bytes) {
		String ret;
		if (bytes < 1024)
			ret = bytes + " B";
		else if (bytes < 1024 * 1024) {
			float KB = bytes / 1024F;
			KB = Math.round(KB * 100) / 100F;
			ret = KB + " KB";
		} else {
			float MB = (bytes / 1024F) / 1024F;
			MB = Math.round(MB * 100) / 100F;
			ret = MB + " MB";
		}
		return ret;
	}

	/**
	 * Runs on a new handled thread, and the tab stays blocked with a status message until the
	 * wallpaper has been set.
	 */
	public static void setDeviceWallpaperAsync(@NonNull final Context ctx, @NonNull final TEApplicationTab tab) {
		TEApplication.getEditor().runOnNewThreadHandled("ApplyWallpaperThread", new Runnable() {

			@Override
			public void run() {
				tab.runBlocking(ctx.getString(R.string.t_apply_wallpaper_status), new Runnable() {

					@Override
					public void run() {
						setDeviceWallpaperSync(tab.getDocument());
					}
				});
			}
		});
	}

	/**
	 * Renders the document at a wallpaper-sized resolution and installs it, then toasts and
	 * minimizes the app to the home screen.
	 */
	@WorkerThread
	@GLThread
	public static void setDeviceWallpaperSync(@NonNull final Document doc) {
		doc.runInShareableContextUsync(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					TEEditorActivity act = TEApplication.getEditor();
					WallpaperManager manager = WallpaperManager.getInstance(act);

					Size deviceSize = AH.getDeviceSize(act);
					// A desired minimum of zero or less falls back to the device size, and
					// TEgl.getFitMaxImageSize then bounds the render size.
					int desiredWidth = manager.getDesiredMinimumWidth() > 0 ? manager.getDesiredMinimumWidth() : deviceSize.width;
					int desiredHeight = manager.getDesiredMinimumHeight() > 0 ? manager.getDesiredMinimumHeight() : deviceSize.height;
					Point maxImageSize = TEgl.getFitMaxImageSize(desiredWidth, desiredHeight);

					// Background, aliasing, Y-flip and view changes are made on this duplicate so
					// that they are not applied to doc itself.
					Document temp = doc.shallowDuplicate(false);
					// un-user-visible values, but affecting rendering
					temp.setCanvasBackground(null);
					temp.setAliasingEnabled(false);
					temp.setDrawYFlipped(false);
					// user-visible values
					temp.unsetViewSize();
					temp.setViewUsync(ScaleMode.FILL);
					bitmap = temp.renderViewAsBitmap(maxImageSize.x, maxImageSize.y, true);
					manager.setBitmap(bitmap);
					act.toast(R.string.t_Wallpaper_set);
					AH.minimizeToDesktop(act);
				} catch (IOException e) { throw new RuntimeException(e); } finally {
					// The rendered bitmap is recycled once setBitmap returns, on both success and
					// failure.
					if (bitmap != null)
						bitmap.recycle();
				}
			}
		});
	}

	/**
	 * Shares the tab's image from a background thread while the tab is blocked with a share status
	 * message.
	 */
	public static void shareAsync(@NonNull final BaseActivity act, @NonNull final TEApplicationTab tab) {
		TEApplication.getEditor().runOnNewThreadHandled("ShareThread", new Runnable() {

			@Override
			public void run() {
				tab.runBlocking(act.getString(R.string.t_share_status), new Runnable() {

					@Override
					public void run() {
						// An unsaved or modified document is first saved at quality 100 to a
						// temporary "share_" file in the default format, and the share starts only
						// if that save succeeds.
						if (tab.getSourceFile() == null || tab.isChanged()) {
							final SaveFormat format = SaveFormat.DEFAULT;
							final Uri uri = DrawerHelper.createTemporaryFilePath("share_", format.getDefaultExtension());
							tab.saveAsync(format, 100, uri, new CompletionListener() {
								@Override
								protected void onSuccess() {
									shareFile(act, uri, format);
								}

								@Override
								protected void onFailure(@Nullable Throwable throwable) {
									// A failure without a throwable is not reported to the user.
									if (throwable != null) {
										act.handleException(throwable, false);
									}
								}
							});
						} else {
							// An unchanged document that has a source file is shared directly in
							// the tab's own save format.
							shareFile(act, tab.getSourceFile(), tab.saveFormat);
						}
					}
				});
			}
		});
	}

	/**
	 * Uses the format's default extension as the MIME lookup key.
	 */
	public static void shareFile(@NonNull Activity ctx, @NonNull Uri uri, SaveFormat format) {
		shareFile(ctx, uri, format.getDefaultExtension());
	}

	/**
	 * Opens a send chooser for the URI, with read and write permission granted to the receiving
	 * app.
	 */
	public static void shareFile(@NonNull Activity ctx, @NonNull Uri uri, String format) {
		String uriPath = uri.getPath();
		if (uriPath != null) {
			// When the URI path names an existing local file, the URI is swapped for the one
			// AH.getIntentFileUri returns for that file.
			File file = new File(uriPath);
			if (file.exists())
				uri = AH.getIntentFileUri(ctx, file);
		}
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_STREAM, uri);
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// The MIME type is set only when the extension maps to a known type; otherwise the intent
		// is sent untyped.
		if (!Str.isEmpty(format)) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(format);
			if (!Str.isEmpty(mime))
				it.setType(mime);
		}

		ctx.startActivity(Intent.createChooser(it, ctx.getString(R.string.t_share_chooser_title)));
	}

	/**
	 * Decodes only the thumbnail entry of an IEF archive, limited to decodeRect, and returns null
	 * on any failure.
	 */
	public static Bitmap getIefThumb(Context ctx, final Uri uri, Rect decodeRect) {
		try {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapLoader.getNativeBitmapFromStream(new StreamRetrieval() {

					@Override
					public InputStream get() {
						try {
							// The supplier returns null if the stream cannot be opened.
							return TEApplicationTab.getIefEntryStream(IS.getInputStream(ctx, uri), TEApplicationTab.IEF_THUMB_ENTRY_NAME);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}
				}, decodeRect);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The implementation fills a new tab's Document; it is called on a worker thread while the tab
	 * is blocked with a loading status.
	 */
	abstract static class DocumentSetup {
		@WorkerThread
		abstract void setup(@NonNull Document doc);
	}

	/**
	 * Adds the tab to the editor right away and returns it, while the content is prepared on a
	 * background thread. If that preparation fails, an error dialog is shown and the tab is
	 * removed on the UI thread once the dialog completes.
	 */
	@UiThread
	private static TEApplicationTab _addTab(@Nullable String title, final @Nullable Uri imageUri, final @NonNull DocumentSetup creator) {
		final TEEditorActivity ctx = TEApplication.getEditor();
		// The format comes from the URI's title extension, and an unrecognised format falls back
		// to SaveFormat.DEFAULT.
		SaveFormat format = SaveFormat.getFromFilePath(getUriTitle(ctx, imageUri));
		format = format != null ? format : SaveFormat.DEFAULT;
		if (format == SaveFormat.IEF) {
			InputStream is = null;
			try {
				is = IS.getInputStream(ctx, imageUri);
				// The archive yields a complete tab, so no DocumentSetup is used in this branch.
				final TEApplicationTab tab = readIef(is);
				if (tab != null) {
					ctx.addTab(tab);
					ctx.runOnNewThreadHandled("TEEditorActivity.addTab", new Runnable() {
						@WorkerThread
						@Override
						public void run() {
							final TEEditorActivity act = TEApplication.getEditor();
							try {
								final TRenderer doc = tab.getDocument();
								doc.setViewUsync(ScaleMode.FIT);
								doc.requestRender();
								// Saves the loaded tab's state at once, where the other branch
								// resets the document.
								tab._persistStateNow();
							} catch (final Throwable throwable) {
								throwable.printStackTrace();
								DialogInfo.display(act, "Error", act.getString(R.string.t_image_loading_error, throwable.getMessage()), null, new CompletionListener() {
									@Override
									public void onComplete(boolean success, @Nullable Throwable throwable) {
										TEApplication.getEditor().runOnUiThread(new Runnable() {

											@Override
											public void run() {
												TEApplication.getEditor().removeTab(tab);
											}
										});
									}
								});
							}
						}
					});
					return tab;
				} else
					throw new Error("Invalid tab");
			} catch (IOException e) {
				e.printStackTrace();
				// An unreadable archive leaves no tab behind; the user sees a dialog and the
				// method returns null.
				DialogInfo.display(ctx, "Error", ctx.getString(R.string.t_image_loading_error, e.getMessage()), null, null);
			} finally {
				if (is != null)
					IS.close(is);
			}
			return null;
		} else {
			// The minimap setting is off unless the user has turned it on.
			boolean showMinimap = ctx.getSettings().getBoolean("sett_showminimap", false);
			// The tab starts with a 1 by 1 canvas, and creator.setup is expected to give it its
			// real size.
			final TEApplicationTab tab = new TEApplicationTab(title, format, imageUri, 1, 1, showMinimap);
			ctx.addTab(tab);
			ctx.runOnNewThreadHandled("TEEditorActivity.addTab", new Runnable() {
				@WorkerThread
				@Override
				public void run() {
					final TEEditorActivity act = TEApplication.getEditor();
					try {
						Document doc = tab.getDocument();
						tab.runBlocking(act.getString(R.string.t_loading_image_status), new Runnable() {
							@Override
							public void run() {
								creator.setup(doc);
							}
						});
						doc.setViewUsync(ScaleMode.FIT);
						doc.requestRender();
						// Runs after the image content is in place, so the reset state includes
						// the loaded layers.
						tab.resetDocument();
					} catch (final Throwable throwable) {
						throwable.printStackTrace();
						DialogInfo.display(act, "Error", act.getString(R.string.t_image_loading_error, throwable.getMessage()), null, new CompletionListener() {
							@Override
							public void onComplete(boolean success, @Nullable Throwable throwable) {
								TEApplication.getEditor().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										TEApplication.getEditor().removeTab(tab);
									}
								});
							}
						});
					}
				}
			});
			return tab;
		}
	}

	/**
	 * Reads the IEF zip in one pass. The document entry becomes the tab, and every other ".png"
	 * entry except the thumbnail is decoded into a map keyed by entry name.
	 */
	private static TEApplicationTab readIef(InputStream is) throws IOException {
		HashMap<String, Bitmap> bitmaps = new HashMap<>();
		ZipInputStream zis = new ZipInputStream(is);
		TEApplicationTab tab = null;
		while (true) {
			ZipEntry entry;
			if ((entry = zis.getNextEntry()) == null)
				break;

			if (entry.getName().equals(TEApplicationTab.IEF_DOC_ENTRY_NAME)) {
				// The entry order does not matter, because bitmaps are collected first and
				// attached to the tab only after the loop ends.
				tab = (TEApplicationTab) BaseApplicationState.readObjectFromFile(zis);
				if (tab == null)
					throw new Error("Invalid tab=" + tab);
			} else if (!entry.getName().equals(TEApplicationTab.IEF_THUMB_ENTRY_NAME) && entry.getName().endsWith(".png")) {
				Bitmap bitmap = BitmapFactory.decodeStream(zis);
				if (bitmap == null)
					throw new Error("Invalid bitmap=" + bitmap);
				bitmaps.put(entry.getName(), bitmap);
			}

			zis.closeEntry();
		}
		// An archive that has no document entry fails with an IOException, so _addTab shows its
		// error dialog.
		if (tab == null)
			throw new IOException("Document entry missing");
		tab.loadIefTextureLayers(bitmaps);
		return tab;
	}

	/**
	 * Returns the scale factor for loading an image of the given size, which is at most 1.
	 */
	private static float _getImageSafeLoadRatio(@NonNull Point size) {
		Point maxImageSize = TEgl.getMaxImageSize();
		BaseActivity ctx = TEApplication.getEditor();
		ScaleMode sm = ScaleMode.FIT;
		float ratio = sm.getRatio(size.x, size.y, maxImageSize.x, maxImageSize.y);
		// never upscale
		float max_ratio = 1;
		// A ratio above 1 would mean upscaling, so it is capped at 1.
		float ratio2 = Math.min(ratio, max_ratio);
		ratio = ratio2;

		// With size optimisation on, the ratio is also limited by the screen. The larger of the
		// landscape and portrait fits is used, so the image still covers the screen in either
		// orientation.
		if (((TEApplication) ctx.app).getOptimizeImageSize()) {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			float ratio_land = sm.getRatio(size.x, size.y, dm.widthPixels, dm.heightPixels);
			float ratio_port = sm.getRatio(size.x, size.y, dm.heightPixels, dm.widthPixels);
			float ratio3 = Math.min(Math.max(ratio_land, ratio_port), ratio);
			ratio = ratio3;
		}

		return ratio;
	}

	/**
	 * Returns a new filtered bitmap at the requested size; the source bitmap is not recycled here.
	 */
	@NonNull
	private static Bitmap _resizeBitmap(@NonNull final Bitmap bitmap, final int width, final int height) {
		return MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
		});
	}
}
