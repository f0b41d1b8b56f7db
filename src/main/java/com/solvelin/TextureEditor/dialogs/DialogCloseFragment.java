/*
 * Builds the close prompt for the current tab. Close removes the tab at once. Save opens the save
 * dialog and removes the tab only after the save succeeds. Cancel just dismisses the prompt. The
 * tab is looked up when a button is pressed, and nothing happens when no tab is selected.
 */
package com.solvelin.TextureEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.appsupport.runnables.CompletionListener;

/**
 * Asks what to do with the unsaved changes of the selected tab before closing it: save (then
 * close), close without saving, or cancel.
 */
public class DialogCloseFragment extends DialogFragment {

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_close_doc_title)
				.setMessage(R.string.dialog_close_doc_message)
				.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TEEditorActivity editor = TEApplication.getEditor();
						TEApplicationTab tab = editor.getSelectedTab();
						// No selected tab means there is nothing to close.
						if (tab != null)
							editor.removeTab(tab);
					}
				})
				.setNeutralButton(R.string.Save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Captured at click time, so the tab closed after saving is the one that
						// was saved, even if the selection changes meanwhile.
						final TEApplicationTab tab = TEApplication.getEditor().getSelectedTab();
						if (tab != null)
							WidgetHelper.showSaveDialog(tab, new CompletionListener() {
								@Override
								protected void onSuccess() {
									// The removal is posted through runOnUiThreadHandled, so the
									// tab views are changed on the UI thread whatever thread
									// reports success.
									TEApplication.getEditor().runOnUiThreadHandled(new Runnable() {
										public void run() {
											TEApplication.getEditor().removeTab(tab);
										}
									});
								}
							});
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.create();
	}
}
