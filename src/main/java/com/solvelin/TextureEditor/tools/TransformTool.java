/*
 * Edits one Changes record of scale, rotation and translation about the target's center, and
 * previews it by putting TransformLayer wrappers in place of the target, or of every layer when
 * there is none, in the document's draw override list. The corner handle, the bottom-bar options
 * and drags all write into that same record and then call refresh. Refresh pushes the values back
 * into the options and moves the handle. Changes and the target bounds are captured only on the
 * first onCreate, so a rebuilt interface keeps the edit in progress.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.TransformCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.tools.abstracts.RasterizedLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.tengine.drawables.TDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Scales, rotates, flips and moves the target layer (none: the whole canvas, which then grows to
 * the result) around its center. A corner handle scales or rotates, dragging moves. Apply runs a
 * TransformCommand with the changes.
 */
public class TransformTool extends RasterizedLayerTool {

	private static final long serialVersionUID = -1406218442707493358L;

	/** What the handle and the options change; ALL: the handle rotates and scales evenly */
	public enum Mode {SCALE, ROTATE, ALL, FLIP}

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Transform, R.drawable.transform_rotate_and_scale_black_32dp, "Transform", "layer menu") {
			private static final long serialVersionUID = 4580019341254935813L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new TransformTool(layer);
			}
		};
	}

	@NonNull
	private final Mode mode;
	/**
	 * Serialized with the tool, unlike the option views, so the lock survives recreation; the
	 * sliders and the corner handle both read it.
	 */
	private boolean keepAspectRatio;
	/**
	 * Null until the first onCreate; the preview, the handle and the options all use this same
	 * object.
	 */
	@Nullable
	private TransformCommand.Changes changes;
	/** Target bounds (canvas coordinates) */
	private int left, top, right, bottom;
	/**
	 * Stays null when the bar lacks that option (scaleOpt in ROTATE and FLIP, rotationOpt in SCALE
	 * and FLIP), which is why onRefresh checks it.
	 */
	private transient PercentXYOpt scaleOpt;
	private transient DegreesOpt rotationOpt;

	public TransformTool(@Nullable Layer layer) {
		this(layer, false);
	}

	public TransformTool(@Nullable Layer layer, boolean keepAspectRatio) {
		this(getNewInfo(), layer, Mode.ALL, keepAspectRatio);
	}

	protected TransformTool(@NonNull Info<Layer> info, @Nullable Layer layer, @NonNull Mode mode, boolean keepAspectRatio) {
		super(info, layer);
		this.mode = mode;
		this.keepAspectRatio = keepAspectRatio;
	}

	@NonNull
	public TransformCommand.Changes getChanges() {
		return changes;
	}

	@Override
	public void onCreate(@NonNull CreateReason reason) {
		// On INTERFACE_RECREATION changes already exists, so the pivot does not move. Example:
		// bounds (10,20)-(110,70) give the center (60,45), about which all scaling and rotation
		// happen.
		if (changes == null) {
			Rect b = _getTargetBounds();
			left = b.left;
			top = b.top;
			right = b.right;
			bottom = b.bottom;
			changes = new TransformCommand.Changes(b.exactCenterX(), b.exactCenterY());
		}
		// Must follow the block above, because the base onCreate builds the bottom menu and
		// onCreateBottomMenu reads changes.
		super.onCreate(reason);
		_showPreview();
		// Handles are not transient, so after recreation the old corner handle may still be
		// listed; clearing first keeps exactly one.
		_removeAllHandles();
		if (mode != Mode.FLIP)
			addHandle(new CornerHandle());
		// options show the changes made after onCreate too (RotateTool's quarter turn)
		if (bottomToolbar != null)
			bottomToolbar.setOnViewCreatedListener(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
	}

	@Override
	public void onDestroy(@NonNull DestroyReason reason) {
		getDocument().setDrawOverrideLayers(null);
		super.onDestroy(reason);
		requestRender();
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// Each button negates one scale sign, so pressing it twice returns to the start (1 to -1
		// to 1).
		if (mode == Mode.FLIP)
			return mb
					.add(new ButtonOpt(R.string.Flip_horizontally, R.drawable.ic_flip_black_24dp, new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							changes.scaleX = -changes.scaleX;
							refresh();
							return true;
						}
					}))
					.add(new ButtonOpt(R.string.Flip_vertically, R.drawable.ic_flip_vert_black_24dp, new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							changes.scaleY = -changes.scaleY;
							refresh();
							return true;
						}
					}));
		// The slider range is 0.01 to 10 per axis; the corner handle is not bound by it.
		if (mode != Mode.ROTATE)
			mb.add(scaleOpt = new PercentXYOpt(getString(R.string.Scale), R.drawable.ic_photo_size_select_large_black_24dp,
					changes.scaleX, .01f, 10, changes.scaleY, .01f, 10, new PercentXYOpt.OnChange() {
				@Override
				public void onChange(float x, float y, @NonNull PercentXYOpt.ChangeSource src) {
					// With the lock on, the slider the user moved sets both axes: moving x to 2
					// while y is 1 sets both to 2; any source other than USER_X_CHANGE takes y.
					if (keepAspectRatio)
						x = y = src == PercentXYOpt.ChangeSource.USER_X_CHANGE ? x : y;
					changes.scaleX = x;
					changes.scaleY = y;
					refresh();
				}
			}));
		if (mode != Mode.SCALE)
			mb.add(rotationOpt = new DegreesOpt(getString(R.string.t_Rotation), R.drawable.ic_rotate_left_black_24dp, changes.rotationDeg,
					new DegreesOpt.OnChangedDegreesListener() {
				@Override
				public void onChanged(float degrees, float radians) {
					changes.rotationDeg = degrees;
					refresh();
				}
			}));
		return mb;
	}

	@Nullable
	@Override
	protected MoreSubMenu _createMoreSubMenu() {
		MoreSubMenu more = super._createMoreSubMenu();
		if (mode == Mode.SCALE || mode == Mode.ALL)
			more.add(0, new CheckOpt(getString(R.string.t_Keep_aspect_ratio), R.drawable.ic_aspect_ratio_black_24dp, keepAspectRatio,
					new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					keepAspectRatio = item.isChecked();
					return true;
				}
			}));
		return more;
	}

	@Override
	public void onRefresh(@Nullable ToolHandle responsible) {
		// Rotation is shown in [0, 360) while the stored value keeps its sign and turns: -90 shows
		// as (-90 + 360) % 360 = 270, and 450 as (90 + 360) % 360 = 90.
		if (scaleOpt != null)
			scaleOpt.setValue(changes.scaleX, changes.scaleY);
		if (rotationOpt != null)
			rotationOpt.setValue(((changes.rotationDeg % 360) + 360) % 360);
		super.onRefresh(responsible);
	}

	/** Dragging moves the result */
	@Override
	public void onDrag(float dx, float dy) {
		Document doc = getDocument();
		// Replaces the base panning: screen deltas are divided by the view zoom to give canvas
		// units, so a 20 px drag at zoom 2 moves the result by 10.
		changes.translate(dx / doc.getViewZoomX(), dy / doc.getViewZoomY());
		refresh();
	}

	@Override
	public void onConclusion(boolean accept) {
		Document doc = getDocument();
		doc.setDrawOverrideLayers(null);
		// An unchanged record executes no command, but the override is still cleared above.
		if (accept && !changes.isIdentity()) {
			// the command works on the selection: the target, or the whole canvas
			if (doc.getSelectedLayer() != targetLayer)
				doc.setSelectedLayer(targetLayer);
			// The command gets a copy, not the record that the handle and options keep writing.
			executeUsync(new TransformCommand(changes.copy()));
		}
		requestRender();
	}

	/** Draws the targets through the changes: textures as they are, other layers rasterized */
	private void _showPreview() {
		final Document doc = getDocument();
		final TransformCommand.Changes ch = changes;
		doc.runInWorkerAsync(new Runnable() {
			@Override
			public void run() {
				// Copies the document's list, so only entries in this copy are swapped.
				List<TDrawable> list = new ArrayList<TDrawable>(doc.getLayers());
				for (int i = 0; i < list.size(); i++) {
					Layer l = (Layer) list.get(i);
					// With no target, every layer is wrapped with the same record, so the whole
					// canvas moves as one.
					if (targetLayer == null || l == targetLayer)
						list.set(i, new TransformCommand.TransformLayer(l instanceof TextureLayer ? (TextureLayer) l : l.rasterize(), ch));
				}
				// The list is built only here; refresh never rebuilds it and only re-renders with
				// the live record ch.
				drawOverrideLayers = list;
				doc.setDrawOverrideLayers(list);
				doc.requestRender();
			}
		});
	}

	/** At the transformed bottom-right corner of the target */
	private class CornerHandle extends ToolHandle {
		private static final long serialVersionUID = 3392962716315931893L;

		@Override
		public void onUpdateConstraints(float x, float y) {
			TransformCommand.Changes c = changes;
			float hw = (right - left) / 2f, hh = (bottom - top) / 2f;
			// the handle relative to the center, and where the corner is now
			float dx = x - (left + right) / 2f - c.translateX_c, dy = y - (top + bottom) / 2f - c.translateY_c;
			// cx, cy is the scaled corner offset before rotation; dx, dy is the finger offset from
			// the moved center.
			float cx = c.scaleX * hw, cy = c.scaleY * hh;
			if (mode == Mode.SCALE) {
				// The finger offset is rotated back into the layer's own axes, then divided by the
				// half size. With rotation 0, half size 50 x 25 and the finger at center + (100,
				// 25), scaleX becomes 2 and scaleY 1. A zero half size leaves that scale at 1.
				double a = Math.toRadians(c.rotationDeg);
				float ux = (float) (dx * Math.cos(a) + dy * Math.sin(a)), uy = (float) (-dx * Math.sin(a) + dy * Math.cos(a));
				c.scaleX = hw != 0 ? ux / hw : 1;
				c.scaleY = hh != 0 ? uy / hh : 1;
				// The lock averages the two: (2 + 1) / 2 = 1.5.
				if (keepAspectRatio)
					c.scaleX = c.scaleY = (c.scaleX + c.scaleY) / 2;
			} else {
				// The rotation is absolute: the finger's angle minus the scaled corner's angle.
				// Example: with half size 50 x 50 at scale 1 the corner is at 45 degrees; a finger
				// at (0, 70.7) is at 90, so the rotation becomes 45.
				c.rotationDeg = (float) Math.toDegrees(Math.atan2(dy, dx) - Math.atan2(cy, cx));
				float d0 = (float) Math.hypot(cx, cy);
				// ALL passes scale the ratio of the finger's distance to the corner's current
				// distance, e.g. 141.4 / 70.7 = 2; a d0 of 0 skips the call.
				if (mode == Mode.ALL && d0 > 0)
					c.scale((float) Math.hypot(dx, dy) / d0);
			}
		}

		@Override
		public void onApplyConstraints() {
			// Snaps the handle to the transformed corner, which can differ from the finger, e.g.
			// after the lock averages the scales.
			PointF p = changes.getTransformedPoint(right, bottom);
			_setXY(p);
		}
	}
}
