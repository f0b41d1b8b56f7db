/*
 * Builds the language spinner from a fixed list of languages, each with a code, a native name and
 * an English name. The list is sorted so the language in the app config comes first, then English,
 * then the device language, then the rest alphabetically by English name. getView gives every row
 * the same "Language" label and attaches the chosen Language object as the view's tag.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvotec.BitmapEditor.R;
import com.zalvotec.widgets.LanguagesSpinAdapter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class BELanguagesAdapter extends LanguagesSpinAdapter {
    public static LanguagesSpinAdapter.Language[] getSupportedLanguages(String configLangCode) {
        final Language[] langs = new Language[]{
                new Language("ar", "العربية", "Arabic"),
                new Language("de", "Deutsch", "German"),
                new Language("en", "English", "English"),
                new Language("es", "Español", "Spanish"),
                new Language("fr", "Français", "French"),
                new Language("in", "Indonesia", "Indonesian"),
                new Language("ja", "日本の", "Japanese"),
                new Language("ko", "한국의", "Korean"),
                new Language("ms", "Malaysia", "Malaysian"),
                new Language("pt", "Português", "Portuguese"),
                new Language("ro", "Română", "Romanian"),
                new Language("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439", "Russian"),
                new Language("th", "ภาษาไทย", "Thai"),
                new Language("tr", "Türk", "Turkish"),
                new Language("zh", "中国的", "Chinese (simplified)"),
                new Language("zh-rtw", "中國的", "Chinese (traditional)")
        };

        // getLanguage() returns only the language part of the locale, so the device score can
        // never match the "zh-rtw" entry.
        String deviceLangCode = Locale.getDefault().getLanguage();
        Arrays.sort(langs, new Comparator<Language>() {
            @Override
            public int compare(Language lhs, Language rhs) {
                // Lower scores sort first. Example with config "de" and device "fr": German (-3),
                // English (-2), French (-1), then Arabic, Chinese (simplified) and the other
                // score-0 entries. If the config code is "en", English gets -3, because the config
                // check is tested first.
                int cmp = getBoostScore(lhs).compareTo(getBoostScore(rhs));
                if(cmp == 0)
                    cmp = lhs.subtitle.compareTo(rhs.subtitle);
                return cmp;
            }

            Integer getBoostScore(Language lang) {
                return lang.code.equals(configLangCode) ? -3
                        : lang.code.equals("en") ? -2
                        : lang.code.equals(deviceLangCode) ? -1
                        : 0;
            }
        });
        return langs;
    }

    public BELanguagesAdapter(Context context, String configLangCode) {
        // The adapter receives the array already sorted, so position 0 is always the config
        // language when its code is in the list.
        super(context, R.layout.language_spinner_item, getSupportedLanguages(configLangCode));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = new TextView(context);

        ((TextView)view).setText("Language");
        view.setTag(values[position]);

        return view;
    }
}
