package com.zalvotec.BitmapEditor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import androidx.viewpager.widget.ViewPager;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.ThumbPreviewManager;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.BitmapEditor.widgets.ThumbPreview;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.debug.D;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Effects UI of the editor. selected_filter_id drives the list and presets strip,
 * chosen_details_filter_id the details editor; -1 in either means none.
 */
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {

	public enum ToolType {
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
	}

	public enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
	}

	public enum MenuType {
		MainMenu, LayerMenu, OptionsMenu
	}

	// Menu
	public ActionMode mnuTitle;
	protected MenuItem miOptionsReset;

	// Effects
	public int selected_filter_id = -1, selected_filter_preset_id = -1; // effect selected from the list of effects
	public int chosen_details_filter_id = -1; // filter whose details are being edited
	public ArrayList<Filter> allFilters;
	protected boolean filters_initilised = false;
	/** Selected filter category **/
	protected int selected_filter_cat = 0;
	public ViewPager effectsListPager;
	/** Container holding thumbnails of filter's preset selection */
	protected LinearLayout effects_presets_container;
	protected TabsView<?> effects_presets_list, effects_list_cat;
	MenuToolbar effectsMenuToolbar;
	protected View effects_options;
	public boolean effects_preview;
	// Small version of the image, used for effect thumb previews
	protected BufferedImage effectThumbPreview;
	protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager();
	protected ThumbPreviewManager effectPresetsThumbPreviewManager = new ThumbPreviewManager();
	/** Incremented on cleanup; used to discard thumb previews started before it **/
	protected volatile int effectThumbPreviewId = 0;
	/** Indicates if the effects presets view has finished sliding up **/
	protected volatile boolean effectsPresetsViewFullyVisible = false;
	protected Event onceEffectsPresetsViewFullyVisible = new Event();

	
	public FiltersTool toolFilters;

	public void selectFilter(int filterId, final int tabId) {
		D.w("filterId=" + filterId);

		final int lastFilterId = selected_filter_id;
		selected_filter_id = filterId;
		// Any filter change resets to the first preset.
		selected_filter_preset_id = 0;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		if (filterId != -1) {
			doAction(ToolAction.OpenOptions, ToolType.Effects, MenuType.LayerMenu, null);
		}

		// Analytics only fire when the selection changes.
		if (filterId != chosen_details_filter_id && filterId != -1) {
			BEA.sendBehaviorEvent("allFilters selected", allFilters.get(filterId).name, 0.05F);
		}

		final CategoryFragment cf = getCategoryFragment(selected_filter_cat);
		// The category page may not be built yet, so the tab selection is deferred until it is.
		cf.runWhenInitialised(new Runnable() {
			@Override
			public void run() {
				cf.effects_list.selectTab(tabId, false);
			}
		});
		effects_presets_list.scrollTo(0, 0);

		// The presets strip slides only when moving between no selection and a selection;
		// switching from one filter to another leaves it in place.
		if (lastFilterId < 0 && filterId >= 0)
			_slideFilterPresets(true);
		else if (lastFilterId >= 0 && filterId < 0)
			_slideFilterPresets(false);

		updateFiltersLayout();
		interruptCurrentProgress();

		// Pending preset thumbs of the previous filter are dropped before the new buttons are
		// added, so they cannot land on the new buttons.
		effectPresetsThumbPreviewManager.shutdownAndClearQueue();
		if (filterId >= 0) {
			effects_presets_list.removeAllTabs();
			_addFilterPresetButtons(filterId);
			effects_presets_list.selectTab(0);
			applyEffects();
		} else {
			getCurTab().refreshFast();
		}

	}

	protected void _addFilterPresetButtons(int filterId) {
		Filter filter = allFilters.get(filterId);
		for (int i = 0; i < filter.presets.length; i++) {
			_addFilterPresetBtn(filter, i);
		}
		effects_presets_container.setBackgroundColor(_getSelectionColor(filter));
	}

	public int _getSelectionColor(Filter filter) {
		return ((BEActivity) activity).colorPrimary;
	}

	public int _getFilterColor(Filter filter) {
		return ((BEActivity) activity).colorPrimary;
	}

	protected void _slideFilterPresets(boolean show) {
		// Cancels a slide still running so show and hide cannot overlap; shown views become
		// visible at once, hidden ones only go GONE when the slide ends.
		effects_presets_container.clearAnimation();
		Animation anim;
		if (show) {
			effects_presets_container.setVisibility(View.VISIBLE);
			anim = AnimationUtils.loadAnimation(activity, com.zalvotec.BitmapEditor.R.anim.filter_presets_slide_up);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					effectsPresetsViewFullyVisible = true;
					onceEffectsPresetsViewFullyVisible.callAndClear();
				}
			});
		} else {
			// The flag drops as the hide starts, so preset thumbs queued during or after it wait
			// for the next slide-up.
			effectsPresetsViewFullyVisible = false;
			anim = AnimationUtils.loadAnimation(activity, com.zalvotec.BitmapEditor.R.anim.filter_presets_slide_down);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					effects_presets_container.setVisibility(View.GONE);
				}
			});
		}
		effects_presets_container.setAnimation(anim);
	}
	
	protected LinearLayout.LayoutParams getEffectsPresetsContainerLayoutParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  AH.px(activity, getThumbHeightDp()));
	}

	protected void _createEffectsPresetsList() {
		effects_presets_container = new LinearLayout(activity);
		effects_presets_container.setBackgroundResource(R.drawable.filter_previews_background_dark);
		effects_presets_container.setVisibility(View.GONE);
		effects_presets_list = new TabsView<>(activity, null, true, false, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		effects_presets_container.addView(effects_presets_list, lp);

		((ViewGroup) effects_options).addView(effects_presets_container, 1, getEffectsPresetsContainerLayoutParams());

		addPresetsCloseButton();
	}

	protected void addPresetsCloseButton() {
		View sep = effects_presets_list.getSeparator();
		effects_presets_container.addView(sep);

		ImageButton close = new ImageButton(activity);
		close.setImageDrawable(DH.tintDrawable(((BEActivity) activity).getResourceDrawable(R.drawable.ic_close_black_24dp), Color.WHITE));
		close.setBackgroundResource(R.drawable.activated_background_holo_dark);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFilterPresetsList();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pxFromDp(48), LinearLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		effects_presets_container.addView(close, lp);
	}

	protected ThumbPreview _getThumbView(Filter filter, String label, boolean isPreset) {
		final ThumbPreview btn = new ThumbPreview(activity, getThumbWidthDp(), getThumbHeightDp());
		btn.setText(label);
		btn.setShowName(((BEApplication) app).settShowEffectsNames);
		btn.setColor(isPreset ? _getSelectionColor(filter) : _getFilterColor(filter));
		btn.setSelectionColor(_getSelectionColor(filter));
		return btn;
	}

	/**
	 * @param presetId
	 *            < 0 for filter itself, the id of preset otherwise
	 */
	protected void _addFilterPresetBtn(Filter filter, final int presetId) {
		final ThumbPreview btn = _getThumbView(filter, (presetId < 0 ? filter.getTitle() : filter.getPresetTitle(presetId)), true);
		btn.addPresetTabStyle();
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected_filter_id == -1) {
					return;
				}
				// A tap on an unselected preset applies it; a tap on the selected one opens the
				// details editor with reset values.
				if (!btn.isSelected()) {
					_selectEffectPreset(presetId);
				} else {
					setChosenFilter(selected_filter_id, true);
				}
			}
		});
		effects_presets_list.addTab(btn);

		_filterQueueThumbPreview(btn, filter.getPresetParams(presetId), true);
	}

	protected void _selectEffectPreset(int filterPresetId) {
		if (selected_filter_id != -1 && filterPresetId != selected_filter_preset_id) {
			BEA.sendBehaviorEvent("filter presets selected", allFilters.get(selected_filter_id).getPresetLogName(filterPresetId), 0.05F);
		}
		selected_filter_preset_id = filterPresetId;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		effects_presets_list.selectTab(filterPresetId);
		applyEffects();
	}

	/**
	 * Stops both thumb queues, bumps the counter that invalidates running thumb threads, and frees
	 * the small preview; recycle failures are ignored.
	 */
	public void cleanupEffectTool() {

		effects_presets_container.setVisibility(View.GONE);

		// Cleanup effects stuff
		effectsThumbPreviewManager.shutdownAndClearQueue();
		effectPresetsThumbPreviewManager.shutdownAndClearQueue();
		effectThumbPreviewId++;
		if (effectThumbPreview != null) {
			try {
				effectThumbPreview.recycle();
			} catch (IOException eDontCare) {
			}
			effectThumbPreview = null;
		}
	}
	
	
	/**
	 * Thumb size in dp, 60 by 48.
	 */
	public int getThumbWidthDp() {
		return 60;
	}
	public int getThumbHeightDp() {
		return 48;
	}

	/**
	 * Does nothing without an open tab; otherwise waits for the document to load and filters the
	 * thumb on its own thread.
	 */
	public void _filterQueueThumbPreview(final ThumbPreview btn, final Object[] filterParams, final boolean isPreset) {
		@SuppressWarnings("unused")
		String name = btn.textView.getText().toString();

		if (!hasCurTab())
			return;

		// Snapshot of the cleanup counter; if cleanupEffectTool runs before this thumb is built,
		// the mismatch makes the worker drop its work instead of rendering into a torn-down tool.
		final int startEffectThumbPreviewId = effectThumbPreviewId;

		// Wait for the image to be fully loaded if still loading
		getCurTab().onceDocumentLoaded(new Runnable() {
			@Override
			public void run() {

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Load the small preview version if not done already
							if (effectThumbPreview == null) {
								// The lock serializes creation of the shared small preview, so
								// thumb threads started together build it once; the null check is
								// repeated inside because another thread may have built it while
								// this one waited.
								synchronized (effectPresetsThumbPreviewManager) {
									// Check again now that the lock is held
									if (effectThumbPreview == null) {
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											return;
										int tw = AH.px(activity, getThumbWidthDp());
										int th = AH.px(activity, getThumbHeightDp());
										// Thumb source: the selected layer, else the only layer,
										// else the whole rendered canvas, cropped to fill the
										// thumb size.
										if (getCurTab().getSelectedLayer() != null)
											effectThumbPreview = getCurTab().getSelectedLayer().getTinyPreviewBI(tw, th, BufferedImage.ScaleMode.FILL_CROPPED);
										else if (getCurTab().getLayers().size() == 1)
											effectThumbPreview = getCurTab().getLayers().get(0).getTinyPreviewBI(tw, th, BufferedImage.ScaleMode.FILL_CROPPED);
										else
											effectThumbPreview = getCurTab().getPainter().renderCanvasOptimized().scale(tw, th, BufferedImage.ScaleMode.FILL_CROPPED);
										// Cleanup may have run while the preview was being scaled;
										// the fresh image is then discarded so a stale preview is
										// never kept for the next session.
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											effectThumbPreview = null;
										if (effectThumbPreview == null)
											return;
									}
								}
							}

							BufferedImageOp filter = new FiltersCommand(getCurTab(), filterParams).getFilter();
							if (filter == null) {
								// With no filter the button keeps no thumb; the event records the
								// params for debugging.
								BEA.sendDebugEvent("BEFragment._filterQueueThumbPreview() null filter", "getCurTab()=" + getCurTab() + ", filterParams[0]=" + (filterParams != null ? filterParams[0] : "?"));
							} else {
								effectsThumbPreviewManager.queueFilterWork(effectThumbPreview, filter, new Runnable1<BufferedImage>() {
									@Override
									public void run(final BufferedImage filtered) {
										if (filtered != null) {
											Runnable r = new Runnable() {
												@Override
												public void run() {
													((BEActivity) activity).runOnUiThread(new Runnable() {
														@Override
														public void run() {
															LogBitmap bmpFiltered = filtered.getBitmap();
															LogBitmap.named(bmpFiltered, "Fp");
															btn.setThumb(new BitmapDrawable(((BEActivity) activity).getResources(), LogBitmap.getBitmap(bmpFiltered)));
														}
													});
												}
											};
											// Preset thumbs are held until the slide-up animation
											// ends, because onAnimationEnd sets the flag and fires
											// the listeners once; thumbs for the filter list apply
											// at once.
											if (isPreset && !effectsPresetsViewFullyVisible)
												onceEffectsPresetsViewFullyVisible.addListener(r);
											else
												r.run();
										}
									}
								});
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}
	

	protected void updateFiltersLayout() {
		if (chosen_details_filter_id == -1) {
			// choosing a filter from the list
			effects_presets_container.setVisibility(selected_filter_id == -1 ? View.GONE : View.VISIBLE);
			effects_list_cat.setVisibility(View.VISIBLE);
			effectsListPager.setVisibility(View.VISIBLE);
		} else {
			if (!isEffectsBarAlwaysVisible())
				effects_presets_container.setVisibility(View.GONE);
			effects_list_cat.setVisibility(View.GONE);
			effectsListPager.setVisibility(View.GONE);
		}
		_updateEffectsOptionsMenuItems();
	}
	

	protected void updateFilterInputs(boolean reset) {

		// The options panel is only rebuilt while a filter is open in the details editor.
		if(chosen_details_filter_id >= 0)
			_buildToolPanel(BEFragment.ToolType.Effects, reset);

	}


	/**
	 * Only direct children of the inflated row stop saving view state, so restored state does not
	 * overwrite values the code sets; nested views keep it.
	 */
	public View _inflateFilterOptionsRow(int layourResId) {
		View view = getLayoutInflater(null).inflate(layourResId, null);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				viewGroup.getChildAt(i).setSaveEnabled(false);
			}
		}
		return view;
	}

	public void prepareFilterSeek(SeekBar seek, final int filterPropertyId, final EditText edit) {

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (noNewActionAllowed())
					return;

				if (chosen_details_filter_id == -1)
					msg(t(R.string.alert_select_desired_effect));
				else
					applyEffects();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled after init, so positioning the bar while building
				// the panel neither rewrites the text field nor re-applies the effect.
				if (!initialised)
					return;
				if (!fromUser)
					return;
				if (noNewActionAllowed())
					return;

				if (chosen_details_filter_id == -1)
					return;

				try {
					Filter filter = allFilters.get(chosen_details_filter_id);
					FilterProperty prop = filter.properties[filterPropertyId];
					String val = null;
					if (prop.type == FilterProperty.Type.GEOM_PERC) {
						// Value as a percentage
						float p = ((float) progress / seekBar.getMax());
						// p is the bar position as a fraction of its maximum, e.g. progress 25 of
						// max 50 gives 0.5.
						val = "" + Math.round(F.gmix(prop.min, prop.max, p) * 100.0);
					} else if (prop.type == FilterProperty.Type.PERC) {
						// Value as a percentage
						float p = ((float) progress / seekBar.getMax());
						// Progress 25 of max 50 shows "50".
						val = "" + Math.round(100.0F * p);
					} else {
						int min = (int) prop.min;
						// The bar starts at the property's minimum, e.g. min -10 and progress 30
						// shows "20".
						val = "" + (min + progress);
					}
					edit.setText(val);
					// Only speed 3 filters re-apply during the drag; the others apply when the
					// touch stops.
					if (filter.speed == 3) {
						applyEffects();
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					handleProcessError(e, "selected_filter:" + chosen_details_filter_id + ",seekBar.getId():" + seekBar.getId() + ",propId=" + filterPropertyId);
				}
			}
		});
	}

	protected void setChosenFilter(int filterId) {
		setChosenFilter(filterId, false);
	}

	protected void setChosenFilter(int filterId, boolean reset) {
		D.w("filterId=" + filterId);
		D.w("chosen_details_filter_id=" + chosen_details_filter_id);
		
		D.printCallers();
		
		// -1 closes the details editor and removes its toolbar.
		if (filterId == -1) {
			if (effectsMenuToolbar != null) {
				((ViewGroup) effects_options).removeView(effectsMenuToolbar);
			}
			chosen_details_filter_id = -1;

			D.w("chosen_details_filter_id=" + chosen_details_filter_id);
		} else {
			
			D.w();

			// With no open tab nothing changes, and the final layout update is skipped as well.
			if (!hasCurTab()) return;
			
			if(toolFilters == null) toolFilters = new FiltersTool(getCurTab());
			getCurTab().setTool(toolFilters);

			if (filterId != chosen_details_filter_id && filterId != -1) {
				BEA.sendBehaviorEvent("allFilters chosen", allFilters.get(filterId).name, 0.05F);
			}

			chosen_details_filter_id = filterId;
			
			D.w("chosen_details_filter_id=" + chosen_details_filter_id);
			if (chosen_details_filter_id == -1 && effectsMenuToolbar != null) {
				((ViewGroup) effects_options).removeView(effectsMenuToolbar);
			}
			
			
			toggleFooterOptions(ToolType.Effects);
			
			// Before the filters are initialised only the tool and action mode are set up; the
			// panel, title and apply step are skipped.
			if (filters_initilised) {
				effects_presets_container.setVisibility(View.GONE);
				effects_list_cat.setVisibility(View.GONE);
				effectsListPager.setVisibility(View.GONE);
				
				updateFilterInputs(reset);
				Filter filter = allFilters.get(chosen_details_filter_id);

				if (mnuTitle != null) {
					mnuTitle.setTitle(filter.getTitle());
				}
				
				updateFiltersLayout();
				
				// The effect is applied on the worker thread once the painter can draw, with
				// buffers cleared first.
				getCurTab().runOnWorkerThreadHandled(new Runnable() {
					@Override
					public void run() {
						getCurTab().getPainter().runOnceDrawingAvailable(new Runnable() {
							@Override
							public void run() {
								getCurTab().clearBuffers();
								applyEffects();
							}
						});
					}
				});
			}

			startOptionsActionMode(ToolType.Effects);
		}
		updateFiltersLayout();
	}



	public void applyEffects() {
		try {

			interruptCurrentProgress();

			// A filter open in the details editor takes precedence over the one highlighted in the
			// list.
			int filterId = chosen_details_filter_id != -1 ? chosen_details_filter_id : selected_filter_id;
			if (!filters_initilised || filterId == -1)
				return;

			Filter filter = allFilters.get(filterId);
			Object[] v = new Object[17];

			boolean hasAnyNonDefaultValues = false;
			if (chosen_details_filter_id != -1) {
				// Get values from chosen filter
				hasAnyNonDefaultValues = _readChosenFilterProps(v);
			} else {
				// Get values from preset
				Object[] params = filter.getPresetParams(selected_filter_preset_id);
				// Element 0 of the preset params is skipped and the rest fill v from index 0;
				// params with no entries or more than 18 make arraycopy throw, which the catch
				// below hands to handleProcessError.
				System.arraycopy(params, 1, v, 0, params.length - 1);
				castChosenFilterProps(v);
			}
			applyFilterZoom(filter);

			if (!effects_preview) {
				_toggleEffectsPreview(true);
			}

			if(toolFilters == null) toolFilters = new FiltersTool(getCurTab());
			// Only the first nine of the seventeen value slots reach the tool.
			toolFilters.setValues(getCurTab(), allFilters.get(filterId).name, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
			
			// On the preset path hasAnyNonDefaultValues stays false, so Reset is only enabled from
			// the details editor.
			if(miOptionsReset != null) miOptionsReset.setEnabled(hasAnyNonDefaultValues);

		} catch (Throwable e) {
			handleProcessError(e);
		}
	}

}
