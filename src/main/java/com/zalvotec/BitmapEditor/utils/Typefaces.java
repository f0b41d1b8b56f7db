/*
 * Loads Android typefaces once and caches them under the exact string the caller passed. Absolute
 * paths are loaded from the file system. Any other name is resolved as an asset in the fonts
 * folder. Both getters are synchronized on the class, so concurrent first lookups of a name create
 * its typeface once.
 */
package com.zalvotec.BitmapEditor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

public class Typefaces {
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static synchronized Typeface get(Context c, String nameOrPath) {
        return get(c.getAssets(), nameOrPath);
    }
    
    public static synchronized Typeface get(AssetManager assets, String nameOrPath) {
        if (!cache.containsKey(nameOrPath)) {
            if(new File(nameOrPath).isAbsolute()) {
                Typeface t = Typeface.createFromFile(nameOrPath);
                cache.put(nameOrPath, t);
            }
            else {
                // Example: "Roboto" becomes "fonts/Roboto.ttf", and "fonts/Title.OTF" is left as
                // is because the extension match ignores case. The cache key stays the original
                // string, so "Roboto" and "fonts/Roboto.ttf" are cached separately.
                String filepath = nameOrPath;
                if(!filepath.startsWith("fonts/"))
                    filepath = "fonts/" + nameOrPath;
                if(!filepath.matches("(?i).*\\.(ttf|otf)"))
                    filepath = filepath + ".ttf";

                Typeface t = Typeface.createFromAsset(assets, filepath);
                cache.put(nameOrPath, t);
            }
        }
        
        return cache.get(nameOrPath);
    }
}
