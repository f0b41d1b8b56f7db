package com.solvelin.appsupport.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.types.TypeResolver;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * <pre>
 * Basic project activity that hosts a fragment, an optional drawer fragment and the ads.
 * </pre>
 */
public abstract class BasicActivity<
        APP extends BasicApplication,
        F extends BasicFragment<?, ?>,
        DF extends BasicDrawerFragment<?>,
        AS extends BasicActivityState>
        extends AppCompatActivity {

    /**
     * Null until onCreate() restores or creates it.
     */
    public AS state = null; // persistent state holder
    public APP app;
    public F frag;
    public DF fragDrawer;
    public ActionBar actionBar;
    public Menu menu;
    /**
     * initialised becomes true at the first onStart(). initialisedFirstTime is also true for a
     * restored activity.
     */
    public boolean initialised = false, initialisedFirstTime = false;

    public AdManager adManager;

    /**
     * listener called when a new ad was shown
     */
    protected Runnable getOnAdShownListener() {
        return null;
    }

    protected Toast lastToast;

    // @Lifecycle

    public BasicActivity() {
        AH.prepareActivity(this, getThemesInitialiser());
    }

    protected Runnable1<Context> getThemesInitialiser() {
        return ThemeInfo.themesListInitialiser;
    }

    public int getAdCode(boolean onClose) {
        return frag.getAdCode(onClose);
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
        SupportMenuInflaterExt inflater = new SupportMenuInflaterExt(this);
        inflater.setIconCreator( new Function2<Drawable, Integer, Boolean>() {
            public Drawable run(Integer resid, Boolean topMenu) {
                // A resource id of 0 or less gives no icon. Top-level items and dropdown items are
                // tinted from different theme attributes.
                return resid > 0 ? BasicActivity.this.getDrawable(resid, topMenu ?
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

        Thread.currentThread().setName("BasicActivityThread");

        app = (APP) getApplication();
        if (savedInstanceState != null) {
            state = (AS) savedInstanceState.getSerializable("ACTIVITY.STATE");
            initialisedFirstTime = true;
        } else { // first time
            try {
                // Index 3 is the AS type argument. It needs an accessible no-arg constructor;
                // reflection failures are rethrown unchecked.
                state = (AS) _getGenericType(3).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Settings and the theme are loaded before super.onCreate(), because a theme set after the
        // views are created does not apply to them.
        loadSettings();
        // The public key must be set before startSetup() further down.
        if (app.settInAppPurchases)
            InAppBillingHelper.setBase64EncodedPublicKey(AH.getBase64EncodedPublicKey());
        super.onCreate(savedInstanceState);

        initActionBar();
        setContentView(getLayoutId());
        if (hasDrawer()) {
            initDrawerFragment();
        }
        initFragment();

        if (app.settInAppPurchases)
            InAppBillingHelper.startSetup(this);

        showWhatsNew();
    }

    protected void initActionBar() {
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayHomeAsUpEnabled(true);

            showActionbarIcon();

            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    protected void showActionbarIcon() {
        actionBar.setIcon(R.drawable.ic_launcher);
    }

    @Override
    protected void onStart() {
        initialised = true;

        if (!initialisedFirstTime) {
            initialisedFirstTime = true;
        }

        A.activityStart(this);

        super.onStart();
    }

    /**
     * Creates the {@code adManager} once {@code onCreate} has set up the state and the {@code frag}.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // ad holder from the fragment's view, if any
        LinearLayout holder = null;
        // The fragment's view may not exist yet. In that case the ad manager gets a null holder.
        if (frag != null && frag.getView() != null) {
            holder = (LinearLayout) frag.getView().findViewById(R.id.adHolder);
        }
        // The state is always non-null at this point, set in onCreate(). The saved interstitial
        // flag only counts if this activity allows interstitials.
        adManager = new AdManager(this, state.adInterstitialShown && canShowInterstitial(), holder, getOnAdShownListener());

        adManager.updateAd();

        // Now that an {@code adManager} has been instantiated, the fragment initialisation can finish.
        if (frag != null && !frag.initialised) {
            frag.onInitFinished();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restore the request code to the one that was initially passed into {@code startActivityForResult}
        int baseRequestCode = (requestCode % 65536);

        // Billing gets the result first, but only when in-app purchases are on.
        boolean handledPayment = app.settInAppPurchases ? InAppBillingHelper.handleActivityResult(baseRequestCode, resultCode, data) : false;
        if (!handledPayment && !processActivityResult(baseRequestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        A.activityResume();

        // initialised is set in onStart(), which always precedes onResume().
        if (initialised)
            if (_canReopenDrawerOnStart())
                fragDrawer.openDrawer();

        super.onResume();

        // The ad manager is created in onPostCreate(), which always runs before onResume().
        adManager.onResume();
    }

    protected void initDrawerFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fragDrawer = getNewDrawerFragment();

        if (fragDrawer != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.drawer_layout, fragDrawer, "navigation_drawer");
            ft.commit();
        }
    }

    protected boolean hasDrawer() {
        return true;
    }

    @SuppressWarnings("unchecked")
    protected void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is only added when none is found.
        frag = (F) fm.findFragmentByTag("frag");
        if (frag == null) {
            frag = (F) getNewFragment();
            if (frag != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container, frag, "frag");
                ft.commit();
            }
        }
    }

    protected int getLayoutId() {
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
        }

        return handled;
    }

    protected boolean _canReopenDrawerOnStart() {
        return fragDrawer != null && fragDrawer.canOpenDrawerOnAppStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.actionSettings) {
            openSettings();
            handled = true;
        } else
            handled = super.onOptionsItemSelected(item);
        return handled;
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
        state.adInterstitialShown = adManager.adInterstitial.shown;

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

        frag = null;
        menu = null;

        if (adManager != null)
            adManager.onDestroyView();

        super.onDestroy();
    }

    // /@Lifecycle

    // @Impl

    protected F getNewFragment() {
        try {
            return (F) _getGenericType(1).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected DF getNewDrawerFragment() {
        try {
            return (DF) _getGenericType(2).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected <T> Class<T> _getGenericType(int pos) {
        // Indices follow the class's type parameters: 0 APP, 1 F, 2 DF, 3 AS. The concrete
        // subclass must bind them to real classes.
        return (Class<T>) TypeResolver.resolveRawArguments(BasicActivity.class, getClass())[pos];
    }

    public abstract Class<?> getPreferenceClass();

    public void loadSettings() {
        boolean applyLanguage = !initialised;
        app.loadSettings(initialised, initialisedFirstTime);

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

        loadSettings();

        // Any change to the ad type or the show-ads flag counts as an ad change. It resets the ad
        // manager and the stored interstitial time.
        final boolean adChanged = !lastAdsType.equals(app.settAdType) || lastAds != app.settShowAds;

        // RESET the interstitial_ad_last_show_time
        if (adChanged) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // commit() writes synchronously, so the reset is stored before the settings are
            // applied.
            settings.edit().remove("interstitial_ad_last_show_time").commit();
            D.e("RESET settings.interstitial_ad_last_show_time");
        }

        // Restart if theme or language changed
        if (!lastThemeName.equals(app.settTheme) || !lastLanguage.equals(app.settLanguage)) {
            final Activity activity = this;
            canRestartActivity(new Runnable1<Boolean>() {
                public void run(Boolean canRestart) {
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

    public void openSettings() {
        startActivityForResult(new Intent(this, getPreferenceClass()), 1000);
    }

    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Deprecated // use getDrawable(int resId, int tintAttrResId) when possible
    public Drawable getDrawable(String drawableName, int tintAttrResId) {
        return _getDrawable(0, drawableName, tintAttrResId);
    }

    public Drawable getDrawable(int resId, int tintAttrResId) {
        return _getDrawable(resId, null, tintAttrResId);
    }

    protected Drawable _getDrawable(int resolvedDrawableResId, String drawableName, int tintAttrResId) {
        int drawableResId = 0;
        Drawable d = null;

        if (drawableName == null) {
            drawableResId = resolveDrawableResId(resolvedDrawableResId);
            if (drawableResId <= 0)
                return null;
            drawableName = getResources().getResourceEntryName(drawableResId);
        }

        // Only names that DH considers tintable get tinted. All others go through the overridable
        // fallback.
        if (DH.isDrawableNameTintable(drawableName)) {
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
            String restype = getResources().getResourceTypeName(resId);
            if ("drawable".equals(restype)) {
                drawableResId = resId;
                break;
            } else if ("attr".equals(restype)) {
                TypedArray a = getTheme().obtainStyledAttributes(new int[]{resId});
                // An attribute the theme does not set yields 0. That ends the loop and makes the
                // method return 0.
                resId = a.getResourceId(0, 0);
            } else
                throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
        } while (resId != 0);

        return drawableResId;
    }

    protected Drawable _loadDrawableFallback(String drawableName, int tintAttrResId) {
        return getResourceDrawable(drawableName);
    }

    public Drawable getResourceDrawable(String drawableName) {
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
            color = a.getColor(0, 0);
            a.recycle();
        }
        return color;
    }

    public void dialog(int msgResid, int titleResid) {
        dialog(getString(msgResid), getString(titleResid));
    }

    public void dialog(String msg, String title) {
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
                    lastToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    lastToast.show();
                }
            }
        });
    }

    public int px(float dip) {
        final float scale = getResources().getDisplayMetrics().density;
        // For example, 3 dip at density 1.5 is 4.5, which rounds to 5 px.
        return Math.round((float) (dip * scale));
    }

    protected void showWhatsNew() {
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
                setWhatsNewBasicInfo(_whatsNewlist);

                for (int i = 0; i < _whatsNewlist.size(); i++) {
                    String str = _whatsNewlist.get(i);

                    TextView txt = new TextView(BasicActivity.this);
                    txt.setText(str);
                    txt.setPadding(0, AH.px(BasicActivity.this, 4), 0, 0);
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

    protected boolean canShowInterstitial() {
        return true;
    }

    public void handleProcessError(Throwable e) {
        e.printStackTrace();
        String msg = e.getMessage();
        // Falls back to the exception's class name when the message is missing, empty or the text
        // "null".
        if (msg == null || msg.length() == 0 || msg.equals("null")) {
            msg = e.getClass().getSimpleName();
        }
        AH.msg(this, "Error: " + msg);
    }


}
