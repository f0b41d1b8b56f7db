/*
 * Collage dialog: the user adds a folder of images to a checkable grid, can set output size, image
 * scale and atlas templates, and picks a destination file. Ok passes the checked items and the
 * parsed values to createCollage on the activity's fragment. Folder and destination choices come
 * back through onFolderSelected and onDstSelected, which fill the grid and show the path. init
 * builds the content view during onCreateDialog and assigns the widget fields that the click
 * handlers read. The instance is retained, so when init runs again the grid adapter and chosen
 * path carry over.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEDrawerFragment;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BEState;
import com.zalvotec.BitmapEditor.ChecksList;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.classes.GeneralListener;
import com.zalvotec.classes.GeneralVGridScrollable;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialogCollageFragment extends DialogFragment {

	/**
	 * Same object as ctx; onCreate casts the host to this type.
	 */
	BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState> activity;
	Context ctx;
	
	LinearLayout moreOptionsLayout;
	ChecksList checksList;
	GeneralVGridScrollable.GeneralAdapter checksListAdapter;
	EditText etWidth, etHeight, etResize, etAtlas, etAtlasEntry, etAtlasEntry9P;
	CheckBox chkMore, chkAtlas;
	LinearLayout lineAtlas;
	TextView tvImages, tvSelected, tvDstPath;
	/**
	 * Destination for the collage, null until onFolderSelected or onDstSelected sets it, and
	 * passed unchanged to createCollage.
	 */
	String dstPath;

	/**
	 * Create a new instance of the collage dialog
	 */
	public static DialogCollageFragment newInstance(int dlg_type, String dlg_title) {
		DialogCollageFragment f = new DialogCollageFragment();

		// Supply the title as an argument.
		Bundle args = new Bundle();
		args.putString("dlg_title", dlg_title);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity();
		// Unlike DialogAbstractFragment, this casts without an instanceof check, so the host must
		// be a BEActivity.
		activity = (BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>) ctx;
		
		setStyle(STYLE_NORMAL, activity.app.settThemeResid);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retaining keeps fields such as the grid adapter and dstPath across configuration
		// changes; onDestroyView pairs with this by clearing the dismiss listener.
		setRetainInstance(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_dialer);
		builder.setTitle("Collage Maker");
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the checked items count, and only they are collected below.
				if (countSelected() < 2) {
					activity.frag.msg("Please select at least 2 files");
				} else {
					
					// Builds the selection from new Item instances made from each checked grid
					// entry, in grid order.
					List<ChecksList.Item> selItems = new ArrayList<ChecksList.Item>();
					for (ChecksList.Item item : checksList.getItems()) {
						if (item.checked)
							selItems.add(new ChecksList.Item(item));
					}
					int w, h;
					float imagesSize;
					// Width and height must parse as integers and the scale as a float; the scale
					// percentage is divided by 100, so "37.5" gives 0.375 and "100" gives 1. On a
					// parse failure the handler shows a message and returns without calling
					// createCollage.
					try {
						w = Integer.parseInt(etWidth.getText().toString());
						h = Integer.parseInt(etHeight.getText().toString());
						
						imagesSize = Float.parseFloat(etResize.getText().toString()) / 100;
					} catch (NumberFormatException e) {
						activity.frag.msg("Please enter valid numbers");
						return;
					}
					
					// The three atlas templates are passed only while the atlas box is ticked;
					// otherwise all three are null.
					String atlasPattern = chkAtlas.isChecked() ? etAtlas.getText().toString() : null;
					String atlasPatternEntry = chkAtlas.isChecked() ? etAtlasEntry.getText().toString() : null;
					String atlasPatternEntry9P = chkAtlas.isChecked() ? etAtlasEntry9P.getText().toString() : null;
					
					activity.frag.createCollage(selItems, w, h, dstPath,
							imagesSize, 
							atlasPattern, atlasPatternEntry, atlasPatternEntry9P);
					dialog.cancel();
				}
			}
		});

		// init creates every widget field that the Ok handler above reads when clicked.
		View contentView = init(ctx);
		builder.setView(contentView);
		return builder.create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}
	
	@Override
	public void onStart() {
		D.w("");
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		// Same teardown as DialogAbstractFragment, repeated here because this class extends
		// DialogFragment directly and retains its instance.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Builds the content in code: a header row with the selected count and the Add and More
	 * controls, the image grid, a hidden options panel for size, scale and atlas templates, and
	 * the destination row. Preset buttons appear only when the screen is wider than 534 dp.
	 */
	View init(Context ctx) {
		final Size screenSize = AH.getDeviceSize(ctx);
		LinearLayout mainLayout = new LinearLayout(ctx);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Converts 20 dp of padding to pixels for the current screen density.
		int pad = AH.pxFromDp(ctx, 20);
		mainLayout.setPadding(pad, pad, pad, pad);
		mainLayout.setScrollContainer(true);

		LinearLayout headerRow = new LinearLayout(ctx);
		mainLayout.addView(headerRow);
		AH.setHeight(headerRow, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		tvImages = new TextView(ctx);
		tvImages.setText("Images:");
		headerRow.addView(tvImages);
		tvSelected = new TextView(ctx);
		// updateSelectionInfo later fills this with the number of checked items.
		tvSelected.setText("");
		tvSelected.setPadding(0, 0, AH.pxFromDp(ctx, 10), 0);
		headerRow.addView(tvSelected);
		
		Button btnChoose = new Button(ctx);
		btnChoose.setText("Add...");
		btnChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Starts an external folder chooser from the activity;
					// ActivityNotFoundException means no app can handle it, and the user sees an
					// info dialog instead.
					BEFragment.showFolderSelectionActivityChooser(activity);
				} catch (ActivityNotFoundException ex) {
					dialog("No apps found to open image, please install some image apps first.", "No open apps found");
				}
			}
		});
		headerRow.addView(btnChoose);
		
		chkMore = new CheckBox(ctx);
		chkMore.setText("More");
		chkMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleMoreOptions(isChecked);
			}
		});
		headerRow.addView(chkMore);
		
		LinearLayout listRow = new LinearLayout(ctx);
		mainLayout.addView(listRow);	
		
		checksList = new ChecksList(ctx);
		// On a re-created view of the retained fragment, the adapter kept from the earlier view is
		// attached to the new grid instead of creating a fresh one.
		if (checksListAdapter == null) {
			checksListAdapter = checksList.createAdapter();
		} else {
			checksList.setAdapter(checksListAdapter);
		}
		listRow.addView(checksList);
		
		ViewGroup.LayoutParams l = checksList.getLayoutParams();
		// Fixed grid height of 250 dp with columns 113 dp wide.
		l.height = AH.pxFromDp(ctx, 250);
		checksList.setLayoutParams(l);
		checksList.setColumnWidth(AH.pxFromDp(ctx, 113));
		checksList.setNumColumns(-1); // -1: fit as many columns as the width allows
		checksList.setOnItemClickListener(new GeneralListener<ChecksList.Item>() {
			@Override
			public void onEvent(ChecksList.Item data) {
				// Each item click refreshes the selected count in the header.
				updateSelectionInfo();
			}
		});
		
		moreOptionsLayout = new LinearLayout(ctx);
		moreOptionsLayout.setOrientation(LinearLayout.VERTICAL);
		// The options panel starts hidden; the More checkbox shows it through toggleMoreOptions.
		moreOptionsLayout.setVisibility(View.GONE);
		mainLayout.addView(moreOptionsLayout);
		
		LinearLayout sizeRow = new LinearLayout(ctx);
		moreOptionsLayout.addView(sizeRow);
		
		TextView tvWidth = new TextView(ctx);
		tvWidth.setText("Width:");
		sizeRow.addView(tvWidth);
		etWidth = new EditText(ctx);
		// Width and height default to the display size in pixels, for example 1080 and 2340 on a
		// screen of that resolution.
		etWidth.setText(String.valueOf(ctx.getResources().getDisplayMetrics().widthPixels));
		sizeRow.addView(etWidth);
		
		TextView tvHeight = new TextView(ctx);
		tvHeight.setText("Height:");
		sizeRow.addView(tvHeight);
		etHeight = new EditText(ctx);
		etHeight.setText(String.valueOf(ctx.getResources().getDisplayMetrics().heightPixels));
		sizeRow.addView(etHeight);
		
		// Quick buttons
		if (AH.dpFromPx(activity, screenSize.width) > 534) {
			Button btn256 = new Button(ctx);
			btn256.setText("256x256");
			btn256.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					etWidth.setText("256");
					etHeight.setText("256");
				}
			}));
			sizeRow.addView(btn256);
			Button btn512 = new Button(ctx);
			btn512.setText("512x512");
			btn512.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					etWidth.setText("512");
					etHeight.setText("512");
				}
			}));
			sizeRow.addView(btn512);
			Button btn1024 = new Button(ctx);
			btn1024.setText("1024x1024");
			btn1024.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					etWidth.setText("1024");
					etHeight.setText("1024");
				}
			}));
			sizeRow.addView(btn1024);
		}
		
		LinearLayout resizeRow = new LinearLayout(ctx);
		moreOptionsLayout.addView(resizeRow);

		TextView tvResize = new TextView(ctx);
		tvResize.setText("Images size: ");
		resizeRow.addView(tvResize);
		etResize = new EditText(ctx);
		// 100 keeps images at full size, since the Ok handler divides this value by 100.
		etResize.setText("100");
		resizeRow.addView(etResize);
		
		TextView tvResizePerc = new TextView(ctx);
		tvResizePerc.setText("%");
		resizeRow.addView(tvResizePerc);

		// Quick buttons % scale
		if (AH.dpFromPx(ctx, screenSize.width) > 534) {
			
			Button btn75 = new Button(ctx);
			btn75.setText("75%");
			btn75.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					etResize.setText("75");
				}
			}));
			resizeRow.addView(btn75);
			Button btn50 = new Button(ctx);
			btn50.setText("50%");
			btn50.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					etResize.setText("50");
				}
			}));
			resizeRow.addView(btn50);
			Button btn375 = new Button(ctx);
			btn375.setText("37.5%");
			btn375.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					etResize.setText("37.5");
				}
			}));
			resizeRow.addView(btn375);
			Button btn25 = new Button(ctx);
			btn25.setText("25%");
			btn25.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					etResize.setText("25");
				}
			}));
			resizeRow.addView(btn25);
		}
		
		// ATLAS GENERATOR
		
		LinearLayout atlasRow = new LinearLayout(ctx);
		moreOptionsLayout.addView(atlasRow);
		
		chkAtlas = new CheckBox(ctx);
		chkAtlas.setText("Also generate atlas positions file");
		// The listener reads lineAtlas, which is created below; the box can only be toggled after
		// init has returned, so the field is set by then.
		chkAtlas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				lineAtlas.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		atlasRow.addView(chkAtlas);
		
		// hidden atlas options
		lineAtlas = new LinearLayout(ctx);
		moreOptionsLayout.addView(lineAtlas);
		lineAtlas.setVisibility(View.GONE);
		
		etAtlas = new EditText(ctx);
		// Default sheet template, passed as atlasPattern; its $-prefixed tokens stay in the text
		// as typed and go to createCollage unchanged.
		etAtlas.setText("$filename\n"
				+ "format: RGBA8888\n"
				+ "filter: Nearest,Nearest\n"
				+ "repeat: none\n"
				+ "$entries");
		lineAtlas.addView(etAtlas);
		AH.setWH(etAtlas, ViewGroup.LayoutParams.MATCH_PARENT, 70, 1);
		
		etAtlasEntry = new EditText(ctx);
		// Default per-image entry template, passed as atlasPatternEntry, with position, size and
		// $9patchinfo tokens.
		etAtlasEntry.setText("$name\n"
				+ "  rotate: false\n"
				+ "  xy: $x, $y\n"
				+ "  size: $w, $h\n"
				+ "$9patchinfo"
				+ "  orig: $w, $h\n"
				+ "  offset: 0, 0\n"
				+ "  index: -1\n");
		
		lineAtlas.addView(etAtlasEntry);
		AH.setWH(etAtlasEntry, ViewGroup.LayoutParams.MATCH_PARENT, 70, 1);
		
		etAtlasEntry9P = new EditText(ctx);
		// Third template, passed as atlasPatternEntry9P, holding the split and pad tokens.
		etAtlasEntry9P.setText(""
				+ "  split: $sl, $sr, $st, $sb\n"
				+ "  pad: $pl, $pr, $pt, $pb\n");
		lineAtlas.addView(etAtlasEntry9P);
		AH.setWH(etAtlasEntry9P, ViewGroup.LayoutParams.MATCH_PARENT, 70, 1);
		
		LinearLayout dstRow = new LinearLayout(ctx);
		mainLayout.addView(dstRow);
		
		// Reassigns tvImages to the destination label, so the field no longer refers to the
		// header's Images label.
		tvImages = new TextView(ctx);
		tvImages.setText("Save collage to:");
		tvImages.setPadding(0, 0, AH.pxFromDp(ctx, 10), 0);
		dstRow.addView(tvImages);
		tvDstPath = new TextView(ctx);
		// Shown until onFolderSelected or onDstSelected sets a path.
		tvDstPath.setText("No path chosen");
		tvDstPath.setWidth(AH.pxFromDp(ctx, 420));
		tvDstPath.setPadding(0, 0, AH.pxFromDp(ctx, 50), 0);
		dstRow.addView(tvDstPath);
		
		Button btnChooseDst = new Button(ctx);
		btnChooseDst.setText("Browse...");
		btnChooseDst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Opens an external chooser for the destination image; onDstSelected stores
					// whatever path it receives.
					BEFragment.showCollageImageSelectionActivityChooser(activity);
				} catch (ActivityNotFoundException ex) {
					dialog("No apps found to open image, please install some image apps first.", "No open apps found");
				}
			}
		});
		dstRow.addView(btnChooseDst);
		
		return mainLayout;
	}
	
	/**
	 * Shows an info dialog on the host activity with a single Ok button.
	 */
	public void dialog(String text, String title) {
		DialogInfo.show(activity, text, title, getString(R.string.Ok));
	}
	
	/**
	 * On screens under 720 dp tall the grid is hidden while the options show, so a 640 dp tall
	 * screen shows either the grid or the options; taller screens always keep the grid visible.
	 */
	protected void toggleMoreOptions(boolean visible) {
		moreOptionsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		final Size screenSize = AH.getDeviceSize(activity);
		
		checksList.setVisibility(!visible || AH.dpFromPx(activity, screenSize.height) >= 720 ? View.VISIBLE : View.GONE);
	}

	protected void updateSelectionInfo() {
		tvSelected.setText(String.valueOf(countSelected()));
	}
	
	/**
	 * Counts the checked items; the Ok handler needs at least 2 before it builds a collage.
	 */
	private int countSelected() {
		int tot = 0;
		for (ChecksList.Item item : checksList.getItems()) {
			if (item.checked)
				tot++;
		}
		return tot;
	}
	
	/**
	 * Adds every non-hidden image file in the chosen folder to the grid, then sets the destination
	 * to collage.png in that folder, replacing any earlier choice.
	 */
	public void onFolderSelected(String dirPath) {
		// Makes sure the grid has an adapter before items are added below.
		if (checksList.getAdapter() == null) {
			checksListAdapter = checksList.createAdapter();
		}
		
		if (dirPath != null) {
			File dir = new File(dirPath);
			// A picked file such as /pics/a.png is replaced by its folder /pics, so the folder's
			// contents are listed.
			if (dir.isFile()) {
				dir = dir.getParentFile();
				dirPath = dir.getAbsolutePath();
			}
			// File.list returns null for a path that is not a readable directory, and then no
			// items are added.
			String[] fileNames = dir != null ? dir.list() : null;
			if (fileNames != null) {
				for (String fileName : fileNames) {
					File file = new File(dirPath + "/" + fileName);
					
					// Keeps only regular, non-hidden files whose extension passes isImageFilePath.
					if (file.isFile() && !file.isHidden() && isImageFilePath(fileName)) {
						// The third argument is false only for a file named collage.png, the same
						// name used for the default destination below.
						checksList.add(new ChecksList.Item(fileName, file.getAbsolutePath(), !fileName.equals("collage.png")));
					}
				}
			}
		}
		
		updateSelectionInfo();
		
		// For example, a folder /pics gives the destination /pics/collage.png.
		dstPath = dirPath + "/collage.png";
		tvDstPath.setText(dstPath);
		
		final Size screenSize = AH.getDeviceSize(activity);
		// On screens under 720 dp tall the options panel is closed, so the newly filled grid is
		// visible.
		if (AH.dpFromPx(activity, screenSize.height) < 720) {
			chkMore.setChecked(false);
			toggleMoreOptions(false);
		}
	}

	/**
	 * Uses the exact path picked; a later onFolderSelected replaces it with that folder's
	 * collage.png.
	 */
	public void onDstSelected(String filePath) {
		dstPath = filePath;
		tvDstPath.setText(dstPath);
	}
	
	/**
	 * The extension check ignores case, so "Photo.PNG" matches; Locale.US keeps lowercasing
	 * independent of the device locale.
	 */
	boolean isImageFilePath(String path) {
		String p = path.toLowerCase(Locale.US);
		return  p.endsWith(".png") || p.endsWith(".jpg") ||
				p.endsWith(".bmp") || 
				p.endsWith(".gif") ||
				p.endsWith(".tif") || p.endsWith(".dds");
	}
}
