/*
 * Adapts TextWatcher to a single callback that gets the edited field and its full new text on each
 * change, so one listener can serve several fields.
 */
package app.selection;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextChangeWatcher implements TextWatcher {
    private final EditText editText;
    private final OnChangeListener listener;

    public interface OnChangeListener {
        void onChanged(EditText editText, String s);
    }

    public TextChangeWatcher(EditText editText, OnChangeListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Passes the whole current text, not only the changed range given by start, before and
        // count.
        this.listener.onChanged(this.editText, s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
