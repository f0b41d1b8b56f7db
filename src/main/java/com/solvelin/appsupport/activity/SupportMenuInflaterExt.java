/*
 * Inflates a menu the normal way, then reads the same XML resource a second time to get each
 * item's icon resource id. It replaces that item's icon with a drawable from the icon creator and
 * also passes whether the item sits in the top-level menu. Items are matched to the inflated menu
 * by their id, so an item with no id or no icon keeps its default icon. When no creator is set, it
 * behaves like the plain inflater.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.SupportMenuInflater;

import com.solvelin.appsupport.runnables.Function2;

import org.xmlpull.v1.XmlPullParser;

/**
 * A menu inflater whose item icons come from an icon creator (icon resource id, is a top-level
 * item) instead of the plain drawables.
 */
public class SupportMenuInflaterExt extends SupportMenuInflater {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Context context;
	/**
	 * Receives the icon resource id and true for a top-level item, and returns the drawable to
	 * show.
	 */
	private Function2<Drawable, Integer, Boolean> iconCreator;

	public SupportMenuInflaterExt(Context context) {
		super(context);
		this.context = context;
	}

	public void setIconCreator(Function2<Drawable, Integer, Boolean> iconCreator) {
		this.iconCreator = iconCreator;
	}

	@Override
	public void inflate(int menuRes, Menu menu) {
		// Normal inflation has to come first so that findItem can locate the items the parser
		// visits.
		super.inflate(menuRes, menu);
		if (iconCreator == null)
			return;
		// The menu resource is read again for the icon ids of the items; depth 1 is the top menu.
		XmlResourceParser parser = context.getResources().getXml(menuRes);
		try {
			int depth = 0;
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				// depth counts open menu tags: it is 1 inside the root menu and 2 inside a
				// submenu, so only items directly in the root get true.
				if (ev == XmlPullParser.START_TAG && "menu".equals(parser.getName()))
					depth++;
				else if (ev == XmlPullParser.END_TAG && "menu".equals(parser.getName()))
					depth--;
				else if (ev == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					int icon = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
					int id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
					MenuItem item = id != 0 ? menu.findItem(id) : null;
					if (icon != 0 && item != null)
						item.setIcon(iconCreator.run(icon, depth == 1));
				}
			}
		} catch (Exception e) {
			// Any parser or I/O failure is wrapped as an InflateException.
			throw new InflateException("Error reading menu icons", e);
		} finally {
			// The parser is closed on every path, including after an exception.
			parser.close();
		}
	}
}
