/*
 * Draws the floor-plan image of the active level as a layer stretched over the painter's viewport.
 * When the map view reports a level through applyTransform, the layer takes that building's bitmap
 * and picture from the caches, and if no bitmap is cached it decodes the viewport's local image
 * file, shrinking the decode after each out-of-memory error. draw then paints whatever bitmap and
 * picture are held onto the painter's current canvas, so a canvas must already be set through the
 * painter's beginDraw or setCanvas.
 */
package app.map.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;

import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.maps.GeoReferencedItem;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PictureOverlay extends OverlayLayer implements OverlayRenderer{

	/** image to be added to canvas. */
	private Bitmap bitmap;
	
	/**
	 * Both caches map an Integer building id to an image and are searched by findCachedBitmap and
	 * findCachedPicture.
	 */
	HashMap pictureCache;
	HashMap bitmapCache;

	/** image to be added to canvas. */
	private Picture picture;
	
	public PictureOverlay(MapPainter painter, NaoMapView mapView) {
		super(painter, mapView);
		
		mapView.addRenderer(this);
		pictureCache = new HashMap();
		bitmapCache = new HashMap();
		
	}

	/**
	 * Load image from a file path.
	 *
	 * @param imageSource the image source
	 * @return the bitmap
	 */
	private Bitmap loadBitmap(String imageSource){
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		// Decode into RGB_565, two bytes per pixel with no alpha channel, to cut memory use.
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			// The inNativeAlloc option is set by reflection when the platform has it; if the field
			// is missing or not accessible, the exception is ignored and decoding goes on without
			// it.
			Field xField = BitmapFactory.Options.class.getField("inNativeAlloc");
			xField.setBoolean(options, true);
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
		}

		return BitmapFactory.decodeFile (imageSource, options); 

	}

	/**
	 * Load a downsized image, when the caller catches an out of memory error.
	 *
	 * @param imageSource the image source
	 * @param canvasWidth the canvas width
	 * @param canvasHeight the canvas height
	 * @return the bitmap
	 */
	private Bitmap loadScaledBitmap(String imageSource, final int canvasWidth, final int canvasHeight){
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// With inJustDecodeBounds set, this call reads only the image size into outWidth and
		// outHeight and decodes no pixels.
		BitmapFactory.decodeFile (imageSource, options);// Calculate inSampleSize
		final int actualHeight = options.outHeight;
		final int actualWidth = options.outWidth;


		int inSampleSize = 1;
		if (actualHeight > canvasHeight || actualWidth > canvasWidth) {
			// Double the sample size while both halved dimensions
			// stay above the requested size

			final int heightRatio = actualHeight / 2;
			final int widthRatio = actualWidth / 2;

			// Example: a 4000x3000 image with a 1000x800 target gives halves of 2000 and 1500, so
			// the sample size becomes 2, then stops because 2000/2 is not above 1000, and the
			// image decodes at 2000x1500.
			while ( heightRatio / inSampleSize > canvasHeight  
					&& widthRatio / inSampleSize > canvasWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile (imageSource, options);
	}

	/**
	 * Draw image snapshot to output canvas.
	 */
	private void drawCachedImage() {
		// A null source rect draws the whole bitmap, scaled to the viewport's full pixel size from
		// the origin.
		Rect regionOfInterest = new Rect(0, 0, painter.getViewportWidth(), painter.getViewportHeight());

		
		if (bitmap != null)
			painter.getCanvas().drawBitmap(bitmap, (Rect)null, regionOfInterest, (Paint)null);

		if (picture != null)
			painter.getCanvas().drawPicture(picture, regionOfInterest);

	}

	private Bitmap findCachedBitmap(GeoReferencedItem viewport) {
		Bitmap searchResult = null;
		// Scans the entries and stops at the first key that equals the viewport source's building
		// id; returns null if none matches.
		Iterator imagePairs = bitmapCache.entrySet().iterator();
		while (imagePairs.hasNext() && searchResult == null) {
			Map.Entry pair = (Map.Entry)imagePairs.next();
			Integer key = (Integer)pair.getKey();
			int buildingId = viewport.getSource().getBuildingId();
			if (key == buildingId) {
				searchResult = (Bitmap)pair.getValue();
			}
		}
		return searchResult;
	}

	private Picture findCachedPicture(GeoReferencedItem viewport) {
		Picture searchResult = null;
		Iterator imagePairs = pictureCache.entrySet().iterator();
		while (imagePairs.hasNext() && searchResult == null) {
			Map.Entry pair = (Map.Entry)imagePairs.next();
			Integer key = (Integer)pair.getKey();
			int buildingId = viewport.getSource().getBuildingId();
			if (key == buildingId) {
				searchResult = (Picture)pair.getValue();
			}
		}
		return searchResult;
	}
	
	private void loadBitmapWithFallback() {
		int canvasWidth = painter.getViewportWidth();
		int canvasHeight = painter.getViewportHeight();
		boolean openSuccess = false;
		// Each pass first retries the full-size decode; each out-of-memory error then shrinks the
		// target by a fifth, with int truncation, e.g. 1000x800 becomes 800x640, before the scaled
		// decode is tried.
		while (openSuccess == false) {
			try {
				// get the downloaded image file
				bitmap = loadBitmap(painter.getViewport().getLocalPath());
				openSuccess = true;
			} catch (OutOfMemoryError e) {
				canvasWidth *= 0.8;
				canvasHeight *= 0.8;
				try {
					Log.alwaysWarn(this.getClass().getName(), "downsampling to " + canvasWidth + " x " + canvasHeight);
					// get the source image 
					bitmap = loadScaledBitmap(painter.getViewport().getLocalPath(), canvasWidth, canvasHeight);
					openSuccess = true;
				} catch (OutOfMemoryError retry) {
					openSuccess = false;
				}
			}
		} 
	}
	
	@Override
	public void applyTransform(LevelNode node, float[] origin) {
		// Nodes without an indoor bridge leave the current bitmap and picture as they are.
		if (node.hasIndoorBridge()) {
			bitmap = findCachedBitmap(node.getIndoorBridge());
			if (bitmap == null)
				loadBitmapWithFallback();
			picture = findCachedPicture(node.getIndoorBridge());
		}
	}
	
	@Override
	public void draw() {
		if (this.isEnabled()) 
			drawCachedImage();
	}

	@Override
	public void onSelect(PositionFix geoRef) {
		
	}

	@Override
	public boolean isEnabled() {
		// The layer draws only while the controller has an active level and that level is visible.
		return mapView.getNaoMapController().getActiveLevel() != null &&
				mapView.getNaoMapController().getActiveLevel().isVisible();
	}

	@Override
	public void setMatrix(float[] matrix) {
		
	}

	@Override
	public void setVertices(float[] vertices, boolean vertexValid) {
		
	}
}
