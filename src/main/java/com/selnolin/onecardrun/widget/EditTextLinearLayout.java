/*
 * A LinearLayout holding one borderless, single-line EditText, created in the XML constructor.
 * Hint, text, input type and length limit are passed straight through to it, and et_edit is public
 * for direct access.
 */
package com.selnolin.onecardrun.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/** A single-line EditText filling this layout; the layout's own XML gives it its frame. */
public class EditTextLinearLayout extends LinearLayout {

    public EditText et_edit;

    public EditTextLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        et_edit = new EditText(context);
        // A null background drops the EditText's default underline.
        et_edit.setBackground(null);
        et_edit.setSingleLine();
        et_edit.setTextSize(14);
        // Zero width with weight 1 lets the field take all the width the layout has left.
        addView(et_edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setHint(String hint) {
        et_edit.setHint(hint);
    }

    public void setText(String text) {
        et_edit.setText(text);
    }

    public String getText() {
        return et_edit.getText().toString();
    }

    public void setType(int inputType) {
        et_edit.setInputType(inputType);
    }

    public void setMaxLength(int max) {
        // Replaces any filters already set with a single length limit.
        et_edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }
}
