package com.britevio.eccalc.ichat.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A TextWatcher that hands the new text of its field to onTextChange after each edit.
 */
public abstract class EditTextWatcher implements TextWatcher {

    protected final EditText editText;

    public EditTextWatcher(EditText editText) {
        this.editText = editText;
    }

    public abstract void onTextChange(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChange(s == null ? "" : s.toString().trim());
    }
}
