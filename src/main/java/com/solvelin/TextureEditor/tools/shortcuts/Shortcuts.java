/*
 * Defines the fixed pages of the shortcuts bar as static arrays built once, when the class loads.
 * TOOLS_GROUP holds the Add and Transform tool groups, each listing its tools in display order,
 * with a title, icon and analytics label. FILTERS_GROUPS holds one group per filter category,
 * whose title and icon come from FiltersTool.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.tools.CropTool;
import com.solvelin.TextureEditor.tools.DrawTool;
import com.solvelin.TextureEditor.tools.EraseAreaTool;
import com.solvelin.TextureEditor.tools.EraserTool;
import com.solvelin.TextureEditor.tools.FillTool;
import com.solvelin.TextureEditor.tools.FlipTool;
import com.solvelin.TextureEditor.tools.FramesTool;
import com.solvelin.TextureEditor.tools.PasteTool;
import com.solvelin.TextureEditor.tools.ResizeTool;
import com.solvelin.TextureEditor.tools.RotateTool;
import com.solvelin.TextureEditor.tools.SearchTool;
import com.solvelin.TextureEditor.tools.ShapeTool;
import com.solvelin.TextureEditor.tools.StickersTool;
import com.solvelin.TextureEditor.tools.TextTool;

/**
 * The groups of the shortcuts bar: two tool groups, then the filter tools by category ("0".."7").
 */
public class Shortcuts {

	/**
	 * Each tool's getNewInfo is called once here, so these info objects are shared by every page
	 * built from this array.
	 */
	public static final ShortcutGroup[] TOOLS_GROUP = {
			new ShortcutGroup(R.string.Add, R.drawable.ic_photo_add_black_24dp, "Add",
					TextTool.getNewInfo(), ShapeTool.getNewInfo(), StickersTool.getNewInfo(), FramesTool.getNewInfo(),
					DrawTool.getNewInfo(), PasteTool.getNewInfo(), SearchTool.getNewInfo()),
			new ShortcutGroup(R.string.Transform, R.drawable.ic_crop_black_24dp, "Transform",
					CropTool.getNewInfo(), ResizeTool.getNewInfo(), RotateTool.getNewInfo(), FlipTool.getNewInfo(),
					FillTool.getNewInfo(), EraserTool.getNewInfo(), EraseAreaTool.getNewInfo())
	};

	/**
	 * The numbers 0 to 7 must be valid indices into FiltersTool's category arrays; the strings
	 * serve only as analytics labels.
	 */
	public static final ShortcutGroup[] FILTERS_GROUPS = {
			new ShortcutGroup(0, "Colors"), new ShortcutGroup(1, "Light"), new ShortcutGroup(2, "Focus"),
			new ShortcutGroup(3, "Drawing"), new ShortcutGroup(4, "Material"), new ShortcutGroup(5, "Deform"),
			new ShortcutGroup(6, "Alpha"), new ShortcutGroup(7, "Other")
	};
}
