/*
 * Presents a filtered, name-sorted beacon list. It registers itself with the BluespotController as
 * overlay and with the ExtendedSession as handler. It rebuilds devices from the controller's
 * visible beacons whenever the search text changes or start runs, and answers the list view's row
 * binding, click and count calls by position in that list. Filtering combines a lowercase name
 * search with the chip categories the view returns from getSnapshot. Checking the remove-mode
 * toggle marks every listed device installed, and the toggle reads as checked only when all listed
 * devices are installed.
 */
package app.beacon.ui;

import android.content.Context;

import app.data.ExtendedSession;
import app.data.SessionHandler;
import app.meltera.BluespotController;
import app.data.DetailedHandler;
import app.beacon.BeaconDevice;
import app.beacon.TagChip;
import app.beacon.ui2.BeaconFilterFragment;
import app.beacon.ui2.BeaconFilterFragment2;

import com.telmeno.helpers.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListPresenter extends BasePresenter  implements SessionHandler {
    private final BluespotController model;
    /**
     * The filtered, sorted rows. Every position-based call indexes into this list, and only
     * rebuildList changes it.
     */
    private final ArrayList devices;
    private final Map chipFilters;
    private final ExtendedSession view;
    private final HashSet selectedIds;
    private boolean hasLoaded;
    /**
     * Stored lowercased. Empty matches every device; otherwise "spot" matches a name such as
     * "Bluespot 12".
     */
    private String filterText;

    private boolean matchesText(BeaconDevice device) {
        if (this.filterText.isEmpty()) {
            return true;
        }
        return device.getName().toLowerCase().contains(this.filterText);
    }

    public DeviceListPresenter(BluespotController scanController, ExtendedSession listener) {
        this.devices = new ArrayList();
        this.chipFilters = new HashMap();
        this.selectedIds = new HashSet();
        this.filterText = "";
        this.hasLoaded = false;
        this.model = scanController;
        // Both collaborators hold this presenter from construction on, before any view is
        // attached.
        scanController.setOverlay(this);
        this.view = listener;
        listener.attachHandler(this);
    }

    private void bindRow(BeaconDevice device, DetailedHandler holder) {

        holder.setName(device.getName());
        holder.setPair(this.model.isRemoveMode(), this.model.isBeaconInstalled(device));
        holder.onUpdate(device.getBattery(), this.model.getStatusColor(device.getBattery()));
        holder.setFlags(device.isBluespot(), device.isListener());
        if (device.isBluespot()) {
            holder.onLevel(this.model.getBeaconColor(device));
        } else {
            holder.onCount(this.model.getBeaconColor(device));
        }
        holder.setActive(device.isConnected() || device.isConnecting());
        holder.onDecision(!device.getExtraInfo().isEmpty(), device.getConfigurator());
        try {
            // Empty or malformed extra info throws JSONException, which leaves the label empty.
            JSONObject extraInfoJson = new JSONObject(device.getExtraInfo());
                String fw = "";
                if (extraInfoJson.has("hardware_version") && extraInfoJson.has("firmware_version")) {
                    // Builds H<hw>F<fw> with a dot inserted before the last character of each
                    // part. Hardware "31" and firmware "25" go "H31", "H3.1", "H3.1F25",
                    // "H3.1F2.5", and end as "(H3.1F2.5)".
                    StringBuffer version = new StringBuffer("H" + extraInfoJson.getString("hardware_version"));
                    version.insert(version.length() - 1, '.');
                    version.append("F" + extraInfoJson.getString("firmware_version"));
                    version.insert(version.length() - 1, '.');
                    fw = "(" + version + ")";
                } else if (extraInfoJson.has("hardware_warning_flag")) {
                    fw = "(H3.x)";
                }
                holder.setLabel(fw);

        } catch (JSONException e) {
            holder.setLabel("");
        }

        String seen = "N/A";
        try {
            // A zero or negative timestamp, or a formatting failure, leaves "N/A"; otherwise it
            // shows the year, the short English month name and the day.
            if (device.getLastSeen() > 0) {
                SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH);
                seen = sdfFrom.format(new Date(device.getLastSeen()));
            }
        } catch (Exception e) {
        }
            holder.onValue(seen);

    }

    private void rebuildList() {
        // Filters into a fresh list first, then clears and refills devices, so the shared list is
        // replaced in one step.
        ArrayList arrayList = new ArrayList();
        for (BeaconDevice device : (List<BeaconDevice>) this.model.getVisibleBeacons()) {
            if (matchesFilters(device)) {
                arrayList.add(device);
            }
        }
        this.devices.clear();
        this.chipFilters.clear();
        this.devices.addAll(arrayList);
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones:
        // "Zeta" comes before "alpha".
        Collections.sort(this.devices, new Comparator<BeaconDevice>() {
            public int compare(BeaconDevice first, BeaconDevice second) {
                return first.getName().compareTo(second.getName());
            }
        });
        // Reports the shown count against all visible beacons, for example 3 and 10 when the
        // filters keep three of ten.
        this.view.showCount(this.devices.size(), this.model.getVisibleBeacons().size());

        // The list view is asked to redraw here only while hasLoaded is false.
        if (!hasLoaded) {
            view.refreshList();
        }

    }

    @Override
    public void onToggleChecked() {

        // Collects the ids of every listed device into one set, which collapses duplicates, and
        // hands it to the controller to mark as installed.
        Iterator iterator = devices.iterator();
        HashSet hashSet = new HashSet();
        while (iterator.hasNext()) {
            hashSet.add(((BeaconDevice) iterator.next()).getId());
        }
        model.addInstalledIds(hashSet);

    }

    @Override
    public void onToggleUnchecked() {
        model.cancelRemoval();

    }

    @Override
    public void removeFilter(TagChip chip) {
    }


    @Override
    public void onDestroy() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public boolean isToggleChecked() {
        // True only in remove mode with a non-empty list in which the controller reports every
        // device id installed. One uninstalled device or an empty list gives false.
        if (!model.isRemoveMode()) {
            return false;
        }
        if (!devices.isEmpty()) {
            Iterator it = devices.iterator();
            while (it.hasNext()) {
                if (!model.isInstalled(((BeaconDevice) it.next()).getId())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void goHome() {
        // Only in remove mode with removals still pending does this ask the main view for its
        // remove prompt.
        if (model.isRemoveMode() && model.getPendingCount() > 0) {
            model.getHost().getMainView().showRemovePrompt();
        }
    }

    public void refreshView() {
        // As the list screen's resume does: the list is rebuilt from the controller's beacons.
        start();
    }

    /**
     * The controller keeps the remove mode; the rows' checkboxes follow it on the next refresh.
     */
    public void setRemoveMode(boolean removeMode) {
        applyFilters();
    }

    /**
     * A device is in range when the filtered list shows it.
     */
    public boolean isInRange(BeaconDevice device) {
        return devices.contains(device);
    }

    @Override
    public void applyFilters() {
        if(view != null) {
            view.refreshList();
        }
    }

    /**
     * Within a category, checked chips combine with OR. A category whose chips are all unchecked,
     * or whose key reaches the default case, leaves matches false and so rejects every device.
     */
    public boolean matchesFilters(BeaconDevice device) {
        if (!matchesText(device)) {
            return false;
        }
        // every filter category must be matched by at least one of its checked chips
        for (Map.Entry entry : this.view.getSnapshot().entrySet()) {
            boolean matches = false;
            Iterator it = ((Collection) entry.getValue()).iterator();
            while (it.hasNext()) {
                TagChip chip = (TagChip) it.next();
                if (!chip.isChecked()) {
                    continue;
                }
                switch ((BeaconFilterFragment.FilterType) entry.getKey()) {
                    case TYPE:
                        if (((BeaconFilterFragment2.FilterOption) chip.getChipData().second).equals(BeaconFilterFragment2.FilterOption.IS_BLUESPOT)) {
                            matches = matches || device.isBluespot();
                        }
                        if (((BeaconFilterFragment2.FilterOption) chip.getChipData().second).equals(BeaconFilterFragment2.FilterOption.IS_LISTENER)) {
                            matches = matches || device.isListener();
                        }
                        if (((BeaconFilterFragment2.FilterOption) chip.getChipData().second).equals(BeaconFilterFragment2.FilterOption.IS_DONGLE)) {
                            matches = matches || device.isDongle();
                        }
                        break;
                    case BATT_LEVEL:
                        // The chip label is parsed as an integer threshold: label "50" passes a
                        // battery with priority 30 but not one with 50. Devices without a battery
                        // never pass this category or BATT_STATUS.
                        if (device.getBattery() != null && device.getBattery().getPriority() < Integer.parseInt(((BeaconFilterFragment2.FilterOption) chip.getChipData().second).label)) {
                            matches = true;
                        }
                        break;
                    case BATT_STATUS:
                        if (device.getBattery() != null && ((BeaconFilterFragment2.FilterOption) chip.getChipData().second).label.equals(device.getBattery().getHealth().toString())) {
                            matches = true;
                        }
                        break;
                    case INSTALLED:
                        if (((BeaconFilterFragment2.FilterOption) chip.getChipData().second).equals(BeaconFilterFragment2.FilterOption.IS_INSTALLED)) {
                            matches = matches || device.isInstalled();
                        }
                        if (((BeaconFilterFragment2.FilterOption) chip.getChipData().second).equals(BeaconFilterFragment2.FilterOption.IS_NOT_INSTALLED)) {
                            matches = matches || !device.isInstalled();
                        }
                        if (((BeaconFilterFragment2.FilterOption) chip.getChipData().second).equals(BeaconFilterFragment2.FilterOption.IS_SEEN)) {
                            matches = matches || device.isSeen();
                        }
                        if (((BeaconFilterFragment2.FilterOption) chip.getChipData().second).equals(BeaconFilterFragment2.FilterOption.IS_NOT_SEEN)) {
                            matches = matches || !device.isSeen();
                        }
                        break;
                    case RSSI:
                        // Ignores the chip's data. Any checked chip here applies the view's
                        // current position as a minimum signal, so a position of -80 passes a
                        // signal of -70 and rejects -90.
                        if (device.getSignal() >= this.view.getPosition()) {
                            matches = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void attach(Object view, Context context) {
        attachScreen((BeaconFilterFragment2) view, context);
    }

    @Override
    public void refresh() {

    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    public void setLoading(boolean status) {
        if (status) {
           this.view.showFilterPanel();
        } else {
           this.view.onUpdate();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Positions past the last row are ignored.
        if (position > this.devices.size() - 1) {
            return;
        }
        BeaconDevice device = (BeaconDevice) this.devices.get(position);
        this.model.selectAndMark(device, true);
       view.clearState();
    }

    @Override
    public void onNameB(String item) {
        onMessage(item);
    }

    @Override
    public void onPrimaryAction(int position) {
        this.devices.size();
    }

    @Override
    public void onNameD(String item) {
        onMessage(item);
    }

    @Override
    public void onMessage(String item) {
        // Every search change, including those from onNameB and onNameD, lowercases the text and
        // rebuilds the list at once.
        this.filterText = item.toLowerCase();
        rebuildList();
    }

    @Override
    public void onRequest(int position, DetailedHandler holder) {
        if (position > this.devices.size() - 1) {
            Log.alwaysWarn(getClass().getSimpleName(), "onBindDeviceRowViewAtPosition: IndexOutOfBounds");
            return;
        }
        bindRow((BeaconDevice) this.devices.get(position), holder);
    }

    @Override
    public void onRetry(int position) {
        if (position > this.devices.size() - 1) {
            return;
        }
       // Opens the info screen for the row's device by its id through the controller's host.
       this.model.getHost().getMainView().showBeaconInfo(((BeaconDevice) this.devices.get(position)).getId());
    }

    @Override
    public void start() {
        rebuildList();
    }
    /**
     * Only forwards to the base attach; no views are looked up here.
     */
    public void attachScreen(BeaconFilterFragment2 view, Context context) {
        super.attach(view, context);

    }
}
