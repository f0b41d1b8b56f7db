package com.zalvotec.BitmapEditor;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ThumbPreviewManager;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.BitmapEditor.widgets.ThumbPreview;
import com.zalvotec.debug.D;
import java.util.ArrayList;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?,?,?,?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {

	/**
	 * The selected_filter_* ids and parameters here are actually for keeping state of *preview thumbs* currently in editing. They are usually -1 when user is not currently
	 * tweaking a filter or selecting a preset.
	 * 
	 */
	public int selected_filter_id = -1; // negative == null
	public int selected_filter_preset_id = -1; // negative == null
	public int chosen_details_filter_id = -1; // negative == null
	/**
	 * Negative values are the tool pages (-2 main tools, -1 layer tools), not an empty selection.
	 * Starts at 0, the first filter category.
	 */
	protected int selected_filter_cat = 0; // negative == null
	protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager();
	/**
	 * Number of pager pages placed before the first filter category; pager position = category id
	 * + this value.
	 */
	protected int filterCategoriesStartId;

	CategoryFSPagerAdapter categoryFSPagerAdapter;

	public ArrayList<Filter> allFilters;

	protected TabsView<?> effects_list_cat, effects_presets_list;
	protected RelativeLayout toolbar_holder;
	public ViewPager effectsListPager;

	/**
	 * Compared by reference to skip refreshes when the same layer is reselected.
	 */
	BELayer previousSelectedLayer;

	public enum ToolType {
		LayerProperties,
		Align,
		Zoom,
		Flip,        //mirror or horizontal flip
		Effects,
		Frames,
		Stickers,
		Crop,
		Pencil,
		Eraser,
		FillArea,
		EraseArea,
		Shapes,
		Text,
		Select,        //select an area
		Actions,
		Browser,
		Transform,
		Rotate,
		Resize,
	}

	public enum MenuType {
		MainMenu,
		LayerMenu,
		OptionsMenu,
	}

	public enum ToolAction {
		OpenOptions,
		CloseOptionsOk,
		CloseOptionsCancel,
		ResetOptions
	}

	protected void populateCategoryToolsButtons(final int categoryId, boolean refreshFilters) {
		effectsListPager.setVisibility(View.VISIBLE);
		toolbar_holder.setVisibility(View.GONE);
		if (refreshFilters) {
			final CategoryFragment cf = getCategoryFragment(categoryId);
			// The buttons are added once the category fragment has its effects_list. Ids other
			// than -2 (main tools) and -1 (layer tools) add nothing. With refreshFilters false,
			// only the pager and toolbar visibility change.
			cf.runWhenInitialised(new Runnable() {
				@Override public void run() {

					final TabsView<?> effects_list = cf.effects_list;

					if (categoryId == -2) {
						_createEffectsListItem(effects_list, t(R.string.Stickers), R.drawable.ic_favorite_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Stickers, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Frames), R.drawable.ic_filter_frames_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Frames, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Text), R.drawable.text_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Text, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Search), R.drawable.ic_search_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openSearchImages();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Gallery), R.drawable.ic_photo_library_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								importFromGallery();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Shapes), R.drawable.ic_shapes_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Shapes, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Camera), R.drawable.ic_camera_alt_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								importFromCamera();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Web), R.drawable.ic_web_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Browser, BEFragment.MenuType.MainMenu, new Object[]{false, null});
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Paste), R.drawable.ic_content_paste_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								actionPasteLayer();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Empty_layer), R.drawable.ic_photo_add_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								actionNewLayer();
							}
						});
					} else if (categoryId == -1) {
						_createEffectsListItem(effects_list, t(R.string.Transform), R.drawable.transform_rotate_and_scale_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Transform, BEFragment.MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Crop), R.drawable.ic_crop_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Select), R.drawable.ic_photo_size_select_large_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Select, BEFragment.MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Fill_Area), R.drawable.ic_format_color_fill_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openFillArea();
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Draw), R.drawable.ic_edit_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, ToolType.Pencil, MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Eraser), R.drawable.ic_eraser_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openErase();
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Erase_Area), R.drawable.ic_content_cut_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openEraseArea();
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Autocrop), R.drawable.ic_autocrop_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								actionAutocrop();
							}
						});
					}
				}
			});
		}
	}

	public void populateCategoryFiltersButtons(int categoryId) {
		D.w("categoryId="+categoryId);

		int tabId = 0;
		for (int filterId = 0; filterId < allFilters.size(); ++filterId) {
			final Filter filter = allFilters.get(filterId);
			boolean elligible = filter.category == categoryId;
			// speed 2 = slow effects
			if (((BEApplication)app).settHideSlowEffects && filter.speed == 2)
				elligible = false;
			if (((BEApplication)app).settHideAdvancedEffects && filter.advanced)
				elligible = false;
			if (elligible) {
				// tabId counts only eligible filters, so the tab index and the filter index
				// differ. With filters 1 and 3 hidden, filter 4 becomes tab 2. Both are copied
				// into finals for the click listener.
				final int tabIdLocal = tabId, filterIdLocal = filterId;
				tabId++;

				//UI elements
				final ThumbPreview btn = _getThumbView(filter, filter.getTitle(), false);

				if (filter.type == 3)
					btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_fit_dark));
				else if (filter.type == 2)
					btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_100_dark));

				btn.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (noNewActionAllowed())
							return;
						// Clicking the already selected filter closes its presets instead of
						// reselecting it.
						if (btn.isSelected()) {
							closeFilterPresetsList();
						} else {
							selectFilter(filterIdLocal, tabIdLocal);
						}
					}
				});

				// add to list
				TabsView<?> effects_list = getPagerEffectsList(categoryId);
				effects_list.addTab(btn);
				// Restores the highlight when the list is rebuilt while a filter is still chosen.
				// No listener is fired.
				if (filterIdLocal == selected_filter_id)
					effects_list.selectTab(tabIdLocal, false);

				_filterQueueThumbPreview(btn, filter.getDefaultPresetParams(), false);

			}
		}
	}

	/******************************************
	 ** EVENT LISTENERS
	 ******************************************/
	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean selectionChanged) {
		onTabOrDocumentLayerStateOrSelectionChanged(selectionChanged, null);
	}

	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean selectionChanged, BELayer selectedLayer) {
		// When no selection change is reported, the refresh always counts as a layer change.
		// Otherwise it counts only when the layer differs by reference from the previous one. A
		// null layer matches a previous null.
		final boolean selectedLayerChanged = !selectionChanged || previousSelectedLayer != selectedLayer;
		// Stored before the UI runnable is posted, so a second call arriving first already
		// compares against this layer.
		if (selectionChanged)
			previousSelectedLayer = selectedLayer;
		((BEActivity)activity).runOnUiThread(new Runnable() {
			@Override public void run() {
				cleanupEffectTool();
				// Only filter categories are rebuilt here; the tool pages (negative ids) are left
				// as they are.
				boolean changed = selected_filter_cat >= 0 && hasCurTab() && selectedLayerChanged;
				if (changed)
					selectFiltersCategory(selected_filter_cat);
			}
		});
	}

	protected void initFilters() {
		int autoSelectId = 0;
		effects_list_cat.scrollTo(0, 0);
		// Starts on category 0, the first filter category, with its list scrolled to the top.
		selectFiltersCategory(autoSelectId);
	}

	/**
	 * selects a category by id
	 * 
	 * @param categoryId
	 */
	protected void selectFiltersCategory(int categoryId) {
		selectFiltersCategory(categoryId, true);
	}

	protected void resetFilters(int categoryId, boolean refreshFilters) {
		D.w("categoryId="+categoryId);

		if (refreshFilters) {
			// Filter category ids are offset by filterCategoriesStartId to get the pager position.
			// A position outside cachedItems, or a null or uninitialised fragment, is skipped.
			// This only clears the list and does not refill it.
			int displayCatId = categoryId + filterCategoriesStartId;
			D.w("displayCatId="+displayCatId);

			if (displayCatId < categoryFSPagerAdapter.cachedItems.size()) {
				CategoryFragment cf = categoryFSPagerAdapter.cachedItems.get(displayCatId);
				if (cf != null && cf.initialised) {
					TabsView<?> el = cf.effects_list;
					D.w("#el.removeAllTabs()");
					el.removeAllTabs();
					el.scrollTo(0, 0);
				}
			}
		}
	}

	protected void refreshEffectsList() {
		D.w();

		clearEffectsPager();

		final int categoryId = selected_filter_cat;
		D.w("categoryId="+categoryId);
		// All pages are emptied, but only the selected filter category is refilled. If a tool page
		// is selected, the pager stays empty.
		if (categoryId > -1) {
			CategoryFragment cf = getCategoryFragment(categoryId);
			D.w("cf.initialised="+cf.initialised);
			if (cf.initialised) {
				populateCategory(categoryId, false);
			}
		}
	}

	protected void clearEffectsPager() {
		D.w();
		// Entries can be null for pages the adapter has not created yet.
		for (CategoryFragment cf : categoryFSPagerAdapter.cachedItems) {
			if (cf != null && cf.initialised) {
				TabsView<?> el = cf.effects_list;
				el.removeAllTabs();
				el.scrollTo(0, 0);
			}
		}
	}

	protected void setEffectsListPagerId(final int categoryId) {
		D.w("categoryId="+categoryId);
		int displayCatId = categoryId + filterCategoriesStartId;
		D.w("displayCatId="+displayCatId);
		effects_list_cat.selectTab(displayCatId);
		D.w("effectsListPager.getCurrentItem()="+effectsListPager.getCurrentItem());
		// Scrolls only when the page actually differs, so an already shown category is not set
		// again.
		if (effectsListPager.getCurrentItem() != displayCatId) {
			D.w("calling setCurrentItem("+displayCatId+")");
			effectsListPager.setCurrentItem(displayCatId, true);
		}
	}

	/**
	 * selects a category by id
	 * 
	 * @param categoryId negative ids are the tool categories (-2 = main tools, -1 = layer tools)
	 */
	protected void selectFiltersCategory(int categoryId, boolean refreshFilters) {
		// Analytics are sent only for real filter categories that differ from the current one. The
		// id indexes Filter.getCategories, so it must be below its length.
		if (categoryId >= 0 && categoryId != selected_filter_cat)
			if (categoryId != -1)
				BEA.sendBehaviorEvent("filter category selections", Filter.getCategories(activity)[categoryId].title, 0.05f);
		// Closed before the ids below are reset, because closeFilterPresetsList goes through
		// selectFilter and the action mode while the old filter is still set.
		if (selected_filter_id >= 0) {
			closeFilterPresetsList();
		}
		selected_filter_cat = categoryId;
		selected_filter_id = -1;
		selected_filter_preset_id = -1;
		D.w("selected_filter_preset_id="+selected_filter_preset_id);
		// The pager page is moved before the old list is cleared and refilled.
		setEffectsListPagerId(categoryId);

		chosen_details_filter_id = -1;
		D.w("chosen_details_filter_id="+chosen_details_filter_id);

		resetFilters(categoryId, refreshFilters);

		if (categoryId >= 0) {
			effectsThumbPreviewManager.shutdownAndClearQueueDelayed(10000, true);

			if (refreshFilters) {
				final CategoryFragment cf = getCategoryFragment(categoryId);
				D.w("categoryId="+categoryId);
				D.w("cf.initialised="+cf.initialised);
				if (cf.initialised) {
					populateCategory(categoryId, refreshFilters);
				}
			}

			effects_presets_list.selectTab(0);

			//deselect tools
			if (categoryId < 0) {
				for (int filterId = 0; filterId < filterCategoriesStartId; ++filterId) {
					if (effects_list_cat.getTabAt(filterId).isSelected()) {
						effects_list_cat.getTabAt(filterId).performClick();
						break;
					}
				}
			}
		} else {
			// Tool pages are filled without checking cf.initialised, because
			// populateCategoryToolsButtons defers its work until the fragment is ready.
			populateCategory(categoryId, refreshFilters);
		}
	}

	protected void openSearchImages() {
		if (noNewActionAllowed())
			return;
		logMainMenuSelected("Search");
		// The result comes back under request code 257, which the result handling has to match.
		Intent i = new Intent(activity, getSearchActivityClass());
		i.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
		((BEActivity)activity).startActivityForResult(i, 257);
	}

	protected void importFromGallery() {
		if (noNewActionAllowed())
			return;

		logMainMenuSelected("Paste_from_file");
		try {
			showImageImportActivityChooser(activity);
		} catch (ActivityNotFoundException anfe) {
			dialog("No apps found to open image, please install some image apps first.", "No open apps found");
		}
	}

	protected void importFromCamera() {
		if (noNewActionAllowed())
			return;
		logMainMenuSelected("Import_camera");
		takePic(false);
	}

	protected void openFillArea() {
		// With no selected layer, a lone layer is selected automatically. With zero or several
		// layers, the user is asked to choose one instead.
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, BEFragment.ToolType.FillArea, BEFragment.MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, BEFragment.ToolType.FillArea, BEFragment.MenuType.LayerMenu);
			} else {
				msg(t(R.string.alert_select_layer_to_fill));
			}
		}
	}

	protected void openErase() {
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, BEFragment.ToolType.Eraser, BEFragment.MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, BEFragment.ToolType.Eraser, BEFragment.MenuType.LayerMenu);
			} else {
				msg(t(R.string.alert_select_layer_to_erase));
			}
		}

	}

	protected void openEraseArea() {
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.EraseArea, MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.EraseArea, MenuType.LayerMenu);
			} else {
				msg(t(R.string.alert_select_layer_to_fill));
			}
		}

	}

	/******************************************
	 ** HELPERS
	 ******************************************/

	protected ListItem _createEffectsListItem(TabsView<?> effects_list, String title, int iconResId, View.OnClickListener onClick) {
		ListItem btn = new ListItem(activity);
		// A null text hides the label when bottom menu names are turned off.
		btn.setText(showBottomMenuNames() ? title : null);
		// 0 means no icon.
		if (iconResId != 0)
			btn.setIcon(themeDrw(iconResId, R.attr.drawableTint));
		btn.setOnClickListener(onClick);
		effects_list.addTab(btn);
		return btn;
	}

	protected ImageButton _getNextCategoryButton() {
		ImageButton next = new ImageButton(activity);
		next.setMinimumWidth(pxFromDp(48));
		next.setMinimumHeight(pxFromDp(48));
		next.setImageDrawable(themeDrw(R.drawable.ic_action_next_item_black_32dp, R.attr.drawableTint));
		next.setBackgroundResource(R.drawable.activated_background_holo_dark);
		next.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				selectNextCategory();
			}
		});
		return next;
	}

	protected void selectNextCategory() {
		closeFilterPresetsList();
		selectFiltersCategory(getNextCategoryIndex());
	}

	/**
	 * Walks tool pages and filter categories as one ring, in pager order. With
	 * filterCategoriesStartId 2 and 10 filter categories, category 9 gives allCatId 11 and
	 * allCatCount 12, so next is 0 and the result is -2, wrapping back to the first tool page.
	 */
	protected int getNextCategoryIndex() {
		int allCatId = selected_filter_cat + filterCategoriesStartId;
		int allCatCount = Filter.getCategories(activity).length + filterCategoriesStartId;
		int allCatIdNext = (allCatId + 1) % allCatCount;
		return allCatIdNext - filterCategoriesStartId;
	}

	/*******************************************
	 ** FILTERS
	 ******************************************/

	public void closeFilterPresetsList() {
		// Passing -1, -1 clears both the selected filter and its tab.
		selectFilter(-1, -1);
		actionModeCompat.closeActionMode();
	}
}
