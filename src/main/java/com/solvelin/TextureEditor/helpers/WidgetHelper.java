/*
 * Builds the editor's reusable dialogs and views: a new-image dialog that collects a size and a
 * background colour, the layers drawer view, a details dialog, and the save flow. Saving starts
 * either in showSaveDialog, which saves to the gallery with a null URI or opens a save-as picker
 * whose result chooses the destination, or in quickSave, which overwrites the tab's source file.
 * quickSave asks for confirmation when the file is not marked overridable, and shows a read-only
 * dialog that leads back to showSaveDialog when the write fails with EROFS. The save dialog's
 * listeners share the static saveDialogQualityValue, and most methods reach the editor through
 * TEApplication.getEditor().
 */
package com.solvelin.TextureEditor.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.utils.TEA;
import com.zalvotec.BitmapEditor.widgets.ColorPopupWindow;
import com.solvelin.TextureEditor.widgets.LayersView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable3;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.appchooser.AppChooser;

import de.devmil.common.ui.color.ColorSelectorView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.InputMismatchException;

/**
 * Static methods which display reusable dialogs and widgets
 */
public class WidgetHelper
{
    /**
     * Settings key that hides the save dialog's tip once set; it stays false, and the tip stays
     * visible, until the quality options checkbox is checked while the tip is showing.
     */
    public static String SETT_NEW_FEATURE_ACCESSED_SAVE_IEF_KEY = "new_feature_accessed_save_ief";

	/**
	 * Initial background colour in the new-image dialog, both as the button's preview and as its
	 * tag.
	 */
	@ColorInt
	public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xfff3e4ce;

	/**
	 * The width and height fields start at the default display's pixel size. onCreateNew receives
	 * (width, height, colour) only after both fields parse; the chosen colour travels through the
	 * background button's tag.
	 */
	public static void showNewImageDialog(@NonNull Activity activity, @Nullable final Runnable3<Integer, Integer, Integer> onCreateNew)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);
		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_new, null);
		final EditText widthEdit = (EditText)view.findViewById(R.id.width);
		widthEdit.setText(String.valueOf(dm.widthPixels));
		final EditText heightEdit = (EditText)view.findViewById(R.id.height);
		heightEdit.setText(String.valueOf(dm.heightPixels));
		final Button backgroundBtn = (Button)view.findViewById(R.id.background);
		backgroundBtn.setBackgroundResource(R.drawable.color_preview_background);
		setColorPreviewBackground(backgroundBtn, DEFAULT_NEW_BACKGROUND_COLOR);
		// The tag is the single holder of the current colour: the popup reads it as its starting
		// colour, its listener writes it back, and the New handler reads it last.
		backgroundBtn.setTag(DEFAULT_NEW_BACKGROUND_COLOR);
		backgroundBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				PopupWindow pw = new ColorPopupWindow(activity, (Integer)backgroundBtn.getTag(), null, new ColorSelectorView.OnColorChangedListener()
				{
					@Override
					public void onColorChanged(int color, boolean fromTouch)
					{
						setColorPreviewBackground(backgroundBtn, color);
						backgroundBtn.setTag(color);
					}
				});

				Rect r = new Rect();
				backgroundBtn.requestRectangleOnScreen(r);
				pw.showAtLocation(backgroundBtn, Gravity.NO_GRAVITY, r.right - pw.getWidth(), r.bottom);
			}
		});

		builder
			.setView(view)
			.setPositiveButton(R.string.t_New, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int which)
			{
				int width;
				try
				{
					// Per the catch clauses, non-numeric text raises NumberFormatException and a
					// value outside 1..50000 raises InputMismatchException; either one shows a
					// toast and returns before onCreateNew is called.
					width = AH.parseEditInt(widthEdit, 1, 50000);
				}
				catch(NumberFormatException nfe)
				{
					AH.toast(activity, "Invalid width value, please enter a number value");
					return;
				}
				catch(InputMismatchException ime)
				{
					AH.toast(activity, "Invalid width value, please enter a value between 1 and 50000");
					return;
				}
				int height;
				try
				{
					height = AH.parseEditInt(heightEdit, 1, 50000);
				}
				catch(NumberFormatException nfe)
				{
					AH.toast(activity, "Invalid height value, please enter a number value");
					return;
				}
				catch(InputMismatchException ime)
				{
					AH.toast(activity, "Invalid height value, please enter a value between 1 and 50000");
					return;
				}

				// With a null onCreateNew the dialog still validates the input but creates
				// nothing.
				if(onCreateNew != null)
					onCreateNew.run(width, height, (Integer)backgroundBtn.getTag());
			}
		})
			.setNegativeButton(R.string.t_Cancel, null)	// Noop
			.setCancelable(true)
			.show();
	}

	/**
	 * Only acts when the background is a LayerDrawable whose layer at index 1 is a
	 * GradientDrawable, as set from color_preview_background in showNewImageDialog; any other
	 * background leaves the view unchanged. invalidate() makes the recoloured layer redraw.
	 */
	public static void setColorPreviewBackground(View cpb, int newColor)
	{
		if(cpb.getBackground() instanceof LayerDrawable)
		{
			LayerDrawable ld = (LayerDrawable)cpb.getBackground();
			if(ld.getDrawable(1) instanceof GradientDrawable)
			{
				GradientDrawable colorGd = (GradientDrawable)ld.getDrawable(1);
				colorGd.setColor(newColor);
				cpb.invalidate();
			}
		}
	}

	/** Create and embed a {@link LayersView} in the layers drawer
	 */
	public static LayersView createLayersView(@NonNull TEEditorActivity a)
	{
		// Needs the activity's layout, which holds layers_drawer, to be set already; otherwise
		// findViewById returns null and addView fails.
		ViewGroup rightDrawer = (ViewGroup)a.findViewById(R.id.layers_drawer);
		int cellWidth = a.getResources().getDimensionPixelSize(R.dimen.layer_thumb_size);
		TypedValue tmpValue = new TypedValue();
		// Falls back to white when the current theme does not resolve layersBackgroundColor.
		int layersBackgeoundColor = a.getTheme().resolveAttribute(R.attr.layersBackgroundColor, tmpValue, true) ?
			tmpValue.data : Color.WHITE;
		LayersView lv = new LayersView(a);
		lv.setBackgroundColor(layersBackgeoundColor);
		// Fixed to one thumbnail width, with the drawer's full height.
		rightDrawer.addView(lv, new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		return lv;
	}

	/** Show a details dialog for the given tab */
	public static void showDetailsDialog(@NonNull TEApplicationTab tab)
	{
		TEEditorActivity a = TEApplication.getEditor();
		Document d = tab.getDocument();
		Uri sourceFile = tab.getSourceFile();

		String msg = "";
		msg += "Canvas size: " + d.getCanvasWidth() + " x " + d.getCanvasHeight() + " pixels";
		msg += "\n\nName: " + tab.name;
		msg += "\n\nFormat: " + tab.saveFormat.mimeType;
		// A tab that was not opened from a file has no source URI and shows "n/a".
		msg += "\n\nOpened from: \n" + (sourceFile == null ? "n/a" : sourceFile);

		DialogInfo.display(a, a.getString(R.string.t_Details), msg,
			a.getString(R.string.t_Close), null);
	}

	/**
	 * Last quality the user dragged to in the save dialog. It is static, so every listener of one
	 * dialog shares it, and showSaveDialog resets it to the bar's maximum on each call.
	 */
	private static int saveDialogQualityValue;

	/** Show a "Save As" dialog for the given tab */
	public static void showSaveDialog(@NonNull final TEApplicationTab tab, final @Nullable CompletionListener onComplete)
	{
		final TEEditorActivity a = TEApplication.getEditor();

		TEA.sendSaveDialogEvent("save");

		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.t_save_dialog_title);
		View view = a.getLayoutInflater().inflate(R.layout.dialog_save, null);

		final CheckBox showQualityOptions = (CheckBox)view.findViewById(R.id.show_quality_options);
		final RadioButton formatPng = (RadioButton)view.findViewById(R.id.format_png);
		final RadioButton formatJpg = (RadioButton)view.findViewById(R.id.format_jpg);
		final RadioButton formatWebp = (RadioButton)view.findViewById(R.id.format_webp);
		final RadioButton formatIef = (RadioButton)view.findViewById(R.id.format_ief);
		final SeekBar formatQualityBar = (SeekBar)view.findViewById(R.id.format_quality_bar);

		// if didn't accessed the "IEF" format yet, show the notification to draw user
		// attention. If he accessed it, the notification will not show
		final boolean showIefFormatTipNotification = !AH.getSettings(a).getBoolean(SETT_NEW_FEATURE_ACCESSED_SAVE_IEF_KEY, false);
		final TextView qualityOptionsNotification = (TextView)view.findViewById(R.id.quality_options_notification);
		qualityOptionsNotification.setVisibility(showIefFormatTipNotification ? View.VISIBLE : View.GONE);
		final LinearLayout qualityOptions = (LinearLayout)view.findViewById(R.id.quality_options);
		final TextView formatQualityText = (TextView)view.findViewById(R.id.format_quality_text);

		showQualityOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				qualityOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);

				if(isChecked && showIefFormatTipNotification)
				{
					// user accessed the new ief format,
					// save this info to settings and hide the notification
					AH.setSetting(a, SETT_NEW_FEATURE_ACCESSED_SAVE_IEF_KEY, true);
					qualityOptionsNotification.setVisibility(View.GONE);
				}
			}
		});
		// The change listener fires only on later toggles, so the initial visibility is applied
		// from the layout's checked state.
		qualityOptions.setVisibility(showQualityOptions.isChecked() ? View.VISIBLE : View.GONE);

		// Attached to all four format buttons, so it runs for the button being unchecked as well
		// as the one being checked; it therefore reads every button's state instead of trusting
		// isChecked.
		CompoundButton.OnCheckedChangeListener f = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				boolean enableQuery = formatJpg.isChecked()
					|| formatWebp.isChecked();
				formatQualityBar.setEnabled(enableQuery);
				// setProgress here calls onProgressChanged with fromUser false, so the remembered
				// value survives. Example: drag to 70 with JPG, switch to PNG (the bar shows its
				// maximum and 70 is kept), switch back to WebP and the bar returns to 70.
				formatQualityBar.setProgress(enableQuery ? saveDialogQualityValue : formatQualityBar.getMax());

				// The warning appears only when IEF becomes selected, not when it is deselected.
				if(buttonView == formatIef && isChecked)
				{
					DialogInfo.display(a, "Warning", "The file saved on this device can only be transferred and opened on "
						+ "devices with similar hardware architecture."
						+ "\n\nFor instance, the Pixel phone has different architecture than most devices, and "
						+ "files saved on it can only be opened on other Pixel phones (also it can not open files "
						+ "saved on other devices with different architecture)."
						+ "\n\nIn case you can not open the IEF file, you can rename it to *.zip and extract its "
						+ "contents to a folder. Use the thumb.png and the texture layers *.png images to reconstruct"
						+ " your project in our " + a.getString(R.string.t_app_title) + " app or other photo editor."
						, a.getString(R.string.t_Accept), null);
				}
			}
		};
		formatPng.setOnCheckedChangeListener(f);
		formatJpg.setOnCheckedChangeListener(f);
		formatWebp.setOnCheckedChangeListener(f);
		formatIef.setOnCheckedChangeListener(f);

		// Sets the bar's initial enabled state, because the format listener runs only on later
		// changes.
		formatQualityBar.setEnabled(!formatPng.isChecked());
		formatQualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// save into global var
				if(fromUser)
					saveDialogQualityValue = progress;

				formatQualityText.setText(progress + "%");
			}
		});
		// default quality is the maximum of the bar (= formatQualityBar.getMax())
		saveDialogQualityValue = formatQualityBar.getMax();
		formatQualityText.setText(saveDialogQualityValue + "%");

		// WebP is offered only where SaveFormat.WEBP.isSupported() returns true.
		formatWebp.setVisibility(SaveFormat.WEBP.isSupported() ? View.VISIBLE : View.GONE);

		// Evaluated at click time so it reflects the current selection. While the quality options
		// are collapsed, the radio buttons are ignored and SaveFormat.DEFAULT is used; when
		// expanded and none of JPG, WebP or IEF is checked, the result is PNG.
		final Function<SaveFormat> getSaveFormat = new Function<SaveFormat>()
		{
			@Override
			public SaveFormat run()
			{
				if(showQualityOptions.isChecked())
					if(formatJpg.isChecked())
						return SaveFormat.JPG;
					else if(formatWebp.isChecked())
						return SaveFormat.WEBP;
					else if(formatIef.isChecked()) {
					    return SaveFormat.IEF;
                    }
					else
						return SaveFormat.PNG;
				else
					return SaveFormat.DEFAULT;
			}
		};

		builder.setView(view);
		builder.setCancelable(true);
		builder.setNegativeButton(a.getString(R.string.t_Cancel), null);	// Noop
		// Back-press or tapping outside reports an unsuccessful save to the caller.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				if(onComplete != null)
					onComplete.onComplete(false);
			}
		});
		builder.setNeutralButton(a.getString(R.string.t_Browse) + "...", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TEA.sendSaveDialogEvent("file-manager");
				// The current format decides the file name suggested in the picker.
				_showSystemOrFileManagerSaveAsDialog(tab, getSaveFormat.run(), new StaticRequestCallback()
				{
					private static final long serialVersionUID = 4618932210982047194L;

					@Override
					public void onComplete(@NonNull BaseActivity a, int resultCode, @Nullable Intent data)
					{
						// A missing result or URI means the user left the picker without choosing
						// a target.
						if(data == null || data.getData() == null)
						{
							if(onComplete != null)
								onComplete.onComplete(false);
							return;
						}

						Uri sourceFile = tab.getSourceFile();
						// try to extract file extension from the target location passed from the "Save As" dialog
						// if failed, fall back to the format chosen in the dialog
						SaveFormat hookSaveFormat = null;
						// The display name is looked up only when the tab has a source file.
						// Otherwise, or when no name is found or getFromFilePath returns null, the
						// dialog's format is used.
						String possibleDestFileName = sourceFile != null
							? DocumentHelper.getContentResolverUriDisplayName(a, data.getData())
							: null;
						if(possibleDestFileName != null)
							hookSaveFormat = SaveFormat.getFromFilePath(possibleDestFileName);
						if(hookSaveFormat == null)
						{
							hookSaveFormat = getSaveFormat.run();
						}

						// The quality is read from the bar when the picker returns. For formats
						// other than JPG and WebP the bar sits at its maximum.
						tab.saveAsync(hookSaveFormat, formatQualityBar.getProgress(),
							data.getData(), onComplete);
					}

					private void writeObject(ObjectOutputStream out) throws IOException
					{
						// intentionally empty: the captured variables are not serialized
					}

					private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
					{
						// intentionally empty: the captured variables are not serialized
					}
				});
			}
		});
		// Gallery saves pass a null URI to saveAsync.
		builder.setPositiveButton(R.string.t_Gallery, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TEA.sendSaveDialogEvent("to gallery");
				// The gallery path passes no URI.
				tab.saveAsync(getSaveFormat.run(), formatQualityBar.getProgress(), null, onComplete);
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}

	/** Quick save the document to the sourcefile and if not possible (when sourcefile not set),
	 * to gallery. If the open-file is in read-only mode, show a dialog asking the use to save-as
	 * following to gallery */
	public static void quickSave(@NonNull final TEApplicationTab tab)
	{
		// if source file can not be overriden, ask user to confirm and then to replace the image
		if(tab.getSourceFile() != null)
		{
			// A source file not yet marked overridable needs explicit confirmation before it is
			// replaced.
			if(!tab.isSourceFileOverridable())
			{
				_showConfirmOverwriteDialog(tab);
			}
			else
			{
				//      1. try to save it to same URI
				//      2. if save failed on a read-only file system, show the read-only dialog
				tab.saveToOverwriteAsync(tab.getSourceFile(), new CompletionListener()
				{
					@Override
					protected void onFailure(@Nullable Throwable t)
					{
						if(t != null)
						{
							if(t.getMessage() != null && t.getMessage().matches(".*\\b(EROFS)\\b.*"))
							{
								// If the os/file system of the target is read-only even though
								// access has read-write, show the
								// read-only message dialog
								TEApplication.getEditor().runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										_showReadOnlyQuickSaveDialog(tab);
									}
								});
							}
							else
								throw new RuntimeException(t);
						}
					}
				});
			}
		}
		else{
			// A document without a source file is saved as a new gallery image, with no completion
			// listener.
			tab.saveNewToGalleryAsync(null);
		}
	}

	/**
	 * The suggested name is the source file's display name with its extension fixed by
	 * saveFormat.fixExtension, or "untitled." plus the default extension when there is no name.
	 * The picker's result goes to onActivityResult.
	 */
	@UiThread
	private static void _showSystemOrFileManagerSaveAsDialog(final @NonNull TEApplicationTab tab, @NonNull SaveFormat saveFormat,
	                                                         final @Nullable StaticRequestCallback onActivityResult)
	{
		TEEditorActivity a = TEApplication.getEditor();
		String sourceFileName = tab.getSourceFile() != null ?
			DocumentHelper.getContentResolverUriDisplayName(TEApplication.getEditor(), tab.getSourceFile()) : null;
		String fn = sourceFileName != null ?
			saveFormat.fixExtension(sourceFileName) : ("untitled." + saveFormat.getDefaultExtension());

		Intent intent = new Intent();
		intent.setType("image/*");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// ACTION_CREATE_DOCUMENT lets the user pick a new document location, with the
			// suggested name as the title. The grant flags request read, write and persistable
			// access to the returned URI.
			intent.setAction(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*")
				.putExtra(Intent.EXTRA_TITLE, fn);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			a.startActivityForResult(intent, onActivityResult);
		}
		else
		{
			// Before KitKat, a POST_CONTENT intent carrying the suggested name as "filepath" is
			// sent through AppChooser, which chooses among the editor's known apps.
			intent.setAction("android.intent.action.POST_CONTENT");
			intent.putExtra("filepath", fn);
			AppChooser.startActivity(a, a.getAppsService().apps, intent, onActivityResult, false, false);
		}
	}

	@UiThread
	private static void _showConfirmOverwriteDialog(final @NonNull TEApplicationTab tab)
	{
		TEA.sendBehaviorEvent("save dialogs", "quick save", 0.1f);

		Activity a = TEApplication.getActiveActivity();
		AlertDialog.Builder b = new AlertDialog.Builder(a);
		b.setTitle(R.string.t_image_overwrite_confirm_replace_title);
		// The source URI is appended only when the tab has no name; the MIME type of the tab's
		// format closes the message.
		b.setMessage(a.getString(R.string.t_image_overwrite_confirm_replace_message) + "\n\n"
			+ tab.name + (tab.name == null ? ("\n" + tab.getSourceFile()) : "") + "\n"
			+ tab.saveFormat.mimeType);

		b.setNegativeButton(R.string.t_Cancel, null);	// Noop
		b.setPositiveButton(R.string.t_Replace_image, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which)
			{
				TEA.sendBehaviorEvent("save dialogs", "replace", 0.1f);

				// quickSave checks isSourceFileOverridable, so setting it here lets later quick
				// saves overwrite the file without this dialog.
				if(tab.getSourceFile() != null)
				{
					// mark current open-file as overridable and save over it
					tab.setSourceFileOverridable(true);
					tab.saveToOverwriteAsync(tab.getSourceFile(), null);
				}
			}
		});
		b.setCancelable(true);
		b.create().show();
	}

	@UiThread
	private static void _showReadOnlyQuickSaveDialog(final @NonNull TEApplicationTab tab)
	{
		// Shown after an overwrite fails on a read-only file system.
		TEA.sendBehaviorEvent("save dialogs", "read-only quick save", 0.1f);

		AlertDialog.Builder b = new AlertDialog.Builder(TEApplication.getActiveActivity());
		b.setTitle(R.string.t_image_overwrite_read_only_title);
		b.setMessage(R.string.t_image_overwrite_read_only_message);

		b.setNegativeButton(R.string.t_Cancel, null);	// Noop
		b.setPositiveButton(R.string.t_Save, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which)
			{
				TEA.sendBehaviorEvent("save dialogs", "read-only save", 0.1f);

				// Opens the full save dialog without a completion listener, so the user can choose
				// another location or the gallery.
				WidgetHelper.showSaveDialog(tab, null);
			}
		});
		b.setCancelable(true);
		b.create().show();
	}
}
