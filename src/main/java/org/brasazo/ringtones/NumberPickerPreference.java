/*
 * Stores an int preference picked from a NumberPicker shown in a dialog. The range comes from the
 * start and end XML attributes. The dialog content is rebuilt each time it opens, showing the
 * stored value or start if nothing is stored yet. The value is saved only when the dialog closes
 * with a positive result.
 */
package org.brasazo.ringtones;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class NumberPickerPreference extends DialogPreference  {

    private NumberPicker mNumberPicker;
	private int start;
	private int end;
	
    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
		// The defaults give the range 0 to 9.
		start = a.getInt(R.styleable.NumberPickerPreference_start, 0);
		end = a.getInt(R.styleable.NumberPickerPreference_end, 9);
		// The TypedArray must be recycled after reading, and both values are copied into fields
		// first.
		a.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(
            AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // A new picker is created on every opening, so mNumberPicker always refers to the dialog
        // currently shown.
        mNumberPicker = new NumberPicker(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        mNumberPicker.setLayoutParams(lp);
        mNumberPicker.setRange(start, end);
        // If nothing has been saved yet, the picker starts at the range's lower bound.
        mNumberPicker.setCurrent(getPersistedInt(start));
        linearLayout.addView(mNumberPicker);
        linearLayout.setId(android.R.id.widget_frame);
        builder.setView(linearLayout);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // onPrepareDialogBuilder runs before the dialog can close, so the picker exists here.
            // Cancelling leaves the stored value unchanged.
            persistInt(mNumberPicker.getCurrent());
        }
        super.onDialogClosed(positiveResult);
    }

}
