package org.brasazo.ringtones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A field with a button above to step up and one below to step down, within a range.
 */
public class NumberPicker extends LinearLayout {
	private final EditText input;
	private int start = 0;
	private int end = 9;

	public NumberPicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		input = (EditText) findViewById(R.id.numberpicker_input);
		((Button) findViewById(R.id.increment)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrent(getCurrent() + 1);
			}
		});
		((Button) findViewById(R.id.decrement)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrent(getCurrent() - 1);
			}
		});
	}

	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Values outside the range are held at its nearer end.
	 */
	public void setCurrent(int current) {
		input.setText(String.valueOf(withinRange(current)));
	}

	/**
	 * What the field shows, held within the range; an empty or unreadable field counts as the
	 * range start.
	 */
	public int getCurrent() {
		try {
			return withinRange(Integer.parseInt(input.getText().toString().trim()));
		} catch (NumberFormatException e) {
			return start;
		}
	}

	private int withinRange(int value) {
		return Math.max(start, Math.min(end, value));
	}
}
