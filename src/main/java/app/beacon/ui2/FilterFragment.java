/*
 * Builds a dialog of check boxes and two expandable lists that edit the shared FilterSettings
 * singleton and the controller's zone and life-status entries. onCreateView inflates the layout
 * and copies the current FilterSettings values into the boxes before it attaches any listener.
 * After that, each toggle writes one setting back and usually applies it through refreshMainView
 * or a controller or SDK call. Which boxes appear depends on the static hiddenFeaturesEnabled
 * flag, the environment's feature list, the current site, the session and map support. The zone
 * list adds a synthetic "All" row that the click handler keeps in step with the individual zones,
 * and both lists resize on group clicks through fitListToContent.
 */
package app.beacon.ui2;

import app.res.StringRes;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import app.res.ColorRes;

import app.auth.AppEnvironment;
import app.auth.AppSession;
import app.auth.MainController;
import app.beacon.StatusInfo;
import app.meltera.IndoorEditor;
import app.meltera.MeasurementLogger;
import app.meltera.SiteHolder;
import app.selection.GroupedListAdapter;

import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示各种过滤选项的对话框/片段。
 */
public class FilterFragment extends androidx.fragment.app.DialogFragment {

  /**
   * Static, so every instance shares it. It is read only while the view is built, so changing it
   * affects the next dialog shown, not one already open.
   */
  public static Boolean hiddenFeaturesEnabled = false;
  private final MainController controller;
  private ExpandableListView zoneList;
  private ExpandableListView lifeStatusList;
  private CheckBox cbX;
  private CheckBox uuidFilter;
  private CheckBox graphEdit;
  private TextView emptyHint;
  private CheckBox advancedInstall;
  private CheckBox licensedFeature;
  private CheckBox advancedDiagnostic;
  private CheckBox cbPreV4;
  private CheckBox cbD;
  private CheckBox cbE;
  private CheckBox cbA;
  private CheckBox cbL;
  private CheckBox cbB;
  private CheckBox cbN;
  private CheckBox cbO;
  private CheckBox cbP;
  private CheckBox cbQ;
  private CheckBox mapLayer;

  /**
   * The framework recreates fragments through this no-argument form, which leaves the controller
   * null. Only the uuid filter handler checks for null; building the view and most other handlers
   * use the controller directly.
   */
  public FilterFragment() {
    this(null);
  }

  public FilterFragment(MainController controller) {
    this.controller = controller;
  }

  private void refreshMainView() {
    // The hosting activity must be a MainView, or this cast throws.
    MainView activity = (MainView) getActivity();
    activity.getMainContent().refresh();
  }

  /**
   * Sets the list's height to fit its content so the list does not need its own scrolling. It
   * measures each group header, plus the children of every group that will be open once the
   * pending click takes effect. Each row is measured at the list's current width.
   */
  private void fitListToContent(ExpandableListView list, int groupPos) {
    ExpandableListAdapter adapter = list.getExpandableListAdapter();

    int totalHeight = 0;
    int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(),
        View.MeasureSpec.EXACTLY);
    for (int j = 0; j < adapter.getGroupCount(); j++) {
      View toFit = adapter.getGroupView(j, false, null, list);
      toFit.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
      totalHeight += toFit.getMeasuredHeight();

      // The click listener runs before the list toggles the clicked group, so that group's state
      // is inverted here. Example: three groups, group 1 already open, group 0 closed and clicked:
      // children of groups 0 and 1 are counted. If group 1 itself were clicked, only group 0's
      // children would count, and only if group 0 were open.
      if ((list.isGroupExpanded(j) && j != groupPos)
          || (!list.isGroupExpanded(j) && j == groupPos)) {
        for (int i = 0; i < adapter.getChildrenCount(j); i++) {
          View listItem = adapter.getChildView(j, i, false, null, list);
          listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

          totalHeight += listItem.getMeasuredHeight();
        }
      }
    }

    ViewGroup.LayoutParams params = list.getLayoutParams();
    // The list draws one divider between each pair of adjacent groups, so three groups add two
    // divider heights. With no groups the count is -1, which pulls the total negative.
    int measured = (totalHeight + (list.getDividerHeight() * (adapter.getGroupCount() - 1)));
    // Any total under 10 pixels, such as an empty adapter, is replaced by a fixed 200 pixels so
    // the list stays visible.
    if (measured < 10) {
      measured = 200;
    }
    params.height = measured;
    list.setLayoutParams(params);
    list.requestLayout();
  }

  /**
   * Runs before onCreateView attaches the listeners, so these setChecked calls do not write
   * settings back or trigger refreshes and controller calls.
   */
  private void restoreCheckStates() {
    cbX.setChecked(FilterSettings.getInstance().indoorEditorLayer);
    uuidFilter.setChecked(FilterSettings.getInstance().uuidFilter);
    graphEdit.setChecked(FilterSettings.getInstance().graphEdit);
    advancedInstall.setChecked(FilterSettings.getInstance().advancedInstall);
    cbB.setChecked(FilterSettings.getInstance().advancedOption);
    licensedFeature.setChecked(FilterSettings.getInstance().licensedFeature);
    mapLayer.setChecked(FilterSettings.getInstance().mapLayer);
    advancedDiagnostic.setChecked(FilterSettings.getInstance().advancedDiagnostic);
    cbPreV4.setChecked(FilterSettings.getInstance().preV4Layer);
    cbD.setChecked(FilterSettings.getInstance().locationLayer);
    cbE.setChecked(FilterSettings.getInstance().extraLayer);
    // The beacon box restores from showPrimaryBeacons alone, although its listener writes the
    // primary, secondary and tertiary flags together.
    cbA.setChecked(FilterSettings.getInstance().showPrimaryBeacons);
    cbL.setChecked(FilterSettings.getInstance().showLabels);
    cbN.setChecked(FilterSettings.getInstance().networkLayer);
    cbO.setChecked(FilterSettings.getInstance().overlayLayer);
    cbP.setChecked(FilterSettings.getInstance().pathLayer);
    cbQ.setChecked(FilterSettings.getInstance().qualityLayer);
  }

  private void setupZoneList() {
    // Copies the controller's list so that inserting the "All" row at index 0 leaves the
    // controller's own list unchanged. The StatusInfo objects themselves are still shared.
    final List<StatusInfo> groups = new ArrayList<StatusInfo>(
        controller.getGeofences());
    StatusInfo allz = new StatusInfo();
    allz.setMessage("All");
    // "All" starts checked only when every zone is enabled. With no geofences, allSelected returns
    // true, so "All" starts checked.
    allz.setEnabled(allSelected(groups));
    groups.add(0, allz);

    final GroupedListAdapter zoneAdapter = new GroupedListAdapter(getContext(),
        "Zones", groups);
    zoneAdapter.notifyDataSetChanged();
    zoneList.setAdapter(zoneAdapter);

    zoneList.setOnGroupClickListener(new OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v,
          int groupPosition, long id) {
        fitListToContent(parent, groupPosition);
        // Returning false lets the list perform its default expand or collapse after the height
        // has been adjusted.
        return false;
      }
    });

    zoneList.setOnChildClickListener(new OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
          int groupPosition, int childPosition, long id) {
        StatusInfo si = (StatusInfo) zoneAdapter.getChild(groupPosition,
            childPosition);
        CheckBox cb = (CheckBox) v.findViewById(StringRes.itemCheckBox);
        // Clicking a checked row unchecks it. Clicking child 0, the "All" row, clears every entry.
        // Clicking any other zone clears only "All", because the set is no longer complete.
        if (si.isEnabled()) {
          cb.setChecked(false);
          si.setEnabled(false);
          if (childPosition == 0) {
            deselectAll(groups, zoneAdapter);
          } else {
            ((StatusInfo) zoneAdapter.getChild(groupPosition, 0))
                .setEnabled(false);
            // Builds a separate row view for "All" to set its box. The notifyDataSetChanged call
            // below redraws the visible rows from the StatusInfo states either way.
            View allChk = zoneAdapter.getChildView(0, 0, false, null, null);
            ((CheckBox) allChk.findViewById(StringRes.itemCheckBox)).setChecked(false);
          }
        } else {
          cb.setChecked(true);
          si.setEnabled(true);
          // Checking "All" enables every entry. Checking a single zone re-checks "All" only when
          // entries 1 to the end are now all enabled. Example: zones A and B with B enabled;
          // checking A makes both true, so "All" turns on.
          if (childPosition == 0) {
            selectAll(groups, zoneAdapter);
          } else if (allSelected(groups.subList(1, groups.size()))) {
            ((StatusInfo) zoneAdapter.getChild(groupPosition, 0))
                .setEnabled(true);
            View allChk = zoneAdapter.getChildView(0, 0, false, null, null);
            ((CheckBox) allChk.findViewById(StringRes.itemCheckBox)).setChecked(true);
          }
        }
        zoneAdapter.notifyDataSetChanged();
        // Sends the messages of all enabled entries, scanned from index 0, so the "All" row's
        // message is included whenever it is enabled.
        controller.updateGeofenceIds(collectSelected(groups));

        return true;
      }
    });
  }

  private void setupLifeStatusList() {
    // Uses the controller's list without copying, so toggles change those StatusInfo objects in
    // place. No further controller call is made.
    final List<StatusInfo> groups = controller.getBeacons();
    final GroupedListAdapter adapter = new GroupedListAdapter(getContext(),
        "Life status filters", groups);
    lifeStatusList.setAdapter(adapter);

    lifeStatusList.setOnGroupClickListener(new OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v,
          int groupPosition, long id) {
        fitListToContent(parent, groupPosition);
        return false;
      }
    });

    lifeStatusList.setOnChildClickListener(new OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
          int groupPosition, final int childPosition, long id) {
        StatusInfo si = (StatusInfo) adapter.getChild(groupPosition,
            childPosition);
        CheckBox cb = (CheckBox) v.findViewById(StringRes.itemCheckBox);
        // Flips the entry's current state rather than reading the box, then sets the box and the
        // entry to match.
        boolean checked = !(si.isEnabled());
        cb.setChecked(checked);
        si.setEnabled(checked);
        adapter.notifyDataSetChanged();

        return true;
      }
    });
  }

  // Helper to save one check-state and refresh main view.
  private void saveAndRefresh(CompoundButton cb, boolean isChecked) {
    // Writes only the overlayLayer flag, whichever button fired, so the cbO listener is its only
    // caller.
    FilterSettings.getInstance().overlayLayer = isChecked;
    refreshMainView();
  }

  /**
   * Enables every entry in the list, including a leading "All" row if present, then redraws the
   * adapter.
   */
  public void selectAll(List<StatusInfo> groups, GroupedListAdapter listAdapter) {
    int len = groups.size();
    for (int i = 0; i < len; i++) {
      groups.get(i).setEnabled(true);
    }
    listAdapter.notifyDataSetChanged();
  }

  /**
   * Mirror of selectAll: disables every entry and redraws.
   */
  public void deselectAll(List<StatusInfo> groups,
      GroupedListAdapter listAdapter) {
    int len = groups.size();
    for (int i = 0; i < len; i++) {
      groups.get(i).setEnabled(false);
    }
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(ColorRes.filterDialog, container, false);
    Dialog d = requireDialog();
    // Removes the dialog's title bar. Window features must be requested before the dialog's
    // content is added, which is why this happens in onCreateView.
    d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // Find views
    zoneList = (ExpandableListView) v.findViewById(StringRes.zoneList);
    lifeStatusList = (ExpandableListView) v.findViewById(StringRes.lifeStatusList);
    cbX = (CheckBox) v.findViewById(StringRes.indoorEditorLayerCheckBox);
    uuidFilter = (CheckBox) v.findViewById(StringRes.uuidFilterCheckBox);
    graphEdit = (CheckBox) v.findViewById(StringRes.graphEditCheckBox);
    TextView tvAdvanced = (TextView) v.findViewById(StringRes.advancedTitle);
    advancedInstall = (CheckBox) v.findViewById(StringRes.advancedInstallCheckBox);
    cbB = (CheckBox) v.findViewById(StringRes.advancedOptionCheckBox);
    licensedFeature = (CheckBox) v.findViewById(StringRes.licensedFeatureCheckBox);
    cbPreV4 = (CheckBox) v.findViewById(StringRes.preV4LayerCheckBox);
    cbD = (CheckBox) v.findViewById(StringRes.locationLayerCheckBox);
    cbE = (CheckBox) v.findViewById(StringRes.extraLayerCheckBox);
    cbA = (CheckBox) v.findViewById(StringRes.beaconLayerCheckBox);
    cbL = (CheckBox) v.findViewById(StringRes.labelLayerCheckBox);
    cbN = (CheckBox) v.findViewById(StringRes.networkLayerCheckBox);
    cbO = (CheckBox) v.findViewById(StringRes.overlayLayerCheckBox);
    cbP = (CheckBox) v.findViewById(StringRes.pathLayerCheckBox);
    cbQ = (CheckBox) v.findViewById(StringRes.qualityLayerCheckBox);
    mapLayer = (CheckBox) v.findViewById(StringRes.mapLayerCheckBox);
    emptyHint = (TextView) v.findViewById(StringRes.mapLayerHint);
    advancedDiagnostic = (CheckBox) v.findViewById(StringRes.advancedDiagnosticCheckBox);

    // Restore states
    restoreCheckStates();

    // Always visible
    uuidFilter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        FilterSettings.getInstance().uuidFilter = b;
        // Every toggle shows the long-press hint, then applies the setting. Turning the filter on
        // stops logging; turning it off restarts the service only when AppEnvironment reports no
        // recording in progress.
        if (controller != null) {
          controller.getMainView().showLongMessage(
              "Long press to see uuid filter list");
          if (b) {
            controller.stopLogging();
          } else if (!AppEnvironment.getInstance().isRecording()) {
            controller.startServiceIfNotRecording();
          }
        }
      }
    });

    uuidFilter.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Looks up the filter string for the current environment name. It is shown as a toast when
        // empty and otherwise as a titled message with one comma-separated entry per line.
        String filters = controller.getServiceController().getUuidFilter(
            controller.getEnvironment().getName());
        if (filters.isEmpty()) {
          controller.getMainView().showToast(
              "UUID config for " + controller.getEnvironment().getName()
                  + " is empty");
        } else {
          filters = filters.replaceAll(",", "\n");
          controller.getMainView().showTitle("UUID filter", filters);
        }
        return true;
      }
    });

    cbX.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().indoorEditorLayer = (isChecked);
        // The indoor editor is refreshed before the main view so the view redraws with the new
        // layer state.
        IndoorEditor.getInstance().refresh();
        refreshMainView();
      }
    });

    // The "Graph Edit" box is shown and wired only when that exact feature name is in the
    // environment's feature list; otherwise it is removed from the layout.
    if (AppEnvironment.getInstance().getFeatures().contains("Graph Edit")) {
      graphEdit.setVisibility(View.VISIBLE);
      graphEdit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          FilterSettings.getInstance().graphEdit = isChecked;
        }
      });
    } else {
      graphEdit.setVisibility(View.GONE);
    }

    // Advanced area
    if (hiddenFeaturesEnabled) {
      tvAdvanced.setVisibility(View.VISIBLE);

      cbB.setVisibility(View.VISIBLE);
      cbB.setOnCheckedChangeListener(new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
          FilterSettings.getInstance().advancedOption = isChecked;
        }
      });

      // The advanced install box is made visible and wired only when the current site does not
      // have NaoTrack enabled.
      if (!SiteHolder.getInstance().getCurrentSite().isNaoTrackEnabled()) {
        advancedInstall.setVisibility(View.VISIBLE);
        advancedInstall
            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

              @Override
              public void onCheckedChanged(CompoundButton buttonView,
                  boolean isChecked) {
                FilterSettings.getInstance().advancedInstall = isChecked;
                if (isChecked) {
                  // Turning the option on only shows an informational, cancelable alert built on
                  // the main view's activity. The setting is already stored above, and turning it
                  // off shows nothing.
                  androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(
                      controller.getMainView().getActivity());
                  alert.setTitle(
                      "Allow advanced installation (preV4)");
                  alert.setMessage(
                      "Make sure the device you are going to install has a hardware version eligible for this feature.\nPlease contact support team if needed.");
                  alert.setCancelable(true);
                  controller.getMainView().showDialogBuilder(alert);
                }
              }
            });
      }

      // Enabled state is decided once, when the view is built. A recording that starts or stops
      // while the dialog is open does not change it.
      licensedFeature.setEnabled(!MeasurementLogger.getInstance().isRecording());
      licensedFeature.setVisibility(View.VISIBLE);
      licensedFeature
          .setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
              FilterSettings.getInstance().licensedFeature = isChecked;
            }
          });

      // Only visibility is set here. Its listener is attached below whether or not the advanced
      // area is shown.
      advancedDiagnostic.setVisibility(View.VISIBLE);
    } else {
      tvAdvanced.setVisibility(View.GONE);
      advancedInstall.setVisibility(View.GONE);
      cbB.setVisibility(View.GONE);
      licensedFeature.setVisibility(View.GONE);
      advancedDiagnostic.setVisibility(View.GONE);
    }

    // The map layer box appears only for an unrestricted session where the environment supports
    // maps. Even then it is disabled, and the hint shown instead, while the beacon manager reports
    // no map layer available.
    if (!AppSession.getInstance().isRestricted() && AppEnvironment.getInstance().isMapSupported()) {
      mapLayer.setEnabled(controller.getBeaconManager().isMapLayerAvailable());
      emptyHint
          .setVisibility(controller.getBeaconManager().isMapLayerAvailable() ? View.GONE : View.VISIBLE);
      mapLayer.setVisibility(View.VISIBLE);

      mapLayer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          FilterSettings.getInstance().mapLayer = isChecked;
          // Updates both the stored flag and the beacon manager's map layer before refreshing the
          // main view.
          controller.getBeaconManager().setMapLayer(isChecked, true);
          refreshMainView();
        }
      });
    } else {
      mapLayer.setVisibility(View.GONE);
    }

    advancedDiagnostic.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().advancedDiagnostic = isChecked;
        NAOServicesConfig.useAdvancedDiagnostic(isChecked);
      }
    });

    cbPreV4.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().preV4Layer = isChecked;
        // Location listeners are re-registered before the refresh so the redraw reflects the new
        // listener set.
        controller.updateLocationListeners();
        refreshMainView();
      }
    });

    cbD.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().locationLayer = isChecked;
        controller.updateLocationListeners();
        refreshMainView();
      }
    });

    cbE.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().extraLayer = isChecked;
        refreshMainView();
      }
    });

    cbA.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One box controls the primary, secondary and tertiary beacon flags, which always end up
        // equal after this runs.
        FilterSettings.getInstance().showPrimaryBeacons = FilterSettings.getInstance().showSecondaryBeacons = FilterSettings.getInstance().showTertiaryBeacons = isChecked;
        refreshMainView();
      }
    });

    cbL.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().showLabels = isChecked;
        refreshMainView();
      }
    });

    cbN.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().networkLayer = isChecked;
        refreshMainView();
      }
    });

    cbO.setOnCheckedChangeListener((buttonView, isChecked) -> {
      saveAndRefresh(buttonView, isChecked);
    });

    cbP.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().pathLayer = isChecked;
        refreshMainView();
      }
    });

    cbQ.setOnCheckedChangeListener(new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilterSettings.getInstance().qualityLayer = isChecked;
        refreshMainView();
      }
    });

    // Both lists are set up last, after every check box is wired. The zone list's "All" state is
    // computed from the geofences as they stand at this point.
    setupLifeStatusList();

    setupZoneList();

    return v;
  }

  /**
   * Returns false at the first disabled entry. An empty list yields true.
   */
  public boolean allSelected(List<StatusInfo> groups) {
    int len = groups.size();
    for (int i = 0; i < len; i++) {
      if (!groups.get(i).isEnabled())
        return false;
    }
    return true;
  }

  /**
   * Returns the messages of enabled entries in list order; an empty list gives an empty result.
   */
  public List<String> collectSelected(List<StatusInfo> groups) {
    List<String> out = new ArrayList<String>();
    int len = groups.size();
    for (int i = 0; i < len; i++) {
      StatusInfo si = groups.get(i);
      if (si.isEnabled()) {
        out.add(si.getMessage());
      }
    }
    return out;
  }
}
