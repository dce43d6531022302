/*
 * Wires the map screen's overlay buttons and its two mode toggles to the NaoMapController, the
 * IndoorEditor and the RouteBuilder. It shows or hides them from flags in the shared
 * FilterSettings singleton. refresh derives the toggles' visibility from indoorEnabled, mapEnabled
 * and outdoorEnabled; setModeIcon turns indoor mode on once a location mode is known, while
 * attachScreen ends by turning it off. The zoom buttons remember their last shown or hidden state,
 * so showTopControls restores it. attachScreen must run first, since every other method uses the
 * views it looks up.
 */
package app.beacon.ui;

import app.res.DrawableRes;
import app.res.StringRes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.auth.MainController;
import app.auth.NaoMapController;
import app.beacon.GeoPoint;
import app.meltera.IndoorEditor;
import app.meltera.RouteBuilder;

import com.telmeno.naologger.views.FilterSettings;

public class MapControlsPresenter extends PresenterBase  {
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private TextView infoText;
    private ImageButton northButton;
    private ImageButton headingButton;
    private ImageButton recenterButton;
    private ImageButton rotateButton;
    private ImageButton resetButton;
    private TextView titleText;
    /**
     * The last visibility chosen by showZoomIn or hideZoomIn. It starts at 0, which is
     * View.VISIBLE, and is what showTopControls restores.
     */
    private int zoomInVisibility;
    private int zoomOutVisibility;
    private ToggleButton indoorToggle;
    private ToggleButton outdoorToggle;

    private final NaoMapController controller;


    public MapControlsPresenter(NaoMapController naoMapController) {
        controller = naoMapController;
        zoomInVisibility = 0;
        zoomOutVisibility = 0;
    }
    public void attachScreen(MainController.MainView2 view, Context context) {
        super.attach(view, context);
        titleText = view.getContentView().findViewById(StringRes.Y1);
        infoText = view.getContentView().findViewById(StringRes.Z1);
        hintText = view.getContentView().findViewById(StringRes.i1);
        valueText = view.getContentView().findViewById(StringRes.i3);
        zoomInButton = view.getContentView().findViewById(StringRes.b2);
        zoomOutButton = view.getContentView().findViewById(StringRes.c2);
        northButton = view.getContentView().findViewById(StringRes.f2);
        headingButton = view.getContentView().findViewById(StringRes.g2);
        recenterButton = view.getContentView().findViewById(StringRes.e2);
        rotateButton = view.getContentView().findViewById(StringRes.u2);
        resetButton = view.getContentView().findViewById(StringRes.r2);
        indoorToggle = view.getContentView().findViewById(StringRes.t2);
        outdoorToggle = view.getContentView().findViewById(StringRes.s2);


        zoomInButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.useNewestSource();
                // While indoor is checked, switching the source also hides the controller's
                // overlay.
                if (FilterSettings.getInstance().indoorChecked) {
                    controller.setOverlayVisible(false);
                }
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.useOldestSource();
                if (FilterSettings.getInstance().indoorChecked) {
                    controller.setOverlayVisible(false);
                }
            }
        });
        // Consumes every touch so the GestureDetector receives the whole event sequence it needs
        // to recognize a double tap, which toggles the controller's mode.
        infoText.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(view.getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            controller.toggleMode();
                            return super.onDoubleTap(e);
                        }
                    });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        northButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.disableMapUpdates();
            }
        });

        headingButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.showMap();
            }
        });

        recenterButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.enableMapUpdates();
            }
        });

       rotateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               controller.resetMapState();
            }
        });
       resetButton.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               // Flags a pending reset and a pending heading, then checks the indoor toggle if
               // needed; the toggle's listener then sets indoorChecked and clears the editor's
               // targets. Finally it swaps the reset button for the rotate button.
               FilterSettings.getInstance().resetPending = true;
               FilterSettings.getInstance().headingPending = true;
               if(!FilterSettings.getInstance().indoorChecked)
                   setIndoorChecked(true);
               hideResetButton();
               showRecenter();

           }
       });
       indoorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only when the stored flag differs, so refresh mirroring indoorChecked onto
                // the toggle does not clear the targets again. Checking clears the IndoorEditor's
                // targets; unchecking drops a pending reset.
                if (FilterSettings.getInstance().indoorChecked != isChecked) {
                    FilterSettings.getInstance().indoorChecked = isChecked;
                    if(isChecked){
                        IndoorEditor.getInstance().clearTargets();
                    }
                    else {
                        FilterSettings.getInstance().resetPending = false;
                    }
                }
           }
       });
       outdoorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either way the route is reset first. Off marks it complete, and on starts a new
                // one at the map's screen centre. The map is paused in both cases.
                if(!isChecked){
                    RouteBuilder.getInstance().reset();
                    RouteBuilder.getInstance().markComplete();
                }
                else {
                    GeoPoint position = controller.getScreenCenter();
                    RouteBuilder.getInstance().reset();
                    RouteBuilder.getInstance().startRouteAt(position);
                }
                controller.pauseMap();
           }
       });
        // Starts with indoor mode off, so both toggles and the reset button stay hidden until
        // setModeIcon enables it.
        disableIndoorMode();
    }

    @Override
    public void attach(Object view, Context context) {
        attachScreen((MainController.MainView2)view, context);
    }

    @Override
    public void refresh() {
        // Both indoorEnabled and mapEnabled are needed to show any toggle. Otherwise the indoor
        // toggle turns INVISIBLE and keeps its layout space, while the outdoor toggle and the
        // reset button go GONE.
        if(FilterSettings.getInstance().indoorEnabled && FilterSettings.getInstance().mapEnabled) {
            indoorToggle.setVisibility(View.VISIBLE);
            if (FilterSettings.getInstance().outdoorEnabled) {
                outdoorToggle.setVisibility(View.VISIBLE);
            } else {
                outdoorToggle.setVisibility(View.GONE);
            }
            // Mirrors the stored state onto the toggle; the listener's equality check makes this
            // leave the settings unchanged.
            if(FilterSettings.getInstance().indoorChecked)
                indoorToggle.setChecked(true);
            else
                indoorToggle.setChecked(false);
        }
        else {
            indoorToggle.setVisibility(View.INVISIBLE);
            outdoorToggle.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        }

    }

    public void setIndoorChecked(boolean b) {
        indoorToggle.setChecked(b);

    }

    /**
     * Hides the top row plus the four map buttons; showControls reverses this.
     */
    public void hideControls() {
        hideTopControls();
        rotateButton.setVisibility(View.INVISIBLE);
        northButton.setVisibility(View.INVISIBLE);
        headingButton.setVisibility(View.INVISIBLE);
        recenterButton.setVisibility(View.INVISIBLE);

    }
    public void hideTopControls() {
        infoText.setVisibility(View.INVISIBLE);
        zoomInButton.setVisibility(View.INVISIBLE);
        zoomOutButton.setVisibility(View.INVISIBLE);
    }
    /**
     * GONE frees the title's space; showTitle makes it VISIBLE again.
     */
    public void hideTitle() {
        titleText.setVisibility(View.GONE);
    }

    public void hideResetButton() {
        resetButton.setVisibility(View.INVISIBLE);
    }

    public void hideZoomOut() {
        zoomOutVisibility = View.INVISIBLE;
        zoomOutButton.setVisibility(View.INVISIBLE);
    }

    public void hideZoomIn() {
        zoomInVisibility = View.INVISIBLE;
        zoomInButton.setVisibility(View.INVISIBLE);
    }

    public void disableIndoorMode() {
        FilterSettings.getInstance().indoorEnabled = false;
        refresh();
    }

    public void setInfoText(String s) {
        infoText.setText(s);
    }

    public void showTitle(String s) {
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(s);
    }

    public void showZoomOut() {
        zoomOutVisibility = View.VISIBLE;
        zoomOutButton.setVisibility(View.VISIBLE);
    }
    public void showZoomIn() {
        zoomInVisibility = View.VISIBLE;
        zoomInButton.setVisibility(View.VISIBLE);
    }
    public void showControls() {
        showTopControls();
        rotateButton.setVisibility(View.VISIBLE);
        northButton.setVisibility(View.VISIBLE);
        headingButton.setVisibility(View.VISIBLE);
        recenterButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each zoom button returns to its remembered visibility instead of being forced visible, so
     * after hideZoomIn, showTopControls keeps zoom-in hidden.
     */
    public void showTopControls() {
        infoText.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(zoomInVisibility);
        zoomOutButton.setVisibility(zoomOutVisibility);
    }

    /**
     * Shows rotateButton, the button animateHeading turns while the heading is non-zero.
     */
    public void showRecenter() {
        rotateButton.setVisibility(View.VISIBLE);
    }


    /**
     * A non-zero toDegrees shows the rotate button, hides reset and turns the button at once to
     * toDegrees, with fillAfter keeping it there. Exactly 0 clears the rotation and hides the
     * button; with the map enabled it also shows reset and flags a pending heading. For example,
     * 45 tilts the button, while 0 swaps it for reset.
     */
    public void animateHeading(float fromDegrees, float toDegrees) {
        if(toDegrees != 0 ) {
            rotateButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.INVISIBLE);
            // The pivots are pixels taken from the button's current size; a 48 by 48 button pivots
            // at 24, 24.
            Animation rotation = new RotateAnimation(fromDegrees, toDegrees, rotateButton.getWidth()/2, rotateButton.getHeight()/2);
            rotation.setFillAfter(true);
            rotation.setDuration(0);
            rotateButton.startAnimation(rotation);
        }
        else {
            rotateButton.clearAnimation();
            rotateButton.setVisibility(View.INVISIBLE);
            if(FilterSettings.getInstance().mapEnabled) {
                resetButton.setVisibility(View.VISIBLE);
                FilterSettings.getInstance().headingPending = true;
            }
        }
        rotateButton.invalidate();

    }
    /**
     * Looked up in attachScreen like the fields above.
     */
    private TextView hintText;
    public void setHintVisible(boolean visible) {
        hintText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private TextView valueText;
    public void setValueVisible(boolean visible) {
        valueText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setModeIcon(String s) {
        // Matched case-insensitively, so "indoor" selects the same drawable as "INDOOR". Any other
        // string keeps the current background but still enables indoor mode below.
        if (s.equalsIgnoreCase("INDOOR")) {
            indoorToggle.setBackgroundDrawable( context.getDrawable(DrawableRes.E));
        } else if (s.equalsIgnoreCase("OUTDOOR_ON_GRAPH")) {
            indoorToggle.setBackgroundDrawable( context.getDrawable(DrawableRes.G));
        } else if (s.equalsIgnoreCase("OUTDOOR")) {
            indoorToggle.setBackgroundDrawable( context.getDrawable(DrawableRes.F));
        }
        // A location mode is known, so the indoor toggle shows it; the navigation toggle routes
        // over the site's graph from the screen centre, so it needs a graph with edges.
        FilterSettings.getInstance().indoorEnabled = true;
        FilterSettings.getInstance().outdoorEnabled = IndoorEditor.getInstance().getGraph() != null
                && !IndoorEditor.getInstance().getGraph().getEdges().isEmpty();
        refresh();
    }
}
