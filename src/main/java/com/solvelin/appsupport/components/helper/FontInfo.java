package com.solvelin.appsupport.components.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvotec.helpers.Str;

/**
 * Font name + typeface
 * Assets, Device or User-added font
 */
public class FontInfo
{
    protected boolean isDeviceFont = false;
    protected boolean isUserFont = false;
    protected String name;
    protected String filepath;

    protected AssetManager am;
    protected Typeface typefaceNormal = null;

    /**
     * The given typeface is only returned for Typeface.NORMAL requests. Other styles fall through
     * to the device or file path in tryGetTypeface.
     */
    public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull Typeface typeface, boolean isDeviceFont)
    {
        this.am = am;
        this.name = name;
        this.typefaceNormal = typeface;
        this.isDeviceFont = isDeviceFont;
    }

    /**
     * Android Typeface Assets font
     *
     * @param name     font-family
     * @param filename .ttf/.otf
     */
    public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull String filename)
    {
        this.am = am;
        this.name = name;
        this.filepath = filename;
        // When Str.isEmpty holds for filename, this becomes a device font, so the family name is
        // resolved through Typeface.create instead of a file.
        isDeviceFont = Str.isEmpty(filename);
    }

    /**
     * User-added font
     *
     * @param name     font-family
     * @param filepath full path
     */
    public FontInfo(@NonNull String name, @NonNull String filepath)
    {
        this.name = name;
        this.filepath = filepath;
        // No AssetManager is set here. Typefaces.get loads absolute paths from the file system
        // without using it.
        isUserFont = true;
    }

    /**
     * Get typeface or null, if font can't be loaded
     *
     * @return null, if the font can't be found or loaded
     */
    @Nullable
    public Typeface tryGetTypeface()
    {
        return tryGetTypeface(Typeface.NORMAL);
    }

    /**
     * Get typeface or null, if font can't be loaded
     *
     * @return null, if the font can't be found or loaded
     */
    @Nullable
    public Typeface tryGetTypeface(@Typeface.Style int style)
    {
        // Only NORMAL can reuse typefaceNormal. For asset and user fonts the style is not applied,
        // and the same cached file typeface comes back.
        if (style == Typeface.NORMAL)
            if (typefaceNormal != null)
                return typefaceNormal;

        Typeface tf = null;
        if (!isDeviceFont)
            try {
                tf = Typefaces.get(am, filepath);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        else
            tf = Typeface.create(name, style);
        return tf;
    }

    /**
     * Get font name
     *
     * @return family name for device fonts or
     * file name without extension for assets and user-added fonts
     */
    @NonNull
    public String getName()
    {
        return name;
    }

    /**
     * Whether or not this is an Android Device Font
     *
     * @return true if Typeface.create(font_name, style) is used
     */
    public boolean isDeviceFont()
    {
        return isDeviceFont;
    }
}
