/*
 * Describes a font either bundled as a file loaded through an AssetManager or available on the
 * device by family name, and hands out a Typeface for a given style. tryGetTypeface prefers the
 * cached normal typeface for style 0, loads file fonts through Typefaces.get, and builds device
 * fonts from the name.
 */
package com.zalvotec.BitmapEditor;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zalvotec.BitmapEditor.utils.Typefaces;
import com.zalvotec.helpers.Str;

public class FontInfo {
	/**
	 * Bit flags, so styles can be combined, for example BOLD | ITALIC = 3.
	 */
	public static final int BOLD = 1, ITALIC = 2, STRIKETHRU = 4, UNDERLINE = 8;

	public String name = ""; 
	public String filePath = ""; //null or empty=device font
	public boolean deviceFont = false; //can be set although filePath is valid
	public Typeface typefaceNormal = null;
	AssetManager am;

	
	FontInfo(AssetManager am, String name, Typeface typefaceNormal, boolean deviceFont) {
		this.am = am;
		this.name = name;
		this.typefaceNormal = typefaceNormal;
		this.deviceFont = deviceFont;
	}
	
	FontInfo(AssetManager am, String name, String filePath) {
		this.am = am;
		this.name = name;
		this.filePath = filePath;
		deviceFont = Str.isEmpty(filePath);
	}
	
	public Typeface tryGetTypeface() {
		return tryGetTypeface(0);
	}
	
	public Typeface tryGetTypeface(int style) {
		Typeface tf = null;
		
		// For file fonts, the style does not change the result, and a load failure returns null.
		if(style == 0 && typefaceNormal != null)
			tf = typefaceNormal;
		else if(!deviceFont) {
			try {
				tf = Typefaces.get(am, filePath);
			} catch(RuntimeException e) {
				e.printStackTrace();
				//possible font loading problem
			}
		} else {
			tf = Typeface.create(name, style);
		}
		
		return tf;
	}
	
}
