/*
 * Shows a popup list of fonts in which each row is drawn in its own typeface. The list holds the
 * fixed device families first, then the files in the assets fonts folder, then files in the app's
 * Fonts directory. The FontInfo list is built once and cached, and fontNamesList is refilled from
 * it, so a row position indexes both lists. Tapping a row stores it as selected, reports it to the
 * change listener and closes the popup. Long-tapping switches every row between the preview text
 * and the font names.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List menu with fonts
 */

public class FontsListMenu extends ListMenu
{
    private String previewText;
    /**
     * This only has effect while previewText has non-whitespace content; see isPreviewTextOn.
     */
    private boolean previewTextOn = true;

    /**
     * These families fill the first list positions, in this order, so "cursive" is the fallback at
     * index 0.
     */
    public static String[] DEVICE_FONT_FAMILIES = {
            "cursive",
            "serif",
            "serif-monospace",
            "monospace",
            "sans-serif-smallcaps",
            "sans-serif-condensed-light",
            "sans-serif-condensed",
            "sans-serif-thin",
            "sans-serif-light",
            "sans-serif-medium",
            "sans-serif",
            "sans-serif-black",
};

    /**
     * Stays null until getFontInfosList builds it; after that the same list is reused, so fonts
     * added later do not appear unless this field is replaced.
     */
    @Nullable
    List<FontInfo> fontInfoList; // FontInfo cache

    @Nullable private transient ArrayAdapter<?> fontListAdapter;
    private static int TAG_FONT_NAME_INDEX = 1;

    /**
     * Compared by reference in getView, so it must be an element of fontInfoList for its row to
     * show as checked.
     */
    FontInfo selectedFontInfo;

    /**
     * Matched against getName values: the family name for device fonts, or the file name without
     * its extension for asset and user fonts.
     */
    String defaultValue;
    private transient List<String> fontNamesList = new ArrayList<>();

    /**
     *
     * @param defaultValue name of the font selected initially
     * @param text sample text
     * @param mid menu item created listener
     * @param onChangedListener called when a font is selected
     */
    public FontsListMenu(final String title, final int id,
                         final String defaultValue,
                         final String text,
                         final OnMenuItemCreatedListener mid,
                         final OnChangedListener onChangedListener)
    {
        super(title, id, null, mid);

        this.previewText = text;
        this.defaultValue = defaultValue;

        // Each call builds a new adapter over the shared fontNamesList and picks the initial
        // selection if none has been made yet.
        onListCreateListener = new OnCreateListListener() {
            @Override public ArrayAdapter<?> getAdapter(final ListPopupWindow popup)
            {
                AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The position indexes fontInfoList directly; this works because
                        // fontNamesList was filled from the same list in the same order.
                        selectedFontInfo = fontInfoList.get(position);
                        onChangedListener.OnChanged(selectedFontInfo);
                        popup.dismiss();
                    }

                    @Override public void onNothingSelected(AdapterView<?> parent) {}
                };

                // Refills the names before the adapter and the indexOf lookup below read them.
                getFontNamesList();
                if (selectedFontInfo == null) {
                    // For example, defaultValue "serif" gives index 1, while an unknown name gives
                    // -1 and falls back to index 0, "cursive".
                    int selectedIndex = getFontNamesList().indexOf(defaultValue);
                    if (selectedIndex == -1)
                        selectedIndex = 0;
                    D.w("selectedIndex=" +selectedIndex);
                    selectedFontInfo = fontInfoList.get(selectedIndex);
                }

                // The width is based on the mode in effect when the popup opens; toggling with a
                // long tap later does not resize it.
                updatePopupWidth(popup);
                fontListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, fontNamesList) {
                    @Override @NonNull
                    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent)
                    {
                        // The cast relies on simple_list_item_multiple_choice having a
                        // CheckedTextView as its root.
                        CheckedTextView ctv = (CheckedTextView)super.getView(position, convertView, parent);

                        // Font name and typeface
                        FontInfo info = getFontInfosList().get(position);
                        String fontName = info.getName();

                        ctv.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v)
                            {
                                // A click goes through the same selection path as onItemSelected,
                                // with a null parent, which that listener never reads.
                                onItemSelectedListener.onItemSelected(null, ctv, position, 0);
                            }
                        });

                        ctv.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override public boolean onLongClick(View v)
                            {
                                // notifyDataSetChanged rebinds the visible rows so they all switch
                                // between preview text and names together.
                                previewTextOn = !previewTextOn;
                                notifyDataSetChanged();
                                return true;
                            }
                        });

                        // Font typeface processing done once per font
                        if (!fontName.equals(ctv.getTag()))
                            ctv.setTypeface(info.tryGetTypeface());

                        // The tag records which font a recycled view was last given, so reusing a
                        // view for the same font skips tryGetTypeface. A null result from that
                        // call leaves the view with the default typeface.
                        ctv.setTag(fontName);

                        // text / font sample
                        if (isPreviewTextOn()) {
                            // A preview may wrap to three lines while a name takes one; both are
                            // cut with an ellipsis at the end.
                            ctv.setText(previewText);
                            ctv.setMaxLines(3);
                        } else {
                            ctv.setText(fontName);
                            ctv.setMaxLines(1);
                        }
                        ctv.setChecked(info == selectedFontInfo);
                        ctv.setEllipsize(TextUtils.TruncateAt.END);
                        return ctv;
                    }
                };

                AH.msg(context, "Long-tap to see the fonts names");
                return fontListAdapter;
            }
        };

    }


    private void updatePopupWidth(ListPopupWindow popup)
    {
        // Width is 80 plus 15 per character of the longest text, capped at 260 before AH.px. An
        // 11-character preview gives 80 + 165 = 245; 12 characters reach exactly 260, and any
        // longer text is capped there.
        int len = 0;
        if (isPreviewTextOn())
            len = previewText.length();
        else
            for (String n : fontNamesList) {
                int tl = n.length();
                if (tl > len)
                    len = tl;
            }
        int pwidth = 80 + len * 15;
        pwidth = Math.min(pwidth, 260);
        popup.setWidth(AH.px(context, pwidth));
    }

    protected boolean isPreviewTextOn()
    {
        // When the preview is whitespace, rows show font names even if previewTextOn is true.
        return previewTextOn && !Str.isWhitespace(previewText);
    }

    public void setPreviewText(String txt)
    {
        // The value is only stored; rows show it when they are next bound.
        previewText = txt;
    }

    /**
     * Get list of font names
     */
    private List<String> getFontNamesList()
    {
        // Clears and refills the same list instance, which an existing adapter already holds,
        // instead of replacing it.
        fontNamesList.clear();
        for (FontInfo fontInfo : getFontInfosList())
            fontNamesList.add(fontInfo.getName());
        return fontNamesList;
    }

    /** Get list of font infos */
    public List<FontInfo> getFontInfosList()
    {
        D.w("fontInfoList=" +fontInfoList);
        // Uses the inherited context, which must be set before the first call.
        if (fontInfoList == null)
            fontInfoList = getNewFontInfosList(context);
        return fontInfoList;
    }

    /**
     * Get new list of currently available fonts (without caching - fontInfoList is used for this)
     */
    public static List<FontInfo> getNewFontInfosList(Context c)
    {
        // This order sets the list positions, so device fonts always come before asset and user
        // fonts.
        List<FontInfo> res = new ArrayList<>();
        AssetManager am = c.getAssets();
        addAndroidOsFonts(am, res);
        addAssetsFonts(am, res);
        addUserAddedFonts(c, res);
        return res;
    }

    public static void addAndroidOsFonts(AssetManager am, List<FontInfo> fonts)
    {
        // The null goes to the Typeface parameter, so these fonts have no preloaded typeface and
        // tryGetTypeface creates them from the family name.
        for (String fn : DEVICE_FONT_FAMILIES)
            fonts.add(new FontInfo(am, fn, null, true));
    }

    public static void addAssetsFonts(AssetManager am, List<FontInfo> fonts)
    {
        try {
            // The names are relative to the fonts folder. For example, "Lato.ttf" gets the name
            // "Lato" and is later loaded through Typefaces as "fonts/Lato.ttf". An exception stops
            // the scan, but fonts already added stay in the list.
            String[] filelist = am.list("fonts");
            for (String fileName : filelist) {
                int extIndex = fileName.lastIndexOf(".");
                String name = fileName.substring(0, extIndex); // remove extension
                D.w("file=" + fileName);
                FontInfo fontInfo = new FontInfo(am, name, fileName);
                fonts.add(fontInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static File getUserAddedFontsDir(Context c)
    {
        // The directory lives under the app's internal files directory and is created on demand.
        // The Error is raised outside the try in addUserAddedFonts, so it reaches that method's
        // caller.
        File fontsDir = new File(c.getFilesDir() +"/" +"Fonts");
        if (!fontsDir.exists() && !fontsDir.mkdirs())
            throw new Error("Cound not create appFiles/Fonts dir=" +fontsDir);
        return fontsDir;
    }

    public static void addUserAddedFonts(Context c, List<FontInfo> fonts)
    {
        // Look for user-added fonts
        String path = getUserAddedFontsDir(c).getAbsolutePath() +"/";
        try {
            // File.list returns bare names, so path is prepended; the resulting absolute path
            // makes Typefaces load the font with createFromFile.
            String[] filelist = new File(path).list();
            for (String fileName : filelist) {
                int extIndex = fileName.lastIndexOf(".");
                // For example, "Lobster.otf" becomes "Lobster", "a.b.ttf" becomes "a.b", and
                // "NoExt" stays "NoExt".
                String name = extIndex > -1 ? fileName.substring(0, extIndex) : fileName; // remove extension
                FontInfo fontInfo = new FontInfo(name, path + fileName);
                fonts.add(fontInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static interface OnChangedListener
    {
        void OnChanged(FontInfo newSelectedFont);
    }

}
