/*
 * Draws the device's position marker, its accuracy circle and its heading arrow on the map.
 * onSelect takes each new fix, converts it to screen pixels and then does one of two things: it
 * starts parallel animations that move the marker and, if enabled, pan and rotate the map, or it
 * writes the display values straight onto the fix. The inner animation classes write the fix's
 * display position, displayed accuracy and displayed heading on every frame, and buildFileStem
 * reads those values when draw runs. applyTransform re-projects the current fix when a new level
 * is loaded.
 */
package app.map.overlay;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import app.auth.LocationSource;
import app.auth.WifiLocationProvider;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.json.GeoMath;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

// Displays the current location on the map
public class LocationOverlay extends OverlayLayer implements OverlayRenderer {
	/**
	 * Not read by this class, which gets its fixes through onSelect; OffsetLabelOverlay reads its
	 * location from here instead.
	 */
	protected LocationSource navigator;

	/**
	 * Holds the last fix passed to onSelect while attached, including null. buildFileStem draws
	 * nothing while it is null.
	 */
	private PositionFix lastLocation;

	/**
	 * Typed as NaoMapView so the code can reach the controller, the icon provider and that view's
	 * inner PanAnimation and RotationAnimation classes.
	 */
	protected NaoMapView mapView2;

	/**
	 * Registering with addRenderer is how the view delivers onSelect, applyTransform and setMatrix
	 * calls to this overlay.
	 */
	public LocationOverlay(MapPainter mapOverlay, NaoMapView mapView, LocationSource navigator) {
		super(mapOverlay, mapView);
		mapView2 = mapView;
		mapView.addRenderer(this);
		this.navigator = navigator;
	}

	// Animates and draws the current location marker
	@Override
	public void onSelect(PositionFix location) {
		// Returns before lastLocation is assigned, so a detached painter keeps showing the
		// previous fix.
		if (painter.isDetached())
		{
			// Ignore location updates while detached
			return;
		}
		// Mark location as received
		lastLocation = location;
		// A null fix, or tracking turned off, still replaces lastLocation but leaves its display
		// values as they are.
		if (location != null && FeatureFlags.getInstance().trackLocation) {
			// Animation duration in ms
			final float TIME_IN_MS = 500;
			// Convert location object to pixels
			GeoPoint geoPoint = new GeoPoint(lastLocation.getLongitude(), 
					lastLocation.getLatitude(), lastLocation.getAltitude());
			// Screen pixels of the fix; the animations below move toward this target.
			float[] screen = painter.toScreen(geoPoint);
			if (FeatureFlags.getInstance().animateLocation) {
				// All child animations start together and run in parallel; true makes them share
				// the set's interpolator.
				AnimationSet animates = new AnimationSet(true);
				// Animate to the current position
				animates.setFillEnabled(true);
				// Pans from the current view centre to the marker's new pixel position over the
				// same 500 ms as the marker move.
				if (FeatureFlags.getInstance().followLocation) {
					// Move the map to the new position
					Animation move = mapView2.new PanAnimation(painter.getCenterX(), screen[0],
							painter.getCenterY(), screen[1]);
					move.setDuration((long) TIME_IN_MS);
					animates.addAnimation(move);
				}
				// Move the icon to the new position
				Animation move = new MoveAnimation(lastLocation, screen[0], screen[1]);
				// The marker move starts from the fix's current display position, captured when
				// MoveAnimation is built.
				move.setDuration((long) TIME_IN_MS);
				animates.addAnimation(move);
				// Animate the accuracy if it changed
				if (FeatureFlags.getInstance().showAccuracy &&
						lastLocation.getAccuracyToDisplay() != lastLocation.getAccuracy()) {
					// Added only when the displayed accuracy differs from the new one; it runs for
					// 300 ms (500 * 0.6).
					Animation zoom = new ZoomAnimation(lastLocation);
					zoom.setDuration((long) (TIME_IN_MS * 0.6f));
					animates.addAnimation(zoom);
				}
				// Rotate the map when the heading changed
				if (FeatureFlags.getInstance().rotateMap &&
						(Math.abs(GeoMath.wrapRadians(painter.getNormalizedRotation()
						- painter.getViewportX() + lastLocation.getBea())) > 0)) {
					// Reached only when the wrapped angle difference is nonzero. The target is
					// (viewportX - bearing) degrees in radians, e.g. viewportX 90 and bearing 30
					// give 60° ≈ 1.047 rad.
					Animation bearing = mapView2.new RotationAnimation(painter.getRotation(),
							(float) ((painter.getViewportX() - lastLocation.getBea())
							* Math.PI / 180.0));
					bearing.setDuration((long) (TIME_IN_MS * 0.6f));
					animates.addAnimation(bearing);
				}
				// Turn in direction of travel
				Animation bearing = new HeadingAnimation(lastLocation);
				// The heading animation is always added, so the displayed heading eases toward the
				// bearing even when the map does not rotate.
				bearing.setDuration((long) (TIME_IN_MS * 0.6f));
				animates.addAnimation(bearing);

				// When the controller is locked the set never starts, so this fix's display
				// position, accuracy and heading are not updated.
				if(!mapView2.getNaoMapController().isLocked()) {
					mapView2.startAnimation(animates);
				}

				// Status text depends on the flag and on exact speed values (>= 0, -500, -1000);
				// any other combination leaves the text unchanged, and only this animated branch
				// sets it.
				if(lastLocation.isFlagged() && lastLocation.getSpeed()>=0.0f){

					mapView2.getNaoMapController().setStatusText("INDOOR");

				}else if(lastLocation.isFlagged() && lastLocation.getSpeed() == -500.0f){

					mapView2.getNaoMapController().setStatusText("OUTDOOR_ON_GRAPH");

				}else if(!lastLocation.isFlagged() && lastLocation.getSpeed() == -1000.0f){

					mapView2.getNaoMapController().setStatusText("OUTDOOR");
				}



			} else {
				// Without animation the display values jump to their targets at once; the bearing
				// goes from degrees to radians, e.g. 90 → π/2.
				lastLocation.setNaoPos(screen[0], screen[1]);
				lastLocation.setAccuracyToDisplay(lastLocation.getAccuracy());
				lastLocation.setHeadingToDisplay((float)(lastLocation.getBea() * Math.PI / 180.0));
			}

		}
	}

	@Override
	public void setVertices(float[] bounds, boolean isCircular) {
		// Do nothing
	}

	// Moves the location icon to the new level's screen position
	@Override
	public void applyTransform(LevelNode source, float[] matrix) {
		// Reads the fix from the service, falling back to the WiFi provider, instead of using
		// lastLocation. It projects through the new level's bridge rather than painter.toScreen,
		// so the position matches the level just loaded.
		if (FeatureFlags.getInstance().trackLocation) {
			PositionFix location = NaoServiceController.getInstance() != null
					? NaoServiceController.getInstance().getLocation() : null;
			if (location == null) {
				location = WifiLocationProvider.getInstance().getLocation();
			}
			if (location != null) {
				GeoPoint geoPoint = new GeoPoint(location.getLongitude(),
						location.getLatitude(), location.getAltitude());
				float[] screen = new float[2];
				// geoToPixel takes latitude first, while GeoPoint's constructor takes longitude
				// first.
				source.getBridge().geoToPixel(geoPoint.getLatitude(), geoPoint.getLongitude(), screen);
				location.setNaoPos(screen[0], screen[1]);
			}
		}
	}

	@Override
	public void setMatrix(float[] matrix) {
		// Do nothing
	}

	// Animator classes for current location

	public class MutablePoint {
		public float x;
		public float y;

		public MutablePoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	// Class to handle animations to new position
	private class MoveAnimation extends TranslateAnimation {
		PositionFix position;
		/**
		 * Start and end pixel coordinates kept for the override below; the super class's own
		 * copies are private.
		 */
		float startX;
		float endX;
		float startY;
		float endY;

		/**
		 * The third argument is the start Y; it is passed to TranslateAnimation in that slot.
		 */
		public MoveAnimation(float startX, float endX, float creationStep, float endY) {
			super(startX, endX, creationStep, endY);
			this.startX = startX;
			this.endX = endX;
			this.startY = creationStep;
			this.endY = endY;
		}

		// Moves the icon towards the new position
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear interpolation, e.g. start 100, end 200 at t = 0.25 gives 125. Because super
			// is not called, the view's transformation matrix stays unchanged and only the fix
			// moves.
			float newX = this.startX + (this.endX - this.startX) * interpolatedTime;
			float newY = this.startY + (this.endY - this.startY) * interpolatedTime;
			position.setNaoPos(newX, newY);
		}

		public MoveAnimation(PositionFix position, float newX, float newY) {
			// Starts from the fix's current display position, so a move that is cut short
			// continues from wherever the marker was left.
			this(position.getNaoPosX(), newX, position.getNaoPosY(), newY);
			this.position = position;
		}
	}

	private class ZoomAnimation extends ScaleAnimation {
		PositionFix position;
		float startScale;
		float endScale;

		public ZoomAnimation(float startScale, float endScale) {
			// The scale and pivot passed to ScaleAnimation have no effect on drawing, because
			// applyTransformation below is overridden and only writes the accuracy.
			super(startScale, endScale, 0, 0);
			this.startScale = startScale;
			this.endScale = endScale;
		}

		// Changes the displayed accuracy towards the new value
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// For example, displayed accuracy 4, new accuracy 10 at t = 0.5 gives 7.
			float newScale = this.startScale + (this.endScale - this.startScale) * interpolatedTime;
			position.setAccuracyToDisplay(newScale);
		}

		public ZoomAnimation(PositionFix position) {
			this(position.getAccuracyToDisplay(), position.getAccuracy());
			this.position = position;
		}

	}

	private class HeadingAnimation extends RotateAnimation {
		PositionFix position;
		float startAngle;
		float endAngle;

		public HeadingAnimation(float startAngle, float endAngle) {
			super(startAngle, endAngle, 0.0f, 0.0f);
			// Both angles are in radians and are wrapped here, before they are interpolated.
			this.startAngle = (float) GeoMath.wrapRadians(startAngle);
			this.endAngle = (float) GeoMath.wrapRadians(endAngle);
		}

		// Turns the displayed heading towards the new value
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Interpolates along the wrapped difference of end minus start, not the raw
			// difference, so the turn follows GeoMath's wrapping.
			float newAngle = (float) (this.startAngle + GeoMath.wrapRadians(this.endAngle
					- this.startAngle) * interpolatedTime);
			position.setHeadingToDisplay(newAngle);
		}

		public HeadingAnimation(PositionFix position) {
			// The bearing is in degrees and is converted to radians so that it matches
			// headingToDisplay.
			this(position.getHeadingToDisplay(), (float) (position.getBea() * Math.PI / 180.0));
			this.position = position;
		}

	}

	// Draws the heading arrow around the given centre
	private void drawArrow(MapPainter painter, float heading, float outerRadius, float[] center,
			float height) {
		// Arrow proportions come from height: the base sits height/2 from the centre and the wings
		// span height*2/3.
		float outer = height / 2;
		float inner = height / 3 * 2;
		double radians = heading * (Math.PI / 180.0);
		float cosR = (float) Math.cos(radians);
		float sinR = (float) Math.sin(radians);
		// Unit vector in the heading direction
		MutablePoint midDirection = new MutablePoint(sinR, -cosR);
		// heading 0 gives the direction (0, -1), which points toward negative screen y; 90° gives
		// (1, 0).
		MutablePoint direction = new MutablePoint(midDirection.x, midDirection.y);
		// Perpendicular vector
		MutablePoint outward = new MutablePoint(direction.y, -direction.x);
		// Tip of the arrow
		MutablePoint tip = new MutablePoint(center[0], center[1]);
		tip.x += direction.x * height;
		tip.y += direction.y * height;
		MutablePoint base = new MutablePoint(center[0], center[1]);
		base.x += direction.x * outer;
		base.y += direction.y * outer;
		// Inner point of the arrow head
		MutablePoint arrowHead = new MutablePoint(base.x, base.y);
		// The notch lies height/8 beyond the base. With height 30: tip 30, base 15, notch 18.75
		// from the centre, and wings ±10 to the side.
		arrowHead.x += direction.x * (height - outer) * 0.25f;
		arrowHead.y += direction.y * (height - outer) * 0.25f;
		MutablePoint leftHand = new MutablePoint(base.x, base.y);
		leftHand.x += outward.x * inner / 2;
		leftHand.y += outward.y * inner / 2;
		MutablePoint rightHand = new MutablePoint(base.x, base.y);
		rightHand.x -= outward.x * inner / 2;
		rightHand.y -= outward.y * inner / 2;
		// Chooses between two colours depending on whether outerRadius is negative.
		int colour = outerRadius < 0 ? 0xffff0000 : 0xff444444;
		painter.drawPolygon((new float[] { tip.x, leftHand.x, arrowHead.x, rightHand.x }),
				(new float[] { tip.y, leftHand.y, arrowHead.y, rightHand.y }), colour, 0, 0);
	}

	@Override
	public void draw() {
		// Skips all marker drawing unless the overlay is enabled and tracking is on.
		if (isEnabled() && FeatureFlags.getInstance().trackLocation) {
			buildFileStem();
		}
	}

	// Makes the overlay invisible if needed
	@Override
	public boolean isEnabled() {
		return FeatureFlags.getInstance().locationEnabled;
	}

	// Main method to draw the current location icons
	public void buildFileStem() {
		if (lastLocation == null) {
			return;
		}
		float radius = lastLocation.getAccuracyToDisplay();
		float outerRadius = lastLocation.getHAccuracy();
		float[] matrix = { lastLocation.getNaoPosX(), lastLocation.getNaoPosY() };
		// Undoes the map scale around the marker so icons and the arrow are drawn at screen size.
		// The matching scaleAt at the end restores it, and no return falls between the two calls.
		painter.scaleAt(1.0f / painter.getScale(), matrix[0], matrix[1]);
		GeoPoint geoPoint = new GeoPoint(lastLocation.getLongitude(), 
				lastLocation.getLatitude(), lastLocation.getAltitude());
		// 0 means the fix is on the displayed level; the sign gives which way the levels differ.
		int floor = geoPoint.compareLevelTo(mapView2.getNaoMapController().getSource());
		if (FeatureFlags.getInstance().showAccuracy &&
				floor == 0 && radius > 0) {
			// Draw accuracy circle
			double scaledRadius = radius * painter.getScaleFactor() * painter.getScale();
			// The radius is multiplied back by the scale that was just removed, e.g. radius 5,
			// factor 10, scale 2 gives 100.
			painter.drawPoint(matrix[0], matrix[1], (int) scaledRadius, 0x503fa9d5);
		}
		//Check the current fix status
		TNAOFIXSTATUS fixStatus = mapView2.getNaoMapController().getFixStatus();
		// No arrow is drawn for a coarse fix. The heading is converted back to degrees and offset
		// by the viewport rotation.
		if(fixStatus != TNAOFIXSTATUS.NAO_COARSE_LOCATION){
			// Show heading as vector when higher accuracy fix is available
			drawArrow(painter, (float)(lastLocation.getHeadingToDisplay()*180.0f/Math.PI) - painter.getViewportX(), 
					outerRadius, matrix,
					mapView2.getIconProvider().getArrowSize());
		}
		// Draw icon for current level
		int icon;
		String labelText;
		// Sets the same-level icon by fix status; the floor checks below replace it when levels
		// differ.
		if(fixStatus != TNAOFIXSTATUS.NAO_COARSE_LOCATION){
			if (floor == 0) {
				icon = 4;
			} else {
				icon = 0;
			}
		}
		else{
			if (floor == 0) {
				icon = 17;
			} else {
				icon = 0;
			}
		}
		// A negative floor labels as "+n" and a positive one as "-n", e.g. -2 gives "+2" and 3
		// gives "-3".
		if (floor < 0) {
			labelText = "+" + (int) (-floor);
			if(fixStatus != TNAOFIXSTATUS.NAO_COARSE_LOCATION){
				icon = 6;
			}
			else {
				icon = 19;
			}
		} else if (floor > 0) {
			labelText = "" + (int) (-floor);
			if(fixStatus != TNAOFIXSTATUS.NAO_COARSE_LOCATION){
				icon = 5;
			}
			else {
				icon = 18;
			}

		} else {
			labelText = null;
		}
		// Drawn last so the icon sits on top of the circle and the arrow.
		painter.drawLabeledIcon(icon, matrix[0], matrix[1], labelText);
		// Reverse scaling
		painter.scaleAt(painter.getScale(), matrix[0], matrix[1]);
	}
}
