/*
 * Lets menus read a tool's color or push a new one to it.
 */
package com.zalvotec.BitmapEditor.tool;

public interface IColoredTool {

	public int getColor();
	public void setColor(int newColor);
}
