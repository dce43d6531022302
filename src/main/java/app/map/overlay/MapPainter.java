package app.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;

import app.beacon.GeoPoint;
import app.beacon.Polygon;
import app.json.GeoMath;
import app.maps.GeoReferencedItem;

import com.telmeno.naologger.views.NaoMapView;

import java.util.List;

/**
 * MapPainter connects to MapView and draws geo referenced images onto the screen.
 *
 */
public class MapPainter {

	/** The canvas. */
	protected Canvas canvas;
	
	/** The geo referenced item. */
	protected GeoReferencedItem viewport;
	
	/** The bitmap paint. */
	protected Paint bitmapPaint= new Paint();
	
	/** The text paint. */
	protected Paint textPaint= new Paint();
	
	/** The label paint. */
	protected Paint labelPaint= new Paint();
	
	/** Paint brush. */
	protected Paint strokePaint = new Paint();

	/** The dash paint. */
	protected Paint dashPaint = new Paint();

	/** The point paint. */
	protected Paint pointPaint = new Paint();

	/** The rect paint. */
	protected Paint rectPaint = new Paint();

	/** The fill paint. */
	protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** center x coordinate of map item. */
	protected float centerX = 0;
	
	/** center y coordinate of map item. */
	protected float centerY = 0;
	
	/** scale of map. */
	protected float scale = (float)0.0000000000001;
	
	/** orientation of map. */
	protected float rotation  = 0;
	
	protected NaoMapView mapView;

	/**
	 * Initialize MapPainter.
	 */
	public MapPainter(NaoMapView naoMapView) {
		this.mapView = naoMapView;
	}

	/**
	 * Compute scale distance.
	 *
	 * @return the double
	 */
	private double computeScaleDistance() {
		// Measures the top edge of the viewport, from pixel (0,0) to (width,0), and returns its
		// length in meters.
		float x2 = getViewportWidth();
		float y2= 0;
		float x1 = 0;
		float y1 = 0;
		float[]  topRight = new float[] {x2, y2};
		float[]  bottomLeft = new float[] {x1, y1};
		GeoPoint startPoint = toGeoPoint(bottomLeft);
		GeoPoint endPoint = toGeoPoint(topRight);
		double diagonalGeoDistance =GeoMath.distanceMeters(endPoint.getLatitude(), endPoint.getLongitude(), startPoint.getLatitude(), startPoint.getLongitude());
		return (diagonalGeoDistance);
	}

	/**
	 * Draw image.
	 *
	 * @param image the image
	 * @param x the x position
	 * @param y the y position
	 */
	private void drawImage(Bitmap image, float x, float y) {
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setAlpha(255);
		bitmapPaint.setColorFilter(null);
		canvas.drawBitmap(image, x, y, bitmapPaint); 
	}

	/**
	 * Draw tinted image.
	 *
	 * @param image the image
	 * @param tintMultiply the tint multiply
	 * @param tintAdd the tint add
	 * @param x the x position
	 * @param y the y position
	 */
	private void drawTintedImage(Bitmap image, int tintMultiply, int tintAdd, float x, float y) {
		bitmapPaint.setAntiAlias(true);
		// The bitmap alpha is taken from the alpha byte of tintMultiply. LightingColorFilter then
		// multiplies RGB by tintMultiply and adds tintAdd, so multiplying by 0xFF808080 roughly
		// halves each channel. The filter stays set on bitmapPaint after this call.
		bitmapPaint.setAlpha(Color.alpha(tintMultiply));
		LightingColorFilter filter = new LightingColorFilter(tintMultiply, tintAdd);
		bitmapPaint.setColorFilter(filter);
		canvas.drawBitmap(image, x, y, bitmapPaint); 
	}

	/**
	 * draws circle on screen
	 *
	 * @param centerX the center x coordinate
	 * @param centerY the center y coordinate
	 * @param radius of the circle
	 * @param paint selects circle colors and stroke width
	 */
	private void drawCircle(float centerX, float centerY, float radius, Paint paint) {
		canvas.drawCircle(centerX, centerY, radius, paint);
	}

	/**
	 * Draws line between two screen points.
	 *
	 * @param start start point
	 * @param end end point
	 * @param    paint defines the line style
	 */
	private void drawSegment(GeoPoint start, GeoPoint end,Paint paint){
		// Both ends are projected through the viewport, so a viewport must be set.
		float[] startPixel = toScreen(start);
		float[] endPixel = toScreen(end);
		canvas.drawLine(startPixel[0], startPixel[1], endPixel[0], endPixel[1], paint);
	}

	/**
	 * Get normalized rotation in degrees.
	 *
	 * @return the normalized rotation
	 */
	public float getNormalizedRotation() {
		// Rotation is kept in radians, but canvas calls take degrees.
		return GeoMath.toDegrees(getRotation());
	}

	/**
	 * Get viewport offset.
	 *
	 * @return the viewport offset
	 */
	public float getViewportX() {
		return viewport.getOffset();
	}

	/**
	 * Get geo referenced item.
	 *
	 * @return the geo referenced item
	 */
	public GeoReferencedItem getViewport() {
		return viewport;
	}

	/**
	 * Get painter canvas.
	 *
	 * @return the canvas
	 */
	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Project to screen point from geographic coordinates.
	 *
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @return the float array of screen points
	 */
	protected float[] projectToScreen(double latitude, double longitude) {
		float[] point = new float[2];
		// A new array is made on each call, so callers may keep the result.
		viewport.geoToPixel(latitude, longitude, point);
		return point;
	}

	/**
	 * Project GeoPoint into screen point.
	 *
	 * @param geoPoint the geo point
	 * @return the float array of screen points
	 */
	public float[] toScreen(GeoPoint geoPoint) {
		return projectToScreen(geoPoint.getLatitude(), geoPoint.getLongitude());
	}

	/**
	 * Get x coordinate of screen center.
	 *
	 * @return the x coordinate of screen center
	 */
	public float getCenterX() {
		return centerX;
	}

	/**
	 * Get y coordinate of screen center.
	 *
	 * @return the y coordinate of screen center
	 */
	public float getCenterY() {
		return centerY;
	}

	/**
	 * Get viewport height.
	 *
	 * @return the viewport height
	 */
	public int getViewportHeight() {
		// Returns 0 when detached, so size queries still work before a viewport is set.
		if (viewport == null)
			return 0;
		return viewport.getPixelY();
	}

	/**
	 * Project screen point to geographic coordinates.
	 *
	 * @param point the point
	 * @return the GeoPoint of screen point
	 */
	public GeoPoint toGeoPoint(float[] point) {
		double[] geoPoint = new double[3];
		// pixelToGeo fills three values, and all three go to GeoPoint in that order.
		viewport.pixelToGeo(point[0], point[1], geoPoint);
		return new GeoPoint(geoPoint[0], geoPoint[1], geoPoint[2]);
	}

	/**
	 * Scale factor.
	 *
	 * @return the scale of the map in pixels per meter
	 */
	public float getScaleFactor() {
		// Gives pixels per meter along the top edge. A 1000 px wide viewport that spans 50 m gives
		// 20.
		return (float)(getViewportWidth() / computeScaleDistance());
	}
	
	/**
	 * Canvas scale.
	 *
	 * @return the scale applied to the canvas
	 */
	public float getScale() {
		return  scale ;
	}

	/** The zoom of the map view is the canvas scale. */
	public float getZoom() {
		return getScale();
	}

	public float getPixelScale() {
		return getScaleFactor();
	}

	public int getMapWidth() {
		return getViewportWidth();
	}

	public int getMapHeight() {
		return getViewportHeight();
	}

	public GeoReferencedItem getGeoReference() {
		return getViewport();
	}

	public GeoPoint getScreenCenter() {
		return getCenter();
	}

	/** The map's offset from north, in degrees. */
	public float getOrientation() {
		return getViewportX();
	}

	/** A locked map takes no gestures. */
	public boolean isLocked() {
		return mapView.getNaoMapController().isLocked();
	}

	/** The map view draws a frame: the canvas is set up around the map centre. */
	public void draw(Canvas canvas) {
		beginDraw(canvas);
	}

	public void setGeoReference(GeoReferencedItem geoRefItem) {
		setViewport(geoRefItem);
	}

	public void setZoom(float zoom) {
		setScale(zoom);
	}
	
	/**
	 * Gets the current open map's center geopoint.
	 *
	 * @return the open map's center geopoint
	 */
	public GeoPoint getCenter() {
		return toGeoPoint(new float[] {centerX, centerY});
	}

	/**
	 * Get diagonal map scale.
	 *
	 * @return the diagonal scale of the map
	 */
	public double getDiagonalScale() {
		// Gives the meters covered by the screen diagonal. A 1080 x 1920 display (about 2203 px)
		// at scale 1 and 20 px/m covers about 110 m.
		return getScreenDiagonal() / (getScale() * getScaleFactor());
	}

	/**
	 * Get width of viewport / geo referenced item.
	 *
	 * @return the viewport width
	 */
	public int getViewportWidth() {
		if (viewport == null)
			return 0;
		return viewport.getPixelX();
	}

	/**
	 * Checks if geo referenced item exist.
	 *
	 * @return true if no geo referenced item exist
	 */
	public boolean isDetached() {
		return viewport == null;
	}

	/**
	 * Begin drawing: translates the canvas to the center, then rotates
	 * and scales it around the center.
	 *
	 * @param canvas the canvas
	 */
	public void beginDraw(Canvas canvas){
		this.canvas = canvas;
		// Order matters. Translating first brings the map center to the middle of the display.
		// Rotate and scale then pivot on that same center, so it stays in place.
		canvas.translate(  -centerX +mapView.getmDisplayWidth() / 2, -centerY +mapView.getmDisplayHeight() / 2);
		canvas.rotate(getNormalizedRotation(), centerX, centerY);
		canvas.scale(scale, scale, centerX, centerY);
	}

	/**
	 * rotates around view port center point.
	 *
	 * @param angle angle in degrees
	 */
	public void rotateAroundCenter(float angle) {
		canvas.rotate(angle, getCenterX(), getCenterY());
	}

	/**
	 * Rotates around given point.
	 *
	 * @param angle angle in degrees
	 * @param x x coordinate of the pivot
	 * @param y y coordinate of the pivot
	 */
	public void rotateAt(float angle, float   x,float    y) {
		canvas.rotate(angle, x, y);
	}

	/**
	 * Enlarges around view port center point.
	 *
	 * @param scale scale factor
	 */
	public void scaleAroundCenter(float scale) {
		canvas.scale(scale, scale, getCenterX(), getCenterY());
	}

	/**
	 * Resizes around given point.
	 *
	 * @param scale scale factor
	 * @param x x coordinate of the pivot
	 * @param y y coordinate of the pivot
	 */
	public void scaleAt(float scale, float   x,float    y) {
		canvas.scale(scale, scale, x, y);
	}

	/**
	 * Updates object heading in radians.
	 *
	 * @param rotation the new rotation in radians
	 */
	public void setRotation(float rotation) {
		// The angle is wrapped before anyone is notified. The controller gets the old and new
		// angles in degrees, and getRotation still returns the old value during that callback.
		float newRotation = (float) GeoMath.wrapRadians(rotation);
		mapView.getNaoMapController().onRotationChanged ((float)((this.rotation* 180)/Math.PI), (float)((newRotation * 180)/Math.PI));
		this.rotation = newRotation;
	}

	/**
	 * Updates the viewport reference.
	 *
	 * @param geoRefItem the geo referenced item
	 */
	public void setViewport(GeoReferencedItem geoRefItem) {
		viewport = geoRefItem;
	}

	/**
	 * set the canvas.
	 *
	 * @param canvas the canvas
	 */
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;

	}
	/**
	 * update center variables.
	 *
	 * @param centerX the center x
	 * @param centerY the center y
	 */
	public void setCenter(float centerX, float centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	/**
	 * 
	 * @param color - the color that will be used to build the paint ( of the polygon's boundary)
	 * @param size - the size which will be used to build the paint ( of the polygon's boundary)
	 * @param paint defines the line style
	 */
	protected void applyStroke(int color, float size, Paint paint) {
		paint.setStrokeWidth( size);
		paint.setColor(color);
	}

	/**
	 * sets scale factor for canvas.
	 *
	 * @param scale scale factor
	 */
	public void setScale(float scale) {
		this.scale = scale ;
	}

	/**
	 * Get screen diagonal in pixels.
	 *
	 * @return the screen diagonal
	 */
	public double getScreenDiagonal() {
		double displayHeight = mapView.getmDisplayHeight();
		double displayWidth = mapView.getmDisplayWidth();
		
		double screenDiagonal = Math.sqrt((displayHeight * displayHeight) + (displayWidth * displayWidth));

		return screenDiagonal;
	}

	/**
	 * Draw 2D arrow between two points.
	 *
	 * @param startPoint the start point
	 * @param endPoint the end point
	 * @param color the color
	 * @param width the width
	 */
	public void drawArrow(GeoPoint startPoint, GeoPoint endPoint, int color, float width){

		// strokePaint keeps the arrow path effect until drawLine or drawOffsetLine clears it.
		strokePaint.setColor(color);


		Path triangle = new Path ();

		// Builds an arrow head as long and as tall as width, with a notch width/4 deep at its
		// back. For example, width 8 puts the tip at x 8, the shoulders at x 6 and the notch at x
		// 2.
		triangle.moveTo (0f, -width/2);
		triangle.lineTo (width - width/4, -width/2);
		triangle.lineTo (width, 0);
		triangle.lineTo (width - width/4, +width/2);
		triangle.lineTo (0, +width/2);
		triangle.lineTo (0+width/4, 0);

		triangle.close();
		float advance = 5*width/4;
		float phase = 1*width/5;
		// Stamps the shape every 5*width/4 along the segment and turns it to follow the line. With
		// width 8 that is one arrow every 10 units, with a phase of 1.6.
		PathDashPathEffect arrow = new PathDashPathEffect(triangle, advance, phase, PathDashPathEffect.Style.ROTATE);

		strokePaint.setPathEffect(arrow);
		
		drawSegment( startPoint,  endPoint, strokePaint);
	}

	/**
	 * Draw 1D broken line between two points.
	 *
	 * @param startPoint the start point
	 * @param endPoint the end point
	 * @param color the color
	 * @param width the width
	 */
	public void drawDashedLine(GeoPoint startPoint, GeoPoint endPoint, int color, float width){
		dashPaint.setStrokeWidth(width);
		dashPaint.setColor(color);
		// Dividing by the canvas scale keeps dashes at 8 and 5 screen pixels. At scale 2 the
		// intervals are 4 and 2.5 before the canvas scales them up.
		float[] intervals = new float[] {8/ getScale(), 5/ getScale()};
		DashPathEffect dash = new DashPathEffect(intervals, 0f);
		dashPaint.setPathEffect(dash);
		
		drawSegment( startPoint,  endPoint, dashPaint);
	}

	/**
	 * Draw upright icon on screen.
	 *
	 * @param imageId the image id
	 * @param x the x
	 * @param y the y
	 */
	public void drawIconUpright(int imageId, float x, float y) {
		// Rotating by the negative map rotation around the point cancels the map rotation, so the
		// icon stays upright. The half width and height offsets center the bitmap on x, y, and the
		// second rotateAt restores the canvas.
		rotateAt( - getNormalizedRotation(), x, y);
		drawIcon( imageId,   x - mapView.getIconProvider().getUprightIconWidth()/2,   
				y - mapView.getIconProvider().getUprightIconHeight()/2);
		rotateAt(  getNormalizedRotation(), x, y);
	}


	/**
	 * Draw annotated icon.
	 *
	 * @param image the image
	 * @param x the x
	 * @param y the y
	 */
	public void drawIcon(int image,  float x, float y) {
		drawImage(mapView.getIconProvider().getBitmap(image), x, y);
	}

	/**
	 * Draw tinted image on screen.
	 *
	 * @param image the image
	 * @param tintMultiply the tint multiply
	 * @param tintAdd the tint add
	 * @param x the x
	 * @param y the y
	 */
	public void drawTintedIcon(int image, int tintMultiply, int tintAdd, float x, float y) {
		drawTintedImage(mapView.getIconProvider().getBitmap(image), tintMultiply, tintAdd, x, y);
	}

	
	/**
	 * Draw icon at screen position: x,y and text on top.
	 *
	 * @param imageId the id of the image to be drawn on the screen
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param text the text to appear on top of the icon
	 */
	public void drawLabeledIcon(int imageId, float x , float y , String text){
		rotateAt( - getNormalizedRotation(), x, y);
		Bitmap bitmap = mapView.getIconProvider().getBitmap(imageId);
		drawIcon(imageId, x - mapView.getIconProvider().getLabeledIconWidth()/2, y - mapView.getIconProvider().getLabeledIconHeight()/2);
		rotateAt(  getNormalizedRotation(), x, y);
	
		// With null text, only the icon is drawn.
		if(text != null){
			labelPaint.setAntiAlias(true);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			// Text size is half the icon bitmap's height. Adding size/3 to y lowers the baseline
			// so the text sits roughly centered on the point.
			labelPaint.setTextSize(bitmap.getHeight()/2);
			// The text is drawn in the same unrotated frame as the icon, and the canvas is
			// restored afterwards.
			rotateAt( - getNormalizedRotation(), x, y);
			canvas.drawText(text, x , y + labelPaint.getTextSize()/3, labelPaint);
			rotateAt(  getNormalizedRotation(), x, y);
		}
		
	}

	/**
	 * Draw icon relative to anchor point.
	 *
	 * @param imageId the id of the image to be drawn at the anchor point
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public void drawIconAnchored(int imageId, float x, float y) {
		rotateAt( - getNormalizedRotation(), x, y);
		drawIcon( imageId,   x - mapView.getIconProvider().getAnchoredIconWidth()/2,   
				y - mapView.getIconProvider().getAnchoredIconHeight()/2);
		rotateAt(  getNormalizedRotation(), x, y);
	}

	/**
	 * Draw 2D geoRef. item.
	 *
	 * @param px array of x coordinates in pixels
	 * @param py array of y coordinates in pixels
	 * @param fillColor the fill color
	 * @param borderColor the border color
	 * @param borderWidth the border width
	 */
	public void drawPolygon(float[] px, float[] py, int fillColor, int borderColor, float borderWidth) {
		// Every attribute is set again here because the outline pass below leaves fillPaint in
		// STROKE style.
		fillPaint.setStrokeWidth(0);
		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);

		fillPaint.setAntiAlias(true);

		Path polygonPath = new Path();
		// With EVEN_ODD fill, regions the outline covers twice are left as holes.
		polygonPath.setFillType(Path.FillType.EVEN_ODD);
		// px needs at least one point, and py needs at least as many entries as px.
		polygonPath.moveTo(px[0], py[0]);
		for (int pathIndex = 1; pathIndex < px.length; pathIndex++)
			polygonPath.lineTo(px[pathIndex], py[pathIndex]);
		polygonPath.close();
		canvas.drawPath(polygonPath, fillPaint);
		// A transparent border color skips the outline pass.
		if (borderColor != Color.TRANSPARENT) {
			// borderWidth is multiplied by pixels per meter, so it is given in meters.
			fillPaint.setStrokeWidth(getScaleFactor() * borderWidth);
			fillPaint.setColor(borderColor);
			fillPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(polygonPath, fillPaint);
		}
	}

	public void drawPoint(float x, float y,  float radius, int color) {
		pointPaint.setColor(color);
		drawCircle(x, y, radius, pointPaint);
	}

	public void drawPointAt(GeoPoint location, float radius, int color) {
		pointPaint.setColor(color);
		float[] screenPoint = toScreen(location);
		drawCircle(screenPoint[0], screenPoint[1], radius, pointPaint);
	}

	/**
	 * Draw path on screen.
	 *
	 * @param area the area of the polygon
	 * @param borderColor the border color
	 * @param borderWidth the border width
	 */
	public void drawPath(Polygon area, int borderColor, float borderWidth) {
		float[] px;
		float[] py;
		int minLevel = area.getLevel();
		List<GeoPoint> vertices = area.getPoints();
		// Vertices are projected in list order. drawPolygon reads the first entry, so the area
		// needs at least one vertex.
		px = new float[vertices.size()]; py = new float[vertices.size()];
		int i = 0;
		for (GeoPoint vertex : vertices) {
			float[] point = new float[2];
			viewport.geoToPixel(vertex.getLatitude(), vertex.getLongitude(), point);
			px[i] = point[0];
			py[i] = point[1];
			i++;
		}
		drawPolygon(px, py, minLevel, borderColor, borderWidth);
	}

	/**
	 * Draw rectangle on screen.
	 *
	 * @param color the color
	 * @param x the x
	 * @param y the y
	 * @param offsetX the offset X
	 * @param offsetY the offset Y
	 * @param border the border
	 */
	public void drawRect(int color, float x, float y, float offsetX, float offsetY, float border) {
		rectPaint.setStrokeWidth(border);
		// A positive border outlines the rectangle; zero or less fills it. offsetX and offsetY are
		// the width and height, not corner coordinates.
		if (border > 0)
			rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setColor(color);
		canvas.drawRect(x, y, x + offsetX, y + offsetY, rectPaint);		
		// Resetting to FILL stops the next zero-border call from inheriting STROKE.
		rectPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draw 1D line on map.
	 *
	 * @param start the start
	 * @param end the end
	 * @param color the color
	 * @param width the width
	 */
	public void drawLine(GeoPoint start, GeoPoint end, int color, float width) {
		// Clears the arrow effect that drawArrow leaves on strokePaint.
		strokePaint.setPathEffect(null);
		applyStroke(color, width, strokePaint);
		drawSegment(start, end, strokePaint);
	}
	
	/**
	 * Draw line of choice color, width and offset between start and end points.
	 *
	 * @param start the start
	 * @param end the end
	 * @param offset the offset
	 * @param color the color
	 * @param width the width
	 */
	public void drawOffsetLine(GeoPoint start, GeoPoint end, float offset, int color, float width) {
		strokePaint.setPathEffect(null);
		strokePaint.setStrokeWidth(width);
		strokePaint.setColor(color);
		float[] screenA = toScreen(start);
		float[] screenB = toScreen(end);
		float deltaX = screenB[0] - screenA[0];
		float deltaY = screenB[1] - screenA[1];
		float lineSize = (float)Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
		// Shifts the line sideways by offset pixels along the perpendicular (deltaY,
		// -deltaX)/length. For example, (0,0) to (10,0) with offset 2 moves it to y -2. Start and
		// end must project to different pixels, because lineSize is the divisor.
		float xOffset = offset *deltaY / lineSize;
		float yOffset =  - offset * deltaX / lineSize;
		float xP = screenA[0] + xOffset;
		float xQ = screenB[0] + xOffset;
		float yP = screenA[1] + yOffset;
		float yQ = screenB[1] +yOffset;
		canvas.drawLine(xP, yP, xQ, yQ,  strokePaint);
	}


	/**
	 *  Name of the text to be drawn on map.
	 *
	 * @param text name of text to be displayed on screen
	 * @param longitude of the place to be displayed on screen
	 * @param latitude of the place to be displayed on screen
	 * @param size of displayed text
	 * @param angle of displayed text
	 * @param fillColor of text
	 * @param borderColor of text
	 * @param borderWidth of text
	 * @param horizontalAlignment the horizontal alignment
	 * @param xyOffset the x and y offset
	 */
	public void drawText( String text, double longitude, double latitude, float size, float angle, int fillColor, int borderColor, float borderWidth, String horizontalAlignment, float[] xyOffset) {
		textPaint.setAntiAlias(true);
		// Paint.Align.valueOf accepts only "LEFT", "CENTER" and "RIGHT"; any other string throws
		// IllegalArgumentException.
		textPaint.setTextAlign(Paint.Align.valueOf (horizontalAlignment));
		textPaint.setTextSize(Math.abs(size));
		float[] screenPoint = new float[2];
		viewport.geoToPixel(latitude, longitude, screenPoint);
		// Scaling by 1/scale around the anchor undoes the canvas scale, so text size is in screen
		// pixels at any zoom.
		float scaleC = 1/ getScale();
		if (xyOffset != null) {
			screenPoint[0] += xyOffset[0];
			screenPoint[1] += xyOffset[1];
		}
		// The canvas is scaled and then rotated here, and both are undone in reverse order at the
		// end, so it leaves in the state it arrived in.
		this.scaleAt( scaleC, screenPoint[0], screenPoint[1]);
		this.rotateAt(  angle, screenPoint[0], screenPoint[1]);
		// The outline is drawn before the fill, so the fill covers the outline's inner half and
		// leaves a halo.
		if (borderColor != Color.TRANSPARENT) {
			textPaint.setColor(borderColor);
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(borderWidth);
			canvas.drawText(text, screenPoint[0],  screenPoint[1] + textPaint.getTextSize()/3, textPaint);
		}
		// Width and style are reset so the outline pass does not change the fill.
		textPaint.setStrokeWidth(0);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(fillColor);
		canvas.drawText(text, screenPoint[0],  screenPoint[1] + textPaint.getTextSize()/3, textPaint);
		this.rotateAt( - angle, screenPoint[0], screenPoint[1]);
		this.scaleAt( 1/ scaleC, screenPoint[0], screenPoint[1]);
	}

	/**
	 * Draw text on map.
	 *
	 * @param name the name of the text
	 * @param geoRefLocation the geo referenced location
	 * @param size the size
	 * @param angle the angle
	 * @param fillColor the fill color
	 * @param borderColor the border color
	 * @param borderWidth the border width
	 */
	public void drawTextAt( String name, GeoPoint geoRefLocation, float size, float angle, int fillColor, int borderColor, float borderWidth) {
		drawTextAligned( name, geoRefLocation, size, angle, fillColor, borderColor,  borderWidth, null);
	}

	/**
	 * Draw text on map.
	 *
	 * @param name the name of the text
	 * @param geoRefLocation the geo referenced location
	 * @param size the size
	 * @param angle the angle
	 * @param fillColor the fill color
	 * @param borderColor the border color
	 * @param borderWidth the border width
	 * @param xyOffset the x and y offset
	 */
	public void drawTextAligned( String name, GeoPoint geoRefLocation, float size, float angle, int fillColor, int borderColor, float borderWidth, float[] xyOffset) {
		// A positive size centers the text on the point and a negative size right-aligns it.
		// drawText uses the absolute size.
		String horizontalAlignment = (size > 0 ? "CENTER" : "RIGHT");
		// drawText takes longitude before latitude.
		drawText( name, geoRefLocation.getLongitude(), geoRefLocation.getLatitude(), size, angle, fillColor, borderColor, borderWidth, horizontalAlignment, xyOffset);
	}

	/**
	 * Draw text label positioned at region centroid.
	 *
	 * @param area the area
	 * @param labelColor the label color
	 * @param labelSize the label size
	 * @param haloColor the halo color
	 * @param haloSize the halo size
	 */
	public void drawLabel(Polygon area, int labelColor, int labelSize, int haloColor, float haloSize) {
		GeoPoint center = getCenter();
		float scale = getScale();



		// Areas that isWithinRange rejects for this display height, scale, center and scale factor
		// get no label.
		if (area.isWithinRange(mapView.getmDisplayHeight(), scale, center, getScaleFactor())) {
			GeoPoint location = area.getCentroid();
			String label = area.getName();
			// The text angle comes from the area's max bearing, adjusted by the viewport offset
			// and turned 90 degrees.
			float orientation = area.getMaxBearing() - getViewportX() + 90;
			// Adding the map rotation gives the angle as it appears on screen.
			float screenOrientation = (float)GeoMath.wrapAngleDelta(360,  getNormalizedRotation() + orientation );
			// flip labels that would otherwise be drawn upside down
			if (screenOrientation < -90 || screenOrientation > 90)
				orientation = (float)GeoMath.wrapAngleDelta(360,  orientation + 180);

			drawTextAt(label, location, labelSize, orientation, labelColor, haloColor, haloSize);

		}
	}

	/**
	 * Draw labels for a given list of areas.
	 *
	 * @param areas the areas
	 * @param labelColor the label color
	 * @param labelSize the label size
	 * @param haloColor the halo color
	 * @param haloSize the halo size
	 */
	public void drawLabels(List<Polygon> areas, int labelColor, int labelSize, int haloColor, float haloSize) {
		for (Polygon area : areas)
			drawLabel(area, labelColor, labelSize, haloColor, haloSize);
	}

	/**
	 * gets the rotation.
	 *
	 * @return float radians from north
	 */
	public float getRotation() {
		return rotation;
	}
}
