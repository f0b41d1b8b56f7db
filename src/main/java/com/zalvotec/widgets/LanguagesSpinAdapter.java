/*
 * ArrayAdapter of Language entries that uses one layout for both the closed spinner and its
 * drop-down list. _bind reuses or inflates the row, fills two text views when the layout has text2
 * and one combined line otherwise, and stores the row's Language in its tag.
 */
package com.zalvotec.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner of languages; each row shows the language's own name and its English name.
 */
public class LanguagesSpinAdapter extends ArrayAdapter<LanguagesSpinAdapter.Language>
	{
	public static class Language
		{
		/**
		 * Not shown by _bind; callers read it from the selected item or the view's tag.
		 */
		public final String code;
		public final String title;
		public final String subtitle;

		public Language(String code, String title, String subtitle)
			{
			this.code = code;
			this.title = title;
			this.subtitle = subtitle;
			}
		}

	protected final Context context;
	/**
	 * The same array that was given to super, indexed directly by position in _bind.
	 */
	protected final Language[] values;
	private final int layoutRes;

	public LanguagesSpinAdapter(Context context, int layoutRes, Language[] values)
		{
		super(context, layoutRes, values);
		this.context = context;
		this.values = values;
		this.layoutRes = layoutRes;
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		return _bind(position, convertView, parent);
		}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
		return _bind(position, convertView, parent);
		}

	private View _bind(int position, View convertView, ViewGroup parent)
		{
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutRes, parent, false);
		// When a layout's root is a TextView, that view serves as the title; otherwise text1 is
		// looked up.
		TextView title = (TextView) (view instanceof TextView ? view : view.findViewById(android.R.id.text1));
		TextView subtitle = (TextView) view.findViewById(android.R.id.text2);
		Language lang = values[position];
		// With a text2 view the two names go on separate lines. Otherwise one line reads "title
		// (subtitle)", or just the title when both are equal.
		if (subtitle != null)
			{
			title.setText(lang.title);
			subtitle.setText(lang.subtitle);
			}
		else
			title.setText(lang.title.equals(lang.subtitle) ? lang.title : lang.title + " (" + lang.subtitle + ")");
		// The tag lets click handlers get the Language straight from the view.
		view.setTag(lang);
		return view;
		}
	}
