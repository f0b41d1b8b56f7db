/*
 * Shows a popup keypad that types into one target EditText at a time. setTarget, called directly
 * or through show, stores the EditTextParams, points every key at its EditText and enables the
 * minus and dot keys according to the field's input type. Each key handler edits curET directly,
 * so a target must be set before any key is pressed. The OK key dismisses the popup and hands the
 * stored params to the fragment's onEditTextChanged. The fragment is set only by the five-argument
 * constructor.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

public class NumpadPopupWindow extends PopupWindow {
	Context context;
	/**
	 * The params passed back to the fragment on OK; stays null until setTarget gets a non-null
	 * value.
	 */
	BEFragment.EditTextParams etp = null;
	/**
	 * The field every key edits; it is taken from etp.et in setTarget.
	 */
	EditText curET = null;
	/**
	 * Read by init to hide the hex rows and by show to move the popup, so it only takes effect
	 * when set at construction.
	 */
	boolean hexKeys = false;
	LinearLayout layout;
	BEFragment frag;

	NumpadPopupWindow(Context context, AttributeSet attrs, int defStyle, boolean hexKeys, BEFragment frag) {
		super(context, attrs, defStyle);
		// Both fields are assigned before init runs, because init reads hexKeys to decide which
		// rows to hide.
		this.hexKeys = hexKeys;
		this.frag = frag;
		init(context);
	}

	NumpadPopupWindow(Context context) {
		// The shorter constructors build a decimal-only keypad with no fragment.
		this(context, null, 0, false, null);
	}

	NumpadPopupWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0, false, null);
	}

	NumpadPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false, null);
	}

	void init(Context context) {
		D.w("");
		this.context = context;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setFocusable(true);

		layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dlg_numpad, null);

		// The digit and A to F keys share one handler that appends the button's own label, so the
		// label text is the character inserted.
		prepareNumButton((Button) layout.findViewById(R.id.num_0));
		prepareNumButton((Button) layout.findViewById(R.id.num_1));
		prepareNumButton((Button) layout.findViewById(R.id.num_2));
		prepareNumButton((Button) layout.findViewById(R.id.num_3));
		prepareNumButton((Button) layout.findViewById(R.id.num_4));
		prepareNumButton((Button) layout.findViewById(R.id.num_5));
		prepareNumButton((Button) layout.findViewById(R.id.num_6));
		prepareNumButton((Button) layout.findViewById(R.id.num_7));
		prepareNumButton((Button) layout.findViewById(R.id.num_8));
		prepareNumButton((Button) layout.findViewById(R.id.num_9));
		prepareNumButton((Button) layout.findViewById(R.id.num_A));
		prepareNumButton((Button) layout.findViewById(R.id.num_B));
		prepareNumButton((Button) layout.findViewById(R.id.num_C));
		prepareNumButton((Button) layout.findViewById(R.id.num_D));
		prepareNumButton((Button) layout.findViewById(R.id.num_E));
		prepareNumButton((Button) layout.findViewById(R.id.num_F));

		layout.findViewById(R.id.num_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		layout.findViewById(R.id.num_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curET.setText("");
			}
		});
		layout.findViewById(R.id.num_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A selected range first clears the field; otherwise the last character is dropped
				// and the caret moved to the end, so "123" becomes "12".
				num_delSelected();
				Editable str = curET.getText();
				if(str.length() > 0) {
					curET.setText(str.subSequence(0, str.length() - 1));
					curET.setSelection(curET.getText().length());
				}
			}
		});
		layout.findViewById(R.id.num_dot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				num_delSelected();
				curET.append(".");
			}
		});
		layout.findViewById(R.id.num_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				num_delSelected();
				curET.append("-");
			}
		});

		// Without hex keys, the two rows holding A to F are removed from the layout so they take
		// no space.
		if(!hexKeys) {
			layout.findViewById(R.id.num_line_A).setVisibility(View.GONE);
			layout.findViewById(R.id.num_line_D).setVisibility(View.GONE);
		}
		layout.findViewById(R.id.num_main).setBackgroundResource(
			R.drawable.abc_popup_background_mtrl_mult
		);

		D.w("v=" + layout);
		setContentView(layout);
	}

	private void close() {
		D.i("");
		dismiss();
		// The popup is dismissed before the fragment is told about the edited field.
		frag.onEditTextChanged(etp);
	}

	void prepareNumButton(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				num_delSelected();
				// The caret is moved to the end so the next key press sees an empty selection and
				// appends instead of clearing.
				curET.append(((Button) v).getText());
				curET.setSelection(curET.getText().length());
			}
		});
	}

	/**
	 * Any non-empty selection makes the next key replace the whole field. For example, with "123"
	 * fully selected, pressing 4 clears it and leaves "4".
	 */
	void num_delSelected() {
		if(curET.getSelectionEnd() > curET.getSelectionStart()) {
			curET.setText("");
		}
	}

	public void setTarget(BEFragment.EditTextParams etp) {
		// A null argument is ignored, so the previous target stays in place.
		if(etp != null) {
			this.etp = etp;
			this.curET = etp.et;

			// A field without TYPE_CLASS_NUMBER gets both keys. A plain number field gets neither,
			// and the signed and decimal flags each re-enable one key.
			boolean isNumber = (curET.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0;
			boolean isSigned = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
			boolean isDecimal = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
			layout.findViewById(R.id.num_minus).setEnabled(!isNumber || isSigned);
			layout.findViewById(R.id.num_dot).setEnabled(!isNumber || isDecimal);
		}
	}

	public void show(BEFragment.EditTextParams etp) {
		if(etp != null) {
			setTarget(etp);

			View v = etp.et;
			int[] pos = new int[2];
			this.curET.getLocationInWindow(pos);
			// x makes a 224 dp span end at the field's right edge; y starts 230 dp above the
			// field's top, and a further 112 dp when the hex rows are shown.
			int x = pos[0] + v.getWidth() - AH.pxFromDp(context, 224);
			int y = pos[1] - AH.pxFromDp(context, 230);
			if(hexKeys) y -= AH.pxFromDp(context, 112);
			showAtLocation(this.curET, Gravity.LEFT | Gravity.TOP, x, y);
		}
	}
}
