/*
 * Starts an intent through one of its handler apps. Handlers are first taken from a preloaded app
 * list filtered by the intent's action, and then from the package manager if that list gives none.
 * With no handler it offers the install dialog. Otherwise it stores the intent, the handler list
 * and a Starter in static fields, then starts the intent directly, through the system chooser, or
 * through its own "open with" dialog, whose click goes through _start. The Starter lets the
 * request-code and callback overloads share one path. Since the pending state is static, each new
 * request replaces the last one.
 */
package com.zalvotec.appchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts an intent for a result in one of the apps that handle it: directly when there is one,
 * through an "open with" list when there are several, and offers to install an extension from
 * the store when there is none.
 */
public final class AppChooser
	{
	private static final String STORE_SEARCH = "market://search?q=";
	private static final String EXTENSIONS_QUERY = "imageeditor extension";

	/**
	 * Hides how the chosen intent is started, either with a request code or with a
	 * StaticRequestCallback.
	 */
	private interface Starter
		{
		void start(Intent intent);
		}

	// the request that the "open with" dialog completes
	private static Intent pendingIntent;
	private static Starter pendingStarter;
	/**
	 * Starts as an empty list rather than null, so building the open-with dialog before any
	 * request gives an empty list.
	 */
	private static List<ResolveInfo> pendingHandlers = new ArrayList<ResolveInfo>();

	/**
	 * @param apps          AppsService.apps; when null or holding no handler of this action, the
	 *                      package manager is asked
	 * @param alwaysAsk     show the list even for a single handler
	 * @param systemChooser use the system's chooser instead of this one
	 */
	public static void startActivity(final Activity activity, List<ResolveInfo> apps, Intent intent, final int requestCode, boolean alwaysAsk, boolean systemChooser)
		{
		_startActivity(activity, apps, intent, new Starter()
		{
		@Override
		public void start(Intent intent)
			{
			activity.startActivityForResult(intent, requestCode);
			}
		}, alwaysAsk, systemChooser);
		}

	/**
	 * The result goes to callback, even in a recreated activity.
	 */
	public static void startActivity(final BaseActivity<?, ?, ?> activity, List<ResolveInfo> apps, Intent intent, final StaticRequestCallback<?> callback, boolean alwaysAsk, boolean systemChooser)
		{
		_startActivity(activity, apps, intent, new Starter()
		{
		@Override
		public void start(Intent intent)
			{
			activity.startActivityForResult(intent, callback);
			}
		}, alwaysAsk, systemChooser);
		}

	private static void _startActivity(Activity activity, List<ResolveInfo> apps, Intent intent, Starter starter, boolean alwaysAsk, boolean systemChooser)
		{
		List<ResolveInfo> handlers = new ArrayList<ResolveInfo>();
		// Only the action of each resolved filter is compared, and entries without a filter are
		// skipped.
		if (apps != null)
			for (ResolveInfo app : apps)
				if (app.filter != null && app.filter.hasAction(intent.getAction()))
					handlers.add(app);
		// The package manager is asked when apps is null or when none of its entries match the
		// action.
		if (handlers.isEmpty())
			handlers.addAll(activity.getPackageManager().queryIntentActivities(intent, 0));

		if (handlers.isEmpty())
			{
			getInstallExtentionDialog(activity).show();
			return;
			}

		// Stored before any dialog is shown, because the dialog's click and getOpenWithDialog read
		// these fields later.
		pendingIntent = intent;
		pendingStarter = starter;
		pendingHandlers = handlers;
		if (systemChooser)
			starter.start(Intent.createChooser(intent, activity.getString(R.string.t_Open_with)));
		else if (handlers.size() == 1 && !alwaysAsk)
			_start(handlers.get(0));
		else
			getOpenWithDialog(activity).show();
		}

	public static Dialog getOpenWithDialog(final Activity activity)
		{
		// The list is taken when the dialog is built, so a later request does not change its
		// items. pendingIntent and pendingStarter, however, are read only when an item is clicked.
		final List<ResolveInfo> handlers = pendingHandlers;
		PackageManager pm = activity.getPackageManager();
		CharSequence[] labels = new CharSequence[handlers.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = handlers.get(i).loadLabel(pm);

		return new AlertDialog.Builder(activity)
				.setTitle(R.string.t_Open_with)
				.setItems(labels, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					_start(handlers.get(which));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		}

	public static Dialog getInstallExtentionDialog(final Activity activity)
		{
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.t_Install_extension)
				.setMessage(R.string.t_Install_extension_message)
				.setPositiveButton(R.string.t_Get_extensions, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					_openStore(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		}

	/**
	 * The installed extension apps, each once, with a button to find more.
	 */
	public static Dialog getExtentionsListDialog(final Activity activity)
		{
		PackageManager pm = activity.getPackageManager();
		Set<String> names = new LinkedHashSet<String>();
		// An app that answers several actions appears once per action; the LinkedHashSet drops
		// repeated labels and keeps the order they were first found.
		for (ResolveInfo app : AppsService.queryApps(activity))
			names.add(app.activityInfo.applicationInfo.loadLabel(pm).toString());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.t_Extensions)
				.setPositiveButton(R.string.t_Get_extensions, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					_openStore(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		if (names.isEmpty())
			builder.setMessage(R.string.t_No_extensions_installed);
		else
			builder.setItems(names.toArray(new CharSequence[0]), null);
		return builder.create();
		}

	private static void _start(ResolveInfo handler)
		{
		// A copy is made so that the stored intent keeps no class name and can still be sent to
		// another handler.
		Intent intent = new Intent(pendingIntent);
		// Naming the component makes only the chosen app receive the intent.
		intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
		pendingStarter.start(intent);
		}

	private static void _openStore(Activity activity)
		{
		try
			{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_SEARCH + Uri.encode(EXTENSIONS_QUERY))));
			}
		catch (ActivityNotFoundException e)
			{
			// Without an app to open the store link, only a warning is logged.
			D.w("no store app: " + e);
			}
		}
	}
