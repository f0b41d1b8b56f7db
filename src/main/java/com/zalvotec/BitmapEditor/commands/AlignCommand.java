/*
 * Moves each currently selected layer so it lines up with the document canvas on the horizontal
 * axis, the vertical axis or both. It records in lastExecutionResults whether any coordinate
 * actually changed. The two alignments come from the first two constructor parameters, a null
 * alignment leaves that axis untouched, and the preview flag makes no difference.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

public class AlignCommand
extends AbstractCommand
{
	public static final String NAME = "align";
	
	protected Horizontal pHorizontalAlign;
	protected Vertical pVerticalAlign;
	
	/**
	 * Replaced by a fresh object at the start of each execute, so it only reports on the latest
	 * run.
	 */
	public ExecutionResults lastExecutionResults;
	
	public AlignCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
		
		pHorizontalAlign = (Horizontal) params[0];
		pVerticalAlign = (Vertical) params[1];
	}
	
	
	
	@Override
	public void execute(boolean preview, Object... params)
	{
		lastExecutionResults = new ExecutionResults();
		
		for (BELayer l : getTargetLayers())
		{
			if (pHorizontalAlign != null)
			{
				switch (pHorizontalAlign)
				{
					case LEFT:
					case CENTER:
					case RIGHT:
					case OUT:
						int newX;
						
						// CENTER uses integer division: a 201 wide canvas and a 100 wide layer
						// give x = 50.
						if (pHorizontalAlign == Horizontal.LEFT) newX = 0;
						else if (pHorizontalAlign == Horizontal.CENTER) newX = (doc.getWidth() - l.getWidth()) / 2;
						else if (pHorizontalAlign == Horizontal.RIGHT) newX = doc.getWidth() - l.getWidth();
						else
						{
							// OUT puts one layer edge on the canvas midline. On a 200 wide canvas,
							// a layer at x = 150 with width 40 has its centre at 170, which is
							// past 100, so newX = 100 - 40 = 60; a layer centred left of the
							// midline gets newX = 100.
							newX = doc.getWidth() / 2;
							if ((l.getX() + (l.getWidth() / 2)) > (doc.getWidth() / 2)) newX -= l.getWidth();	// align position either to left or right
						}
	
						if (l.getX() != newX)
						{
							l.setX(newX);
							lastExecutionResults.moved = true;
						}
					break;
				}
			}
			if (pVerticalAlign != null)
			{
				switch (pVerticalAlign)
				{
					case TOP:
					case CENTER:
					case BOTTOM:
					case OUT:
						int newY;
						if (pVerticalAlign == Vertical.TOP) newY = 0;
						else if (pVerticalAlign == Vertical.CENTER) newY = (doc.getHeight() - l.getHeight()) / 2;
						else if (pVerticalAlign == Vertical.BOTTOM) newY = doc.getHeight() - l.getHeight( );
						else
						{
							newY = doc.getHeight() / 2;
							if ((l.getY() + (l.getHeight() / 2)) > (doc.getHeight() / 2)) newY -= l.getHeight();				// align position either to top or bottom
						}
						
						if (l.getY() != newY)
						{
							l.setY(newY);
							lastExecutionResults.moved = true;
						}
					break;
				}
			}
		}
	}
	


	
	public static enum Horizontal { LEFT, CENTER, RIGHT, OUT }
	
	public static enum Vertical { TOP, CENTER, BOTTOM, OUT }
	
	
	
	public static class ExecutionResults
	{
		public boolean moved;
	}
}
