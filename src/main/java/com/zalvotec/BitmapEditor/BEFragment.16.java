package com.zalvotec.BitmapEditor;
import android.app.Activity;
import androidx.core.util.Pools;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
              implements SeekBar.OnSeekBarChangeListener
{
  public enum MenuType
  {
    MainMenu, LayerMenu, OptionsMenu
  }

  protected            View                  statusView;
  protected PersistentAlphaAnimation statusProgressFader, statusTextFader;
  protected TextView                 statusText;

  public ActionMode mnuTitle;

  // effects actionbar
  /* containing the view pager with list of effects */
  public ViewPager effectsListPager;

  public       int           selected_filter_id = -1;
  public       ToolType      curAType           = null;

  protected int selected_filter_cat = 0;

  protected int filterCategoriesStartId;

  CategoryFSPagerAdapter categoryFSPagerAdapter;

  MenuItem showEffectsNamesMenuItem;
  

  protected final class LayersActionMode extends ActionModeListener
  {
    public LayersActionMode(ActionModeCompat actionModeCompat)
    {
      super(actionModeCompat, "layers");
      super.closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_arrow_back_black_24dp, -1);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      // With no selected layer the mode keeps no title.
      if (curTab.hasSelectedLayer())
        mode.setTitle(curTab.getSelectedLayer().getName());

      _createLayerMenu(menu);

      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // Returning false reports that the menu was not changed.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      return true;
    }
  }

  protected final class OptionsActionMode extends ActionModeListener
  {
    protected ToolType     type = null;

    public OptionsActionMode(ActionModeCompat actionModeCompat)
    {
      super(actionModeCompat, "options");
      super.closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_close_black_24dp, -1);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      D.w("selected_filter_id=" + selected_filter_id);
      mode.setTitle(getOptionsTitle(curAType));
      // Keeps a reference to the mode in mnuTitle.
      mnuTitle = mode;

      // Only the Actions tool adds its own top menu before the apply button.
      if (curAType == ToolType.Actions)
        buildActionsToolTopMenu(menu);

      _initApplyButton(menu);

      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      D.w();

      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      D.w();
      return true;
    }

    @Override
    public String toString()
    {
      return "{OptionsActionMode name=" + name + " type=" + type + " pointer=" + super.toString() + "}";
    }

  }

  public enum RefreshType
  {
    NONE, FAST, FULL
  }


  public static interface OnEditTextChangedListener
  {
    public void onTextChanged();
  }

  public class EditTextParams
  {
    EditText                 et;
    RefreshType              refreshType;
    OnEditTextChangedListener onEditTextChangedListener;

    public EditTextParams(EditText et, RefreshType refreshType, OnEditTextChangedListener onEditTextChangedListener)
    {
      this.et = et;
      this.refreshType = refreshType;
      this.onEditTextChangedListener = onEditTextChangedListener;
    }
  }

  /**
   * The category is reselected only while one is open and no filter is chosen (-1), so the list is
   * rebuilt with or without names.
   */
  protected void setShowEffectsNames(boolean visible)
  {
    D.w("visible=" + visible);
    app.settShowEffectsNames = visible;
    showEffectsNamesMenuItem.setChecked(visible);
    // commit() writes the preference synchronously before the list is rebuilt.
    getSettings().edit().putBoolean("sett_showeffectsnames", app.settShowEffectsNames).commit();
    if (selected_filter_cat >= 0 && selected_filter_id == -1) {
      selectFiltersCategory(selected_filter_cat);
    }
  }

  public static enum Screen
  {
    Editor, Browser;
  }

  protected void _setIcon(MenuItem mi, int iconResId)
  {
    _setIcon(mi, iconResId, false);
  }

  /**
   * Action-bar icons and dropdown icons use different tint attributes.
   */
  protected void _setIcon(MenuItem mi, int iconResId, boolean isActionItem)
  {
    mi.setIcon(activity.getDrawable(iconResId, isActionItem ? R.attr.drawableTintMenuAction : R.attr.drawableTintMenuDropdown));
    if (isActionItem) {
      // always show the item in the action bar
      MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }
  }


  protected void createAdvancedSubmenu(Menu subMenu)
  {
    SubMenu advancedSubMenu = subMenu.addSubMenu(R.string.Advanced);
    MenuItem mi = advancedSubMenu.getItem();
    _setIcon(mi, R.attr.actionGroupAdvanced );

    mi = listenRevert(advancedSubMenu.add(R.string.Revert));
    _setIcon(mi, R.attr.actionRevertIcon);

    listenMergeAllLayers(advancedSubMenu.add(R.string.Merge_layers));
    listenActions(advancedSubMenu.add(R.string.Actions));

    mi = advancedSubMenu.add(R.string.Show_filters_names);
    showEffectsNamesMenuItem = mi;
    mi.setCheckable(true);
    mi.setChecked(app.settShowEffectsNames);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item)
      {
        setShowEffectsNames(!item.isChecked());
        return false;
      }
    });

    mi = advancedSubMenu.add(R.string.Show_slow_filters);
    mi.setCheckable(true);
    // The checkbox shows the inverse of the stored hide setting.
    mi.setChecked(!app.settHideSlowEffects);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item)
      {
        boolean show = !item.isChecked();
        item.setChecked(show);
        app.settHideSlowEffects = !show;
        getSettings().edit().putBoolean("sett_hidesloweffects", app.settHideSlowEffects).commit();
        if (selected_filter_cat >= 0 && selected_filter_id == -1) {
          selectFiltersCategory(selected_filter_cat);
        }
        refreshEffectsList();
        // Returning false leaves the click open to the menu's default handling.
        return false;
      }
    });

    mi = advancedSubMenu.add(R.string.Show_advanced_filters);
    mi.setCheckable(true);
    mi.setChecked(!app.settHideAdvancedEffects);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item)
      {
        boolean show = !item.isChecked();
        item.setChecked(show);
        app.settHideAdvancedEffects = !show;
        getSettings().edit().putBoolean("sett_hideadvancedeffects", app.settHideAdvancedEffects).commit();
        if (selected_filter_cat >= 0 && selected_filter_id == -1) {
          selectFiltersCategory(selected_filter_cat);
        }
        refreshEffectsList();
        return false;
      }
    });
  }

  protected void _createLayerMenu(Menu menu)
  {
    MenuItem mi = listenLayerDelete(menu.add(R.string.Delete));
    _setIcon(mi, R.attr.iconDelete, true);

    _createMultilayerSubmenu(menu, true);
    _createOtherSubmenu(menu);
  }

  protected void _createMultilayerSubmenu(Menu subMenu, boolean isActionItem) {

    SubMenu multilayerSubMenu = subMenu.addSubMenu(R.string.Multilayer_actions);
    MenuItem mi = multilayerSubMenu.getItem();
    _setIcon(mi, R.attr.iconLayers, isActionItem);

    _populateMultilayerSubmenu(multilayerSubMenu);
  }

  protected void _populateMultilayerSubmenu(SubMenu subMenu)
  {
    _createOrderSubmenu(subMenu);

    MenuItem mi = listenLayerMergeDown(subMenu.add(R.string.Merge_layers));
    _setIcon(mi, R.attr.iconMerge);

    mi = listenLayerDuplicate(subMenu.add(R.string.Duplicate));
    _setIcon(mi, R.attr.iconCopy);

    mi = listenLayerDuplicateInNewProject(subMenu.add(R.string.Duplicate_in_new_project));
    _setIcon(mi, R.attr.iconCopyNewProject);

    mi = listenLayerCopy(subMenu.add(R.string.Copy));
    _setIcon(mi, R.attr.iconMark);
  }
  
  protected void _createOrderSubmenu(Menu subMenu) {
    SubMenu orderSubMenu = subMenu.addSubMenu(R.string.Order);
    MenuItem mi = orderSubMenu.getItem();
    _setIcon(mi, R.attr.iconOrder);

    mi = listenLayerOrderBTF(orderSubMenu.add(R.string.Bring_to_front));
    _setIcon(mi, R.attr.iconBringToFront);
    mi = listenLayerOrderBF(orderSubMenu.add(R.string.Bring_forward));
    _setIcon(mi, R.attr.iconBringForward);
    mi = listenLayerOrderSB(orderSubMenu.add(R.string.Send_backward));
    _setIcon(mi, R.attr.iconSendBackward);
    mi = listenLayerOrderSTB(orderSubMenu.add(R.string.Send_to_back));
    _setIcon(mi, R.attr.iconSendToBack);
  }

  protected SubMenu _createOtherSubmenu(Menu subMenu) {
    SubMenu layerSubMenu = subMenu.addSubMenu(R.string.Layer_actions);
    MenuItem mi = layerSubMenu.getItem();
    _setIcon(mi, R.attr.iconActionOverflow, true);

    mi = listenLayerToggleVisibility(layerSubMenu.add(R.string.Toggle_visibility));
    _setIcon(mi, R.attr.iconPreview);

    mi = listenLayerAlign(layerSubMenu.add(R.string.Align));
    _setIcon(mi, (R.attr.iconAlign));

    // layer has text
    if (getCurTab().getSelectedLayer() != null && getCurTab().getSelectedLayer().isTextLayer()) {
      mi = listenLayerChangeText(layerSubMenu.add(R.string.Change_text));
      _setIcon(mi, R.drawable.ic_text_black_24dp);
    }

    mi = listenLayerProperties(layerSubMenu.add(R.string.Properties));
    _setIcon(mi, R.attr.iconOverlay);
    return layerSubMenu;
  }



  protected TabsView<?> getCurrentPagerEffectsList()
  {
    int selCatId = effectsListPager.getCurrentItem();
    D.w("selCatId=" + selCatId);
    return getPagerEffectsListFromDisplayCatId(selCatId);
  }

  /**
   * catId counts from the first filter category; the adapter position is filterCategoriesStartId
   * plus catId.
   */
  protected CategoryFragment getCategoryFragment(int catId)
  {
    return (CategoryFragment)categoryFSPagerAdapter.getItem(filterCategoriesStartId + catId);
  }

  /**
   * Converts a pager position back to a category index before lookup.
   */
  protected TabsView<?> getPagerEffectsListFromDisplayCatId(int displayCatId)
  {
    return getPagerEffectsList(displayCatId - filterCategoriesStartId);
  }

  /**
   * Throws an Error when the fragment or its list is not yet there, rather than returning null.
   */
  protected TabsView<?> getPagerEffectsList(int catId)
  {
    CategoryFragment cf = getCategoryFragment(catId);

    if (cf == null)
      throw new Error("invalid state cf=" + cf + " for catId=" + catId);

    if (cf.effects_list == null)
      throw new Error("invalid state cf.effects_list=" + cf.effects_list + " for catId=" + catId + "(" + (filterCategoriesStartId + catId) + "), cf=" + cf);

    return cf.effects_list;
  }


  abstract protected boolean showBottomMenuNames();

  protected abstract Class<?> getSearchActivityClass();

  /**
   * A new document or one that may be overwritten saves at once; otherwise the user is asked, with
   * a read-only dialog when the file cannot be written.
   */
  protected void quickSave()
  {
    if (((BEDocument)getCurTab()).filepath == null) {
      save();
    } else {
      if (((BEDocument)getCurTab()).canOverwrite) {
        save();
      } else {
        if (!new File(((BEDocument)getCurTab()).filepath).canWrite()) {
          showReadOnlyQuickSaveDialog();
        } else {
          showQuickSaveDialog();
        }
      }
    }
  }

  public static class ProgressStep {

    private static Pools.SynchronizedPool<ProgressStep> pool = new Pools.SynchronizedPool<>(20);

    public String label;
    public int progress, maxProgress;

    /**
     * Volatile because workers read it without holding the manager's lock.
     */
    protected volatile boolean cancelled;

    /**
     * Reuses a pooled instance when one is free; label, maxProgress and the cancelled flag are set
     * on every call.
     */
    public static ProgressStep obtain(String label, int maxProgress) {
      ProgressStep instance = pool.acquire();
      if (instance == null)
        instance = new ProgressStep();
      instance.label = label;
      instance.maxProgress = maxProgress;
      instance.cancelled = false;
      return instance;
    }

    public void markAsCancelled() {
      cancelled = true;
    }

    public boolean isCancelled() { return cancelled; }

    /**
     * Hands the instance back to the pool of up to 20; obtain may return it again, so it must not
     * be used after this.
     */
    public void recycle() {
      pool.release(this);
    }

    @Override
    public String toString()
    {
      return String.format(Locale.ENGLISH, "{StatusStep \"%s\" %d/%d%s}", label, progress, maxProgress, cancelled ? " CANCELLED" : "");
    }
  }

  public class ProgressManager
  {
    protected long lastUpdateNs;
    protected ArrayList<ProgressStep> steps = new ArrayList<>();
    protected boolean interrupted = false;
    protected Activity activity;

    public ProgressManager(Activity activity) {
      this.activity = activity;
    }

    public boolean hasSteps()
    {
      return steps.size() > 0;
    }

    /**
     * Passes true so the status is shown right away regardless of the throttle.
     */
    public synchronized void addStep(ProgressStep step)
    {
      steps.add(step);
      _checkAndUpdate(true);
    }

    /**
     * Passes null visibility, so this update is throttled and may not reach the screen at once.
     */
    public synchronized void updateStep(ProgressStep step, int progress)
    {
      if (step == null) {
        D.w("updateStep() requires a non-null step to update");
        return;
      }
      step.progress = progress;
      _checkAndUpdate(null);
    }
    
    /**
     * Updates the newest step; does nothing when there are none.
     */
    public synchronized void updateCurrentStep(int progress)
    {
      if (steps.size() > 0) {
        updateStep(steps.get(steps.size() - 1), progress);
      }
    }

    /**
     * indexOf relies on equals, which ProgressStep does not override, so only the same instance
     * matches.
     */
    public synchronized void endStep(ProgressStep step)
    {
      int pos = steps.indexOf(step);
      if (pos != -1) {
        _endStep(pos);
      } else {
        D.w("progress step not found: " + step);
      }
    }

    /**
     * Nested steps may share a label, so the search runs from the newest. Nothing happens when no
     * label matches.
     */
    public synchronized void endStep(String stepLabel)
    {
      // find the last step with the specified label
      int len = steps.size();
      for (int i = len - 1; i >= 0; i--) {
        ProgressStep step = steps.get(i);
        if (step.label.equals(stepLabel)) {
          _endStep(i);
          break;
        }
      }
    }

    /**
     * Ending a step also ends every step added after it. Ending the outermost step clears a
     * pending interrupt so it does not throw on this call; otherwise the interrupt still throws
     * here.
     */
    protected void _endStep(int pos)
    {
      if (pos == 0)
        interrupted = false;
      _removeSteps(pos);
      // Keeps the status shown while outer steps remain and fades it out once the list is empty.
      _checkAndUpdate(steps.size() > 0);
    }
    
    /**
     * Steps are marked cancelled before removal so code still holding a step can notice through
     * isCancelled().
     */
    protected void _removeSteps(int pos) {
      for (int i = steps.size() - 1; i >= pos; i--) {
        ProgressStep step = steps.get(i);
        step.markAsCancelled();
      }
      steps.subList(pos, steps.size()).clear();
    }

    /**
     * Only flags the interrupt and fades the status; the steps are removed and the error thrown on
     * the next progress call. With no steps this does nothing.
     */
    public synchronized void interrupt()
    {
      if (steps.size() > 0) {
        interrupted = true;
        _scheduleUiUpdate(false);
      }
    }

    public String getStatusText()
    {
      return getStatusText("\n");
    }

    /**
     * Returns an empty string with no steps. A progress count is added only once a step has
     * progress above zero.
     */
    public synchronized String getStatusText(String separator)
    {
      if (steps.size() == 0) {
        return "";
      }
      StringBuffer sb = new StringBuffer();
      for (ProgressStep step : steps) {
        if (sb.length() > 0)
          sb.append(separator);
        sb.append(step.label.toLowerCase(Locale.ENGLISH));
        if (step.progress > 0)
          sb.append(" (").append(Str.progress(step.progress, step.maxProgress)).append(")");
      }
      return sb.toString();
    }

    /**
     * Runs on the caller's thread, so after interrupt() the next addStep, updateStep or _endStep
     * from a worker throws BEProgressInterruptedError there, unwinding that work after every step
     * has been marked cancelled.
     */
    protected void _checkAndUpdate(Boolean setVisibility)
    {
      if (interrupted) {
        // pop all steps, from the origin of interruption
        interrupted = false;
        _removeSteps(0);
        _scheduleUiUpdate(false);
        throw new BEProgressInterruptedError();
      }

      _scheduleUiUpdate(setVisibility);
    }

    protected void _scheduleUiUpdate(final Boolean setVisibility) {
      final long now = System.nanoTime();
      // throttle progress-only updates to one per 80 ms
      if (setVisibility != null || !(now < lastUpdateNs + 8e7)) {
        lastUpdateNs = now;
        // Widget calls must happen on the UI thread, but steps are added and updated from worker
        // threads, so the refresh is posted through the activity.
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // Skipped until all status views and faders exist; the step list is still kept, so the
            // next posted update shows it.
            if (statusText != null && statusView != null && statusProgressFader != null && statusTextFader != null) {
              statusText.setText(getStatusText());
              if (setVisibility != null) {
                if (setVisibility) {
                  statusView.bringToFront();
                  statusView.setVisibility(View.VISIBLE);
                  statusProgressFader.fadeTo(1, 200);
                  statusTextFader.fadeTo(1, 200, 400);
                } else {
                  statusProgressFader.fadeTo(0, 100, new DecelerateInterpolator());
                  statusTextFader.fadeTo(0, 100, new DecelerateInterpolator());
                }
              }
            }
          }
        });
      }
    }

    @Override
    public String toString()
    {
      return getStatusText(", ");
    }

  }

  public static enum ToolAction
  {
    OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
  }

  public static enum ToolType
  {
    LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes,  Text, Select, Actions, Browser, Transform, Rotate, Resize;
  }


}
