/*
 * Extends the autocomplete field with a text watcher that shows the end drawable whenever the text
 * is not empty, and a touch override that treats an up event over that drawable as a clear.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * A text field with suggestions and a clear button at its end, shown while it holds text; a tap
 * on the button empties the field.
 */
public class ClearableEditText extends AutoCompleteTextView {

    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clearIcon = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables uses the drawable's own bounds, so without them the icon would have
        // zero size and not appear.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText("") of a clear, which hides the icon
                // again.
                showClearIcon(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The field starts with the icon hidden.
        showClearIcon(false);
    }

    private void showClearIcon(boolean show) {
        // Slot 2 is the right-hand drawable; the left, top and bottom slots are always cleared.
        setCompoundDrawables(null, null, show ? clearIcon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an up event over the visible icon counts: e.g. width 500, right padding 10, icon
        // width 48 gives a hit for x above 442.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            setText("");
            // Consuming the event keeps the autocomplete from also handling this touch.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
