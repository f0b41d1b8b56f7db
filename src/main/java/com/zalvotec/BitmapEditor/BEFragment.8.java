package com.zalvotec.BitmapEditor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.LayerImportCommand;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
		implements SeekBar.OnSeekBarChangeListener {

	public enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
	}

	public enum ToolType {
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop,
		Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select,
		Actions, Browser, Transform, Rotate, Resize
	}

	protected ProgressManager progressManager;
	protected TabsView<?> actions, saved_actions;

	public TabsView<ListItem> layersView;
	protected PencilTool toolPencil;

	protected int currColor = -65536;

	protected SQLoh db = null;

	protected AppsService appsService;
	protected EditText new_width, new_height;
	Runnable1<Boolean> onSaveAsPictureRequestListener;
	BEWorker.SaveFormat browseSaveFormat;
	int browseSaveFormatQuality;

	protected void saveToGallery(BEWorker.SaveFormat saveFormat, int formatQuality, boolean waitForScanCompletedIfAddedToGallery, Runnable1<Boolean> onSaved) {
		BEDocument tab = getCurTab();
		if (tab == null)
			throw new Error("invalid state: getCurTab()=" + tab);
		// A fresh name plus canOverwrite lets save() write without asking for confirmation.
		tab.generateFilename(BESettings.STORAGE_PATH, saveFormat);
		tab.canOverwrite = true;
		save(saveFormat, formatQuality, waitForScanCompletedIfAddedToGallery, onSaved);
	}

	public void showQuickSaveDialog() {
		BEA.sendBehaviorEvent("save dialogs", "quick save", 0.1f);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
		dlgAlert.setTitle((CharSequence) t(R.string.Confirm_replace));
		dlgAlert.setMessage((CharSequence) t(R.string.Confirm_replace_message));
		dlgAlert.setNegativeButton((CharSequence) t(R.string.Cancel), (DialogInterface.OnClickListener) null);
		dlgAlert.setPositiveButton((CharSequence) t(R.string.Replace_image), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BEA.sendBehaviorEvent("save dialogs", "replace", 0.1f);
				// Overwrite is allowed only once the user has confirmed the replacement.
				getCurTab().canOverwrite = true;
				BEFragment.this.save();
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	public void showReadOnlyQuickSaveDialog() {
		BEA.sendBehaviorEvent("save dialogs", "read-only quick save", 0.1f);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
		dlgAlert.setTitle((CharSequence) t(R.string.Read_only_image));
		dlgAlert.setMessage((CharSequence) t(R.string.Read_only_image_message));
		dlgAlert.setNegativeButton((CharSequence) t(R.string.Cancel), (DialogInterface.OnClickListener) null);
		dlgAlert.setPositiveButton((CharSequence) t(R.string.Save), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BEA.sendBehaviorEvent("save dialogs", "read-only save", 0.1f);
				showSaveDialog();
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	public void showFileManagerSaveAsDialog(BEWorker.SaveFormat saveFormat, int saveQuality, Runnable1<Boolean> onFinishListener) {
		BEA.sendBehaviorEvent("save dialogs", "file-manager", 0.1f);
		// Kept in fields because the chooser's result arrives outside this call.
		this.browseSaveFormat = saveFormat;
		this.browseSaveFormatQuality = saveQuality;
		this.onSaveAsPictureRequestListener = onFinishListener;

		String fileName;
		if (!Str.isEmpty(getCurTab().filepath))
			fileName = getCurTab().filepath;
		else // no name yet
			fileName = "untitled." + BEWorker.SaveFormat.DEFAULT.getDefaultExtension();
		// With no format given, the name keeps whatever extension it has.
		if (saveFormat != null)
			fileName = saveFormat.fixExtension(fileName);

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction("android.intent.action.POST_CONTENT");
		intent.putExtra("operation", 2);
		intent.putExtra("filepath", fileName);

		AppChooser.startActivity(activity, appsService.apps, intent, 2, false, false);
	}

	public void save() {
		// A null format and -1 quality mean the format is taken from the file extension in the
		// overload below.
		save(null, -1, false, null);
	}

	public void save(final BEWorker.SaveFormat saveFormat, final int quality
			, boolean waitForScanCompletedIfAddedToGallery
			, final Runnable1<Boolean> onSaved) {
		if (!hasCurTab() || getCurTab().worker == null) {
			msg("Error: can not save file. No image opened.");
			return;
		}
		// Only null gets a generated name. An empty filepath, as set by createNew(BELayer), passes
		// through and hits the invalid-path message below.
		if (getCurTab().filepath == null) {
			getCurTab().generateFilename(BESettings.STORAGE_PATH, null);
		}
		String filePath = getCurTab().filepath;
		updateTitle();
		BEWorker.SaveFormat f = saveFormat;

		File file = new File(filePath);
		if (file.getName().length() == 0)
			msg((String) t(R.string.alert_invalid_file_path));
		else if (!file.getParentFile().exists())
			msg((String) t(R.string.alert_no_folder));
		else {
			// Check for supported save extension
			if (f == null) {
				String ext = BEWorker.SaveFormat.getExtension(filePath);
				if (ext != null) {
					f = BEWorker.SaveFormat.getByExtension(ext);
					if (f == null) {
						String msg = "Unsupported saving format: " + ext + "\n\nSupported formats are: png, jpg"
								+ (BEWorker.SaveFormat.WEBP.isSupported() ? ", webp" : "");
						dialog(msg, "Unsuppported format");
						return;
					}
				} else
					f = BEWorker.SaveFormat.DEFAULT;
			}
			// The extension is then made to match the chosen format, so the saved path may differ
			// from the tab's filepath.
			filePath = f.fixExtension(filePath);
			msg((String) t("Saving image to $1", filePath));
			getCurTab().save(filePath, f, quality, waitForScanCompletedIfAddedToGallery, onSaved);
		}
	}

	protected boolean new_transparent = false;

	public void createNew(BELayer layer) {
		addDoc(layer.getName(), null, true);
		BufferedImage bi = null;
		try {
			bi = new BufferedImage(layer.getBitmap(), getCurTab().worker);
			getCurTab().setZoom(1.0f, false);
			getCurTab().addLayer(bi, true, 0, 0);
			updateTitle();
			// Set last, so the document has an empty path rather than none.
			getCurTab().filepath = "";
		} catch (Throwable t) { // Out of memory?
			handleProcessError(t);
			// bi stays null if the BufferedImage constructor itself threw, so there is nothing to
			// recycle.
			if (bi != null)
				try {
					bi.recycle();
				} catch (IOException ioe) {
					handleProcessError(ioe);
				}
			msg("ERROR creating new sheet. " + t.getMessage());
		}
	}

	public void createNewJustDraw() {
		// parseInt throws NumberFormatException on empty or non-numeric text, and nothing here
		// catches it.
		int w = Integer.parseInt(String.valueOf(new_width.getText()));
		int h = Integer.parseInt(String.valueOf(new_height.getText()));

		int backgroundColor = Color.HSVToColor(new float[]{35, .15f, .95f});

		createNewJustDraw(w, h, backgroundColor);
	}

	public void createNewJustDraw(int w, int h, final int backgroundColor) {
		Runnable startAction = new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Pencil, null);
				toolPencil = new PencilTool(getCurTab());
				currColor = Color.rgb(33, 33, 33);
				toolPencil.setDefaultColor(currColor);
				// The size is in dp, so the stroke width scales with screen density.
				toolPencil.setDefaultPencilSize(pxFromDp(3));
				getCurTab().setTool(toolPencil);
			}
		};
		createNew(w, h, backgroundColor, startAction);
	}


	public void createNew(int w, int h, int backgroundColor, Runnable startAction) {
		BEDocument newDoc = addDoc(t(R.string.Untitled), null, true);
		LogBitmap bmp = null;
		try { // Out of memory
			// ARGB_8888 takes 4 bytes per pixel, so 2000 x 1500 needs 12,000,000 bytes. That is
			// why the allocation is wrapped for out-of-memory errors.
			bmp = LogBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// If nothing is erased, a freshly created bitmap stays fully transparent.
			if (!new_transparent)
				bmp.eraseColor(backgroundColor);
			newDoc.setZoom(1f, false);
			updateTitle();
			// Stored before the layer is added.
			this.startAction = startAction;
			newDoc.addLayer(new BufferedImage(bmp, getCurTab().worker), true, 0, 0);
		} catch (Throwable t) {
			// On failure the document added above is closed, so no empty tab is left behind.
			if (bmp != null)
				bmp.recycle();
			closeActiveDoc();
			if (t instanceof OutOfMemoryError)
				msg("Not enough memory available to create new image of size " + w + " x " + h);
			else
				msg("Error creating new image: " + t.getMessage());
			handleProcessError(t);
		}
	}

	protected BEDocument isFileOpened(String filePath) {
		// Only documents that have a worker count, and paths must match as exact strings.
		for (BEDocument doc : tabs)
			if (doc != null && doc.worker != null && doc.filepath != null && doc.filepath.equals(filePath))
				return doc;
		return null;
	}

	public void importImage(String filePath, boolean newImage) {
		importImage(filePath, newImage, false, null);
	}

	public void importImage(String filePath, boolean newImage, boolean stretchToCanvas, String title) {
		importImage(filePath, newImage, stretchToCanvas, title, null);
	}

	public void importImage(String filePath, boolean newImage, boolean stretchToCanvas, String title,
	                        BEAction onFinishListener) {
		File f = new File(filePath);
		if (!f.exists()) {
			msg(t(R.string.File_does_not_exist));
			return;
		}

		if (newImage) {
			// The title defaults to the text after the last "/", so "/sdcard/a.png" gives "a.png"
			// and a path with no slash is used whole. The file is registered as last opened only
			// in this case.
			if (title == null) {
				((BEActivity) activity).registerLastOpened(filePath);
				title = filePath.substring(filePath.lastIndexOf("/") + 1);
			}
			addDoc(title, filePath, true);
		} else {
			if (!hasCurTab()) {
				dialog("There is no opened image to import the picture over.\n\nThis can happen if you have run out of memory.", "Import Error");
				BEA.sendDebugEvent("BEFragment.importImage() import with null current-tab",
						"trace=" + ErrorDescriptor.getTrace() + ", tabs.size()=" + (tabs != null ? tabs.size() : "?"));
				return;
			}

			// Importing over an existing image goes through the document's command execution
			// rather than opening a new tab.
			LayerImportCommand importCmd = new LayerImportCommand(getCurTab(), filePath, false, stretchToCanvas, null, onFinishListener);
			if (!newImage) {
				getCurTab().executeCommand(importCmd);
			} else {
				try {
					importCmd.execute(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateTitle();
	}

	public void updateTitle() {
		try {
			if (!exiting && hasCurTab()) {
				String docTitle = getCurTab().name;
				if (!getCurTab().saved)
					docTitle = "*" + docTitle;
				int index = tabs.indexOf(getCurTab());
				// Tab positions follow the tabs list; a document not in the list is skipped.
				if (index > -1)
					((BEActivity) activity).tabLayout.getTabAt(index).setText(docTitle);
			}
		} catch (Throwable t) {
			// Errors are handled here so a title refresh never throws to the caller.
			handleProcessError(t);
		}
	}

	View undo_history = null, curr_action_btn = null;
	Runnable startAction;

	public MenuItem setContextListener(MenuItem mi) {
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return BEFragment.this.onContextItemSelected(item);
			}
		});
		return mi;
	}

	protected View contextMenuView = null;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuView = v;
		MenuInflater inflater = ((BEActivity) activity).getMenuInflater();

		// the list item sits three levels below the tabs view that holds it
		if (v.getParent().getParent().getParent() == actions) {
			ListItem el = (ListItem) v;
			if (curr_action_btn != undo_history)
				inflater.inflate(R.menu.actions_context, menu);
			else
				inflater.inflate(R.menu.history_context, menu);
			menu.setHeaderTitle(el.getText());
		} else if (v.getParent().getParent().getParent() == saved_actions) {
			ListItem el = (ListItem) v;
			inflater.inflate(R.menu.saved_actions_context, menu);
			menu.setHeaderTitle(el.getText());
		} else {
			menu.setHeaderTitle("Unknown context");
			setContextListener(menu.add(0, 0, 0, "Parent not found"));
		}
	}

	protected BELayer copy_layer = null;
	protected BEDocument copy_layer_doc = null;
	int curr_action = 0;
	TabButton renameActionBtn = null;

	AbstractCommand copyCommand = null;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// contextMenuView is the view saved in onCreateContextMenu; this method depends on it
		// being set there.
		if (contextMenuView.getParent().getParent().getParent() == saved_actions) { // we have a saved actions list menu
			View el = contextMenuView;
			// In the saved-actions list the tag holds the action id, while in the actions list it
			// holds the command.
			int savedActionId = (int) el.getTag();
			if (item.getItemId() == R.id.saved_action_rename) {
				renameActionBtn = (TabButton) el;
				showDialogFragment(2, "dlg_rename_title", "dlg_rename");
			} else if (item.getItemId() == R.id.saved_action_delete) {
				// The action row and all its commands are deleted together.
				db.delete("actions", "id=" + savedActionId);
				db.delete(SQLoh.Tbl.commands.toString(), "action_id=" + savedActionId);
				refresh_saved_actions();
				// If the deleted action was the one shown, the view falls back to the undo
				// history.
				if (curr_action == savedActionId)
					select_action(undo_history);
			} else if (item.getItemId() == R.id.saved_action_paste) {
				if (copyCommand == null)
					msg(t(R.string.select_copy_command_first));
				else {
					// paste
					saveCommandToAction(savedActionId, copyCommand);
					select_action(el);
				}
			}
		} else if (contextMenuView.getParent().getParent().getParent() == actions) {
			View el = contextMenuView;
			AbstractCommand command = (AbstractCommand) el.getTag();
			if (item.getItemId() == R.id.action_run) {
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(command);
					getCurTab().runActions(commands);
				}
			} else if (item.getItemId() == R.id.action_delete) {
				db.delete(SQLoh.Tbl.commands.toString(), "id=" + command.id);
				select_action(curr_action_btn);
			} else if (item.getItemId() == R.id.history_action_run) {
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(command);
					getCurTab().runActions(commands);
				}
			} else if (item.getItemId() == R.id.history_action_undo) {
				if (!noNewActionAllowed()) {
					// For example, index 0 undoes one step and index 2 undoes three.
					int count = (actions.indexOfTab(el) + 1); // undo up to and including the selected entry
					getCurTab().undo(count);
				}
			} else if (item.getItemId() == R.id.history_action_copy) {
				copyCommand = command;
				msg(t(R.string.command_copied));
			} else if (item.getItemId() == R.id.action_copy) {
				copyCommand = command;
				msg(t(R.string.command_copied));
			}
		} else
			msg("Context select error: parent not found");

		// Every item is reported as handled, even when nothing matched.
		return true;
	}

	protected void saveCommandToAction(long action_id, AbstractCommand command) {
		D.w("");
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", command.name);
			cv.put("action_id", action_id);
			cv.put("layers", Str.join(",", command.targetLayerIds));
			cv.put("all_canvas", command.applyGlobally() ? 1 : 0);
			// At most 17 parameters are stored, in columns prop0 to prop16; any beyond that are
			// dropped. A null parameter is stored as SQL NULL, which unser turns back into null.
			for (int j = 0; j < Math.min(17, command.params.length); j++) {
				Object prm = command.params[j];
				if (prm != null)
					cv.put("prop" + j, objectToBytes(prm));
				else
					cv.putNull("prop" + j);
			}
			db.insert(SQLoh.Tbl.commands.toString(), cv);
		} catch (Throwable t) {
			msg("Error saving command to action. " + t.getMessage());
			handleProcessError(t);
		}
	}

	/**
	 * Returns resulting byte array for Binding.
	 *
	 * @param ob Parcelable or Serializable object
	 * @return resulting bytes
	 * @throws java.io.IOException
	 */
	public byte[] objectToBytes(Object ob) throws IOException {
		byte[] bs;
		// Serializable is tested first, so an object that is both Serializable and Parcelable is
		// stored with Java serialization. An object that is neither gets a message and null bytes.
		if (Serializable.class.isInstance(ob))
			bs = ser(ob);
		else if (Parcelable.class.isInstance(ob))
			bs = parcelableToBytes((Parcelable) ob);
		else {
			msg("ERROR: Argument must be Serializable or Parcelable, but it is " + ob.getClass().getName());
			bs = null;
		}
		return bs;
	}

	/**
	 * Returns resulting byte array for SQLite.
	 *
	 * @param parcelable a Parcelable object
	 * @return resulting bytes
	 * @throws java.io.IOException
	 */
	public byte[] parcelableToBytes(Parcelable parcelable) throws IOException {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		byte[] dst = parcel.marshall();
		// The parcel goes back to the pool once its bytes are copied out.
		parcel.recycle();
		return dst;
	}

	protected Parcel bytesToParcel(byte[] src) throws IOException, ClassNotFoundException {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(src, 0, src.length);
		// unmarshall leaves the read position at the end of the data, so it is rewound to 0;
		// without this, createFromParcel would read nothing valid. The caller owns the returned
		// parcel.
		parcel.setDataPosition(0);
		return parcel;
	}

	public byte[] ser(Object ob) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(baos);
		out.writeObject(ob);
		return baos.toByteArray();
	}

	protected Rect bytesToRect(byte[] src) throws IOException, ClassNotFoundException {
		return Rect.CREATOR.createFromParcel(bytesToParcel(src));
	}

	protected RectF bytesToRectF(byte[] src) throws IOException, ClassNotFoundException {
		return RectF.CREATOR.createFromParcel(bytesToParcel(src));
	}

	protected Object unser(byte[] src) throws IOException, ClassNotFoundException {
		// Null in gives null out, matching the NULL columns written by saveCommandToAction.
		if (src == null)
			return null;
		ByteArrayInputStream bais = new ByteArrayInputStream(src);
		ObjectInputStream in = new ObjectInputStream(bais);
		return in.readObject();
	}

	protected void deleteDoc(BEDocument doc) {
		if (doc != null) {
			// Captured before removal, because the current tab is cleared below.
			boolean wasCurTab = (getCurTab() == doc);
			tabs.remove(doc);
			if (wasCurTab)
				setCurTab(null);
			// The copied layer is dropped if it belonged to this document, so it is never pasted
			// after the document is recycled.
			if (copy_layer_doc == doc) {
				copy_layer = null;
				copy_layer_doc = null;
			}
			if (wasCurTab)
				layersView.removeAllTabs();
			removeActionbarTab(doc);
			updateActionBar();
			BESurfaceView surfaceView = doc.getSurfaceView();
			// The surface view is detached from its parent before the document is recycled.
			if (surfaceView.getParent() instanceof ViewGroup) {
				((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
			}
			doc.recycle();
		}

		// These steps run even when doc is null.
		System.gc();
		progressManager.interrupt();
		if (menu_2 != null) {
			menu_2.clear();
			// The menu is rebuilt only while the app is not exiting.
			if (!exiting)
				inflateMenu();
		}
	}
}
