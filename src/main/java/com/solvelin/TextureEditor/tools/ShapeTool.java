/*
 * Edits a ShapeLayer as a rectangle, oval or line through on-canvas handles, whole-shape dragging
 * and a bottom menu. The four ints rectL, rectT, rectR and rectB are the shared state: handles,
 * dragging and the size sliders write them, and onRefresh turns them into the layer's location,
 * size and line slope, adds the stroke margin, and syncs the menu. onCreate fills the rect from
 * the layer before the handles are built, and choosing another shape rebuilds the handles. The
 * edges may be stored reversed, with left greater than right, which is how a line keeps its
 * direction.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.EditCustomLayerTool;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.tengine.renderer.TRenderer;

import static java.lang.Float.NaN;
import static java.lang.Float.isNaN;
import static java.lang.Math.abs;
import static java.lang.Math.min;
import static java.lang.Math.round;

public class ShapeTool extends EditCustomLayerTool<ShapeLayer, ShapeLayer.State> {

	private static final long serialVersionUID = -6672626443038540950L;


	/**
	 * Builds a fresh Info on every call, and the constructor calls it too, so each tool gets its
	 * own Info object.
	 */
	public static final Info<ShapeLayer> getNewInfo() {
		return new Info<ShapeLayer>(R.string.t_Shapes, R.drawable.ic_shapes_black_32dp, "Shapes", "main menu") {
			private static final long serialVersionUID = -5160961543080628621L;


			@Override
			public boolean validate(@NonNull Document document) {
				// A selected layer that is not a ShapeLayer is deselected rather than rejected, so
				// validation always succeeds.
				Layer selectedLayer = document.getSelectedLayer();
				if (selectedLayer != null && !(selectedLayer instanceof ShapeLayer))
					document.setSelectedLayer(null);
				return true;
			}

			@NonNull
			@Override
			public ShapeTool createTool(@Nullable ShapeLayer targetLayer) {
				return new ShapeTool(targetLayer);
			}
		};
	}


	/**
	 * Transient menu fields are not serialized; onCreateBottomMenu sets them, and onRefresh
	 * dereferences them, so the menu must be built before onRefresh runs.
	 */
	private transient PixelsOpt cornerRoundnessMnu;
	private transient ColorMenu fillColorMnu;
	private transient PixelsOpt widthMnu, heightMnu;
	private transient SubMenu sweepMnu;
	private transient DegreesOpt startAngleMnu, sweepAngleMnu;


	ShapeTool(@Nullable ShapeLayer existingLayer) {
		super(getNewInfo(), existingLayer);
	}


	@Override
	public void onCreate(@NonNull CreateReason reason) {
		super.onCreate(reason);
		// Undoes the stroke margin that onRefresh adds: stroke 5 gives sh = ceil(2.5) = 3, so a
		// layer at x 7 and width 46 yields rectL 10 and rectR 50.
		int sh = (int)Math.ceil(layer.getStrokeSize() / 2f);
		rectL = layer.getX() + sh;
		rectT = layer.getY() + sh;
		rectR = layer.getX() + layer.getWidth() - sh;
		rectB = layer.getY() + layer.getHeight() - sh;
		// A line of positive slope gets its rect flipped on x, so onRefresh keeps the slope.
		if (layer.getShape() == ShapeLayer.Shape.LINE && layer.getState().slopePositive) {
			int l = rectL;
			rectL = rectR;
			rectR = l;
		}
		// Handles are built before refresh so that they exist when the rect is applied.
		_recreateHandles();
		refresh();
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mnu) {
		TEApplication.getEditor();
		menuBuilder = mnu;
		menuBuilder.add(new AbstractSpinnerMenu<ShapeLayer.Shape>(getString(R.string.t_Shape), layer.getShape())
				.add(getString(R.string.t_Rectangle), ShapeLayer.Shape.RECTANGLE, R.drawable.ic_crop_16_9_black_24dp)
				.add(getString(R.string.t_Oval), ShapeLayer.Shape.ELLIPSE, R.drawable.ic_data_usage_black_24dp)
				.add(getString(R.string.t_Line), ShapeLayer.Shape.LINE, R.drawable.ic_line_black_24dp)
				.setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<ShapeLayer.Shape>() {
					@Override
					public void onItemSelected(int itemIndex, @NonNull ShapeLayer.Shape extra) {
						// Reselecting the current shape does nothing, so its handles are not
						// rebuilt needlessly.
						if(extra != layer.getShape()) {
							layer.setShape(extra);
							_recreateHandles();
							refresh();
						}
					}
				})
		);
		menuBuilder.add(fillColorMnu = new ColorOpt(getString(R.string.t_Fill_color), R.drawable.ic_format_color_fill_black_24dp,
				layer.getFillColor(), new ColorMenu.OnColorChangedListener() {
			@Override
			public void onChanged(int color, boolean liveEdit) {
				layer.setFillColor(color);
				// Fill color does not change bounds, so a render is enough and no refresh is
				// needed.
				requestRender();
			}
		}));
		menuBuilder.add(new SubMenu(getString(R.string.t_Margin), R.drawable.ic_corner_black_24dp)
				.add(cornerRoundnessMnu = new PixelsOpt(getString(R.string.t_Round_corner), R.drawable.ic_corner_black_24dp,
						layer.getRectangleRoundnessSize(), 0, 300f, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						layer.setRectangleRoundnessSize(value);
						requestRender();
					}
				}))
				.add(new ColorOpt(getString(R.string.t_Stroke_color), R.drawable.ic_border_color_black_24dp,
						layer.getStrokeColor(), new ColorMenu.OnColorChangedListener() {
					@Override
					public void onChanged(int color, boolean liveEdit) {
						layer.setStrokeColor(color);
						requestRender();
					}
				}))
				.add(new PixelsOpt(getString(R.string.t_Stroke_width), R.drawable.ic_view_array_black_24dp,
						layer.getStrokeSize(), 0, 300f, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						layer.setStrokeSize(value);
						// Stroke width changes the margin around the rect, so the layer bounds
						// must be recomputed through refresh, not just rendered.
						refresh();
					}
				}))
		);
		menuBuilder.add(sweepMnu = new SubMenu(R.string.t_Sweep, R.drawable.ic_data_usage_black_24dp)
				.add(sweepAngleMnu = new DegreesOpt(getString(R.string.t_Sweep_angle), R.drawable.ic_rotate_left_black_24dp,
						layer.getEllipseSweepAngle(),
						new DegreesOpt.OnChangedDegreesListener() {
							@Override
							public void onChanged(float degrees, float radians) {
								layer.setEllipseSweepAngleDeg(degrees);
								requestRender();
							}
						}))
				.add(startAngleMnu = new DegreesOpt(getString(R.string.t_Start_angle), R.drawable.ic_replay_black_24dp,
						layer.getEllipseStartAngle(),
						new DegreesOpt.OnChangedDegreesListener() {
							@Override
							public void onChanged(float degrees, float radians) {
								layer.setEllipseStartAngleDeg(degrees);
								requestRender();
							}
						}))
		);
		menuBuilder.add(new SeekbarsSubMenu("Size", R.drawable.ic_photo_size_select_large_black_24dp)
				.add(widthMnu = new PixelsOpt(getString(R.string.t_Width), R.drawable.ic_swap_horiz_black_24dp,
						layer.getWidth(), 1, getDocument().getCanvasWidth() * 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						// Width is applied by moving rectR from rectL, e.g. value 40.6 gives rectR
						// = rectL + 41; this always leaves rectR to the right of rectL.
						rectR = rectL + round(value);
						refresh();
					}
				}))
				.add(heightMnu = new PixelsOpt(getString(R.string.t_Height), R.drawable.ic_swap_vert_black_24dp,
						layer.getHeight(), 1, getDocument().getCanvasHeight() * 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						rectB = rectT + round(value);
						refresh();
					}
				}))
		);

		return menuBuilder;
	}

	@Override
	public void onRefresh(@Nullable ToolHandle responsibleHandle) {
		ShapeLayer.Shape shape = layer.getShape();

		// Layer bounds grow by half the stroke on each side
		int sh = (int)Math.ceil(layer.getStrokeSize() *.5f);
		// Example with stroke 5, so sh = 3, and rectL 50, rectR 10: the location x is 10 - 3 = 7
		// and the width is 40 + 6 = 46.
		layer.setLocation(min(rectL, rectR) - sh, min(rectT, rectB) - sh);
		layer.setSize(abs(rectR - rectL) + sh + sh, abs(rectB - rectT) + sh + sh);

		// The slope flag is true when exactly one axis is reversed, e.g. from (50,10) to (10,40)
		// only x is reversed, so it is true.
		if(shape == ShapeLayer.Shape.LINE)
			layer.setLineSlopePositive((rectL > rectR) ^ (rectT > rectB));

		// Rounding shows only for rectangles, fill is hidden for lines, and the sweep controls
		// show only for ellipses.
		cornerRoundnessMnu.setVisible(shape == ShapeLayer.Shape.RECTANGLE);
		fillColorMnu.setVisible(shape != ShapeLayer.Shape.LINE);
		sweepMnu.setVisible(shape == ShapeLayer.Shape.ELLIPSE);
		startAngleMnu.setVisible(shape == ShapeLayer.Shape.ELLIPSE);
		sweepAngleMnu.setVisible(shape == ShapeLayer.Shape.ELLIPSE);

		// Called after all visibility toggles so the menu updates once.
		menuBuilder.updateAfterItemsToggledVisibility();

		// Sliders show the unsigned size, so a reversed rect still reads as positive.
		widthMnu.setValue(abs(rectR - rectL));
		heightMnu.setValue(abs(rectB - rectT));

		super.onRefresh(responsibleHandle);
	}

	/**
	 * NaN in dragRectL means no drag is in progress; dragRectT is meaningful only while dragRectL
	 * holds a number.
	 */
	private float dragRectL = NaN, dragRectT;

	@Override
	public void onDrag(float dx, float dy) {
		TRenderer renderer = getDocument();

		// The first move of a drag seeds the float position from the current integer rect.
		if(isNaN(dragRectL)) {
			dragRectL = rectL;
			dragRectT = rectT;
		}
		// Moves add up in floats so that small steps are not lost: three moves of 0.4 canvas px
		// sum to 1.2 and shift the rect by 1, where rounding each step would shift it by 0.
		dragRectL += renderer.getCanvasSizeX(dx);
		dragRectT += renderer.getCanvasSizeY(dy);

		// Signed width and height are kept so that a reversed rect, such as a line's direction,
		// survives the move.
		int w = rectR - rectL;
		int h = rectB - rectT;
		rectL = round(dragRectL);
		rectT = round(dragRectT);
		rectR = rectL + w;
		rectB = rectT + h;

		refresh();
	}

	@Override
	public void onDragEnd() {
		// Resetting to NaN makes the next drag reseed from the rect.
		dragRectL = NaN;
		dragRectT = NaN;
	}

	@NonNull
	@Override
	public CharSequence getTitle() {
		// Without an original state the fixed Shapes title is used; otherwise the base class
		// title.
		if(editLayerOriginalState == null)
			return getString(R.string.t_Shapes);
		return super.getTitle();
	}

	@NonNull
	@Override
	protected ShapeLayer _createNewLayer() {
		// A new layer starts as a rectangle at 0,0; the shape menu can change it later.
		return new ShapeLayer(0, 0, ShapeLayer.Shape.RECTANGLE);
	}


	// shape bounds in canvas coordinates, without the stroke margin
	private int rectL, rectT, rectR, rectB;

    /**
     * Old handles are removed first so that handles from a previous shape do not stay behind.
     */
    private void _recreateHandles() {
        _removeAllHandles();
        switch(layer.getShape()) {
            case RECTANGLE: _addRectangleHandles(); break;
            case ELLIPSE: _addEllipseHandles(); break;
	        case LINE: _addLineHandles(); break;
        }
    }

    /**
     * Eight handles: four corners that set two edges each, and four edge midpoints that set one
     * edge and stay centered on the other axis.
     */
    private void _addRectangleHandles() {
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -9102017713924433026L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                // Positions are rounded to whole canvas pixels, because the rect is stored as
                // ints.
                rectL = Math.round(x);
                rectT = Math.round(y);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, rectT);
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 2410942837563945479L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                rectL = Math.round(x);
                rectB = Math.round(y);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, rectB);
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 4014989002564047759L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                rectR = Math.round(x);
                rectT = Math.round(y);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, rectT);
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -6036677994528742453L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                rectR = Math.round(x);
                rectB = Math.round(y);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, rectB);
            }
        });
        // Only the top edge moves; x stays at the rect's center so the handle follows the middle
        // of the edge.
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -4757800222041096662L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                rectT = Math.round(y);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectT);
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -1393894738269657632L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                rectB = Math.round(y);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectB);
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 6469034692315425026L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                rectL = Math.round(x);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, _centerY());
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -6842309850210228932L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                rectR = Math.round(x);
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, _centerY());
            }
        });
    }

    /**
     * Four handles that each move two opposite edges by the same amount, so the ellipse resizes
     * about a fixed center.
     */
    private void _addEllipseHandles() {
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 4651337874889562649L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                // Example: rectT 10, rectB 50, handle moved to y 20 gives dT = 10, so rectT
                // becomes 20 and rectB 40, and the center stays at 30.
                int dT = Math.round(y) - rectT;
                rectB -= dT;
                rectT += dT;
            }

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectT);
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -1393894738269657632L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                int dB = Math.round(y) - rectB;
                rectT -= dB;
                rectB += dB;
            }

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectB);
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 2765466366876804373L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                int dL = Math.round(x) - rectL;
                rectR -= dL;
                rectL += dL;
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, _centerY());
            }
        });
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -4757800222041096662L;


            @Override
            public void onUpdateConstraints(float x, float y) {
                int dR = Math.round(x) - rectR;
                rectL -= dR;
                rectR += dR;
            }

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, _centerY());
            }
        });
    }

	/**
	 * A line has two handles, one per endpoint; the ends may cross, and onRefresh turns that into
	 * the slope flag.
	 */
	private void _addLineHandles() {
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = 6469034692315425026L;


			@Override
			public void onUpdateConstraints(float x, float y) {
				rectL = Math.round(x);
				rectT = Math.round(y);
			}

			@Override
			public void onApplyConstraints() {
				_setXY(rectL, rectT);
			}
		});
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = -6842309850210228932L;


			@Override
			public void onUpdateConstraints(float x, float y) {
				rectR = Math.round(x);
				rectB = Math.round(y);
			}

			@Override
			public void onApplyConstraints() {
				_setXY(rectR, rectB);
			}
		});
	}

    /**
     * The result can fall on a half pixel: rectL 10 and rectR 15 give 12.5.
     */
    private float _centerX() {
        return (rectL + rectR)  / 2f;
    }

    private float _centerY() {
        return (rectT + rectB)  / 2f;
    }

}
