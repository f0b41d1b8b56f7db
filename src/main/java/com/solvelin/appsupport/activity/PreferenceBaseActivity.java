/*
 * Serves as the base for a settings screen without a drawer. It adds one preference fragment to
 * the settings layout and leaves the actual preferences to subclasses through onCreatePreferences.
 * Pressing home closes the screen. It also builds two dialog views on demand: an about view whose
 * text reports app, build, locale, memory and device details, and a credits view made of a
 * developer message plus one clickable entry per item of the credits array. All text comes from
 * resources through the t helpers, which can fill $1, $2 and so on with arguments.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ARH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.Locale;

public abstract class PreferenceBaseActivity extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, BaseActivityState> implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_settings;
	}

	@Override
	protected boolean hasDrawer() { return false; }

	@Override
	protected void initContentLayout()
	{
		// The tag lookup prevents a second fragment from being added when the fragment manager has
		// already restored the tagged one after the activity is recreated.
		super.initContentLayout();
		// The preference list is the fragment tagged "frag".
		if(getSupportFragmentManager().findFragmentByTag("frag") == null)
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PreferenceBaseFragment(), "frag").commit();
	}

	/**
	 * Subclasses implement this to fill the given preference fragment, using the shared
	 * preferences passed alongside.
	 */
	public abstract void onCreatePreferences(PreferenceFragmentCompat fragment, SharedPreferences prefs);

	@Override
	public Class<?> getPreferenceClass()
	{
		return PreferenceBaseActivity.class;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{

			// The home/up action ends this activity rather than navigating to a parent screen.
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This listener does nothing by default; subclasses override it to react to a changed key.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
	}

	/**
	 * A call with a single int binds to this overload rather than the varargs one below, and
	 * returns the resource string unchanged.
	 */
	public String t(int id)
	{
		return getResources().getString(id);
	}

	protected View getAboutAppDialogView()
	{
		// The view is inflated with no parent, and its background is set from the theme's dialog
		// colour because no dialog window supplies one here.
		ScrollView v = (ScrollView)getLayoutInflater().inflate(R.layout.dialog_about_app, null);
		v.setBackgroundColor(AH.getCurrentThemeAttrColor(this, R.attr.dialogBackgroundColor));
		TextView tvMsg = (TextView)v.findViewById(R.id.appMessage);
		tvMsg.setText(getAboutAppMessage());
		return v;
	}

	protected String getAboutAppMessage()
	{
		// Any throwable while gathering details makes the method return null, so callers get
		// either the full text or null, never a partial message.
		String msg = null;

		try
		{
			final PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getApplicationInfo().packageName, 0);

			// app name + version
			msg = t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pi.versionName;

			// version code, if not included in version name
			int vc = pi.versionCode;
			// With versionName "1.4b37" and versionCode 37 the code is already visible and is not
			// appended. With versionName "1.4" the line reads "1.4 / 37".
			if(!pi.versionName.endsWith("b" + vc))
				msg += " / " + vc;

			// package
			msg += "\nPackage: " + getPackageName();

			// build type
			msg += "\nBuild type: release";

			// rec. APK resolution
			msg += "\nRec.: R" + ARH.getApkResolutionVersion(this);

			// target sdk
			msg += "\nBuild target: API " + getTargetSdkVersion();

			// language
			DisplayMetrics dm = getResources().getDisplayMetrics();
			Locale curLocale = Locale.getDefault();
			msg += "\nLanguage: " + curLocale.getDisplayLanguage() + " (" + curLocale.getLanguage() + ")";
			msg += "\nCountry: " + curLocale.getDisplayCountry() + " (" + curLocale.getCountry() + ")";

			// memory
			long MB = 1024 * 1024;
			// Each memory value is rounded up to one decimal MB. For example, 5,347,737 free bytes
			// times 10 over 1,048,576 gives about 50.99999, ceil gives 51, and dividing by 10
			// prints 5.1MB.
			msg += "\nApp free memory: " + Math.ceil(Runtime.getRuntime().freeMemory() * 10 / (float)MB) / 10 + "MB";
			msg += "\nApp max memory: " + Math.ceil(Runtime.getRuntime().maxMemory() * 10 / (float)MB) / 10 + "MB";
			msg += "\nApp total memory: " + Math.ceil(Runtime.getRuntime().totalMemory() * 10 / (float)MB) / 10 + "MB";

			// processors
			msg += "\nAvailable processors: " + Runtime.getRuntime().availableProcessors();

			// debugging level
			if(D.DEBUG)
				msg += "\nDebug output: enabled";

			// analytics
			if(!A.isOn())
				msg += "\nAnalytics: disabled";

			msg += "\n";

			// device
			msg += "\n";
			msg += "\nDevice";
			msg += "\n";
			msg += "\n" + A.getDevice(", ");
			msg += "\nBoard: " + Build.BOARD;
			// From API 21 the full SUPPORTED_ABIS list is joined. Older devices show CPU_ABI, plus
			// CPU_ABI2 only when it is set and differs from it.
			if(Build.VERSION.SDK_INT >= 21)
				msg += "\nSupported ABIs: " + Str.join(", ", Build.SUPPORTED_ABIS, "", "");
			else
				msg += "\nSupported ABIs: " + Build.CPU_ABI + (Build.CPU_ABI2 == null || Build.CPU_ABI2.equals(Build.CPU_ABI) ? "" : ", " + Build.CPU_ABI2);
			msg += "\nByte order: " + AH.getByteOrderName();

			// android version
			msg += "\nAndroid version: " + getOsName() + " / " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT;
			// The security patch field is only read on Android M and later.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				msg += "\nSecurity patch: " + Build.VERSION.SECURITY_PATCH;

			// screen size
			msg += "\nScreen size: " + ARH.getConfigurationScreenSizeName(this);
			Size dps = AH.getDeviceDPSize(this);
			msg += "\nScreen res.: " + dm.widthPixels + "x" + dm.heightPixels + " px / " + dps.width + "x" + dps.height + " dp";
			msg += "\nDensity: " + dm.density;

			// test device
			if(D.isTestDevice)
				msg += "\nTest device: " + D.isTestDevice;

		}
		catch(Throwable err)
		{
			err.printStackTrace();
			return null;
		}

		return msg;
	}

	/**
	 * The result stays 0 when the package lookup fails.
	 */
	private int getTargetSdkVersion()
	{
		int apiVersion = 0;
		final PackageManager pm = getPackageManager();

		try
		{
			ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
			if(applicationInfo != null)
				apiVersion = applicationInfo.targetSdkVersion;
		}
		catch(PackageManager.NameNotFoundException err)
		{
			err.printStackTrace();
		}

		return apiVersion;
	}

	private String getOsName()
	{
		// The method scans the constants in VERSION_CODES for one whose value equals SDK_INT and
		// turns its name into words, so ICE_CREAM_SANDWICH_MR1 becomes "ICE CREAM SANDWICH MR1".
		// The fields are static, so the object passed to getInt is ignored. A failed read leaves
		// -1, which never matches. If no constant matches, the result is "N/A".
		for(java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields())
		{
			String name = field.getName();

			int version = -1;
			try
			{
				version = field.getInt(new Object());
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch(IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}

			if(version == Build.VERSION.SDK_INT)
				return name.replace("_", " ");
		}

		return "N/A";
	}

	protected View getCreditsDialogView()
	{
		ScrollView v = (ScrollView)getLayoutInflater().inflate(R.layout.dialog_credits, null);
		v.setBackgroundColor(AH.getCurrentThemeAttrColor(this, R.attr.dialogBackgroundColor));
		TextView tvMsg = (TextView)v.findViewById(R.id.devMessage);
		// The developer title is substituted for $1 in the developer message.
		tvMsg.setText(t(R.string.t_dialog_about_developer_message, t(R.string.developer_title)));

		// license
		final CharSequence[] credits = getResources().getTextArray(R.array.credits);
		// An empty credits array hides the licence container instead of leaving blank space.
		if(credits.length > 0)
		{
			LinearLayout la = (LinearLayout)v.findViewById(R.id.licenses);
			int paddingV = AH.pxFromDp(this, 8);
			for(int i = 0; i < credits.length; i++)
			{
				TextView tv = new TextView(this);
				tv.setPadding(0, paddingV, 0, 0);
				tv.setText(credits[i]);
				// The movement method makes links inside each credit entry clickable.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				la.addView(tv);
			}
		}
		else
			v.findViewById(R.id.licenses).setVisibility(View.GONE);

		return v;
	}

	/**
	 * Each $n placeholder is replaced in argument order, so "$1" takes replace[0]. For example,
	 * "Made by $1" with "Team" gives "Made by Team".
	 */
	protected String t(int rId, String... replace)
	{
		String text = getResources().getString(rId);
		if(replace.length > 0)
			for(int i = 0; i < replace.length; i++)
				text = text.replace("$" + (i + 1), replace[i]);
		return text;
	}

}
