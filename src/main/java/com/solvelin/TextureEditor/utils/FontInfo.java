package com.solvelin.TextureEditor.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.components.helper.Typefaces;
import com.zalvotec.helpers.Str;

/**
 * Stores all the info about a font so it can be used outside the context
 */
public class FontInfo {

    protected AssetManager am;
    protected String name;
    protected String filepath;
    protected boolean isDeviceFont = false;
    protected Typeface typefaceNormal = null;

    /**
     * An empty filepath marks a device font, which is later resolved by family name.
     */
    public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull String filepath) {
        this.am = am;
        this.name = name;
        this.filepath = filepath;
        this.isDeviceFont = Str.isEmpty(filepath);
    }

    /**
     * The stored typeface is returned for the NORMAL style only; filepath stays null.
     */
    public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull Typeface typefaceNormal, boolean isDeviceFont) {
        this.am = am;
        this.name = name;
        this.typefaceNormal = typefaceNormal;
        this.isDeviceFont = isDeviceFont;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public boolean isDeviceFont() {
        return isDeviceFont;
    }

    /**
     * Description:
     * a stored typefaceNormal is returned if present, otherwise the typeface is created
     *
     * @return Returns null if something went wrong
     */
    @Nullable
    public Typeface tryGetTypeface() {
        return tryGetTypeface(Typeface.NORMAL);
    }

    /**
     * Description:
     * for the normal style a stored typefaceNormal is returned if present, otherwise the typeface is created
     * For getting a normal type face, the tryGetTypeface without argument may be used
     *
     * @param style Typeface style, e.g. Typeface.BOLD
     * @return Returns null if something went wrong
     */
    @Nullable
    public Typeface tryGetTypeface(int style) {
        Typeface tf = null;

        // Asset fonts are loaded from filepath without the style; style is passed on only to
        // Typeface.create for device fonts.
        if (style == Typeface.NORMAL && typefaceNormal != null)
            tf = typefaceNormal;
        else {
            if (!isDeviceFont)
                try {
                    tf = Typefaces.get(am, filepath);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            else
                tf = Typeface.create(name, style);
        }

        return tf;
    }
}
