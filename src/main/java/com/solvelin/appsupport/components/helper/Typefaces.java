/*
 * Loads typefaces either from absolute file paths or from the assets fonts folder, and keeps each
 * one in a process-wide cache keyed by the exact string it was asked for. Repeated requests
 * therefore return the same Typeface object.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zalvotec.debug.D;

import java.io.File;
import java.util.Hashtable;

public class Typefaces {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static synchronized Typeface get(Context c, String nameOrPath)
	{
        return get(c.getAssets(), nameOrPath);
	}

    public static synchronized Typeface get(AssetManager am, String nameOrPath)
    {
        // The key is the raw argument, so "Lato" and "fonts/Lato.ttf" get separate cache entries
        // even though both load the same asset.
        if (!cache.containsKey(nameOrPath)) {
            Typeface t;
            File f = new File(nameOrPath);
            if (f.isAbsolute())
                t = Typeface.createFromFile(nameOrPath);
            else
                t = Typeface.createFromAsset(am, getAssetsPath(nameOrPath));
            // If a createFrom call throws, nothing is stored and the exception reaches the caller.
            cache.put(nameOrPath, t);
        }

        Typeface tf = cache.get(nameOrPath);
        D.w("nameOrPath=" +nameOrPath);
        D.w("typeface=" +tf);
        return tf;
    }

    /**
     * Check filename for proper path
     */
    public static String getAssetsPath(String name)
    {
        // For example, "Lato" becomes "fonts/Lato.ttf", while "fonts/Lato.OTF" is kept as it is.
        if (!name.startsWith("fonts/"))
            name = "fonts/" +name;
        if (!name.matches("(?i).*\\.(otf|ttf)"))
            name += ".ttf";
        return name;
    }
}
