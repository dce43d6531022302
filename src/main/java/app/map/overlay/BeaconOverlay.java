/*
 * Draws beacon markers for the current level on the map view and turns map taps and movement into
 * beacon selection for the controller it is given. The constructor registers the overlay both as
 * the controller's marker layer and as a renderer of the map view, which then calls draw,
 * setVertices, applyTransform and setMatrix. The selection itself lives in the controller:
 * setVertices picks the nearest targetable beacon, applyTransform clears an ordinary selection
 * unless suppressDeselect was set just before, and setMatrix, while selecting is on, pins the
 * matrix to the selected beacon. draw paints the ordinary beacons first, then the selected one in
 * a style chosen by its state.
 */
package app.map.overlay;

import android.graphics.Color;

import app.auth.AppEnvironment;
import app.beacon.BeaconDevice;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.meltera.BluespotController;

import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.List;

public class BeaconOverlay extends OverlayLayer implements OverlayRenderer {

    public static final int highlightColor = Color.parseColor("#FFEB3B"); // material primary "Yellow 500"
    /**
     * While true, setMatrix keeps the matrix on the selected beacon.
     */
    private boolean selecting = false;
    /**
     * Spares the selection from a single applyTransform call, which resets it to false.
     */
    private boolean suppressDeselect = false;
    private BluespotController beaconModel;
    /**
     * Icon sizes are copied once in the constructor, so later changes in the icon provider are not
     * picked up here.
     */
    private final int beaconWidth, beaconHeight, labelWidth, labelHeight;

    public BeaconOverlay(NaoMapView mapView, BluespotController model) {
        super(mapView.getCurrentBaseLayer(), mapView);
        beaconModel = model;
        beaconModel.setMarkerLayer(this);
        mapView.addRenderer(this);
        beaconWidth = mapView.getIconProvider().getBeaconWidth();
        beaconHeight = mapView.getIconProvider().getBeaconHeight();
        labelWidth = mapView.getIconProvider().getLabelWidth();
        labelHeight = mapView.getIconProvider().getLabelHeight();
    }

    /**
     * A beacon is targetable only when all of these hold: it lies on the current level, it is less
     * than 200 from the map centre, it is busy whenever BLE is enabled, it is in range whenever
     * the environment is in infraDefaultActions, and the filter shows its type. For example, with
     * BLE enabled a beacon that is not busy is never targetable, so drawBeacons skips it and
     * setVertices cannot select it.
     */
    private boolean isTargetable(BeaconDevice beacon) {
        return beacon.getPosition().isOnLevel(mapView.getNaoMapController().getCurrentLevel())
            && (beacon.getPosition().distanceTo(getMapCenter()) < 200.0)
            && (!beaconModel.isBleEnabled() || beacon.isBusy())
            && (!BluespotController.infraDefaultActions.contains(AppEnvironment.getInstance().getEnvironment()) || beaconModel.isBeaconInRange(beacon))
            && ((FilterSettings.getInstance().showPrimaryBeacons && beacon.isPrimaryType())
            || (FilterSettings.getInstance().showSecondaryBeacons && beacon.isSecondaryType())
            || (FilterSettings.getInstance().showTertiaryBeacons && beacon.isTertiaryType()));
    }

    /**
     * Draws a beacon with id 0 at the map centre, with no proximity label, enlarged by scale
     * around its screen point on top of drawBeacon's own scaling; the closing scaleAt with 1/scale
     * restores the painter.
     */
    private void drawSampleBeacon(int color, float scale) {
        GeoPoint position = painter.getCenter();
        float[] screen = painter.toScreen(position);
        painter.scaleAt(scale, screen[0], screen[1]);
        BeaconDevice marker = new BeaconDevice(0L, position);
        drawBeacon(marker, color, false);
        painter.scaleAt(1 / scale, screen[0], screen[1]);
    }

    /**
     * Scales by getBeaconScale and rotates by the negative map rotation around the beacon's screen
     * point, so the icon stays upright however the map is turned, then undoes both in reverse
     * order; the painter transform is therefore unchanged on return.
     */
    private void drawBeacon(BeaconDevice beacon, int textColor, boolean withLabel) {
        final float scale = getBeaconScale();
        GeoPoint position = beacon.getPosition();
        int iconType = getBeaconIconType(beacon);

        float[] screen = painter.toScreen(position);
        painter.scaleAt(scale, screen[0], screen[1]);
        painter.rotateAt(-painter.getNormalizedRotation(), screen[0], screen[1]);

        // In an infraActions environment, beacons that do not match the controller filter draw
        // nothing, but the transform is still undone below.
        if (!BluespotController.infraActions.contains(AppEnvironment.getInstance().getEnvironment()) || beaconModel.matchesFilter(beacon)) {
            // Shifted up by beaconHeight so the icon sits above the beacon position.
            painter.drawTintedIcon(iconType, textColor, 0, screen[0], screen[1] - beaconHeight);

            // Unshipped or installed beacons get badge icon 11 at the top of the beacon icon.
            if (beacon.isUnshipped() || beacon.isInstalled())
                painter.drawIcon(11, screen[0] - labelWidth/2 + beaconWidth, screen[1] - labelHeight/2 - beaconHeight);

            if (AppEnvironment.getInstance().isLabelsEnabled() && ! beacon.getLabels().isEmpty()) {
                // The battery icon goes right of the point by its own width and is centred
                // vertically on the top of the beacon icon.
                int icon = beaconModel.getBatteryIconRes(beacon);
                painter.drawIcon(icon, screen[0] + mapView.getIconProvider().getIconWidth(icon), screen[1] - mapView.getIconProvider().getIconHeight(icon) / 2 - beaconHeight);
            }

            // label beacons close to the map center when zoomed in closely
            if ((beacon.getPosition().distanceTo(getMapCenter()) < 25.0) && isVeryNear() && withLabel) {
                // The label scale is twice the painter scale, with no rotation.
                drawBeaconLabel(beacon, Color.BLACK, Color.TRANSPARENT, painter.getScale() * 2, 0);
            }
        }

        painter.rotateAt(painter.getNormalizedRotation(), screen[0], screen[1]);
        painter.scaleAt(1 / scale, screen[0], screen[1]);
    }

    /**
     * A label over 17 characters is replaced by the beacon id summary only when that summary
     * exists and is not empty; otherwise the long label is kept. An empty label falls back to the
     * numeric id, so id 42 is shown as "42".
     */
    private void drawBeaconLabel(BeaconDevice beacon, int textColor, int frameColor, float scale, float angle) {
        String label = beacon.getLabel();
        if (label.length() > 17 && beacon.getBeaconId() != null && beacon.getBeaconId().getSummary() != null && ! beacon.getBeaconId().getSummary().isEmpty())
            label = beacon.getBeaconId().getSummary();
        else if (label.isEmpty()) label = String.valueOf(beacon.getId());
        drawText(label, beacon, textColor, frameColor, scale, angle);
    }

    /**
     * Draws a red arrow from the selected beacon to the map centre, where draw places the sample
     * beacon; the width is 10/scale, e.g. 5 at scale 2. A selected beacon is required, and draw
     * calls this only when there is one.
     */
    private void drawSelectionCircle() {
        BeaconDevice beacon = beaconModel.getSelectedBeacon();
        painter.drawArrow(beacon.getPosition(), painter.getCenter(), Color.RED, 10.0f / painter.getScale());
    }

    /**
     * In remove mode every targetable beacon is drawn, installed ones through drawHighlight.
     * Otherwise the selected beacon is skipped here, because draw renders it afterwards in its own
     * style.
     */
    private void drawBeacons() {
        List<BeaconDevice> candidates = beaconModel.getVisibleBeacons();
        for (BeaconDevice beacon : candidates) {
            if (isTargetable(beacon)) {
                if (beaconModel.isRemoveMode()) {
                    if (beaconModel.isBeaconInstalled(beacon)) drawHighlight(beacon);
                    else drawBeacon(beacon, beaconModel.getBeaconColor(beacon), true);
                } else if (beacon != beaconModel.getSelectedBeacon()) {
                    drawBeacon(beacon, beaconModel.getBeaconColor(beacon), true);
                }
            }
        }
    }

    /**
     * Draws icon 8 centred on the controller's scan result, upright, at scale 0.8/painter scale
     * (0.4 at scale 2), then restores the transform. draw calls it only when the scan result is
     * not null.
     */
    private void drawFloorMarker() {
        GeoPoint pos = beaconModel.getScanResult();
        float[] screen = painter.toScreen(pos);
        float scale = 0.8f / painter.getScale();
        painter.scaleAt(scale, screen[0], screen[1]);
        painter.rotateAt(-painter.getNormalizedRotation(), screen[0], screen[1]);
        painter.drawIcon(8, screen[0] - mapView.getIconProvider().getFloorMarkerWidth()/2, screen[1] - mapView.getIconProvider().getFloorMarkerHeight()/2);
        painter.rotateAt(painter.getNormalizedRotation(), screen[0], screen[1]);
        painter.scaleAt(1 / scale, screen[0], screen[1]);
    }

    /**
     * The text is raised by 0.2 beaconHeight times scaleFactor, and the last argument is 0.02
     * beaconHeight times scaleFactor; with beaconHeight 50 and scaleFactor 2 these are an offset
     * of -20 and a value of 2.
     */
    private void drawText(String label, BeaconDevice beacon, int textColor, int frameColor, float scaleFactor, float angle) {
        GeoPoint position = beacon.getPosition();
        painter.drawTextAt(label, position, - (beaconHeight * 0.20f) * scaleFactor, angle, textColor, frameColor, (int) (beaconHeight * 0.02f*scaleFactor));
    }

    @Override
    public boolean isEnabled() {
        // Enabled while any of the three beacon types is shown, so setAllBeaconsVisible(false)
        // turns the whole overlay off.
        return (FilterSettings.getInstance().showPrimaryBeacons || FilterSettings.getInstance().showSecondaryBeacons || FilterSettings.getInstance().showTertiaryBeacons);
    }

    /**
     * Under 400 the zoom counts as near: only then are beacons drawn and taps allowed to select.
     */
    private boolean isNear() {
        return painter.getDiagonalScale() < 400.0;
    }

    /**
     * Under 100 the zoom counts as very near, which drawBeacon requires before it draws proximity
     * labels.
     */
    private boolean isVeryNear() {
        return painter.getDiagonalScale() < 100.0;
    }

    /**
     * Secondary is tested before tertiary, so a beacon reporting both types gets icon 26; a beacon
     * that is neither gets 7.
     */
    public int getBeaconIconType(BeaconDevice beacon) {
        int iconType;
        if (beacon.isSecondaryType()) iconType = 26;
        else if (beacon.isTertiaryType()) iconType = 15;
        else iconType = 7;
        return iconType;
    }

    /**
     * The scale is 3 times scaleFactor over the beacon icon width, capped so that painter scale
     * times the result never exceeds 0.5. With scaleFactor 2 and width 60 it is 0.1; at painter
     * scale 10 the product would be 1.0, so 0.5/10 = 0.05 is returned.
     */
    public float getBeaconScale() {
        float scale = (float) (painter.getScaleFactor() * 3.0) / mapView.getIconProvider().getBeaconWidth();
        if (painter.getScale()*scale > 0.5) return (0.5f / painter.getScale());
        return scale;
    }

    /**
     * Draws a yellow frame, 0.88 of the icon size and centred 0.64 of the icon size right of and
     * above the point, in the same upright scaled frame as the icon. It then draws the beacon
     * without a proximity label and, unless the label is hidden, a yellow label in a black frame
     * at scale 1. A null beacon draws nothing.
     */
    private void drawHighlight(BeaconDevice beacon) {

        if(beacon == null) return;

        float[] screen = painter.toScreen(beacon.getPosition());
        final float scale = getBeaconScale();
        painter.scaleAt(scale, screen[0], screen[1]);
        painter.rotateAt(-painter.getNormalizedRotation(), screen[0], screen[1]);
        float w = beaconWidth  * 0.88f;
        float h = beaconHeight * 0.88f;
        painter.drawRect(Color.YELLOW,
                            screen[0] + beaconWidth  * 0.64f - w / 2,
                            screen[1] - beaconHeight * 0.64f - h / 2,
                            w, h, beaconWidth * 0.06f);
        painter.rotateAt(painter.getNormalizedRotation(), screen[0], screen[1]);
        painter.scaleAt(1 / getBeaconScale(), screen[0], screen[1]);

        drawBeacon(beacon, beaconModel.getBeaconColor(beacon), false);
        if (! beacon.isLabelHidden())
            drawBeaconLabel(beacon, Color.YELLOW, Color.BLACK, 1f, -painter.getNormalizedRotation());
    }

    /**
     * Only beacons that are in range and whose level is the current level object compete, and
     * because minDistance starts at 100, farther beacons never count. The winner is kept only
     * under 200/(scale*scaleFactor): at scale 4 and factor 1 the cutoff is 50, so a beacon 60 away
     * gives null; at scale 1 the cutoff of 200 is looser than the initial 100, which then decides.
     */
    public BeaconDevice findNearestBeacon(float[] screen) {
        double minDistance = 100;
        BeaconDevice bestBeacon = null;
        List<BeaconDevice> candidates = beaconModel.getVisibleBeacons();
        for (BeaconDevice beacon : candidates) {
            if (beaconModel.isBeaconInRange(beacon)
                    && beacon.getPosition().findCurrentLevel() == mapView.getNaoMapController().getCurrentLevel()) {
                double distance = beacon.getPosition().distanceTo(painter.toGeoPoint(screen));
                if (distance < minDistance) {
                    minDistance = distance;
                    bestBeacon = beacon;
                }
            }
        }
        return (minDistance < 200f / (painter.getScale() * painter.getScaleFactor())) ? bestBeacon : null;
    }

    public void startFollowingSelection() {
        setSelecting(true);
        mapView.getNaoMapController().startTracking();
    }

    public void stopFollowingSelection() {
        setSelecting(false);
        mapView.getNaoMapController().stopTracking();
    }

    /**
     * Shows or hides all three beacon types at once, which also switches isEnabled.
     */
    public void setAllBeaconsVisible(boolean visible) {
        FilterSettings.getInstance().showPrimaryBeacons = visible;
        FilterSettings.getInstance().showTertiaryBeacons = visible;
        FilterSettings.getInstance().showSecondaryBeacons = visible;
    }

    /**
     * Primary and secondary beacons follow filterLevel, while tertiary beacons follow
     * filterBeacons.
     */
    public void setDisplayFlags(boolean filterLevel, boolean filterBeacons) {
        FilterSettings.getInstance().showPrimaryBeacons = filterLevel;
        FilterSettings.getInstance().showTertiaryBeacons = filterBeacons;
        FilterSettings.getInstance().showSecondaryBeacons = filterLevel;
    }

    public void setSuppressDeselect(boolean suppressDeselect) {
        this.suppressDeselect = suppressDeselect;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    /*
     * The beacon controller's names for the steps above: centring keeps the selection through the
     * level change that focusing may cause, and sensing keeps the selected beacon in the centre.
     */
    public void focusOn(BeaconDevice beacon) {
        selectBeacon(beacon);
    }

    public void startEditing() {
        startFollowingSelection();
    }

    public void refresh() {
        stopFollowingSelection();
    }

    public void setCentering(boolean centering) {
        setSuppressDeselect(centering);
    }

    public void setSensing(boolean sensing) {
        setSelecting(sensing);
    }

    public void setLayers(boolean visible, boolean redraw) {
        setAllBeaconsVisible(visible);
        // Only with redraw set does the map view refresh after the flags change.
        if (redraw) {
            mapView.refresh();
        }
    }

    /**
     * A beacon on another level switches the map to that level with a message; a beacon on no
     * level only gets a warning, and the level stays. The view then animates to the beacon,
     * keeping the zoom when near and otherwise using diagonal*4/(scaleFactor*400), so a diagonal
     * of 2000 with factor 2 gives 10.
     */
    public void selectBeacon(BeaconDevice beacon) {
        if (!beacon.getPosition().isOnLevel(mapView.getNaoMapController().getCurrentLevel())) {
            if (beacon.getPosition().findCurrentLevel() == null) {
                beaconModel.getView().showMessage("Warning: selected Beacon is not associated with any floor!");
            }
            else {
                beaconModel.getView().showMessage("Selected Beacon is on floor " + beacon.getPosition().findCurrentLevel().getFloorNumber());
                mapView.getNaoMapController().setCurrentLevel(beacon.getPosition().findCurrentLevel());
            }
        }

        float newZoom = painter.getScale();
        if (!isNear()) {
            newZoom = (float) (painter.getScreenDiagonal() * 4.0 / (painter.getScaleFactor() * 400.0f));
        }
        float[] screen = painter.toScreen(beacon.getPosition());
        mapView.animateTo(screen, newZoom);
    }

    @Override
    public void onSelect(PositionFix positionFix) {

    }

    @Override
    public void setVertices(float[] screen, boolean isUser) {
        // While Bluetooth is supported and the host is editing, taps leave the selection alone.
        if (beaconModel.isBluetoothSupported() && beaconModel.getHost().isEditing()) return;

        beaconModel.refreshUi();
        BeaconDevice selected = beaconModel.getSelectedBeacon();
        // When the zoom is not near, any tap clears the selection.
        if (!isNear()) {
            beaconModel.setSelectedBeacon(null);
        } else if (selected == null || !selected.isPending() && !selected.isMarked() && !selected.isAlert() && !selected.isLabelHidden()) {
            BeaconDevice specimen = findNearestBeacon(screen);
            if (specimen == null || isTargetable(specimen)) {
                // always allow deselection
                beaconModel.setSelectedBeacon(specimen);
            }
        }
    }

    @Override
    public void applyTransform(LevelNode level, float[] screen) {
        // Only while the overlay is enabled, and never for a pending or marked beacon.
        if (isEnabled()) {
            BeaconDevice selected = beaconModel.getSelectedBeacon();
            if (selected != null && !selected.isPending() && !selected.isMarked() && !suppressDeselect) {
                beaconModel.setSelectedBeacon(null);
            }
        }
        // Reset on every call, so setCentering(true) protects the selection through one transform
        // only.
        suppressDeselect = false;
    }

    @Override
    public void setMatrix(float[] matrix) {
        // While selecting is true, the matrix follows the selected beacon, if there is one.
        if (selecting) {
            BeaconDevice selected = beaconModel.getSelectedBeacon();
            if (selected == null) return;
            // Writes the beacon's screen position into the first two entries; the other entries
            // stay as they were, and without a selection the matrix is unchanged.
            float[] screen = painter.toScreen(selected.getPosition());
            matrix[0] = screen[0];
            matrix[1] = screen[1];
        }
    }

    @Override
    public void draw() {
        if (! isEnabled()) return;

        // The controller refreshes its overlay view before anything is painted.
        beaconModel.refreshOverlayView();

        // Ordinary beacons appear only when near, while the selected beacon below is drawn at any
        // zoom.
        if (isNear()) drawBeacons();

        // The floor marker needs BLE enabled and a scan result whose level is the current level
        // object.
        if (beaconModel.isBleEnabled() && (beaconModel.getScanResult() != null)
                && beaconModel.getScanResult().findCurrentLevel() == mapView.getNaoMapController().getCurrentLevel())
            drawFloorMarker();

        BeaconDevice selected = beaconModel.getSelectedBeacon();
        if (selected != null) {
            // Pending, marked and alert selections each return early, so none of them gets the
            // highlight frame.
            if (selected.isPending()) {
                drawSelectionCircle();
                drawSampleBeacon(beaconModel.getBeaconColor(selected), 1.5f);
                // A position on no level gets no floor text.
                if (selected.getPosition().findCurrentLevel() != mapView.getNaoMapController().getCurrentLevel()
                        && selected.getPosition().findCurrentLevel() != null)
                    drawText("from floor " + selected.getPosition().findCurrentLevel().getFloorNumber(), selected, Color.RED, 0, 1, -painter.getNormalizedRotation());
                return;
            }

            if (selected.isMarked()) {
                // A fixed opaque colour replaces the controller's beacon colour for a marked
                // beacon.
                drawSampleBeacon(0xFF6BC3F1, 1.5f);
                return;

            }

            if (selected.isAlert()) {
                drawBeacon(selected, Color.RED, true);
                return;

            }

            if (!beaconModel.isRemoveMode()) {
                // selected Beacon (with highlight rectangle)
                drawHighlight(selected);
            }
        }
    }

}
