/*
 * Opens the image search screen and, when it returns an image, inserts it either as a new document
 * tab or as a new image layer in the current tab. The tool does all its work in onPrepare, which
 * always returns false. Tools built through the Info use the private constructor and so leave
 * insertInNewDoc false; the public constructor chooses the target.
 */
package com.solvelin.TextureEditor.tools;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.MediaHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SearchTool extends Tool<Layer, Tool.Info<Layer>> {

	public static final long serialVersionUID = 897525941186941728L;

	/**
	 * Picks the target for the search result: true opens a new tab, and false adds an image layer
	 * to the current tab.
	 */
	private boolean insertInNewDoc;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.t_Search, R.drawable.ic_search_black_24dp, "$labelOpt_Search",
				"main menu") {

			private static final long serialVersionUID = 2439593186867259563L;

			@NonNull
			@Override
			public SearchTool createTool(@Nullable Layer layer) {
				return new SearchTool();
			}
		};
	}

	// -----------

	public SearchTool(boolean insertInNewDoc) {
		this();
		this.insertInNewDoc = insertInNewDoc;
	}

	private SearchTool() {
		super(getNewInfo());
	}

	@Override
	public boolean onPrepare() {
		run(insertInNewDoc);
		return false;
	}

	// -------

	public void run(final boolean insertInNewDoc) {
		TEEditorActivity editor = TEApplication.getEditor();
		// The callback is a serializable request callback. As an anonymous class it captures
		// insertInNewDoc and the enclosing SearchTool, whose getTab() is called only when the
		// result arrives.
		MediaHelper.showImageSearchActivity(editor, editor.getSearchClass(), new StaticRequestCallback() {

			public static final long serialVersionUID = -8480948919784953996L;

			@Override
			public void onSuccess(@NonNull BaseActivity activity, @Nullable Intent data) {
				// A null result Intent inserts nothing.
				if(data == null) return;
				ImageShare share = new ImageShare(TEApplication.getEditor(), data);

				if(insertInNewDoc) {
					EditorHelper.addTab(share);
				} else {
					EditorHelper.addNewImageLayerAndRefreshAsync(getTab(), share);
				}
			}

			// Captured fields are written and read with default serialization
			private void writeObject(ObjectOutputStream out) throws IOException { out.defaultWriteObject(); }
			private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { in.defaultReadObject(); }
		});
	}
}
