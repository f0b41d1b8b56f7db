/*
 * An editor tab that owns one Document, the Uri it was opened from or saved to, its save state and
 * the views that draw it. Commands enter through executeUsync and run on the document worker when
 * they need a GL context; each one then triggers a render request and a background state persist.
 * Saving also runs on that worker: saveNow writes either a raster image or an IEF zip (one PNG per
 * texture layer, the tab object, then a thumbnail) and records the current history step, which
 * isChanged and close compare against to detect unsaved edits. The view fields are transient, and
 * the constructor and readObject both register the document listeners.
 */
package com.solvelin.TextureEditor.activities.app;

import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AnyThread;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.dialogs.DialogCloseFragment;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.drawables.MiniMap;
import com.solvelin.TextureEditor.documents.history.HistoryStep;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.TextureEditor.helpers.GeneralHelper;
import com.solvelin.TextureEditor.helpers.MediaHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.TextureEditor.widgets.BlockingStatusView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;
import com.solvelin.tengine.views.TRendererView;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class TEApplicationTab extends TabbedBaseActivityTab {

	public static final long serialVersionUID = 1902506755637599432L;

	/**
	 * Process-wide and atomic, so tabs created on any thread get distinct ids starting at 1; the
	 * id also serves as the hash code.
	 */
	public static final AtomicInteger nextId = new AtomicInteger(1);
	/**
	 * Consumed only when a tab is created without a name, so the counter numbers only untitled
	 * documents.
	 */
	private static final AtomicInteger nextUntitledId = new AtomicInteger(1);
	/**
	 * Exact entry names inside an IEF zip; getIefEntryStream matches them with equals, so a
	 * renamed entry is not found.
	 */
	public static String IEF_DOC_ENTRY_NAME = "document.iet";
	public static String IEF_THUMB_ENTRY_NAME = "thumb.png";
	public boolean isOpenedFromTempFile;
	private int tabId = nextId.getAndIncrement();
	/**
	 * Volatile because destroy sets it on the UI thread while worker code may read it through
	 * isDestroyed.
	 */
	private volatile boolean destroyed = false;
	public SaveFormat saveFormat = SaveFormat.DEFAULT;
	/**
	 * History step that was current at the last successful save or reset; compared by identity,
	 * and null when there is no saved state.
	 */
	@Nullable
	private HistoryStep saveHistoryStep;

	/**
	 * Kept only so readObject can turn older persisted state into a Uri; it is cleared right after
	 * that conversion.
	 */
	@Nullable
	@Deprecated
	private File sourceFile;
	/**
	 * Uri is Parcelable but not Serializable, so it is stored through this wrapper to survive
	 * state persistence.
	 */
	@Nullable
	private ObjectSerializable<Uri> uri;
	/**
	 * Cleared by saveNow whenever the target Uri differs from the current source.
	 */
	private boolean sourceFileOverridable;
	@NonNull
	private final Document document;
	/**
	 * Transient, so it is null after deserialization until createContentView runs again;
	 * getDocumentView throws while it is null.
	 */
	@SuppressWarnings("ALL")
	@Nullable
	transient private TRendererView rendererView;
	private transient BlockingStatusView blockingStatusView;
	public boolean showsMinimap;

	public TEApplicationTab(@Nullable String name, @NonNull SaveFormat saveFormat,
			@Nullable Uri sourceFile, @IntRange(from=1) int width, @IntRange(from=1) int height, boolean addMinimap) {
		super(name);

		//new file has no name, generate one
		if (Str.isEmpty(this.name))
			this.name = TEApplication.getEditor().getString(R.string.t_document_untitled_title, nextUntitledId.getAndIncrement());

		this.setUri(sourceFile);
		this.saveFormat = saveFormat;

		// The document uses the editor theme's background colour; raster exports override this
		// with a transparent one on a duplicate.
		document = new Document(width, height);
		document.setBackgroundColor(AH.getColorFromThemeAttr(TEApplication.getEditor(), R.attr.editorBackgroundColor));

		if (addMinimap) {
			showsMinimap = true;
			document.addDrawables(new MiniMap());
		}

		// Deserialization bypasses this constructor, which is why readObject calls the same
		// method.
		_initTransients();
	}

	/**
	 * The wrapper is stored first, so the Uri is kept even if taking the grant fails. On API 19+ a
	 * persistable read and write grant is requested so the Uri stays usable after restart. Any
	 * failure, such as a Uri with no persistable grant or a null Uri, is only logged.
	 */
	private void setUri(Uri uri) {
		this.uri = new ObjectSerializable<>(uri);

		try {
			if (Build.VERSION.SDK_INT >= 19)
				TEApplication.activeEditor.get().getContentResolver().takePersistableUriPermission(uri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (Throwable e) {
			D.w("WARNING takePersistableUriPermission: e=" + e);
		}
	}

	/**
	 * The grant is released for the Uri currently held before the reference is dropped, so
	 * getSourceFile returns null afterwards; release errors are only logged.
	 */
	public void unsetUri() {

		try {
			if (Build.VERSION.SDK_INT >= 19) {
				Uri sourceFile = getSourceFile();
				if (sourceFile != null)
					TEApplication.activeEditor.get().getContentResolver().releasePersistableUriPermission(sourceFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} catch (Throwable e) {
			D.w("WARNING releasePersistableUriPermission: e=" + e);
		}

		this.uri = null;
	}

//// --------------------------------------------- BUSINESS --------------------------------------------

	/**
	 * Execute command, on the document worker if it requires GL context.
	 */
	@AnyThread
	public void executeUsync(@NonNull final Command cmd) {
		// The tool hook always runs on the calling thread, before the command, even when the
		// command is deferred to the worker.
		TEApplication.getEditor().getCurrentTool().onBeforeCommandExecution(cmd);

		// Commands that need GL run later on the document worker; the others execute synchronously
		// on whatever thread called this.
		if (cmd.requiresGLContext())
			document.runInWorkerAsync(new Runnable() {
				@Override
				public void run() {
					document.execute(cmd);
					onAfterExecute();
				}
			});
		else {
			document.execute(cmd);
			onAfterExecute();
		}
	}

	/**
	 * Called after every executed command, so each command causes a render on the UI thread, a
	 * thumbnail change notification, a renderer GC and a full state persist on a new thread.
	 */
	@AnyThread
	public void onAfterExecute() {
		//request render of changes
		TEApplication.getEditor().runOnUiThreadHandled(new Runnable() {
			@Override
			public void run() {
				document.requestRender();
			}
		});
		ThumbsManager.notifyChanges();

		TRenderer.GC();
		_persistStateAsync();
	}

//// --------------------------------------------- SAVING --------------------------------------------

	@AnyThread
	public void saveNewToGalleryAsync(@Nullable final CompletionListener onComplete) {
		// A null Uri makes saveAsync generate a new file name; gallery saves are always
		// lossless-quality PNG.
		saveAsync(SaveFormat.PNG, 100, (Uri) null, onComplete);
	}

	@AnyThread
	public void saveToOverwriteAsync(@NonNull final Uri toOverwriteFile, @Nullable final CompletionListener onComplete) {
		// The format follows the target's extension and falls back to the default, so overwriting
		// keeps the file's own format.
		final SaveFormat format = _getFileSaveFormat(toOverwriteFile);
		saveAsync(format, 100, toOverwriteFile, onComplete);
	}

	@AnyThread
	public void saveAsync(@NonNull final SaveFormat format, @IntRange(from=0, to=100) final int quality,
			@Nullable final Uri outputFile, @Nullable final CompletionListener onComplete) {
		// The whole save runs on the document worker, the same thread that runs GL commands,
		// because rendering and reading pixels need the GL context.
		document.runInWorkerAsync(new Runnable() {
			@Override
			public void run() {
				BaseActivity editor = TEApplication.getEditor();
				StorageHelper.invalidateDirs();

				// Example: a tab named "photo.jpg" saved without a target gets a new file based on
				// "photo" in the chosen format.
				final Uri _uri = outputFile != null ? outputFile : _generateNewSaveFile(format);

				editor.toastNow(R.string.t_image_save_start);
				saveNow(_uri, format, quality, onComplete);
			}
		});
	}

	/**
	 * Entry order is texture PNGs, then the tab object, then the thumbnail. Closing the
	 * ZipOutputStream writes the zip directory and also closes the file stream passed in.
	 */
	public void saveInIefFormat(FileOutputStream fileStream) throws IOException {
		ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(fileStream));

		//document
		saveInLayersFormatWithSeparateTextureFiles(stream);

		//thumb
		stream.putNextEntry(new ZipEntry(IEF_THUMB_ENTRY_NAME));
		// The thumbnail is a PNG render of the whole canvas, written into the thumb entry opened
		// just above.
		saveInRasterFormat(stream, SaveFormat.PNG, 100);

		stream.close();
	}

	/**
	 * Scans entries in order and returns the ZipInputStream itself, positioned so that reads yield
	 * only the matching entry's bytes. It returns null when no entry matches, and the caller must
	 * close the returned stream. For example, looking up the thumbnail in a file written by
	 * saveInIefFormat skips every texture entry and the document entry first.
	 */
	public static InputStream getIefEntryStream(InputStream is, String entryName) throws IOException {
		ZipInputStream stream = new ZipInputStream(is);

		ZipEntry entry;
		do {
			entry = stream.getNextEntry();
			if (entry != null && entry.getName().equals(entryName))
				return stream;
			stream.closeEntry();
		} while (entry != null);

		return null;
	}

	/**
	 * Maps a texture's persist name to its zip entry name, so a texture persisted as x.obj is
	 * stored as x.png; saving and loading both use this mapping.
	 */
	public static String getIefTextureLayerFilename(String persistFileName) {
		return Str.cutSuffix(persistFileName, ".obj") + ".png";
	}

	public interface InputStreamRunnable {
		void onRead(InputStream is);
	}

	/**
	 * Pixels are collected into a map instead of being auto-persisted, while the app state is
	 * still persisted. Textures with the same persist name would overwrite each other in the map.
	 * The tab object is written last, after all texture entries.
	 */
	void saveInLayersFormatWithSeparateTextureFiles(@NonNull ZipOutputStream stream) throws IOException {
		//prepare
		HashMap<String, Bitmap> textures = new HashMap<>();
		_persistStateNow(textures);

		//save textures to zip in png
		for (String persistFileName : textures.keySet()) {
			Bitmap texture = textures.get(persistFileName);
			String texturePngEntryName = getIefTextureLayerFilename(persistFileName);
			stream.putNextEntry(new ZipEntry(texturePngEntryName));
			// compress writes into the currently open entry; opening the next entry closes this
			// one.
			texture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		textures.clear();

		//save document
		stream.putNextEntry(new ZipEntry(IEF_DOC_ENTRY_NAME));
		BaseApplicationState.writeObjectToFile(this, stream);
	}

	/**
	 * Exports a shallow duplicate so the on-screen document keeps its background, canvas
	 * background and flip setting. The export has a transparent background, no canvas background
	 * and unflipped orientation. The bitmap is recycled in finally, even if compress throws.
	 */
	void saveInRasterFormat(@NonNull OutputStream stream, @NonNull SaveFormat format, @IntRange(from=0, to=100) int quality) {

		Bitmap.CompressFormat _stupidSaveFormat = format.getCompressFormat();
		Document dupli = document.shallowDuplicate(false);
		dupli.setBackgroundColor(Color.TRANSPARENT);
		dupli.setCanvasBackground(null);
		dupli.setDrawYFlipped(false);
		@NonNull Bitmap toSave = dupli.renderCanvasAsBitmap(true);

		try {
			toSave.compress(_stupidSaveFormat, quality, stream);
		} finally {
			if (toSave != null)
				toSave.recycle();
		}
	}

	private void saveNow(@NonNull final Uri writeFile, @NonNull final SaveFormat format, @IntRange(from=0, to=100) final int quality, @Nullable final CompletionListener onComplete) {

		final TEEditorActivity editor = TEApplication.getEditor();

		try {
			///prevent editing in-file if not in allowed-file otherwise save-as session
			if (!writeFile.equals(getSourceFile()))
				this.sourceFileOverridable = false;

			// The tab takes the target's Uri, name and format before writing, so they change even
			// if the write then fails.
			this.setUri(writeFile);
			// get new file name
			String name = DocumentHelper.getContentResolverUriDisplayName(editor, this.uri.get());
			// Some Uris have no display name, and then the last path segment is used instead.
			if (name == null)
				name = this.uri.get().getLastPathSegment();
			this.name = name;
			this.saveFormat = format;

			try {
				IS.writeToUri(TEApplication.getEditor(), writeFile, new IS.FileOutputRunnable<FileOutputStream>() {
					@Override
					public void run(FileOutputStream stream) throws IOException {
						if (format == SaveFormat.IEF) {
							A.sendBehaviorEvent("save_format", format.getDefaultExtension());
							saveInIefFormat(stream);
						} else
							saveInRasterFormat(stream, format, quality);
					}
				});
			} catch (SecurityException e) {
				if (Build.VERSION.SDK_INT >= 29) {
					if (e instanceof RecoverableSecurityException) {
						RecoverableSecurityException rse = (RecoverableSecurityException) e;
						IntentSender sender = rse.getUserAction().getActionIntent().getIntentSender();
						try {
							TEApplication.getEditor().startIntentSenderForResult(sender, new StaticRequestCallback<TEEditorActivity>() {
								private static final long serialVersionUID = 8753318302265555647L;

								@Override
								public void onSuccess(@NonNull TEEditorActivity editor, @Nullable Intent data) {
									//retry
									TEApplication.getEditor().runOnNewThreadHandled("retrySaveNow", new Runnable() {
										@Override
										public void run() {
											saveNow(writeFile, format, quality, onComplete);
										}
									});
								}
							});
						} catch (IntentSender.SendIntentException exx) {
							throw new RuntimeException(exx);
						}
						// Returns so the success steps below are skipped until the retry
						// completes.
						return;
					} else
						throw new RuntimeException(e.getMessage(), e);
				} else
					throw new RuntimeException(e.getMessage(), e);
			} catch (IS.ReadOnlyError e) {
				// Failure is reported at once; the dialog then only offers to start a save-as.
				if (onComplete != null)
					onComplete.onComplete(false);
				editor.runOnUiThreadHandled(new Runnable() {
					@Override
					public void run() {
						DialogConfirm.show(editor, "Cannot overwrite file",
								"Opened file is read-only. To overwrite file, you must open it from:\n" +
										"Open Photo > Storage\n" +
										"(not from Recent or Images).\n" +
										"\n" +
										"Do you want to save as another file?", "Save as..", "Cancel", new Runnable1<Boolean>() {
									@Override
									public void run(Boolean yes) {
										if (yes)
											WidgetHelper.showSaveDialog(TEApplicationTab.this, null);
									}
								});
					}
				});
				return;
			} catch (FileNotFoundException e) {
				// The start toast is cancelled and the error is passed to onComplete, instead of
				// being thrown.
				editor.cancelLastToast();
				GeneralHelper.logSaveError(e, writeFile.toString());
				TEA.sendDebugEvent("save() error", "writeFile=" + writeFile.toString() +
						", saveFormat=" + format + ", quality=" + quality + ", e=" + TEA.errorInfo(e));
				CompletionListener.propagateError(e, onComplete);
				return;
			} catch (IOException e) {
				// The outer catch below wraps every throwable from this block, including the
				// RuntimeExceptions above, in an Error that names the Uri.
				throw new Error(e);
			}

			// Runs only after a successful write, so the media index learns of the new file.
			updateMediaScanner(editor, writeFile);

			//successful save
			this.saveHistoryStep = document.getHistory().getCurrentStep();
			D.i("Image saved to " + writeFile.toString());
			editor.toastNow(editor.getString(R.string.t_Image_has_been_saved));
			if (onComplete != null)
				onComplete.onComplete(true);
		} catch (Throwable e) {
			throw new Error("Error saving uri=" + this.uri, e);
		}

	}

	public static void updateMediaScanner(@NonNull Context context, @Nullable Uri uri) {
		// The scan runs only when the Uri resolves to a filesystem path; otherwise nothing is
		// indexed.
		String filePath = DocumentHelper.getDocumentPath(context, uri);
		if (filePath != null)
			MediaHelper.scanFile(context, filePath, new Runnable() {
				@Override
				public void run() {
					D.w("file scan finished");
				}
			});
	}

	public void interactHandled(@NonNull Runnable runnable) {
		// While the blocking view is busy, the action is dropped with a toast, not queued.
		if (blockingStatusView.isBlocked())
			TEApplication.getEditor().toastNow(R.string.t_document_busy_toast);
		else
			TEApplication.getEditor().runHandled(runnable);
	}

	@WorkerThread
	public void runBlocking(@NonNull String message, @NonNull Runnable runnable) {
		blockingStatusView.run(message, runnable);
	}

	public boolean isChanged() {
		// Identity comparison: saving at step S makes this false, and a new command that makes
		// another step current makes it true.
		return this.saveHistoryStep != document.getHistory().getCurrentStep();
	}

//// --------------------------------------------- CALL BACKS --------------------------------------------

	/**
	 * forget history steps in document; marks it as saved if it has a file
	 */
	@AnyThread
	public void resetDocument() {
		document.clearHistory();
		// Without a source file there is no saved state, so the tab still counts as changed unless
		// the current step is also null.
		saveHistoryStep = getSourceFile() == null ? null : document.getHistory().getCurrentStep();
		_persistStateAsync();
	}

//// ---------------------- UI -------------------------------

	@AnyThread
	public void trimMemory(int level) {
		document.trimMemory(level);
	}

	@UiThread
	public void close() {
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		if (editor != null) {
			// Same test as isChanged: unsaved edits show the close dialog, and a clean tab is
			// removed only if the editor still lists it.
			if (this.saveHistoryStep != document.getHistory().getCurrentStep())
				new DialogCloseFragment().show(editor.getSupportFragmentManager(), null);
			else {
				if (editor.getTabs().contains(this))
					editor.removeTab(this);
			}
		} else {
			// A missing editor is reported only when this is called off the UI thread.
			if (!AH.isUiThread())
				TEA.sendDebugEvent("TEEditorActivityTab.close() null editor", "trace=" + D.getTrace() + ", info=" + TEA.stdInfo());
		}
	}

//// ---------------------- GETTERS / SETTERS -------------------------------

	public int getId() {
		return tabId;
	}

	@Nullable
	public Uri getSourceFile() {
		return this.uri == null ? null : this.uri.get();
	}

	public boolean isSourceFileOverridable() {
		return sourceFileOverridable;
	}

	public void setSourceFileOverridable(boolean sourceFileOverridable) {
		this.sourceFileOverridable = sourceFileOverridable;
	}

	@NonNull
	public Document getDocument() {
		return document;
	}

	@NonNull
	public TRendererView getDocumentView() {
		// Throws before createContentView has run and after destroy.
		if (rendererView == null)
			throw new IllegalStateException();
		return rendererView;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

//// ---------------------- OVERRIDES -------------------------------

	@Override
	@NonNull
	public View createContentView(@Nullable ViewGroup parent) {
		final TEEditorActivity editor = TEApplication.getEditor();
		View view = editor.getLayoutInflater().inflate(R.layout.tab, parent, false);
		rendererView = (TRendererView) view.findViewById(R.id.renderer);
		// The document acts as the view's renderer, and the toolchain receives the view's touch
		// interaction.
		rendererView.setRenderer(document);
		rendererView.setOnInteractionListener(editor.getToolchain());
		blockingStatusView = (BlockingStatusView) view.findViewById(R.id.blocking_status);
		return view;
	}

	@Override
	public void setVisible(boolean visible) {
		View contentView = getContentView();
		if (contentView != null) {
			ViewGroup.LayoutParams _lp = contentView.getLayoutParams();
			// when hidden, shrink view to 1px and move it to -1
			_lp.width = visible ? -1 : 1;
			_lp.height = visible ? -1 : 1;
			if (_lp instanceof ViewGroup.MarginLayoutParams)
				((ViewGroup.MarginLayoutParams) _lp).topMargin = visible ? 0 : -1;
			contentView.setLayoutParams(_lp);
		}
	}

	@Override
	public void onPersistState() {
		_persistStateAsync();
	}

	@Override
	@UiThread
	public void destroy() {
		// The flag is set first; the renderer is then detached from the view before the document
		// is destroyed, so the view no longer draws it.
		destroyed = true;
		if (rendererView != null) {
			rendererView.setRenderer(null);
			rendererView = null;
		}
		document.destroy();

		super.destroy();
	}

//// ---------------------- SERIALIZATION -------------------------------

	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		// Default fields are read first, then an old File reference becomes a content Uri only if
		// the file still exists. The File field is cleared in both cases, so the conversion
		// happens once.
		is.defaultReadObject();

		//old format upgrade (direct files)
		if (sourceFile != null) {
			if (sourceFile.exists())
				this.setUri(AH.getIntentFileUri(TEApplication.activeEditor.get(), sourceFile));
			this.sourceFile = null;
		}
		_initTransients();
	}

	private void _initTransients() {
		// These listeners must be registered both for new tabs and for tabs restored through
		// readObject.
		document.addOnLayersChangedListener(new TEEditorActivity.OnEditorLayersChangedListener());
		document.addOnSelectedLayerChangedListener(new TEEditorActivity.OnEditorSelectedLayerChangedListener());
	}

//// ---------------------- UTILS OVERRIDES -------------------------------

	@Override
	public int hashCode() {
		// Consistent with the inherited identity equals, since the id never changes after
		// construction.
		return tabId;
	}

	@Override
	public String toString() {
		return OH.format(this, "id=%d, name=%s", tabId, name);
	}

//// ---------------------- UTILS -------------------------------

	@NonNull
	private Uri _generateNewSaveFile(@NonNull SaveFormat format) {
		// Only the last extension is removed: "a.b.png" becomes "a.b"; an empty name falls back to
		// "Untitled".
		String fname = Str.isEmpty(name) ? "Untitled" : name.replaceFirst("\\.(\\w+)$", "");
		Uri uri = SaveLocationHelper.createNextNonExistentFile(
				TEApplication.activeEditor.get(), fname, format, SaveFormat.values());
		return uri;
	}

	@NonNull
	private SaveFormat _getFileSaveFormat(@Nullable Uri uri) {
		SaveFormat format = null;

		if (uri != null) {
			// The extension is read from the display name, then the Uri path, then the resolved
			// document path; an unknown or missing extension gives SaveFormat.DEFAULT.
			String name = DocumentHelper.getContentResolverUriDisplayName(TEApplication.getEditor(), uri);
			if (name == null)
				name = uri.getPath();
			String ext = SaveFormat.getExtension(name != null ? name : DocumentHelper.getDocumentPath(TEApplication.getEditor(), uri));
			format = SaveFormat.getByExtension(ext);
		}

		return format != null ? format : SaveFormat.DEFAULT;
	}

	/**
	 * Persists state on a new thread; errors are reported with the caller's stack
	 */
	@AnyThread
	private void _persistStateAsync() {
		// Created on the calling thread so its stack trace shows who asked for the persist; the
		// original error is still rethrown for the runner to handle.
		final Error asyncCallerError = new Error("");
		TEApplication.getEditor().runOnNewThreadHandled("TabPersistThread", new Runnable() {
			@Override
			public void run() {
				try {
					_persistStateNow();
				} catch (Throwable e) {
					A.sendCustomException(new Error("Cause is async caller for e=" + e, asyncCallerError), false);
					throw e;
				}
			}
		});
	}

	@AnyThread
	public void _persistStateNow() {
		_persistStateNow(null);
	}

	@AnyThread
	private void _persistStateNow(HashMap<String, Bitmap> returnSeparateTextureFilesInMap) {
		//persist layers / layer textures...
		for (Layer layer : document.getLayers())
			if (layer instanceof TextureLayer) {
				if (returnSeparateTextureFilesInMap != null) {
					TTexture texture = ((TextureLayer) layer).getTexture();
					returnSeparateTextureFilesInMap.put(texture.getPersistFileName(), texture.readPixels(false));
				} else
					((TextureLayer) layer).getTexture().autoPersist(document);
			}
		TEApplication.getApp().persistState();
	}

	/**
	 * Bitmaps are keyed by zip entry name, mapped the same way as when saving. A texture with no
	 * matching entry keeps its current loader, but every texture layer gets its persist path
	 * updated.
	 */
	public void loadIefTextureLayers(HashMap<String, Bitmap> separateTextureFilesInMap) throws IOException {

		TEEditorActivity activity = TEApplication.getEditor();

		for (Layer layer : document.getLayers())
			if (layer instanceof TextureLayer) {
				TTexture texture = ((TextureLayer) layer).getTexture();
				String filename = TEApplicationTab.getIefTextureLayerFilename(texture.getPersistFileName());
				Bitmap bitmapLoader = separateTextureFilesInMap.get(filename);

				if (bitmapLoader != null)
					texture.setBitmapLoader(new MemoryBitmapLoadable(bitmapLoader));
				texture.getBitmapLoaderPersistable().updatePersistFilePath(activity.app);
			}
	}
}
