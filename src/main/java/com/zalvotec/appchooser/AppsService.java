package com.zalvotec.appchooser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed extension apps: activities that answer the editor's extension actions.
 */
public class AppsService
	{
	/**
	 * Each action is queried on its own, so an app that answers two of them gives two entries.
	 */
	static final String[] EXTENSION_ACTIONS = {
			"imageeditor.intent.action.GET_BITMAP",
			"imageeditor.intent.action.GET_FRAME",
			"android.intent.action.POST_CONTENT"};

	/**
	 * One entry per activity and action (with its resolved filter); null until loadApps() ends.
	 */
	public volatile List<ResolveInfo> apps;
	private final Context context;

	public AppsService(Context context)
		{
		// Keeps the application context rather than the caller's, so this service holds no
		// reference to an activity.
		this.context = context.getApplicationContext();
		}

	/**
	 * Loads apps on a new thread, then calls onDone there with whether it succeeded.
	 */
	public void loadApps(final Runnable1<Boolean> onDone)
		{
		new Thread(new Runnable()
		{
		@Override
		public void run()
			{
			// Any Throwable counts as a failure, and apps then keeps its earlier value, which is
			// null before the first success.
			boolean success = true;
			try
				{
				apps = queryApps(context);
				}
			catch (Throwable e)
				{
				D.w("e=" + e);
				success = false;
				}
			// onDone runs on this background thread, not on the UI thread.
			if (onDone != null)
				onDone.run(success);
			}
		}, "AppsService").start();
		}

	static List<ResolveInfo> queryApps(Context context)
		{
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = new ArrayList<ResolveInfo>();
		for (String action : EXTENSION_ACTIONS)
			found.addAll(pm.queryIntentActivities(new Intent(action).setType("image/*"), PackageManager.GET_RESOLVED_FILTER));
		return found;
		}
	}
