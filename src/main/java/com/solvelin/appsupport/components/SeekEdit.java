/*
 * Keeps one double value in step with a SeekBar and an EditText. The bar's integer progress maps
 * onto [min, max] linearly, or quadratically when geometric, and the field shows the value times
 * mult. setup must run before use, since it sets the range, decimals, step count and listener and
 * then shows the value. Moving the bar or confirming an edit stores the value and reports it;
 * setValue only updates what is shown.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.helper.AH;

import java.util.Locale;

/**
 * A row with a label, a seek bar and a number field for one value in [min, max]. Values are
 * rounded to the shown decimals; percent values show 100 times larger. The listener hears only
 * changes the user makes.
 */
public class SeekEdit extends LinearLayout {

	protected final TextView label, unitView;
	protected final SeekBar seekBar;
	protected final EditText edit;
	/**
	 * mult is 100 for percent values and 1 otherwise; it scales only what is shown and typed.
	 */
	protected double value, min, max = 1, mult = 1;
	/**
	 * steps is the seek bar's max, so progress 0..steps covers the whole range.
	 */
	protected int decimals, steps = 1000;
	protected boolean geometric;
	protected SeekbarMenu.OnChangedListener onChangedListener;

	public SeekEdit(Activity activity) {
		super(activity);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int p = AH.px(activity, 8);
		setPadding(p, 0, p, 0);
		label = new TextView(activity);
		label.setCompoundDrawablePadding(p / 2);
		addView(label);
		seekBar = new SeekBar(activity);
		addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		edit = new EditText(activity);
		// The signed flag allows negative values to be typed.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setSelectAllOnFocus(true);
		edit.setEms(4);
		addView(edit);
		unitView = new TextView(activity);
		addView(unitView);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				// Changes made by setProgress in code arrive with fromUser false and are ignored,
				// which is why setValue does not report.
				if (fromUser)
					onValueChanged(progress);
			}

			public void onStartTrackingTouch(SeekBar sb) {
			}

			public void onStopTrackingTouch(SeekBar sb) {
			}
		});
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, not only Done, applies the typed text.
				_applyEdit();
				return false;
			}
		});
		edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					_applyEdit();
			}
		});
	}

	public void setup(CharSequence title, Drawable icon, double value, double min, double max, boolean percent,
					  int decimals, String unit, boolean geometric, SeekbarMenu.OnChangedListener listener) {
		label.setText(title);
		label.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		this.min = min;
		this.max = max;
		this.mult = percent ? 100 : 1;
		this.geometric = geometric;
		// A percent value with no unit shows "%".
		unitView.setText(unit == null && percent ? "%" : unit);
		// Decimals too coarse for the range get more, so the bar has at least 100 steps.
		double n = Math.abs(max - min) * mult * Math.pow(10, decimals);
		if (n < 1)
			while (n < 100 && decimals < 6) {
				decimals++;
				n *= 10;
			}
		this.decimals = decimals;
		// Geometric bars and ranges over 1000 units get 1000 steps; otherwise there is one step
		// per displayed unit, at least 1, so n = 500 gives 500 steps.
		steps = geometric || n > 1000 ? 1000 : Math.max(1, (int) Math.round(n));
		seekBar.setMax(steps);
		onChangedListener = listener;
		setValue(value);
	}

	public double getValue() {
		return value;
	}

	/** shows the value without telling the listener */
	public void setValue(double value) {
		this.value = value;
		seekBar.setProgress(_toProgress(value));
		// Locale.US keeps a dot as the decimal separator, which parseDouble reads back.
		edit.setText(String.format(Locale.US, "%." + decimals + "f", value * mult));
	}

	/** the user moved the bar to the progress: takes and reports its value */
	public void onValueChanged(int progress) {
		_report(_toValue(progress));
	}

	protected void _report(double v) {
		value = v;
		edit.setText(String.format(Locale.US, "%." + decimals + "f", v * mult));
		if (onChangedListener != null)
			onChangedListener.onChanged(v);
	}

	protected double _toValue(int progress) {
		double t = progress / (double) steps;
		if (geometric)
			t = t * t;
		// For example, min 0, max 10, steps 1000 and progress 250 give 2.5 before rounding.
		return _round(min + (max - min) * t);
	}

	protected int _toProgress(double v) {
		// Values outside the range clamp to its ends, and an empty range maps to progress 0.
		double t = max == min ? 0 : Math.max(0, Math.min(1, (v - min) / (max - min)));
		if (geometric)
			t = Math.sqrt(t);
		return (int) Math.round(t * steps);
	}

	protected double _round(double v) {
		double f = Math.pow(10, decimals);
		// Rounds in displayed units: 0.12345 as a percent with 1 decimal becomes 12.3, which is
		// stored as 0.123.
		return Math.round(v * mult * f) / f / mult;
	}

	protected void _applyEdit() {
		double v;
		try {
			// The typed number is in displayed units, so it is divided by mult.
			v = Double.parseDouble(edit.getText().toString().trim()) / mult;
		} catch (NumberFormatException e) {
			// Unparsable text is replaced by the current value, and nothing is reported.
			setValue(value);
			return;
		}
		// Clamps to the range whichever of min and max is larger, then rounds.
		v = _round(Math.max(Math.min(min, max), Math.min(Math.max(min, max), v)));
		// An unchanged value is not reported again.
		if (v == value)
			return;
		// Moving the bar from code gives fromUser false, so the change is reported once, by the
		// next line.
		seekBar.setProgress(_toProgress(v));
		_report(v);
	}
}
