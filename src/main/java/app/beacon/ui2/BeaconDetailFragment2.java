/*
 * Shows one beacon's details, lets the user rename it, and takes live info pushed in from outside.
 * The beacon is found by the integer id that newInstance stores in the arguments. onCreateView
 * gets the controller from the hosting activity, and onViewCreated then uses it to look up the
 * beacon, fill the labels and wire the cancel and save buttons. Saving writes the new name through
 * the controller's beacon list. showBeaconInfo posts updates to the main looper and writes into
 * info views that onViewCreated binds only when the beacon had live info.
 */
package app.beacon.ui2;

import app.beacon.BeaconDevice;
import app.beacon.SensorStatus;
import app.meltera.BluespotController;
import app.res.ColorRes;
import app.res.StringRes;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmeno.naologger.views.MainView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BeaconDetailFragment2 extends Fragment {

    /**
     * Holds the editable name; saveChanges compares its text with the beacon's current name to
     * decide whether anything changed.
     */
    private EditText nameInput;

    /**
     * These four info views are bound only when the beacon exists and hasLiveInfo() is true at
     * view creation; otherwise they stay null. showBeaconInfo writes into them.
     */
    private TextView uuidText;
    private TextView majorText;
    private TextView minorText;
    private TextView statusText;

    /**
     * Set in onCreateView by casting the activity to MainView, so the hosting activity must be a
     * MainView or the cast throws ClassCastException.
     */
    BluespotController controller;

    /**
     * Resolved once in onViewCreated and null when no beacon has the id; every later use checks
     * for null first.
     */
    private BeaconDevice beacon;

    /**
     * requireParentFragment throws if this fragment has no parent fragment. Only a
     * BeaconTabsFragment parent is dismissed; any other parent is left as it is.
     */
    private void refreshParent() {
        Fragment parent = requireParentFragment();
        if (parent instanceof BeaconTabsFragment) {
            ((BeaconTabsFragment) parent).dismiss();
        }
    }
    private int getBeaconId()
    {
        return getArguments().getInt("id");
    }

    /**
     * Puts the id in the arguments bundle under "id", which getBeaconId reads back, so the id is
     * kept when the framework recreates the fragment.
     */
    public static BeaconDetailFragment2 newInstance(final int beaconId) {
        BeaconDetailFragment2 f = new BeaconDetailFragment2();
        Bundle args = new Bundle();
        args.putInt("id", beaconId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The controller is taken here because onViewCreated, which runs after this method, needs
        // it for the beacon lookup.
        controller = ((MainView) getActivity()).getController().getBeaconManager();

        return inflater.inflate(ColorRes.fragment_beacon_detail, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(StringRes.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshParent();
            }
        });

        // saveChanges runs before refreshParent so the name field is read before the parent is
        // dismissed.
        view.findViewById(StringRes.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveChanges();
                refreshParent();
            }
        });

        beacon = controller.getBeaconList().findById(getBeaconId());
        // The live-info section becomes visible only for a found beacon that reports live info;
        // otherwise it keeps whatever visibility the layout gives it.
        if(beacon != null && beacon.hasLiveInfo())
        {
            view.findViewById(StringRes.info_layout).setVisibility(View.VISIBLE);
            uuidText = view.findViewById(StringRes.info_uuid);
            majorText = view.findViewById(StringRes.info_major);
            minorText = view.findViewById(StringRes.info_minor);
            statusText = view.findViewById(StringRes.info_status);
        }

        TextView idText = view.findViewById(StringRes.beacon_id);

        TextView uuidTXT = view.findViewById(StringRes.beacon_uuid);
        TextView majorTXT = view.findViewById(StringRes.beacon_major);
        TextView minorTXT = view.findViewById(StringRes.beacon_minor);
        TextView healthStatus = view.findViewById(StringRes.health_status);
        TextView lastSeqTXT = view.findViewById(StringRes.last_sequence);
        TextView lastSeqDateTXT = view.findViewById(StringRes.last_sequence_date);
        TextView priorityTXT = view.findViewById(StringRes.priority);
        nameInput = view.findViewById(StringRes.name_input);
        TextView lastSeen = view.findViewById(StringRes.last_seen);

        // Each label keeps the text from the layout as a prefix and has its value appended. For
        // example, a label reading "ID:" for beacon 7 becomes "ID: 7".
        if (beacon != null) {

            // The title gets the "(Need synchronization)" suffix when the beacon has pending
            // changes, pending config, or both.
            if (beacon.hasPendingChanges() || beacon.hasPendingConfig()) {
                ((TextView) view.findViewById(StringRes.details_title)).setText(((TextView) view.findViewById(StringRes.details_title)).getText() + " (Need synchronization)");
            }

            idText.setText(idText.getText().toString() + " " + String.valueOf(beacon.getId()));

            // Without iBeacon data, the UUID, major and minor rows are hidden rather than left
            // showing only their prefixes.
            if (beacon.getIBeacon() != null) {
                uuidTXT.setText(uuidTXT.getText().toString() + " " + beacon.getIBeacon().getUuid());
                majorTXT.setText(majorTXT.getText().toString() + " " + beacon.getIBeacon().getMajor());
                minorTXT.setText(minorTXT.getText().toString() + " " + beacon.getIBeacon().getMinor());
            }
            else
            {
                uuidTXT.setVisibility(View.GONE);
                majorTXT.setVisibility(View.GONE);
                minorTXT.setVisibility(View.GONE);
            }

            // Priority, sequence, dates, last seen and health are filled only when a sensor status
            // exists; otherwise these labels keep only their layout text.
            if (beacon.getSensorStatus() != null)
            {
                SensorStatus status = beacon.getSensorStatus();
                // Unlike the other labels, the priority is appended without a separating space.
                priorityTXT.setText(priorityTXT.getText().toString() + beacon.getSensorStatus().getPriority());

                String lastSeq = "N/A";
                // Any value of -1 or below shows "N/A"; 0 and above are shown as numbers, for
                // example 0 appears as "0".
                if (status.getSequenceValue() > -1)
                    lastSeq = String.valueOf(status.getSequenceValue());
                lastSeqTXT.setText(lastSeqTXT.getText().toString() + " " + lastSeq);

                String lastSeqDate = "N/A";
                if (status.getSequence() != null)
                    lastSeqDate = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH).format(status.getSequence());
                lastSeqDateTXT.setText(lastSeqDateTXT.getText().toString() + " " + lastSeqDate);

                String latestConnection = "N/A";

                // getLastSeen is read as epoch milliseconds and formatted as year, short English
                // month and day; 0 or a negative value shows "N/A".
                if(beacon.getLastSeen()>0)
                    latestConnection = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH).format(new Date(beacon.getLastSeen()));
                lastSeen.setText(lastSeen.getText() + latestConnection);

                if (status.getHealth()!= null)
                {
                    healthStatus.setText(status.getHealth().toString());
                    // The label background colour comes from the controller, based on the whole
                    // status object.
                    healthStatus.setBackgroundColor(controller.getStatusColor(status));
                }
            }

            nameInput.setText(beacon.getName());
        }

    }

    /**
     * Does nothing if the beacon is missing or the name is unchanged. Otherwise it sets the new
     * name, marks the beacon modified, writes the whole beacon list to file and shows a
     * confirmation message.
     */
    public void saveChanges()
    {
        if (beacon != null && !nameInput.getText().toString().equals(beacon.getName())) {
            beacon.setName(nameInput.getText().toString());
            beacon.setModified(true);
            controller.getBeaconList().saveToFile();

            controller.getView().showMessage( " Modifications saved !");
        }
    }
    /**
     * Posts to the main looper, so it may be called from another thread. Nothing happens if getActivity() is
     * null at call time.
     */
    public void showBeaconInfo(final String info, final String notification)
    {

        if(this.getActivity()!=null)
        {
            Handler handler = new Handler(this.getActivity().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty info string skips the whole update, including the notification.
                    if (!info.isEmpty()) {
                        // Fields are separated by ';': UUID, major, minor.
                        String[] data = info.split(";");

                        uuidText.setText("UUID: " + data[0]);
                        majorText.setText("Major: " + data[1]);
                        minorText.setText("Minor: " + data[2]);

                        // An empty notification updates only the three info fields and leaves the
                        // status text as it was.
                        if(notification.isEmpty())
                            return;

                        // The notification is shown in bold, and a second post resets it to normal
                        // 500 ms later, so it flashes briefly.
                        statusText.setText(notification);
                        statusText.setTypeface(null, Typeface.BOLD); // Set bold

                        // The activity is checked again because this runnable runs later, when the
                        // fragment may no longer be attached.
                        if (getActivity() != null) {
                            Handler handler = new Handler(getActivity().getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    statusText.setTypeface(null, Typeface.NORMAL);
                                }
                            }, 500);
                        }
                    }
                }
            });
        }
    }

}
