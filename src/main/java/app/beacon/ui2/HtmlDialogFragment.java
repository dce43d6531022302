/*
 * Shows an HTML string in a dialog with no title. The two-argument constructor stores the
 * controller and the markup. onCreateView inflates the layout, removes the window title and
 * renders the markup into a TextView with Html.fromHtml.
 */
package app.beacon.ui2;

import app.res.ColorRes;
import app.res.StringRes;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.auth.MainController;

public class HtmlDialogFragment extends DialogFragment {
    private MainController callback;

    /**
     * This constructor leaves both html and callback null.
     */
    public HtmlDialogFragment() {
    }

    public HtmlDialogFragment(MainController argView, String argHTML) {
        super();
        callback = argView;
        html = argHTML;
    }

    private TextView textView;

    private String html;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(ColorRes.htmlDialog, container, false);
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here, while the view is still being built.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        textView = (TextView) view.findViewById(StringRes.htmlText);
        textView.setText(Html.fromHtml(html));
        return view;

    }
}
