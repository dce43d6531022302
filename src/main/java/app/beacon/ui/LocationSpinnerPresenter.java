/*
 * Drives the location Spinner, its ToggleButton and a label from a MissionManager. setupViews
 * finds the three views, fills the spinner with mission names sorted case-insensitively, and wires
 * touch, selection and toggle listeners. Spinner selections call moveToMission with a flag saying
 * whether a touch came before them, then refresh. refresh shows or hides the widgets from the
 * pending and current missions. pause and resume gate whether refresh may show anything, and
 * setupViews must run before refresh, pause or selectLocation, since they use its views.
 */
package app.beacon.ui;

import app.auth.MainController;
import app.beacon.RouteNetwork;
import app.meltera.MissionManager;
import app.res.ColorRes;
import app.res.IdRes;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationSpinnerPresenter extends PresenterBase {
    private MissionManager controller;
    private Spinner locationSpinner;
    /**
     * Set by the touch listener and cleared after every selection callback, so selections made in
     * code report false unless a touch came first.
     */
    private boolean userTouched = false;
    private List locations;
    private TextView outsideLabel;
    private ToggleButton locationToggle;

    public LocationSpinnerPresenter(MissionManager controller) {
        this.controller = controller;
        this.controller.setController(this);
    }

    /**
     * When false, refresh only hides the views. pause clears it.
     */
    private boolean active = true;

    private void hideViews() {
        locationSpinner.setVisibility(View.INVISIBLE);
        locationToggle.setVisibility(View.INVISIBLE);
        outsideLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void attach(Object view, Context context) {
        setupViews((MainController.MainView2) view, context);
    }

    @Override
    public void refresh() {
        hideViews();
        // Example: pending "Hall B" and current "outside" gives a visible spinner, a checked and
        // visible toggle, and the label showing "Hall B". A single mission hides everything.
        if (active && this.controller.hasMultipleMissions()) {
            locationSpinner.setVisibility(View.VISIBLE);
            if (this.controller.getPendingMission() != null) {
                boolean outside = this.controller.getPendingMission().getName().equals("outside");
                locationToggle.setChecked(!outside);
                // Missions are compared by reference, so the toggle appears only when the pending
                // object is not the current one.
                if (this.controller.getPendingMission() != this.controller.getCurrentMission()) {
                    locationToggle.setVisibility(View.VISIBLE);
                    if (!outside) {
                        outsideLabel.setText(this.controller.getPendingMission().getName());
                        outsideLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public void pause() {
        active = false;
        this.hideViews();
    }

    public void resume() {
        // Sets the flag only; the views stay hidden until the next refresh.
        active = true;
    }

    public void selectLocation(String name) {
        // locations backs the adapter, so a list index equals the spinner position. Unknown names
        // are ignored.
        int selection = locations.indexOf(name);
        if (selection >= 0) {
            locationSpinner.setSelection(selection, true);
        }
    }

    public void setupViews(MainController.MainView2 view, Context context) {
        super.attach(view, context);

        locationToggle = ((MainController.MainView2) this.view).getContentView().findViewById(IdRes.LOCATION_TOGGLE);
        locationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainController.MainView2) LocationSpinnerPresenter.this.getView()).getMapViewInstance().resetView();
                // The toggle jumps to the pending mission, or to "outside" when none is pending,
                // through the same selection path as a user pick.
                String target = LocationSpinnerPresenter.this.controller.getPendingMission() != null ? LocationSpinnerPresenter.this.controller.getPendingMission().getName() : "outside";
                LocationSpinnerPresenter.this.selectLocation(target);
            }

        });

        locationSpinner = ((MainController.MainView2) this.view).getContentView().findViewById(IdRes.LOCATION_SPINNER);

        locations = new ArrayList<String>();
        List<RouteNetwork> missions = MissionManager.getInstance().getMissions();
        for (RouteNetwork mission : missions) {
            locations.add(mission.getName());
        }

        // Example: ["beta", "Alpha", "outside"] becomes ["Alpha", "beta", "outside"].
        Collections.sort(locations, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter<String> adp1 = new ArrayAdapter<String>(((MainController.MainView2) view).getActivity(), ColorRes.SPINNER_ITEM, locations);
        adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adp1);

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                String item = locationSpinner.getAdapter().getItem(position).toString();
                RouteNetwork target = MissionManager.getInstance().findMissionByName(item);
                LocationSpinnerPresenter.this.controller.moveToMission(target, userTouched);
                userTouched = false;
                LocationSpinnerPresenter.this.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                userTouched = false;
            }
        });
        locationSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userTouched = true;
                // Returns false so the spinner still handles the touch and opens its dropdown.
                return false;
            }
        });
        // outsideLabel has to be found before refresh, because hideViews uses all three views.
        outsideLabel = ((MainController.MainView2) this.view).getContentView().findViewById(IdRes.OUTSIDE_LABEL);
        this.selectLocation("outside");
        // The pending mission is cleared after "outside" is selected, so the first refresh starts
        // with no pending mission.
        this.controller.setPendingMission(null);

        this.refresh();
    }

}
