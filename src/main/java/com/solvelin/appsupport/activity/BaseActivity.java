/*
 * Serves as the base of the app's activities, with type arguments for the application, the drawer
 * fragment and a Serializable state resolved by reflection. onCreate restores or creates the state
 * and loads settings and the theme before super.onCreate. It then installs a chaining
 * uncaught-exception handler and builds the action bar, the layout and the drawer. onPostCreate
 * creates the ad manager that onResume and onPause use. Activity results pass through billing,
 * then the settings code, then callbacks stored in the state by request code. The handled runners
 * and permission callbacks send exceptions to handleException.
 */
package com.solvelin.appsupport.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.ButtonExt;
import com.solvelin.appsupport.components.ImageButtonExt;
import com.solvelin.appsupport.components.TextViewExt;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.appsupport.types.TypeResolver;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 * Basic project activity that hosts an optional drawer fragment and the ads.
 * </pre>
 */
public abstract class BaseActivity<
        APP extends BaseApplication,
        DF extends BaseDrawerFragment<?>,
        AS extends BaseActivityState>
        extends AppCompatActivity {

    /** Storage permissions, as passed to runWithPermissions(). */
    public interface Permission {
        /**
         * Picks the storage permissions for the running API level: the media-images permission
         * from 33, read only from 30, and read plus write below that.
         */
        String[] READ_WRITE_EXTERNAL_STORAGE = Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
                : Build.VERSION.SDK_INT >= 30 ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public interface OnPermissionsGrantedListener {
        void onPermissionsGranted(boolean granted, int[] grantResults);
    }

    /**
     * Static, so it applies to every instance; canShowInterstitialOnResume returns it unless a
     * subclass overrides that method.
     */
    public static boolean CAN_SHOW_INTERSTITIAL_ON_RESUME = true;

    /**
     * Null until onCreate() restores or creates it.
     */
    public AS state = null; // persistent state holder
    public APP app;
    public DF fragDrawer;
    public ActionBar actionBar;
    public Menu menu, menu_2;
    /**
     * initialised becomes true at the first onStart(). initialisedFirstTime is also true for a
     * restored activity.
     */
    public boolean initialised = false, initialisedFirstTime = false;

    public AdManager adManager;
    /**
     * initAdManager calls its onInterstitialAdFinished with 0 right after each ad update.
     */
    public final ActivityFullscreenAdListener interstitialAdEventsListener = new ActivityFullscreenAdListener();

    /**
     * listener called when a new ad was shown
     */
    protected Runnable getOnAdShownListener() {
        // Null by default, so no listener is passed to the AdManager.
        return null;
    }

    protected Toast lastToast;

    /**
     * Permission callbacks keyed by request code. They are held only in memory, unlike the
     * activity-result callbacks kept in the serialized state.
     */
    private final HashMap<Integer, OnPermissionsGrantedListener> permissionListeners = new HashMap<>();
    /**
     * The default handler found in onCreate, and the one this activity installs in its place;
     * onDestroy puts the former back.
     */
    private Thread.UncaughtExceptionHandler prevUncaughtHandler, uncaughtHandler;
    /**
     * Per instance, so a recreated activity starts with false and may open the drawer again on its
     * first resume.
     */
    private boolean resumedOnce = false;

    // @Lifecycle

    protected Function1<String, Context> getThemesInitialiser() {
        return ThemeInfo.themesListInitialiser;
    }

    public int getAdCode(boolean onClose) {
        return 0;
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        // Only these exact tag names are swapped for the Ext widgets. Every other tag goes to the
        // default inflation.
        if (name.equals("TextView"))
            view = new TextViewExt(context, attrs);
        else if (name.equals("Button"))
            view = new ButtonExt(context, attrs);
        else if (name.equals("ImageButton"))
            view = new ImageButtonExt(context, attrs);

        if (view == null)
            view = super.onCreateView(name, context, attrs);
        return view;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is made on every call, each carrying the icon creator below.
        SupportMenuInflaterExt inflater = new SupportMenuInflaterExt(this);
        inflater.setIconCreator( new Function2<Drawable, Integer, Boolean>() {
            public Drawable run(Integer resid, Boolean topMenu) {
                // A resource id of 0 or less gives no icon. Top-level items and dropdown items are
                // tinted from different theme attributes.
                return resid > 0 ? BaseActivity.this.getDrawable(resid, topMenu ?
                        R.attr.drawableTintMenuAction :
                        R.attr.drawableTintMenuDropdown) : null;
            }
        });
        return inflater;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        D.Activate(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Analytics stay enabled when the preference was never set.
        boolean enabled = prefs.getBoolean("sett_enableanalytics", true);
        A.contextStart(this, enabled, false);

        // Renames the thread onCreate runs on, the UI thread, for the rest of the process.
        Thread.currentThread().setName("BasicActivityThread");

        // The cast is checked only against BaseApplication, the bound of APP; the exact subtype is
        // not checked here.
        app = (APP) getApplication();
        // The state must exist before the later steps; initAdManager, request callbacks and
        // permission codes all read it.
        initState(savedInstanceState, getIntent());
        // Settings and the theme are loaded before super.onCreate(), because a theme set after the
        // views are created does not apply to them.
        loadSettings();
        super.onCreate(savedInstanceState);

        // Uncaught exceptions also reach handleException() before the previous handler.
        prevUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        uncaughtHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    // With uncaught set to true, handleException reports but shows no dialog. The
                    // finally passes the error on to the previous handler even if reporting
                    // throws.
                    handleException(e, true);
                } finally {
                    if (prevUncaughtHandler != null)
                        prevUncaughtHandler.uncaughtException(thread, e);
                }
            }
        };
        // This replaces the default handler for every thread of the process, not only for this
        // activity's thread.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        initActionBar();
        initContentLayout();

        // Billing setup here and billing disposal in onDestroy both depend on the same
        // settInAppPurchases flag.
        if (app.settInAppPurchases)
            InAppBillingHelper.startSetup(this);

        showWhatsNew();
    }

    /** Restores the state from the saved-instance bundle, or creates a new one. */
    @SuppressWarnings("unchecked")
    protected void initState(Bundle savedInstanceState, Intent intent) {
        if (savedInstanceState != null) {
            // Null when the bundle holds no state under this key; a new state is then made below.
            state = (AS) savedInstanceState.getSerializable("ACTIVITY.STATE");
            // Marks a restored activity as initialised before, so onStart leaves the flag as it
            // is.
            initialisedFirstTime = true;
        }
        if (state == null) { // first time
            try {
                // Index 2 is the AS type argument. It needs an accessible no-arg constructor;
                // reflection failures are rethrown unchecked.
                state = (AS) _getGenericType(2).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sets the layout and adds the drawer fragment. */
    protected void initContentLayout() {
        setContentView(getLayoutId());
        if (hasDrawer()) {
            initDrawerFragment();
        }
    }

    protected void initActionBar() {
        // Null when the theme has no action bar; the title, icon and home settings are then
        // skipped.
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayHomeAsUpEnabled(true);

            showActionbarIcon();

            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    protected void showActionbarIcon() {
        // Called only from initActionBar after its null check, because actionBar is used here
        // without one.
        actionBar.setIcon(R.drawable.ic_launcher);
    }

    @Override
    protected void onStart() {
        // Set before super.onStart(), so any later loadSettings keeps the current theme and skips
        // the language update.
        initialised = true;

        if (!initialisedFirstTime) {
            initialisedFirstTime = true;
        }

        A.activityStart(this);

        super.onStart();
    }

    /**
     * Creates the {@code adManager} once {@code onCreate} has set up the state and the views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Skipped when a subclass already created the ad manager, for example through
        // initAdManager(true).
        if (adManager == null)
            initAdManager(false);
    }

    /**
     * Creates the ad manager; an install-time call may show an interstitial. The
     * interstitialAdEventsListener hears once the ad manager has shown what it shows.
     */
    public void initAdManager(boolean installTime) {
        // The previous manager's views are released before it is replaced.
        if (adManager != null)
            adManager.onDestroyView();
        // The ad holder, if any, is in the layout or in a fragment's view.
        LinearLayout holder = (LinearLayout) findViewById(R.id.adHolder);
        // The saved interstitial flag only counts if this activity allows interstitials.
        adManager = new AdManager(this, state.adInterstitialShown || !installTime && !canShowInterstitialOnResume(), holder, getOnAdShownListener());

        // The new manager was told that an interstitial counts as shown when the state says so, or
        // when installTime is false and canShowInterstitialOnResume is false. A fresh state, a
        // normal start and the static flag true therefore give false.
        adManager.updateAd();
        interstitialAdEventsListener.onInterstitialAdFinished(0);
    }

    public boolean canShowInstallTimeInterstitialOnPrivacyPolicyAccepted() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restore the request code to the one that was initially passed into {@code startActivityForResult}
        int baseRequestCode = (requestCode % 65536);

        // Billing gets the result first, but only when in-app purchases are on.
        boolean handledPayment = app.settInAppPurchases ? InAppBillingHelper.handleActivityResult(baseRequestCode, resultCode, data) : false;
        // The masked code is used for the app's own handling; for example, 70536 becomes 5000. The
        // framework call below still gets the full code.
        if (!handledPayment && !processActivityResult(baseRequestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        A.activityResume();

        // The drawer may open on the first resume only, not on every return to this activity.
        if (!resumedOnce) {
            resumedOnce = true;
            // _canReopenDrawerOnStart checks fragDrawer for null before it is used here.
            if (_canReopenDrawerOnStart())
                fragDrawer.openDrawer();
        }

        super.onResume();

        // The ad manager is created in onPostCreate(), which always runs before onResume().
        adManager.onResume();
    }

    protected void initDrawerFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the drawer under its tag.
        fragDrawer = (DF) fm.findFragmentByTag("navigation_drawer");
        // Returning here keeps a restored drawer and avoids adding a second one.
        if (fragDrawer != null)
            return;
        fragDrawer = getNewDrawerFragment();

        // A subclass may override getNewDrawerFragment to return null, and then no drawer is
        // added.
        if (fragDrawer != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.drawer_layout, fragDrawer, "navigation_drawer");
            ft.commit();
        }
    }

    protected boolean hasDrawer() {
        return true;
    }

    protected int getLayoutId() {
        // Subclasses without a drawer get the plain layout, and initContentLayout then skips the
        // drawer fragment too.
        return hasDrawer() ? R.layout.activity_basic_tab : R.layout.activity_basic;
    }

    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        switch (requestCode) {
            // Matches the request code used by openSettings().
            case 1000: // Settings
                loadAndApplySettings();
                handled = true;
                break;
            default:
                // Removed on lookup, so each stored callback runs at most once.
                final StaticRequestCallback callback = state.requestCallbacks.remove(requestCode);
                if (callback != null) {
                    runHandled(new Runnable() {
                        @SuppressWarnings("unchecked")
                        public void run() {
                            // onSuccess runs only for RESULT_OK; onComplete always runs after it,
                            // with the raw result code.
                            if (resultCode == RESULT_OK)
                                callback.onSuccess(BaseActivity.this, data);
                            callback.onComplete(BaseActivity.this, resultCode, data);
                        }
                    });
                    handled = true;
                }
        }

        return handled;
    }

    /** Starts the intent; the callback is kept in the state, so it also reaches a recreated activity. */
    public void startActivityForResult(Intent intent, StaticRequestCallback<?> callback) {
        startActivityForResult(intent, _registerRequestCallback(callback));
    }

    public void startIntentSenderForResult(IntentSender intentSender, StaticRequestCallback<?> callback) throws IntentSender.SendIntentException {
        startIntentSenderForResult(intentSender, _registerRequestCallback(callback), null, 0, 0, 0);
    }

    /**
     * Codes run from 2000 to 61999, above the settings code 1000, and wrap after 60000 requests.
     * For example, nextRequestCode 60005 gives 2000 + 5 = 2005, then the counter moves on to
     * 60006.
     */
    private int _registerRequestCallback(StaticRequestCallback<?> callback) {
        // Request codes stay within the 16 bits that FragmentActivity allows.
        int requestCode = 2000 + state.nextRequestCode++ % 60000;
        // A null callback still takes a code but registers nothing, so its result is not handled
        // by processActivityResult.
        if (callback != null)
            state.requestCallbacks.put(requestCode, callback);
        return requestCode;
    }

    protected boolean _canReopenDrawerOnStart() {
        return fragDrawer != null && fragDrawer.canOpenDrawerOnAppStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        menu_2 = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The settings item opens the settings, home opens the drawer when there is one, and
        // anything else goes to the framework.
        if (item.getItemId() == R.id.actionSettings) {
            openSettings();
            handled = true;
        } else if (item.getItemId() == android.R.id.home && fragDrawer != null) {
            fragDrawer.openDrawer();
            handled = true;
        } else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /** Called by the drawer for a selected item. */
    public void onDrawerItemSelected(int itemId) {
        if (itemId == R.id.actionSettings)
            openSettings();
    }

    @Override
    protected void onPause() {
        A.activityPause();

        adManager.onPause();

        super.onPause();
    }

    @Override // Android calls this method to permit an Activity to save its runtime state before being killed by the Operating System in order to reclaim resources
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The interstitial flag is copied into the state before it is serialized, so it survives
        // recreation.
        if (adManager != null)
            state.adInterstitialShown = adManager.adInterstitial.shown;

        // The whole state is serialized, so every field it holds, the stored request callbacks
        // included, must be Serializable.
        outState.putSerializable("ACTIVITY.STATE", state);
    }

    @Override
    protected void onStop() {
        super.onStop();
        A.activityStop(this);
    }

    @Override
    protected void onDestroy() {
        A.dispatch();

        if (app.settInAppPurchases)
            InAppBillingHelper.dispose();

        menu = null;
        menu_2 = null;

        if (adManager != null)
            adManager.onDestroyView();

        // The previous default comes back only if no other code replaced this activity's handler
        // in the meantime.
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler)
            Thread.setDefaultUncaughtExceptionHandler(prevUncaughtHandler);

        super.onDestroy();
    }

    // /@Lifecycle

    // @Impl

    protected DF getNewDrawerFragment() {
        try {
            // Instantiates DF by reflection; both checked reflection exceptions are rethrown as
            // RuntimeException.
            return (DF) _getGenericType(1).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected <T> Class<T> _getGenericType(int pos) {
        // Indices follow the class's type parameters: 0 APP, 1 DF, 2 AS. The concrete
        // subclass must bind them to real classes.
        return (Class<T>) TypeResolver.resolveRawArguments(BaseActivity.class, getClass())[pos];
    }

    public abstract Class<?> getPreferenceClass();

    public void loadSettings() {
        // Captured first: the language is applied only while the activity has not yet started.
        boolean applyLanguage = !initialised;
        // The theme list is filled once; its initialiser names the default theme.
        if (ThemeInfo.themes.isEmpty())
            ThemeInfo.defaultThemeResourceId = getThemesInitialiser().run(getApplicationContext());
        // The app reloads its setting fields here, which loadAndApplySettings compares against the
        // values it captured before.
        app.loadSettings();

        // The theme is only set before the first onStart(). Later theme changes take effect
        // through a restart in loadAndApplySettings().
        if (!initialised)
            setTheme(app.settThemeResid);

        if (applyLanguage) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            // change language on user settings on access to the app!
            app.updateConfigurationLanguage(sPrefs);
        }
    }

    public void applySettings(boolean adChanged) {
        D.printCallers();

        if (adChanged) {
            // An ad change resets the manager before the update, so the update starts from a clean
            // manager.
            adManager.reset();
        }

        adManager.updateAd();
    }

    public void loadAndApplySettings() {

        // Remember the settings before reloading, to detect changes
        String lastThemeName = app.settTheme;
        String lastLanguage = app.settLanguage;
        boolean lastAds = app.settShowAds;
        String lastAdsType = app.settAdType;

        // Reloading overwrites the app fields captured above. For example, settShowAds going from
        // true to false with the same ad type makes adChanged true.
        loadSettings();

        // Any change to the ad type or the show-ads flag counts as an ad change. It resets the ad
        // manager and the stored interstitial time.
        final boolean adChanged = !lastAdsType.equals(app.settAdType) || lastAds != app.settShowAds;

        // RESET the interstitial_ad_last_show_time
        if (adChanged) {
            // Reached only on an ad change, so the stored interstitial time survives other
            // settings changes.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // commit() writes synchronously, so the reset is stored before the settings are
            // applied.
            settings.edit().remove("interstitial_ad_last_show_time").commit();
            D.e("RESET settings.interstitial_ad_last_show_time");
        }

        // Restart if theme or language changed
        if (!lastThemeName.equals(app.settTheme) || !lastLanguage.equals(app.settLanguage)) {
            // Theme and language need a restart because loadSettings applies both only before the
            // first onStart.
            final Activity activity = this;
            canRestartActivity(new Runnable1<Boolean>() {
                public void run(Boolean canRestart) {
                    // Without permission to restart, only the ad settings are applied now; the new
                    // theme and language wait until the activity is next created.
                    if (canRestart)
                        AH.restartActivity(activity);
                    else
                        applySettings(adChanged);
                }
            });
        } else
            applySettings(adChanged);
    }

    /**
     * Decides whether the activity may be restarted to apply changed settings; by default it always may.
     */
    public void canRestartActivity(final Runnable1<Boolean> onConfirmListener) {
        // Subclasses may ask the user and answer later. The listener must be called exactly once.
        onConfirmListener.run(true);
    }

    /** Restarts this activity, e.g. after its content must be rebuilt. */
    public void reload() {
        AH.restartActivity(this);
    }

    public void openSettings() {
        // Request code 1000 brings the result back to processActivityResult, which reloads and
        // applies the settings.
        startActivityForResult(new Intent(this, getPreferenceClass()), 1000);
    }

    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** The drawable of the given name, always tinted with the color of the theme attribute. */
    public Drawable getDrawable(String drawableName, int tintAttrResId) {
        // Unlike the int overload, this path has no tintable-name check and no fallback.
        return DH.tintDrawable(getResourceDrawable(drawableName), _resolveAttrColor(tintAttrResId));
    }

    public Drawable getDrawable(int resId, int tintAttrResId) {
        // Resolves attribute references first, then uses the resource's entry name to choose
        // between tinting and the fallback.
        return _getDrawable(resId, null, tintAttrResId);
    }

    protected Drawable _getDrawable(int resolvedDrawableResId, String drawableName, int tintAttrResId) {
        int drawableResId = 0;
        Drawable d = null;

        if (drawableName == null) {
            // May throw for a resource that is neither a drawable nor an attribute; 0 means an
            // attribute had no value, and the result is then null.
            drawableResId = resolveDrawableResId(resolvedDrawableResId);
            if (drawableResId <= 0)
                return null;
            drawableName = getResources().getResourceEntryName(drawableResId);
        }

        // Only names that DH considers tintable get tinted. All others go through the overridable
        // fallback.
        if (DH.isDrawableNameTintable(drawableName)) {
            // The resolved id is used when known; the name lookup is used only when the caller
            // passed a name.
            if (drawableResId > 0)
                d = getResourceDrawable(drawableResId);
            else
                d = getResourceDrawable(drawableName);
            if (d == null) {
                A.sendDebugEvent(
                        "BasicActivity._getDrawable() null drawable",
                        "trace=" + D.getTrace(0, "com.solvelin.appsupport.") + ", drawableResId=0x" + Integer.toHexString(drawableResId) + ", drawableName=" + drawableName);
            }
            d = DH.tintDrawable(d, _resolveAttrColor(tintAttrResId));

        } else {
            d = _loadDrawableFallback(drawableName, tintAttrResId);
        }
        return d;
    }

    public int resolveDrawableResId(int resId) {
        int drawableResId = 0;
        // This follows attribute references through the current theme until it reaches a drawable.
        // Any other resource type throws.
        do {
            // An id that names no resource makes getResourceTypeName throw.
            String restype = getResources().getResourceTypeName(resId);
            if ("drawable".equals(restype) || "mipmap".equals(restype)) {
                drawableResId = resId;
                break;
            } else if ("attr".equals(restype)) {
                // An attribute that points at another attribute takes one pass per hop before it
                // reaches the drawable.
                TypedArray a = getTheme().obtainStyledAttributes(new int[]{resId});
                // An attribute the theme does not set yields 0. That ends the loop and makes the
                // method return 0.
                resId = a.getResourceId(0, 0);
                a.recycle();
            } else
                throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
        } while (resId != 0);

        return drawableResId;
    }

    protected Drawable _loadDrawableFallback(String drawableName, int tintAttrResId) {
        return getResourceDrawable(drawableName);
    }

    public Drawable getResourceDrawable(String drawableName) {
        // A null name throws here instead of reaching getIdentifier.
        if (drawableName == null)
            throw new RuntimeException("invalid drawableName=" + drawableName);

        int drawableResId;
        try {
            // getIdentifier() returns 0 for an unknown name, which makes the int overload return
            // null.
            drawableResId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        } catch (Throwable e) {
            throw new RuntimeException("Drawable not found: " + drawableName, e);
        }
        return getResourceDrawable(drawableResId);
    }

    public Drawable getResourceDrawable(int resId) {
        // From Lollipop on, the themed overload is used with no theme. An id of 0 or less yields
        // null.
        return resId > 0 ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                getResources().getDrawable(resId, null) :
                getResources().getDrawable(resId) : null;
    }

    protected int _resolveAttrColor(int tintAttrResId) {
        int color = 0;
        // An attribute id of 0 gives color 0.
        if (tintAttrResId != 0) {
            TypedArray a = obtainStyledAttributes(new int[]{tintAttrResId});
            // A color attribute the theme does not define also gives 0, the default passed here.
            color = a.getColor(0, 0);
            a.recycle();
        }
        return color;
    }

    public void dialogInfo(int titleResid, int msgResid) {
        dialogInfo(getString(titleResid), getString(msgResid));
    }

    public void dialogInfo(String title, String msg) {
        // The message comes before the title in DialogInfo.show's parameters.
        DialogInfo.show(this, msg, title, getString(R.string.Ok));
    }

    public void toast(int msgResid) {
        toast(msgResid, false);
    }

    public void toast(int msgResid, final boolean instant) {
        toast(getString(msgResid), instant);
    }

    public void toast(final CharSequence msg) {
        toast(msg, false);
    }

    public void toastNow(int msgResid) {
        toast(msgResid, true);
    }

    public void toastNow(String msg) {
        toast(msg, true);
    }

    public void cancelLastToast() {
        // Posted like the toasts themselves, so it cancels whichever toast is current when it
        // runs.
        runOnUiThread(new Runnable() {
            public void run() {
                if (lastToast != null)
                    lastToast.cancel();
            }
        });
    }

    public void toast(final CharSequence msg, final boolean instant) {
        // Posted to the UI thread, so toasts may be requested from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // an instant toast reuses the last one instead of queueing a new one
                if (instant && lastToast != null) {
                    if (lastToast != null) {
                        lastToast.setText(msg);
                        lastToast.show();
                    }
                } else {
                    // Made with the application context, so the toast does not hold on to this
                    // activity.
                    lastToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    lastToast.show();
                }
            }
        });
    }

    public int px(float dip) {
        final float scale = getResources().getDisplayMetrics().density;
        // For example, 3 dip at density 1.5 is 4.5, which rounds to 5 px.
        return Math.round(dip * scale);
    }

    protected void showWhatsNew() {
        // Any failure, an unknown package included, goes to handleProcessError and does not end
        // onCreate.
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);

            // The dialog appears whenever the stored version is below the installed versionCode.
            if (app.settWhatsNewOn < pinfo.versionCode) {
                DialogWhatsNew.show(this, getWhatsNewInfo());
            }
        } catch (Throwable e) {
            handleProcessError(e);
        }
    }

    protected Runnable1<LinearLayout> getWhatsNewInfo() {
        D.w();

        Runnable1<LinearLayout> r = new Runnable1<LinearLayout>() {
            public void run(LinearLayout dlgView) {
                D.w();
                // Basic info
                ArrayList<String> _whatsNewlist = new ArrayList<String>();
                // Subclasses add entries to this list; each entry becomes a TextView with 4 dip of
                // top padding.
                setWhatsNewBasicInfo(_whatsNewlist);

                for (int i = 0; i < _whatsNewlist.size(); i++) {
                    String str = _whatsNewlist.get(i);

                    TextView txt = new TextView(BaseActivity.this);
                    txt.setText(str);
                    txt.setPadding(0, AH.px(BaseActivity.this, 4), 0, 0);
                    dlgView.addView(txt);
                }

            }
        };
        return r;
    }

    protected void setWhatsNewBasicInfo(ArrayList<String> listinfo) {
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);

            // Basic info
            listinfo.add(getString(R.string.app_name) + " " + getString(R.string.has_been_updated_to_version) + " " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without package info, only the app name is listed.
            listinfo.add(getString(R.string.app_name));
        }
    }

    protected boolean canShowInterstitialOnResume() {
        return CAN_SHOW_INTERSTITIAL_ON_RESUME;
    }

    public void handleProcessError(Throwable e) {
        e.printStackTrace();
        // The message comes from _getErrorMessage, so an empty message shows the exception's class
        // name.
        AH.msg(this, "Error: " + _getErrorMessage(e));
    }

    private static String _getErrorMessage(Throwable e) {
        String msg = e.getMessage();
        // Falls back to the exception's class name when the message is missing, empty or the text
        // "null".
        if (msg == null || msg.length() == 0 || msg.equals("null")) {
            msg = e.getClass().getSimpleName();
        }
        return msg;
    }

    // Handled execution: every exception goes to handleException().

    public void runHandled(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            // The throwable ends here after handling, so the caller carries on; uncaught false
            // lets the error dialog appear.
            handleException(t, false);
        }
    }

    public void runOnUiThreadHandled(final Runnable runnable) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Exceptions in the posted work go to handleException, not to the uncaught
                // handler.
                runHandled(runnable);
            }
        });
    }

    public void runOnNewThreadHandled(String threadName, final Runnable runnable) {
        new Thread(new Runnable() {
            public void run() {
                // Each call starts a new thread with the given name, and errors are handled on
                // that thread.
                runHandled(runnable);
            }
        }, threadName).start();
    }

    /** Central handler: reports the exception and, unless the activity is going away, shows it. */
    public void handleException(@NonNull Throwable t, boolean uncaught) {
        D.e((uncaught ? "UNCAUGHT " : "") + "e=" + t);
        t.printStackTrace();
        A.sendException(t, uncaught);
        // The dialog is skipped for uncaught errors and while the activity is finishing or
        // destroyed.
        if (!uncaught && !isFinishing() && !AH.isKnownDestroyed(this))
            showExceptionDialog(t);
    }

    public void showExceptionDialog(Throwable t) {
        // The message is taken from the root cause, with the same fallback to the class name.
        DialogInfo.display(this, "Error", _getErrorMessage(AH.getRootError(t)), null);
    }

    // Permissions

    public void runWithPermission(String permission, OnPermissionsGrantedListener listener) {
        runWithPermissions(new String[]{permission}, listener);
    }

    /** Runs the listener at once when all are granted, otherwise after the user's answer. */
    public void runWithPermissions(String[] permissions, OnPermissionsGrantedListener listener) {
        if (AH.hasPermissions(this, permissions)) {
            // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every result reads
            // as granted.
            int[] results = new int[permissions.length];
            listener.onPermissionsGranted(true, results);
            return;
        }
        // Masked to the low 8 bits, so counter 257 gives code 1. The same counter also feeds the
        // activity-result codes.
        int requestCode = state.nextRequestCode++ & 0xff;
        permissionListeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for codes this activity did not register are ignored after the framework call.
        final OnPermissionsGrantedListener listener = permissionListeners.remove(requestCode);
        if (listener == null)
            return;
        // An empty result array, as on an interrupted request, counts as not granted.
        boolean granted = grantResults.length > 0;
        // Every result must be granted; one denial among two makes allGranted false.
        for (int r : grantResults)
            granted &= r == PackageManager.PERMISSION_GRANTED;
        final boolean allGranted = granted;
        runHandled(new Runnable() {
            public void run() {
                listener.onPermissionsGranted(allGranted, grantResults);
            }
        });
    }

    // Debug

    public static boolean isDebugDialogEnabled(Context context) {
        return D.isDebugBuild();
    }

    public void showDebugDialog() {
        dialogInfo("Debug", D.getStandardInfo());
    }

    /** The themed context of the action bar, for views placed in it. */
    public Context getActionbarContext() {
        ActionBar bar = getSupportActionBar();
        // Falls back to the activity itself when there is no action bar.
        return bar != null ? bar.getThemedContext() : this;
    }

}
