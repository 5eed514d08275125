package com.talrivel.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a price field a plain decimal number: up to 5 digits before the point and 2 after it.
 * Any edit that breaks this is undone, so the text always parses as a BigDecimal (or is empty).
 */
public class DecimalFilter implements TextWatcher {

    private static final String DECIMAL = "(\\d{1,5}(\\.\\d{0,2})?)?";

    private final EditText editText;
    private String lastValid = "";

    public DecimalFilter(EditText editText, Context context) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (text.matches(DECIMAL)) {
            lastValid = text;
        } else {
            editText.removeTextChangedListener(this);
            editText.setText(lastValid);
            editText.setSelection(lastValid.length());
            editText.addTextChangedListener(this);
        }
    }
}
