/*
 * Shows a beacon's log text, reformatted so nested brace and bracket structures are indented with
 * tabs. onCreateView looks up the beacon by the "number" argument and shows its log if it is not
 * empty. showLog lets callers replace the text later. formatLog puts a timestamp taken at
 * formatting time in front of the log.
 */
package app.beacon.ui2;

import app.beacon.BeaconDevice;
import app.meltera.BluespotController;
import app.res.ColorRes;
import app.res.StringRes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmeno.naologger.views.MainView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BeaconLogFragment extends Fragment{

    TextView logView;
    BluespotController controller;

    /**
     * Scans the text character by character, tracking depth as a string of tabs. An opening brace
     * or bracket starts a new line and indents the following content; a comma ends the line; a
     * closing brace or bracket drops one tab before going on a new line. For example, "{a,b}"
     * becomes "\n{\n\ta,\n\tb\n}". Commas inside quoted values also break lines, since quotes are
     * not tracked.
     */
    private static String formatLog(final String rawData) {
        final StringBuilder stringBuilder = new StringBuilder();
        String indent = "";
        for (int i = 0; i < rawData.length(); i++) {
            final char ch = rawData.charAt(i);

            switch (ch) {
                case '}':
                case ']':
                    // At depth zero replaceFirst finds no tab, so extra closing characters never
                    // make the indent go negative.
                    indent = indent.replaceFirst("\t", "");
                    stringBuilder.append("\n").append(indent).append(ch);
                    break;

                case '{':
                case '[':
                    stringBuilder.append("\n" + indent + ch + "\n");
                    indent = indent + "\t";
                    stringBuilder.append(indent);
                    break;

                case ',':
                    stringBuilder.append(ch).append("\n").append(indent);
                    break;

                default:
                    stringBuilder.append(ch);
                    break;
            }

        }
        // The timestamp is the moment of formatting, not when the log was written, and a blank
        // line separates it from the body.
        String dateTime = new SimpleDateFormat("dd/MM/yy HH:mm:ss",Locale.ENGLISH).format(new Date());

        return dateTime+ "\n\n" +stringBuilder.toString();
    }

    private int getNumber() {
        return getArguments().getInt("number");
    }

    public static BeaconLogFragment newInstance(final int beaconNumber) {
        BeaconLogFragment f = new BeaconLogFragment();
        Bundle args = new Bundle();
        args.putInt("number", beaconNumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        controller = ((MainView) getActivity()).getController().getBeaconManager();

        View resultView = inflater.inflate(ColorRes.fragment_beacon_log, container, false);
        logView = resultView.findViewById(StringRes.log_text);
        // The beacon is looked up again for each check; nothing is shown when it is missing or its
        // log is empty, so the view keeps its layout text.
        if(controller.getBeaconList().findById(getNumber())!=null && !controller.getBeaconList().findById(getNumber()).getLog().isEmpty())
        logView.setText(formatLog(controller.getBeaconList().findById(getNumber()).getLog()));

        return resultView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    /**
     * Does nothing before onCreateView has bound logView or when the log is empty; otherwise it
     * replaces the whole text with the new formatted log.
     */
    public void showLog(final String log)
    {
        if (logView != null && !log.isEmpty()) {
            logView.setText(formatLog(log));

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BeaconDevice beaconDevice = controller.getBeaconList().findById(getNumber());
        if(beaconDevice!=null && !beaconDevice.getLog().isEmpty())
        {
        }
    }
}
