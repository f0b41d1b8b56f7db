package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for editor commands. It holds the document, the target layer ids and the raw params
 * that are handed back to execute() on every invoke.
 */
public abstract class AbstractCommand
{
	public String name = "";
	
	public int id;
	
	public BELayer.RenderType previewRefreshType;

	
	public BEDocument doc;
	
	// leave targetLayerIds null for global commands
	public List<Integer> targetLayerIds;

	public Object[] params;
	
	private boolean canLock = true;
	
	
	public AbstractCommand(BEDocument doc, String name, List<Integer> targetLayerIds, Object[] params)
	{
		init(doc, name, targetLayerIds, params);
	}
	// create command targeting the currently selected layers
	public AbstractCommand(BEDocument doc, String name, Object[] params)
	{
		// Reads doc.layersHistory before init() runs its null check, so a null doc here fails with
		// NullPointerException instead of IllegalArgumentException.
		init(doc, name, doc.layersHistory.getSelectedLayerIds(), params);
	}
	
	protected void init(BEDocument doc, String name, List<Integer> targetLayerIds, Object[] params)
	{
		if (doc == null) throw new IllegalArgumentException("doc is null");
		
		this.doc = doc;
		// The list is kept by reference, so recycle() clears the caller's list too.
		this.targetLayerIds = targetLayerIds;
		this.params = params;
		this.name = name;

		// A null name throws here.
		if (name.equals("move")) canLock = false;	// the move command is not wrapped in the long-progress lock
	}
	
	/** Checks if command should apply to all layers.
	 * 
	 * @return true if no target layers are set
	 */
	public boolean applyGlobally()
	{
		return targetLayerIds == null;
	}

	
	/** Returns the target layers, or all layers for global commands
	 * 
	 * @return a new list of layers
	 */
	public ArrayList<BELayer> getTargetLayers()
	{
		// A fresh list on every call, so callers may add or remove entries without touching the
		// document's layers.
		return targetLayerIds == null
				? new ArrayList<BELayer>(doc.getLayers())
				: new ArrayList<BELayer>(doc.getLayersByPos(targetLayerIds))
				;
	}
	
	public void invokePreviewOnly() throws IOException
	{
		invoke(true);
	}
	
	public void invoke() throws IOException
	{
		invoke(false);
	}
	
	/**
	 * The long-progress lock wraps only the final, non-preview run.
	 */
	public void invoke(boolean preview) throws IOException
	{
		if (!preview && canLock) doc.onStartLongProgress();
		try
		{
			execute(preview, params);
		}
		finally
		{
			if (!preview && canLock) doc.onEndLongProgress();
		}
	}
	
	public abstract void execute(boolean preview, Object... params) throws IOException;
	

	
	@Override
	public String toString()
	{
		return String.format("{Command name=%s}", name);
	}

	/** release resources
	 * 
	 */
	public void recycle()
	{
		if (targetLayerIds != null)
		{
			targetLayerIds.clear();
			targetLayerIds = null;
		}
		doc = null;
		params = null;
	}
	
	
}
